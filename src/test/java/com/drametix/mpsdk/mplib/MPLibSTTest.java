/*
 * Exercises MPLibST end to end on a Robolectric Activity with a fixed Android ID. It covers init
 * and final, SDK information, token creation, renaming, selection, erasure and deletion, a damaged
 * token file, offline enrollment by activation code, PIN limits, and OTPs in event, time and
 * challenge-response mode. Expected OTPs are computed here independently: the seed comes from the
 * code's entropy processed under the policy by MPActivationMngr, then HMAC-SHA256 HOTP is worked
 * out by hand. The library keeps a selected token between calls, and tearDown always calls
 * mp_libFinal.
 */
package com.drametix.mpsdk.mplib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.provider.Settings;

import com.drametix.mpsdk.enroll.ActivationCode;
import com.drametix.mpsdk.enroll.MPActivationMngr;
import com.drametix.mpsdk.enroll.MPPolicy;
import com.drametix.mpsdk.enroll.PolicyStrings;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Jobs 2 to 8, each from MPLibST on an Activity whose host has an Android ID.
 */
@RunWith(RobolectricTestRunner.class)
public class MPLibSTTest
{
	private Activity activity;

	@Before
	public void setUp()
	{
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
	}

	@After
	public void tearDown()
	{
		MPLibST.mp_libFinal();
	}

	/** Creates and selects a token, enrolls it offline with the policy and, when the PIN is on, sets it. */
	static String enroll(String name, String policy, String pin) throws Exception
	{
		// mp_createToken selects the new token, so the code generation and PIN that follow act on
		// it. A policy with the PIN off leaves the token ready without mp_tokenSetPin.
		assertEquals(0, MPLibST.mp_createToken(name));
		ArrayList<MPParamStr> out = new ArrayList<MPParamStr>();
		assertEquals(0, MPLibST.mp_generateActivationCode(policy, out));
		if (new MPPolicy(policy).isPINEnabled())
			assertEquals(0, MPLibST.mp_tokenSetPin(pin));
		return out.get(0).getValStr();
	}

	/** The HOTP of the token seed an activation code and its policy give. */
	static String hotp(String activationCode, String policy, long count, int digits) throws Exception
	{
		// Derives the seed as the library does, from the code's entropy processed under the parsed
		// policy.
		byte[] seed = MPActivationMngr.processTheActivationCode(new MPPolicy(policy),
				new ActivationCode(activationCode).getEntropy());
		return hotp(seed, count, digits);
	}

	static String hotp(byte[] seed, long count, int digits) throws Exception
	{
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(seed, "HmacSHA256"));
		// The counter becomes 8 big-endian bytes, ByteBuffer's default order.
		byte[] h = mac.doFinal(ByteBuffer.allocate(8).putLong(count).array());
		// The low four bits of the last byte choose an offset from 0 to 15. Four bytes from there,
		// with the top bit cleared, form a 31-bit number. With the 32 bytes of HMAC-SHA256, offset
		// 15 reads up to byte 18. For example, a last byte of 0x5A gives offset 10 and uses bytes
		// 10 to 13.
		int o = h[h.length - 1] & 0xf;
		int bin = (h[o] & 0x7f) << 24 | (h[o + 1] & 0xff) << 16 | (h[o + 2] & 0xff) << 8 | (h[o + 3] & 0xff);
		// The number is taken modulo 10 to the digits and zero-padded. With 6 digits, 1234 becomes
		// "001234".
		return String.format("%0" + digits + "d", bin % (int) Math.pow(10, digits));
	}

	static String otp(String challenge)
	{
		ArrayList<MPParamStr> out = new ArrayList<MPParamStr>();
		int rv = MPLibST.mp_genOTP(challenge, out);
		// A failure is returned as "error n" text, so OTPs and error codes compare with the same
		// assertion.
		return rv == 0 ? out.get(0).getValStr() : "error " + rv;
	}

	static ArrayList<String> list()
	{
		ArrayList<String> names = new ArrayList<String>();
		assertEquals(0, MPLibST.mp_listTokens(names));
		return names;
	}

	@Test
	public void libraryLifecycle()
	{
		// Before mp_libInit calls return 1. A null activity or a second argument of 1 gives 7. A
		// second mp_libFinal also gives 1.
		assertEquals(1, MPLibST.mp_createToken("token one"));
		assertEquals(1, MPLibST.mp_verifyPin("1234"));
		assertEquals(7, MPLibST.mp_libInit(null, 0));
		assertEquals(7, MPLibST.mp_libInit(activity, 1));
		assertEquals(0, MPLibST.mp_libInit(activity, 0));
		assertEquals(0, MPLibST.mp_libFinal());
		assertEquals(1, MPLibST.mp_libFinal());

		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, null);
		// With no Android ID, init fails with 24 and the library stays uninitialized, so
		// mp_createToken returns 1 again.
		assertEquals(24, MPLibST.mp_libInit(activity, 0));
		assertEquals(1, MPLibST.mp_createToken("token one"));
	}

	@Test
	public void sdkInfo()
	{
		// The full version string is available before init, while SDK_VERSION_STR gives only its
		// first two parts.
		assertEquals("8.3.4", MPLibST.mp_getSDKVersion());
		assertEquals(0, MPLibST.mp_libInit(activity, 0));
		assertEquals("8.3", MPLibST.mp_getSDKParamStr(MPLib.MPS_SDK_PARAM.SDK_VERSION_STR));
		assertEquals(256, MPLibST.mp_getSDKParamInt(MPLib.MPI_SDK_PARAM.MAX_TOKENS_CAPACITY));
	}

	@Test
	public void tokenManagement() throws Exception
	{
		assertEquals(0, MPLibST.mp_libInit(activity, 0));
		assertEquals(0, MPLibST.mp_createToken("token one"));
		// Token names are compared without regard to case, so the upper-case duplicate gives 2.
		assertEquals(2, MPLibST.mp_createToken("TOKEN ONE"));
		enroll("token two", PolicyStrings.level2(), "1234");
		// Renaming acts on the selected token, here the one just enrolled.
		assertEquals(0, MPLibST.mp_renameToken("token three"));
		assertEquals(Arrays.asList("token one", "token three"), list());

		// tokens persist across final and init
		assertEquals(0, MPLibST.mp_libFinal());
		assertEquals(0, MPLibST.mp_libInit(activity, 0));
		ArrayList<String> names = list();
		// List order after re-init is not asserted, so the names are sorted first.
		names.sort(null);
		assertEquals(Arrays.asList("token one", "token three"), names);

		assertEquals(0, MPLibST.mp_selectToken("token three"));
		assertEquals("token three", MPLibST.mp_getTokenParamStr(MPLib.MPSPARAM.TOKEN_NAME));
		// Deleting a token with a PIN gives 4 until mp_verifyPin succeeds.
		assertEquals(4, MPLibST.mp_deleteToken());
		assertEquals(0, MPLibST.mp_verifyPin("1234"));
		// Erasing keeps the token but empties it to state 1, whereas deleting removes it, so
		// selecting it afterwards gives 5.
		assertEquals(0, MPLibST.mp_eraseToken());
		assertEquals(1, MPLibST.mp_getTokenParamInt(MPLib.MPIPARAM.TOKEN_STATE));
		assertEquals(0, MPLibST.mp_selectToken("token one"));
		assertEquals(0, MPLibST.mp_deleteToken());
		assertEquals(5, MPLibST.mp_selectToken("token one"));
		assertEquals(Arrays.asList("token three"), list());
	}

	@Test
	public void aDamagedTokenFileListsAsUnknownAndCanBeDeleted() throws Exception
	{
		File dir = activity.getDir("DRAMETIX_TOKEN_MP3", Context.MODE_PRIVATE);
		// A file named with 40 hex characters in the library's token directory, holding a few
		// bytes that do not parse as a token.
		FileOutputStream out = new FileOutputStream(new File(dir, "0123456789ABCDEF0123456789ABCDEF01234567"));
		out.write(new byte[] { 0, 1, 2, '=', 3 });
		out.close();

		assertEquals(0, MPLibST.mp_libInit(activity, 0));
		ArrayList<String> names = list();
		assertEquals(1, names.size());
		assertTrue(names.get(0), names.get(0).matches(
				"Token unknown, last used: \\d{4} \\S+ \\d\\d \\d\\d:\\d\\d:\\d\\d :0123456789ABCDEF0123456789ABCDEF01234567"));
		assertEquals(0, MPLibST.mp_deleteUnknownToken(names.get(0)));
		assertEquals(0, list().size());
		assertEquals(0, dir.list().length);
	}

	@Test
	public void offlineEnrollment() throws Exception
	{
		assertEquals(0, MPLibST.mp_libInit(activity, 0));
		String policy = PolicyStrings.level2();
		assertEquals(0, MPLibST.mp_createToken("token one"));
		ArrayList<MPParamStr> out = new ArrayList<MPParamStr>();
		assertEquals(0, MPLibST.mp_generateActivationCode(policy, out));
		assertEquals(MPLib.MPSPARAM.ACTIVATION_CODE, out.get(0).getParamName());
		// The generated code carries capability level 2 for this level 2 policy.
		assertEquals(2, new ActivationCode(out.get(0).getValStr()).getMobilePassCapabilityLevel());
		assertEquals(2, MPLibST.mp_getTokenParamInt(MPLib.MPIPARAM.TOKEN_STATE));
		// A 3-digit PIN is shorter than the policy's 4 and is refused with 9. The token stays in
		// state 2 until "1234" is set.
		assertEquals(9, MPLibST.mp_tokenSetPin("123"));
		assertEquals(0, MPLibST.mp_tokenSetPin("1234"));
		assertEquals(3, MPLibST.mp_getTokenParamInt(MPLib.MPIPARAM.TOKEN_STATE));

		// with the PIN off the token is ready at once
		enroll("token two", PolicyStrings.level2("pinlen", 0), null);
		assertEquals(3, MPLibST.mp_getTokenParamInt(MPLib.MPIPARAM.TOKEN_STATE));
		assertEquals(0, MPLibST.mp_getTokenParamInt(MPLib.MPIPARAM.PIN_PROTECTED));
	}

	@Test
	public void pinVerification() throws Exception
	{
		assertEquals(0, MPLibST.mp_libInit(activity, 0));
		enroll("token one", PolicyStrings.level2("attackdelay", 2), "1234");
		assertEquals(0, MPLibST.mp_verifyPin("1234"));
		assertEquals(12, MPLibST.mp_verifyPin("9999"));
		assertEquals(1, MPLibST.mp_getTokenParamInt(MPLib.MPIPARAM.PIN_ATTACK_COUNT));
		assertEquals(12, MPLibST.mp_verifyPin("9998"));
		assertEquals(2, MPLibST.mp_getTokenParamInt(MPLib.MPIPARAM.PIN_ATTACK_COUNT));
		// With attackdelay 2, two failures put the token in a wait, and the waiting time reported
		// is above 50.
		assertEquals(1, MPLibST.mp_getTokenParamInt(MPLib.MPIPARAM.TOKEN_IS_IN_WAIT));
		assertTrue(MPLibST.mp_getTokenParamInt(MPLib.MPIPARAM.TOKEN_WAITING_TIME) > 50);
		// the third failure reaches the attack lock: the token is emptied
		assertEquals(23, MPLibST.mp_verifyPin("9997"));
		assertEquals(1, MPLibST.mp_getTokenParamInt(MPLib.MPIPARAM.TOKEN_STATE));

		// With pinusechanges 128, the 129th successful verification returns 13 and the PIN has to
		// be changed. Changing to "12" fails with 9 for length, then "5678" replaces "1234".
		enroll("token two", PolicyStrings.level2("pinusechanges", 128), "1234");
		for (int i = 0; i < 128; i++)
			assertEquals(0, MPLibST.mp_verifyPin("1234"));
		assertEquals(13, MPLibST.mp_verifyPin("1234"));
		assertEquals(9, MPLibST.mp_changePin("1234", "12"));
		assertEquals(0, MPLibST.mp_changePin("1234", "5678"));
		assertEquals(12, MPLibST.mp_verifyPin("1234"));
		assertEquals(0, MPLibST.mp_verifyPin("5678"));
		assertEquals(0, MPLibST.mp_logout());
		// After logout, an OTP gives error 4 until the PIN is verified again.
		assertEquals("error 4", otp(null));
	}

	@Test
	public void otpGeneration() throws Exception
	{
		assertEquals(0, MPLibST.mp_libInit(activity, 0));
		String event = PolicyStrings.level2();
		String code = enroll("event token", event, "1234");
		assertEquals(hotp(code, event, 0, 6), otp(null));
		assertEquals(hotp(code, event, 1, 6), otp(null));
		// An event token refuses a challenge with 7. A challenge-response token likewise refuses a
		// missing one, as the end of this method shows.
		assertEquals("error 7", otp("1234"));

		String time = PolicyStrings.level2("mode", 1, "tstick", 30);
		code = enroll("time token", time, "1234");
		// Time steps are seconds since 2000 divided by the 30-second tick. Reading before and
		// after lets the OTP match either step if a boundary falls in between.
		long before = MPOtp.secondsSince(2000) / 30;
		String got = otp(null);
		long after = MPOtp.secondsSince(2000) / 30;
		assertTrue(got, got.equals(hotp(code, time, before, 6)) || got.equals(hotp(code, time, after, 6)));

		enroll("cr token", PolicyStrings.level2("mode", 2, "challlen", 8), "1234");
		String answer = otp("12345678");
		assertEquals(8, answer.length());
		// The same challenge gives the same answer twice, so the answer does not advance like an
		// event counter, while a challenge one digit apart gives another answer.
		assertEquals(answer, otp("12345678"));
		assertNotEquals(answer, otp("12345679"));
		assertEquals("error 7", otp(null));
	}

	@Test
	public void readingAnotherTokensPolicyLeavesTheOtpAlone() throws Exception
	{
		assertEquals(0, MPLibST.mp_libInit(activity, 0));
		String policy = PolicyStrings.level2();
		String code = enroll("level 2 token", policy, "1234");
		assertEquals(hotp(code, policy, 0, 6), otp(null));
		String second = hotp(code, policy, 1, 6);

		assertEquals(0, MPLibST.mp_createToken("no policy token"));
		// The new token has no policy and reports a PIN length of 4. Reading it does not move the
		// enrolled token's counter, whose next OTP is still counter 1.
		assertEquals(4, MPLibST.mp_getTokenParamInt(MPLib.MPIPARAM.TOKEN_PIN_LENGTH));
		assertEquals(0, MPLibST.mp_selectToken("level 2 token"));
		assertEquals(second, otp(null));
	}

	@Test
	public void tokenParameters() throws Exception
	{
		assertEquals(0, MPLibST.mp_libInit(activity, 0));
		String policy = PolicyStrings.level2("mode", 2, "challlen", 8, "maxattacks", 6);
		enroll("cr token", policy, "1234");
		assertEquals("cr token", MPLibST.mp_getTokenParamStr(MPLib.MPSPARAM.TOKEN_NAME));
		assertEquals(MPLib.TOKEN_MODE_CHALLENGE_RESPONSE, MPLibST.mp_getTokenParamStr(MPLib.MPSPARAM.TOKEN_MODE));
		assertEquals(MPLib.LEVEL_2, MPLibST.mp_getTokenParamStr(MPLib.MPSPARAM.TOKEN_POLICY_LEVEL));
		assertEquals(policy, MPLibST.mp_getTokenParamStr(MPLib.MPSPARAM.TOKEN_POLICY_STR));
		assertEquals(3, MPLibST.mp_getTokenParamInt(MPLib.MPIPARAM.TOKEN_STATE));
		// The PIN length 4 is the level2() default, while "maxattacks", 6 replaces its default of
		// 3.
		assertEquals(4, MPLibST.mp_getTokenParamInt(MPLib.MPIPARAM.TOKEN_PIN_LENGTH));
		assertEquals(6, MPLibST.mp_getTokenParamInt(MPLib.MPIPARAM.PIN_MAX_ATTACK_COUNT));
		assertEquals(0, MPLibST.mp_getTokenParamInt(MPLib.MPIPARAM.PIN_ATTACK_COUNT));
		assertEquals(8, MPLibST.mp_getTokenParamInt(MPLib.MPIPARAM.TOKEN_CHALL_LENGTH));
		assertEquals(1, MPLibST.mp_getTokenParamInt(MPLib.MPIPARAM.PIN_PROTECTED));
	}
}
