package com.drametix.mpsdk.mp2;

/**
 * This class serves as entity for PIN entered by the user.
 *
 */
public class PIN {

    /**
     * Kept as a String. setPin replaces the reference and accepts null without checking.
     */
    private String mPin;

    /**
     * Constructor
     *
     * @param pin
     */
    public PIN(String pin) {
        super();
        setPin(pin);
    }

    /**
     * This method is responsible for retrieving the PIN entered by the user.
     *
     * @return PIN entered by the user.
     */
    public String getPin() {
        return mPin;
    }

    /**
     * This method stores the PIN entered by the user.
     *
     * @param pin
     */
    public void setPin(String pin) {
        this.mPin = pin;
    }
}
