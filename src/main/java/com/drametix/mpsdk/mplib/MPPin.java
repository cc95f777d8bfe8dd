package com.drametix.mpsdk.mplib;

import com.drametix.mpsdk.enroll.MPPolicy;
import com.drametix.mpsdk.mputil.MPErr;

/**
 *
 * This class is used internally in MPLib to store pin that is in memory
 */
class MPPin {
    boolean mbPinStateExpired=false; // pin is valid at creation. It becomes invalid via setExpired() or after the first read when mbUseOnce is set.
    boolean mbUseOnce=false; // if true, after the first read access, the pin is reset (not valid anymore)
    byte pin_buff[]= null;

    MPPin( String pinStr ){
        // getBytes() uses the platform default charset, so the bytes of non-ASCII pins depend on
        // it.
        byte[] b =pinStr.getBytes();
        pin_buff= new byte[b.length];
        for( int i=0; i<b.length; i++ ){ pin_buff[i]= b[i]; }
    }
    MPPin( byte pinBuff[]) throws MPErr {
        if( pinBuff == null ) throw new MPErr(MPLib.ERR_INVALID_PARAMETER);
        pin_buff = new byte[ pinBuff.length ];
        // The copy means forget() zeroes only this object's buffer and never the caller's array.
        System.arraycopy( pinBuff, 0, pin_buff, 0, pin_buff.length );
    }
    void setExpired(){ mbPinStateExpired= true; }
    void forget(){
        if( pin_buff== null ) return;
        for( int i=0; i<pin_buff.length; i++ ) pin_buff[i]= 0;
        pin_buff= null;
    }
    byte[] getPinValue() throws MPErr {
        // An expired use-once pin is wiped on the next read attempt, and then MPErr(13) is thrown.
        if( mbPinStateExpired ){ if( mbUseOnce ) forget(); throw new MPErr(MPLib.ERR_PIN_CHANGE_REQUIRED); }
        // With mbUseOnce set, this read succeeds and the second read fails. The internal array is
        // returned, so a later forget() zeroes what the caller holds.
        if( mbUseOnce ){ mbPinStateExpired= true;  }
        return pin_buff;
    }
    /**
     * This returns null so callers can write pin = forgetThePin(pin).
     */
    static MPPin forgetThePin(MPPin pin){ if( pin != null ) pin.forget(); return null; }
    static boolean isNewPinValid( MPPolicy policy, String pin ) throws MPErr {
        if(pin == null ||  pin.length() == 0 ) return false;
            // check required pin length
        if ((policy.getPinLength() > 0) && (policy.getPinLength() != pin.length()))
            return false;

        //check for PL5
        if( MPPolicy.L5_POLICY ==(policy.getMPPolicyVersion()) )
        {
            return isNewPinValidPL5( pin,  policy);
        }
        else {
            // When trivial pins are not allowed, the pin needs a lowercase letter, an uppercase
            // letter and a digit: "aB3" passes and "ab3" fails. Otherwise any run of ASCII letters
            // and digits passes.
            String regex = (!policy.isTrivialPinAllowed()) ?
                    "^(?=.*[a-z])(?=.*[A-Z])(?=.*[0-9]).+$" :
                    "[A-Z0-9a-z]*";
            return pin.matches(regex);
        }
    }
    static boolean isRepeatedStr(String str){
        int i=0;
        char c= str.charAt(i);
        for( i=1; i<str.length(); i++ )
            if( c != str.charAt(i) ) break;
            else c= str.charAt(i);
        // This is true when every character equals the first one, e.g. "7777". charAt(0) needs a
        // non-empty str.
        return i == str.length();
    }
    /**
     * This is true for a run that rises by one, "1234", or falls by one, "4321". "1235" is
     * neither.
     */
    static boolean isSequentialStr(String str){
        int i=0;
        char c= str.charAt(i);
        for( i=1; i<str.length(); i++ )
            if( c != str.charAt(i)-1 ) break;
            else c= str.charAt(i);
        if( i == str.length() ) return true;
        c= str.charAt(0);
        for( i=1; i<str.length(); i++ )
            if( c != str.charAt(i)+1 ) break;
            else c= str.charAt(i);
        return i == str.length();
    }
    static boolean isNewPinValidPL5( String pin, MPPolicy policy ) throws MPErr {

        String regex = "";

        //alphanumeric mixed case
        if (!policy.isNumericPinActive()) {
            regex = "^(?=.*[a-z])(?=.*[A-Z])(?=.*[0-9]).+$";
            return pin.matches(regex);
        }
        //if numeric pin
        else if (policy.isNumericPinActive() && (!policy.isTrivialPinAllowed())) {
            // Numeric pins only reject repeated and sequential runs here. The character set is not
            // checked.
            if (isRepeatedStr( pin )) return false;
            if (isSequentialStr( pin )) return false;
            return true;
        }
        //trivial pin is allowed
        else {
            regex = "[A-Z0-9a-z]*";
            return pin.matches(regex);
        }
    }
}
