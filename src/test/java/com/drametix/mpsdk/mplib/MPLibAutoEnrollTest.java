package com.drametix.mpsdk.mplib;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.provider.Settings;

import com.drametix.mpsdk.enroll.PolicyStrings;
import com.drametix.mpsdk.mputil.MPUtil;

import java.net.ServerSocket;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import provisioning.ProvisioningServer;

/**
 * Job 9: auto-enrollment against the DSKPP provisioning stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MPLibAutoEnrollTest
{
	private static ProvisioningServer server;

	static ProvisioningServer server() throws Exception
	{
		if (server == null)
			server = new ProvisioningServer(0,
					ProvisioningServer.User.parse("alice:alice-code-1:" + PolicyStrings.level2()),
					ProvisioningServer.User.parse("bob:bob-code-22:" + PolicyStrings.level2() + ":4:8:false:true"),
					ProvisioningServer.User.parse("carol:carol-code-3:" + PolicyStrings.level2() + ":0:0:false:false:expired"));
		return server;
	}

	@Before
	public void setUp() throws Exception
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
		assertEquals(0, MPLibST.mp_libInit(activity, 0));
	}

	@After
	public void tearDown()
	{
		MPLibST.mp_libFinal();
	}

	static ArrayList<MPParamStr> params(String url, String user, String code, String softPin)
	{
		ArrayList<MPParamStr> params = new ArrayList<MPParamStr>();
		params.add(new MPParamStr(MPLib.MPSPARAM.AUTO_ENROLLL_URL, url));
		params.add(new MPParamStr(MPLib.MPSPARAM.AUTO_ENROLL_USER_ID, user));
		params.add(new MPParamStr(MPLib.MPSPARAM.AUTO_ENROLL_PASSWORD, code));
		params.add(new MPParamStr(MPLib.MPSPARAM.AUTO_ENROLL_TOKEN_NAME, "enrolled token"));
		if (softPin != null)
			params.add(new MPParamStr(MPLib.MPSPARAM.AUTO_ENROLL_SOFT_PIN, softPin));
		return params;
	}

	/** After a successful enrollment: the PIN makes the token ready with the key the server recorded. */
	static void checkEnrolledToken(ProvisioningServer.Token provisioned) throws Exception
	{
		assertEquals(2, MPLibST.mp_getTokenParamInt(MPLib.MPIPARAM.TOKEN_STATE));
		assertEquals(0, MPLibST.mp_tokenSetPin("1234"));
		assertEquals(3, MPLibST.mp_getTokenParamInt(MPLib.MPIPARAM.TOKEN_STATE));
		assertEquals(provisioned.serial, MPLibST.mp_getTokenParamStr(MPLib.MPSPARAM.TOKEN_SERIAL));
		assertEquals(provisioned.policy, MPLibST.mp_getTokenParamStr(MPLib.MPSPARAM.TOKEN_POLICY_STR));
		assertEquals(MPLibSTTest.hotp(MPUtil.hexStr2ByteArray(provisioned.keyHex), 0, 6), MPLibSTTest.otp(null));
	}

	@Test
	public void aTokenIsEnrolledFromTheProvisioningServer() throws Exception
	{
		assertEquals(0, MPLibST.mp_performAutoEnrollment(params(server().url(), "alice", "alice-code-1", null)));
		ProvisioningServer.Token provisioned = server().provisioned.get(server().provisioned.size() - 1);
		assertEquals("alice", provisioned.user);
		checkEnrolledToken(provisioned);
	}

	@Test
	public void enrollmentErrors() throws Exception
	{
		String url = server().url();
		assertEquals(15, MPLibST.mp_performAutoEnrollment(params(url, "alice", "wrong-code", null)));
		assertEquals(16, MPLibST.mp_performAutoEnrollment(params(url, "bob", "bob-code-22", null)));
		assertEquals(17, MPLibST.mp_performAutoEnrollment(params(url, "alice", "alice-code-1", "1234")));
		assertEquals(20, MPLibST.mp_performAutoEnrollment(params(url, "carol", "carol-code-3", null)));
		assertEquals(7, MPLibST.mp_performAutoEnrollment(params(url.replace("https:", "http:"), "alice", "alice-code-1", null)));
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		assertEquals(18, MPLibST.mp_performAutoEnrollment(
				params("https://127.0.0.1:" + closed.getLocalPort() + "/dskpp", "alice", "alice-code-1", null)));
		assertEquals(1, MPLibST.mp_getTokenParamInt(MPLib.MPIPARAM.TOKEN_STATE));
	}
}
