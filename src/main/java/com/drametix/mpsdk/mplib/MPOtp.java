/*
 * Computes a one-time password from a token policy, a key, and either a counter or a challenge.
 * genOTP checks the challenge against the policy mode, replaces the moving factor with a time-step
 * count for the time-based modes, then gives the hex-encoded key, factor, length and algorithm to
 * SccMPAuthenticator. secondsSince and getTimeMovingFactor supply that count as whole periods of
 * timeTicks seconds since the start of 2000 GMT.
 */
package com.drametix.mpsdk.mplib;

import com.drametix.mpsdk.enroll.MPPolicy;
import com.drametix.mpsdk.mputil.MPErr;
import com.drametix.mpsdk.mputil.MPLog;
import com.drametix.mpsdk.mputil.MPUtil;

import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.TimeZone;

final class MPOtp {
  static String genOTP(MPPolicy pol, long movingFactor, String chal, byte[] key)
      throws MPErr, NoSuchAlgorithmException, GeneralSecurityException
  {
    MPLog.log(false, "MPOtp", "genOTP");

    checkChallParam(pol, chal);

    //modes 5 and 1 use a time based moving factor
    if(pol.getMode() == MPPolicy.MODE_DEFAULT_TIME || pol.getMode() == MPPolicy.MODE_TIMESYNC)
    {
      // Example: 90 seconds since 2000 with timeTicks 30 gives factor 3; the caller's movingFactor
      // is discarded in these modes and used as passed in the others.
      movingFactor = getTimeMovingFactor(2000, pol.getTimeTicks());

      // Zero comes from a timeTicks of -1 or from less than one full period having passed.
      if(movingFactor == 0)
        throw new MPErr(MPLib.ERR_OP_FAILED,
            "genOTP genOTP movingFactor == 0");
    } else if(pol.getMode() == MPPolicy.MODE_MULTIHOST) {
      throw new MPErr(MPLib.ERR_OP_FAILED,
          "pol.getMode() return mode not supported");
    }

    //initialize the authenticator.
    String tokenKey = MPUtil.byteArray2HexStr(key);
    String tokenAlgo = pol.getTokenAlgorithm();
    int passwordLen = pol.getPasswordLen();

    SccMPAuthenticator auth = new SccMPAuthenticator();

    auth.setTokenKey(tokenKey);
    auth.setSequenceCount(movingFactor);
    auth.setPasswordLength(passwordLen);
    auth.setCrypto(tokenAlgo);

    return auth.genPwd(chal);
  }

  /**
   * @return the number of seconds since January 1st of the given year, 00:00 GMT
   */
  public static long secondsSince(int year)
  {
    Calendar now = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
    Calendar yearStart = Calendar.getInstance(TimeZone.getTimeZone("GMT"));

    yearStart.set(Calendar.YEAR, year);
    yearStart.set(Calendar.MONTH, 0);
    yearStart.set(Calendar.DATE, 1);
    yearStart.set(Calendar.HOUR_OF_DAY, 0);
    yearStart.set(Calendar.MINUTE, 0);
    yearStart.set(Calendar.SECOND, 0);

    // Integer division drops partial seconds, so 1999 milliseconds count as 1.
    return ( now.getTime().getTime() - yearStart.getTime().getTime() )/1000;
  }

  private static long getTimeMovingFactor(int yearBase, int timeTicks) {
    long seconds = MPOtp.secondsSince(yearBase);
    long result = 0;

    // A timeTicks of -1 yields 0, which genOTP rejects; 0 would make the division throw
    // ArithmeticException.
    if (timeTicks != -1) {
      result = seconds / timeTicks;
    }

    return result;
  }

  //modes 6 and 2 require a challenge, all others must not get one
  private static void checkChallParam(MPPolicy pol, String chal) throws MPErr {
    if (pol.getMode() == MPPolicy.MODE_DEFAULT_CR ||
        pol.getMode() == MPPolicy.MODE_OCRACR) {
      if (chal == null)
        throw new MPErr(MPLib.ERR_INVALID_PARAMETER, "MPOtp checkChallParam chal == null");
    } else {
      if (chal != null)
        throw new MPErr(MPLib.ERR_INVALID_PARAMETER, "MPOtp checkChallParam chal != null");
    }
  }
}
