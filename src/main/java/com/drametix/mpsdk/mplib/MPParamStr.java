package com.drametix.mpsdk.mplib;

import com.drametix.mpsdk.mputil.MPErr;

import java.util.ArrayList;

/**
*
* This class is used to store an MPSPARAM and a value in the form of a string
*/
public class MPParamStr{
    private String mVal= null;
    MPLib.MPSPARAM mParamName= MPLib.MPSPARAM.UNKNOWN;
    public  MPParamStr(MPLib.MPSPARAM paramName, String valStr){ mParamName= paramName; mVal= valStr;}
    public String  getValStr(){ return mVal; }
    void  setValStr(String valStr){ mVal= valStr; }
    MPLib.MPSPARAM getParamName(){ return mParamName; }
    /**
     * retrieves the value from a list of MPParamStr
     *
     * @param paramName MPSPARAM param name to retrieve the value of
     * @param plist list of ( MPSPARAM, value_string) pairs
     * @return the corresponding value, as a string
     * @throws MPErr thrown if the parameter is not found
     */
    public static String getValFromList(MPLib.MPSPARAM paramName, ArrayList<MPParamStr> plist) throws MPErr {
        // The first entry whose name matches wins, so a later duplicate of the same name is never
        // returned. Names are enum constants compared by identity.
        for( int i=0; i<plist.size(); i++ ){ if( plist.get(i).getParamName() == paramName ){ return plist.get(i).getValStr(); }}
        throw  new MPErr( MPLib.ERR_INVALID_PARAMETER, "getValFromList" );
    }
    /**
     * This does the same lookup as getValFromList but returns null instead of throwing. A stored
     * null value looks the same as a missing name.
     */
    public static String getValFromListDontThrow(MPLib.MPSPARAM paramName, ArrayList<MPParamStr> plist){
        for( int i=0; i<plist.size(); i++ ){ if( plist.get(i).getParamName() == paramName ){ return plist.get(i).getValStr(); }}
        return null;
    }
    /**
     * set the value for a particular MPSPARAM in a list of MPParamStr
     * @param paramName MPSPARAM param name to set the value of
     * @param valStr value
     * @param plist list of ( MPSPARAM, value_string) pairs
     */
    public static void setValToList(MPLib.MPSPARAM paramName, String valStr, ArrayList<MPParamStr> plist){
        // Updating the existing entry in place keeps one entry per name, as long as the list is
        // only filled through this method.
        MPParamStr param= getParamFromList( paramName, plist );
        if( param == null ){
            plist.add( new MPParamStr(paramName, valStr) );
        }
        else{
            param.setValStr( valStr );
        }
    }
    static boolean isExists( MPLib.MPSPARAM paramName, ArrayList<MPParamStr> plist ){
        for( int i=0; i<plist.size(); i++ ){
            if( plist.get(i).getParamName() == paramName ) return true;
        }
        return false;
    }
    static MPParamStr getParamFromList( MPLib.MPSPARAM paramName, ArrayList<MPParamStr> plist ){
        for( int i=0; i<plist.size(); i++ ){
            if( plist.get(i).getParamName() == paramName ) return plist.get(i);
        }
        return null;
    }
    /**
     * This throws the same MPErr code as getValFromList when the name is absent.
     */
    static void checkExists( MPLib.MPSPARAM paramName, ArrayList<MPParamStr> plist) throws MPErr {
        for( int i=0; i<plist.size(); i++ ){
            if( plist.get(i).getParamName() == paramName ) return;
        }
        throw new MPErr( MPLib.ERR_INVALID_PARAMETER, "checkExists" );
    }
}
