/*
 * Tests how MPLibST treats tokens the MP2 engine left on the device. They are listed beside the
 * library's own tokens. Verifying the PIN converts one into a library token with the same name,
 * policy, serial, seed and counter, and it stays converted across final and init. An MP2 token not
 * yet ready is replaced by an empty token of its name. A PIN-less one converts on its first OTP.
 * Reaching the policy's attack lock deletes the MP2 data and leaves an empty token.
 */
package com.drametix.mpsdk.mplib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.provider.Settings;

import com.drametix.mpsdk.enroll.PolicyStrings;
import com.drametix.mpsdk.mp2.MP2Engine;
import com.drametix.mpsdk.mp2.MP2TokenInfo;
import com.drametix.mpsdk.mp2.MP2Tokens;
import com.drametix.mpsdk.mputil.MPUtil;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Hashtable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 11: tokens the MP2 engine left on the device, listed and converted through MPLibST.
 */
@RunWith(RobolectricTestRunner.class)
public class MPLibMP2Test
{
	private static final String SEED = "000102030405060708090A0B0C0D0E0F101112131415161718191A1B1C1D1E1F";

	private Activity activity;

	@Before
	public void setUp() throws Exception
	{
		// Each test is a new app process: MPTokenMngr's static MP2 state starts afresh, as on a
		// device where the MP2 engine left its tokens before the app started.
		Field exist = MPTokenMngr.class.getDeclaredField("bMP2TokensExist");
		// Both fields are static, so null is passed as the target. Without resetting them, values
		// left by an earlier test in the same JVM would carry over.
		exist.setAccessible(true);
		exist.setBoolean(null, true);
		Field selected = MPTokenMngr.class.getDeclaredField("mMP2TokenNameCurSelected");
		selected.setAccessible(true);
		selected.set(null, null);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
	}

	@After
	public void tearDown()
	{
		MPLibST.mp_libFinal();
	}

	@Test
	public void anMP2TokenIsListedAndConvertedWithItsPin() throws Exception
	{
		String policy = PolicyStrings.level2();
		// The MP2 token is stored before mp_libInit, so init finds it already on the device.
		MP2Tokens.store(activity, "old token", "1234", policy, SEED, 41);
		assertEquals(0, MPLibST.mp_libInit(activity, 0));
		assertEquals(0, MPLibST.mp_createToken("own token"));
		// Before conversion the MP2 token is listed first. After conversion, at the next list, it
		// comes after the library's own token.
		assertEquals(Arrays.asList("old token", "own token"), MPLibSTTest.list());

		assertEquals(0, MPLibST.mp_selectToken("old token"));
		// The policy can be read from the MP2 token before any PIN is entered.
		assertEquals(policy, MPLibST.mp_getTokenParamStr(MPLib.MPSPARAM.TOKEN_POLICY_STR));
		assertEquals(0, MPLibST.mp_verifyPin("1234"));
		assertEquals(Arrays.asList("own token", "old token"), MPLibSTTest.list());
		assertEquals("old token", MPLibST.mp_getTokenParamStr(MPLib.MPSPARAM.TOKEN_NAME));
		assertEquals(policy, MPLibST.mp_getTokenParamStr(MPLib.MPSPARAM.TOKEN_POLICY_STR));
		assertEquals("MP2-old token", MPLibST.mp_getTokenParamStr(MPLib.MPSPARAM.TOKEN_SERIAL));
		// The stored counter 41 is used for the first OTP and 42 for the next, so conversion keeps
		// the counter and each OTP advances it by one.
		assertEquals(MPLibSTTest.hotp(MPUtil.hexStr2ByteArray(SEED), 41, 6), MPLibSTTest.otp(null));
		assertEquals(MPLibSTTest.hotp(MPUtil.hexStr2ByteArray(SEED), 42, 6), MPLibSTTest.otp(null));

		// still converted after final and init
		assertEquals(0, MPLibST.mp_libFinal());
		assertEquals(0, MPLibST.mp_libInit(activity, 0));
		// Two tokens, not three: after re-init the converted token is not listed a second time as
		// an MP2 token.
		assertEquals(2, MPLibSTTest.list().size());
	}

	@Test
	public void aPinlessMP2TokenConvertsOnItsFirstOtp() throws Exception
	{
		MP2Tokens.store(activity, "unfinished token", "1234", PolicyStrings.level2(), SEED, 0);
		// store leaves this token's instance current, so it is the one set to state 2 before the
		// next store opens another.
		MP2Engine.mp2GetInstance().mp2GetTokenData().setState(2);
		// With pinlen 0 the policy has the PIN off, and no PIN is passed to the library before
		// this token's OTP.
		MP2Tokens.store(activity, "old token", "A$%9", PolicyStrings.level2("pinlen", 0), SEED, 7);
		assertEquals(0, MPLibST.mp_libInit(activity, 0));
		// an MP2 token that was not ready is replaced by an empty token of its name
		assertEquals(Arrays.asList("old token", "unfinished token"), MPLibSTTest.list());
		// The token selected after init is empty, in state 1.
		assertEquals(1, MPLibST.mp_getTokenParamInt(MPLib.MPIPARAM.TOKEN_STATE));
		assertEquals(0, MPLibST.mp_selectToken("old token"));
		assertEquals(MPLibSTTest.hotp(MPUtil.hexStr2ByteArray(SEED), 7, 6), MPLibSTTest.otp(null));
		// Producing the OTP converted the token and left it ready, in state 3.
		assertEquals(3, MPLibST.mp_getTokenParamInt(MPLib.MPIPARAM.TOKEN_STATE));
	}

	@Test
	public void wrongPinsAreCountedUpToTheMP2AttackLock() throws Exception
	{
		MP2Tokens.store(activity, "old token", "1234", PolicyStrings.level2(), SEED, 0);
		assertEquals(0, MPLibST.mp_libInit(activity, 0));
		assertEquals(Arrays.asList("old token"), MPLibSTTest.list());
		assertEquals(0, MPLibST.mp_selectToken("old token"));
		// Each wrong PIN returns 12 and raises PIN_ATTACK_COUNT by one.
		assertEquals(12, MPLibST.mp_verifyPin("9999"));
		assertEquals(1, MPLibST.mp_getTokenParamInt(MPLib.MPIPARAM.PIN_ATTACK_COUNT));
		assertEquals(12, MPLibST.mp_verifyPin("9998"));
		// the policy locks at 3 attacks: the MP2 data goes and an empty token takes its place
		assertEquals(23, MPLibST.mp_verifyPin("9997"));
		assertEquals(1, MPLibST.mp_getTokenParamInt(MPLib.MPIPARAM.TOKEN_STATE));
		assertEquals("old token", MPLibST.mp_getTokenParamStr(MPLib.MPSPARAM.TOKEN_NAME));
		assertEquals(Arrays.asList("old token"), MPLibSTTest.list());
		Hashtable<String, MP2TokenInfo> left = new Hashtable<String, MP2TokenInfo>();
		// The MP2 engine lists nothing afterwards, so its data was deleted, not just hidden by the
		// library.
		assertEquals(0, MP2Engine.getTokenList(left));
		assertTrue(left.isEmpty());
	}
}
