package com.drametix.mpsdk.mp2;

import java.io.Serializable;

import javax.crypto.SealedObject;

/**
 * The TokenData class is responsible for processing token's data.
 *
 */
public class TokenData implements Serializable {

    /**
     * Fixed serialization version. Changing it makes instances serialized earlier fail to
     * deserialize.
     */
    private static final long serialVersionUID = 1L;

    private SealedObject tokenData;

    /**
     * Stored as a decimal string but exposed as int, so it must stay numeric. For example,
     * setBadPINCount(3) stores "3".
     */
    private String badPINCount = "0";

    /**
     * False by default; only setActivationCompleted changes it.
     */
    private boolean activationCompleted = false;

    /**
     * Default constructor
     */
    public TokenData() {
    }

    /**
     * Parameterized constructor initializes the token object.
     *
     * @param eData
     *            Sealed object.
     * @param attack
     *            Number of bad login attempts.
     */
    public TokenData(SealedObject eData, String attack) {
        setTokenData(eData, attack);
    }

    /**
     * Get token's data being carried by the token object.
     *
     * @return sealed object used in token processing.
     */
    SealedObject getTokenData() {
        return tokenData;
    }

    /**
     * Set token's data being carried by the token object.
     *
     * @param eData
     *            token data
     * @param attack
     *            number of bad attempts
     */
    void setTokenData(SealedObject eData, String attack) {
        // Both fields are replaced together. attack is stored unparsed, so a non-numeric value
        // fails later in getBadPINCount.
        tokenData = eData;
        badPINCount = attack;
    }

    /**
     * Get number of bad attempts performed on token.
     *
     * @return Number of bad attempts performed on token.
     */
    public int getBadPINCount() {
        return Integer.parseInt(badPINCount);
    }

    /**
     * Store number of bad attempts performed on token.
     *
     * @param attack
     *            Number of bad attempts performed on token.
     */
    public void setBadPINCount(int attack) {
        badPINCount = Integer.toString(attack);
    }

    /**
     * It returns true if activation is completed.
     *
     * @return status of activation.
     */
    public boolean isActivationCompleted() {
        return activationCompleted;
    }

    /**
     * Set value for the field activationCompleted which is used to track the token activation status.
     *
     * @param activationState
     */
    public void setActivationCompleted(boolean activationState) {
        this.activationCompleted = activationState;
    }
}
