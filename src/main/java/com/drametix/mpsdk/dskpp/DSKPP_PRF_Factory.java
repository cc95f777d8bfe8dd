/*
 * Maps a PRF algorithm URI to its implementation, and the SHA-256 PRF URI is the only one listed,
 * returned as default or accepted. Matching ignores case, and any other URI throws MPErr:
 * ERR_INVALID_PARAMETER for a PRF, ERR_OP_FAILED for PBKDF2.
 */
package com.drametix.mpsdk.dskpp;

import com.drametix.mpsdk.mplib.MPLib;
import com.drametix.mpsdk.mputil.MPErr;

public class DSKPP_PRF_Factory
{
    //---------------------------------------------------------------
    // NAME         : DSKPP_PRF_Factory
    // DESCRIPTION  : DSKPP PRF Factory
    //---------------------------------------------------------------
    public static String[] GetSupported()
    {
        return new String[]{DSKPP_PRF_SHA256.PRFURI};
    }

    public static IDSKPP_PRF getPRFInstance(String prfUri) throws MPErr
    {
        // prfUri must not be null, since a null throws NullPointerException here instead of MPErr.
        if (prfUri.equalsIgnoreCase(DSKPP_PRF_SHA256.PRFURI))
        {
            return new DSKPP_PRF_SHA256();
        }
        else
        {
            throw new MPErr(MPLib.ERR_INVALID_PARAMETER, "Alg \"" + prfUri + "\" is not supported by DSKPP_PRF_Factory.");
        }
    }

    public static IPBKDF2 getPBKDF2Instance(String prfUri) throws MPErr
    {
        if (prfUri.equalsIgnoreCase(DSKPP_PRF_SHA256.PRFURI))
        {
            try
            {
                return new PBKDF2_SHA256();
            }
            catch (Exception e)
            {
                // A constructor failure gets the same "not supported" message as an unknown URI.
                throw new MPErr(MPLib.ERR_OP_FAILED, "Alg \"" + prfUri + "\" is not supported by DSKPP_PRF_Factory.");
            }
        }
        else
        {
            throw new MPErr(MPLib.ERR_OP_FAILED, "Alg \"" + prfUri + "\" is not supported by DSKPP_PRF_Factory.");
        }       
    }

    public static String GetDefault()
    {
        return DSKPP_PRF_SHA256.PRFURI;
    }
}
