/*
 * Keeps each token as one file in an app-private directory, named by hashing the token name with
 * MPHash's mp_hash_sha1 type. commit, isMPTokenExist and deleteStorage hash the name first and
 * then work on that file name, so callers never see the hashed names. The existence checks scan
 * the directory listing rather than opening the file. getLastModified and
 * getRawFileNameFromUnknownFileName handle a display text built from a file's UTC modification
 * time followed by its raw file name.
 */
package com.drametix.mpsdk.mplib;

import android.app.Activity;
import android.content.Context;

import com.drametix.mpsdk.mpcrypto.MPHash;
import com.drametix.mpsdk.mputil.MPErr;
import com.drametix.mpsdk.mputil.MPLog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.sql.Date;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Each token is kept as one file in the app-private directory MP3_FOLDER. The file is named by
 * tokenNameToTokenStorageFileName.
 */
class MPStorage {
    private static final String MP3_FOLDER= "DRAMETIX_TOKEN_MP3";

    static String[] getMPTokenStorageList(Activity act){
        // Context.getDir creates the directory if it does not exist yet, so every method here can
        // call it before the first commit.
        File dir= act.getDir( MP3_FOLDER, Context.MODE_PRIVATE);
        MPLog.log( false,"MPSorage", "getMPTokenStorageList: "+dir.getAbsoluteFile() );
        return dir.list();
    }
    static InputStream getInputStream( Activity act, String mp3_filename ) throws IOException {
        File dir= act.getDir(MP3_FOLDER, Context.MODE_PRIVATE);
        File file = new File(dir, mp3_filename );
        return new BufferedInputStream(new FileInputStream(file));
    }
    static String getLastModified(Activity act, String mp3_filename){
        File dir= act.getDir(MP3_FOLDER, Context.MODE_PRIVATE);
        File file = new File(dir, mp3_filename );
        // UTC is used so the text does not change with the device time zone; Calendar.MONTH is
        // zero-based, so 0 maps to "Jan." and 11 to "Dec.".
        GregorianCalendar cal= new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        cal.setTime( new Date( file.lastModified() ));
        int y= cal.get( Calendar.YEAR );
        int month= cal.get( Calendar.MONTH );
        String s_month= " ";
        switch( month ){
            case 0: s_month= "Jan."; break;
            case 1: s_month= "Feb."; break;
            case 2: s_month= "Mar."; break;
            case 3: s_month= "Apr."; break;
            case 4: s_month= "May"; break;
            case 5: s_month= "June"; break;
            case 6: s_month= "July"; break;
            case 7: s_month= "Aug."; break;
            case 8: s_month= "Sept."; break;
            case 9: s_month= "Oct."; break;
            case 10: s_month= "Nov."; break;
            case 11: s_month= "Dec."; break;
            default: break;
        }
        int day_of_month= cal.get( Calendar.DAY_OF_MONTH );
        int hour_of_day= cal.get( Calendar.HOUR_OF_DAY );
        int minute= cal.get( Calendar.MINUTE );
        int second= cal.get( Calendar.SECOND );

        // The text ends in " :", the separator that getRawFileNameFromUnknownFileName looks for
        // before the raw file name.
        return String.format("%4d %s %02d %02d:%02d:%02d :", y, s_month, day_of_month, hour_of_day, minute, second );
    }
    static boolean isMPTokenStorageExist(Activity act, String tokenStorageName)  {
        boolean bFound = false;
        String files[]= getMPTokenStorageList(act);
        for( int i=0; i<files.length; i++ ){
            // The comparison ignores case, so a stored name that differs from the hashed name only
            // in letter case still counts as found.
            if( files[i].equalsIgnoreCase(tokenStorageName) ){ bFound= true; break;  }
        }
        return bFound;
    }

    static String getRawFileNameFromUnknownFileName(String unknownName) {
        if( (unknownName == null) || (!unknownName.startsWith("Token unknown, last used: "))) return null;
        //Expected form: "Token unknown, last used: <date> :<40 hex characters>"

        if( unknownName.length()<76 ) return null;

        // The last ':' must sit exactly 41 characters from the end, leaving a 40-character file
        // name after it; for a 100-character string p must be 59, otherwise null is returned.
        int p= unknownName.lastIndexOf(":", unknownName.length()-1 );
        if( p != unknownName.length()-40-1 ) return null;
        return unknownName.substring(p+1);
    }

    /**
     * The same token name always hashes to the same file name, so a second commit for a token
     * replaces its earlier file.
     */
    static void commit(MPTokenProps props, Activity act, String tokenName ) throws IOException, NoSuchAlgorithmException, MPErr {
            MPLog.log( false,"MPSorage", "mp3Commit: "+tokenName );
            String filename = tokenNameToTokenStorageFileName(tokenName);
            MPLog.log( false,"MPSorage", "mp3Commit: "+filename );
            File dir = act.getDir(MP3_FOLDER, Context.MODE_PRIVATE);
            File file = new File(dir, filename);
            // Opening without the append flag truncates an existing file, and the finally block
            // closes the stream even when store throws.
            FileOutputStream fos = new FileOutputStream(file);
            MPLog.log( false,"MPSorage", "mp3Commit: "+ file.getAbsolutePath() );
            try {
                props.store(fos, null);
            } finally {
                fos.close();
            }
    }
    static String tokenNameToTokenStorageFileName(String tokenName) throws NoSuchAlgorithmException, MPErr {
        return MPHash.doHashStr(MPHash.mp_hash_type.mp_hash_sha1, tokenName);
    }
    static boolean isMPTokenExist(Activity act, String tokenName) throws NoSuchAlgorithmException, MPErr {
        return isMPTokenStorageExist( act, tokenNameToTokenStorageFileName(tokenName) );
    }
    static void deleteStorage(Activity act, String tokenName, boolean bMustExist) throws MPErr, NoSuchAlgorithmException {
            MPLog.log( false,"MPSorage", "mp3DeleteStorage tokenName: "+tokenName );
            deleteStorageUsingFilename( act, tokenNameToTokenStorageFileName(tokenName), bMustExist );
    }
    /**
     * With bMustExist set, a missing file raises ERR_INVALID_PARAMETER; without it, a missing file
     * is only logged and the call returns.
     */
    static void deleteStorageUsingFilename(Activity act, String filename, boolean bMustExist) throws MPErr {
            boolean bExist= isMPTokenStorageExist( act, filename );
            if( bMustExist && !bExist ) throw new MPErr( MPLib.ERR_INVALID_PARAMETER );
            if( !bExist ){
                MPLog.log( false, "MPSorage","mp3DeleteStorage !bExist");  return;
            }
            File dir = act.getDir(MP3_FOLDER, Context.MODE_PRIVATE);
            File file = new File(dir, filename );
            // The boolean returned by delete is not checked, so a failed delete raises no error.
            file.delete();
    }
}
