package com.drametix.mpsdk.mp2;

import javax.crypto.SealedObject;

/**
 * It serves as helper class to access token data.
 */
public class TokenDataHelper {

    TokenData mTokenData = null;

    public TokenDataHelper(TokenData tokenData) {
		this.mTokenData = tokenData;
	}
    /**
     * This method returns token data.
     * @return token data
     */
    public SealedObject getTokenData(){
        // A null TokenData given to the constructor makes this throw NullPointerException.
        return mTokenData.getTokenData();
    }
}
