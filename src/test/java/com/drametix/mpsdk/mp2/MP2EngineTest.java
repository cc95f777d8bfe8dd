/*
 * Checks the MP2 engine against a token written by MP2Tokens.store. The token is listed in state 3
 * with serial "MP2-" plus its name, and its PIN opens it to give the stored seed and counter. A
 * wrong PIN returns no key, fails validation and is counted. Deleting the data removes the token
 * from the list, and opening the same name again yields fresh data in state 1. Each test builds
 * its own Activity under Robolectric.
 */
package com.drametix.mpsdk.mp2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.drametix.mpsdk.enroll.PolicyStrings;

import java.util.Hashtable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MP2EngineTest
{
	private static final String SEED = "00112233445566778899AABBCCDDEEFF";

	@Test
	public void aStoredTokenIsListedAndOpensWithItsPin() throws Exception
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		MP2Tokens.store(activity, "old token", "1234", PolicyStrings.level2(), SEED, 5);

		Hashtable<String, MP2TokenInfo> list = new Hashtable<String, MP2TokenInfo>();
		// getTokenList fills the caller's table keyed by token name and returns 0 on success.
		assertEquals(0, MP2Engine.getTokenList(list));
		assertEquals(3, list.get("old token").MP_GetTokenState());
		assertEquals("MP2-old token", list.get("old token").MP_GetTokenSerialNo());

		MP2Engine.mp2CreateInstance("old token");
		MP2Engine engine = MP2Engine.mp2GetInstance();
		assertEquals(0, engine.mp2ValidatePin("1234"));
		assertEquals(SEED, engine.mp2GetTokenSeed());
		// getCounter needs the PIN to read the counter back. 5 is the value store wrote.
		assertEquals(5, engine.mp2GetTokenData().getCounter("1234", 0));
	}

	@Test
	public void aWrongPinIsCountedAndDeletedDataIsGone() throws Exception
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		MP2Tokens.store(activity, "old token", "1234", PolicyStrings.level2(), SEED, 0);

		MP2Engine.mp2CreateInstance("old token");
		MP2TokenData data = MP2Engine.mp2GetInstance().mp2GetTokenData();
		// A wrong PIN yields a null key rather than an exception.
		assertNull(data.getKey("4321"));
		assertEquals(MP2Engine.MP_ERR_VERIFY_FAIL, MP2Engine.mp2GetInstance().mp2ValidatePin("4321"));
		// Opening the token again shows that the bad-PIN count of 1 was kept beyond the instance
		// that counted it.
		MP2Engine.mp2CreateInstance("old token");
		assertEquals("1", MP2Engine.mp2GetInstance().mp2GetTokenData().getBadPINCount());

		assertEquals(0, MP2Engine.mp2GetInstance().mp2GetTokenData().deleteData());
		Hashtable<String, MP2TokenInfo> list = new Hashtable<String, MP2TokenInfo>();
		assertEquals(0, MP2Engine.getTokenList(list));
		assertTrue(list.isEmpty());
		// A name with deleted data still opens, but as new data in state 1.
		MP2Engine.mp2CreateInstance("old token");
		assertNotNull(MP2Engine.mp2GetInstance().mp2GetTokenData());
		assertEquals(1, MP2Engine.mp2GetInstance().mp2GetTokenData().getState());
	}
}
