/*
 * Tests auto-enrollment through MPLibST against a local ProvisioningServer, the error codes of
 * failed enrollments, HttpRequest results, and base64 enrollment strings read from the launch
 * intent or the clipboard. One server is built per test class and reused. Its key store becomes
 * the JVM trust store so the device side accepts it, while a second server with a key of its own
 * is not trusted. Each test starts an Activity with an Android ID and initializes the library, and
 * tearDown finalizes it.
 */
package com.drametix.mpsdk.mplib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.text.ClipboardManager;

import com.drametix.mpsdk.dskpp.HttpRequest;
import com.drametix.mpsdk.enroll.PolicyStrings;
import com.drametix.mpsdk.mputil.MPUtil;
import com.drametix.mpsdk.mputil.SoftPINSyntax;

import java.net.ServerSocket;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import provisioning.ProvisioningServer;

/**
 * Jobs 9 and 10: auto-enrollment against the DSKPP provisioning stand-in, and the enrollment strings
 * that give its parameters.
 */
@RunWith(RobolectricTestRunner.class)
public class MPLibAutoEnrollTest
{
	/**
	 * Static, so one server and its growing list of provisioned tokens serve every test. Tests
	 * therefore read the last provisioned token rather than a fixed index.
	 */
	private static ProvisioningServer server, untrusted;

	static ProvisioningServer server() throws Exception
	{
		if (server == null)
		{
			// Port 0 lets the system choose a free port, which url() then reports. Each user is a
			// colon-separated name, code and policy. The second and third users carry extra
			// fields, and the third ends with "expired"; enrollmentErrors relies on these.
			server = new ProvisioningServer(0,
					ProvisioningServer.User.parse("alice:alice-code-1:" + PolicyStrings.level2()),
					ProvisioningServer.User.parse("bob:bob-code-22:" + PolicyStrings.level2() + ":4:8:false:true"),
					ProvisioningServer.User.parse("carol:carol-code-3:" + PolicyStrings.level2() + ":0:0:false:false:expired"));
			// the device trusts the stand-in's self-signed key, through the JVM's standard trust store settings
			System.setProperty("javax.net.ssl.trustStore", server.keyStore.getPath());
			// The trust store is set only once, when the trusted server is first built and before
			// any test connects through it.
			System.setProperty("javax.net.ssl.trustStorePassword", server.keyStorePassword);
		}
		return server;
	}

	/** A stand-in with a key of its own, which the device does not trust. */
	static ProvisioningServer untrusted() throws Exception
	{
		// Building the trusted server first ensures the trust store already points at its key,
		// which leaves this server's key outside it.
		server();
		if (untrusted == null)
			untrusted = new ProvisioningServer(0, ProvisioningServer.User.parse("alice:alice-code-1:" + PolicyStrings.level2()));
		return untrusted;
	}

	private Activity activity;

	/** The app's activity, opened by the intent given, on a device with an Android ID. */
	private void start(Intent intent)
	{
		// The intent passed here is the one mp_getBase64EnrollString later reads with APP_INTENT.
		activity = Robolectric.buildActivity(Activity.class, intent).setup().get();
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
		// The Android ID has to be set before init. With it unset, mp_libInit returns 24, as
		// MPLibSTTest shows.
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
		// The soft PIN is added only when given, so null enrolls without one.
		if (softPin != null)
			params.add(new MPParamStr(MPLib.MPSPARAM.AUTO_ENROLL_SOFT_PIN, softPin));
		return params;
	}

	/** After a successful enrollment: the PIN makes the token ready with the key the server recorded. */
	static void checkEnrolledToken(ProvisioningServer.Token provisioned) throws Exception
	{
		// Enrollment leaves the token in state 2, and setting PIN "1234" takes it to 3. The first
		// OTP must equal the 6-digit HOTP at counter 0 of the key the server recorded for it.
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
		start(null);
		assertEquals(0, MPLibST.mp_performAutoEnrollment(params(server().url(), "alice", "alice-code-1", null)));
		ProvisioningServer.Token provisioned = server().provisioned.get(server().provisioned.size() - 1);
		assertEquals("alice", provisioned.user);
		checkEnrolledToken(provisioned);
	}

	@Test
	public void enrollmentErrors() throws Exception
	{
		start(null);
		String url = server().url();
		// 15 comes from a wrong code. 16 comes from the second user enrolling without a soft PIN.
		// 17 comes from the first user being given soft PIN "1234".
		assertEquals(15, MPLibST.mp_performAutoEnrollment(params(url, "alice", "wrong-code", null)));
		assertEquals(16, MPLibST.mp_performAutoEnrollment(params(url, "bob", "bob-code-22", null)));
		// bob's soft PIN is numeric: the app refuses letters itself
		assertFalse(SoftPINSyntax.getInstance(false, 8).testString("ab12"));
		assertEquals(17, MPLibST.mp_performAutoEnrollment(params(url, "alice", "alice-code-1", "1234")));
		// The third user, marked expired on the server, gives 20.
		assertEquals(20, MPLibST.mp_performAutoEnrollment(params(url, "carol", "carol-code-3", null)));
		// The same URL over plain http is refused with 7.
		assertEquals(7, MPLibST.mp_performAutoEnrollment(params(url.replace("https:", "http:"), "alice", "alice-code-1", null)));
		// Binding port 0 and closing the socket leaves a local port with nothing listening. A
		// connection there fails with 18, the same code an untrusted certificate gives.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		assertEquals(18, MPLibST.mp_performAutoEnrollment(
				params("https://127.0.0.1:" + closed.getLocalPort() + "/dskpp", "alice", "alice-code-1", null)));
		assertEquals(18, MPLibST.mp_performAutoEnrollment(params(untrusted().url(), "alice", "alice-code-1", null)));
		// After all these failures the token is still empty, in state 1.
		assertEquals(1, MPLibST.mp_getTokenParamInt(MPLib.MPIPARAM.TOKEN_STATE));
	}

	static HttpRequest request(String url, boolean verifyHost)
	{
		HttpRequest request = new HttpRequest(verifyHost);
		request.setURL(url);
		request.setContentType("application/dskpp+xml");
		request.setAccept("application/dskpp+xml");
		return request;
	}

	@Test
	public void httpRequestsReportWhatTheServerAnswered() throws Exception
	{
		HttpRequest post = request(untrusted().url(), false);
		post.setBody("<x/>");
		// The result is read straight after SendMessage returns. The untrusted certificate gives
		// ERROR_SECURITY.
		post.SendMessage();
		assertEquals(HttpRequest.ERROR_SECURITY, post.getResultCode());

		// no body: a GET, which the stand-in refuses
		HttpRequest get = request(server().url(), false);
		get.SendMessage();
		// The error message carries the exception text, including the 400 status the server sent.
		assertEquals("java.io.IOException: HTTP response code not OK: 400", get.getErrorMessage());
		final ArrayList<HttpRequest> called = new ArrayList<HttpRequest>();
		final HttpRequest threadGet = request(server().url(), false);
		threadGet.setCallback(() -> called.add(threadGet));
		// run() is called directly on the test thread, so the callback has already fired when the
		// result is checked.
		threadGet.run();
		assertEquals("java.io.IOException: HTTP response code not OK: 400", threadGet.getErrorMessage());

		final HttpRequest verify = request(server().url(), true);
		verify.setCallback(() -> called.add(verify));
		verify.run();
		assertEquals(HttpRequest.ERROR_NONE, verify.getResultCode());
		// One callback from each run() call, the failed one included, so the callback fires on
		// failure as well as on success. SendMessage calls without a callback add nothing.
		assertEquals(2, called.size());
	}

	static String enrollString(String text)
	{
		// NO_WRAP keeps the base64 on a single line with no line breaks.
		return android.util.Base64.encodeToString(text.getBytes(), android.util.Base64.NO_WRAP);
	}

	@Test
	public void enrollmentStringsFromTheIntentAndTheClipboardEnrollAToken() throws Exception
	{
		// The decoded text is space-separated key=value pairs for the URL, the user and the
		// passphrase.
		String b64 = enrollString("EnrollmentURL=" + server().url() + " UserID=alice Passphrase=alice-code-1");
		start(new Intent(Intent.ACTION_VIEW).putExtra("mpparam", b64));
		ArrayList<MPParamStr> found = new ArrayList<MPParamStr>();
		assertEquals(0, MPLibST.mp_getBase64EnrollString(MPLib.B64STR_LOCATION.APP_INTENT, found));
		assertEquals(MPLib.MPSPARAM.BASE64_ENROLL_STR, found.get(0).getParamName());
		assertEquals(b64, found.get(0).getValStr());

		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		// A space is inserted after ten characters, yet the library returns the original string
		// and empties the clipboard after reading it.
		clipboard.setText(b64.substring(0, 10) + " " + b64.substring(10));
		assertEquals(0, MPLibST.mp_getBase64EnrollString(MPLib.B64STR_LOCATION.CLIPBOARD, found));
		assertEquals(b64, found.get(0).getValStr());
		assertEquals("", clipboard.getText().toString());

		ArrayList<MPParamStr> params = new ArrayList<MPParamStr>();
		assertEquals(0, MPLibST.mp_enrollParamsFromBase64Str(found.get(0).getValStr(), params));
		assertEquals(server().url(), MPParamStr.getValFromList(MPLib.MPSPARAM.AUTO_ENROLLL_URL, params));
		assertEquals("alice", MPParamStr.getValFromList(MPLib.MPSPARAM.AUTO_ENROLL_USER_ID, params));
		assertEquals("alice-code-1", MPParamStr.getValFromList(MPLib.MPSPARAM.AUTO_ENROLL_PASSWORD, params));
		// The enrollment string supplies URL, user and passphrase only, so the token name has to
		// be added before enrolling.
		params.add(new MPParamStr(MPLib.MPSPARAM.AUTO_ENROLL_TOKEN_NAME, "enrolled token"));
		assertEquals(0, MPLibST.mp_performAutoEnrollment(params));
		checkEnrolledToken(server().provisioned.get(server().provisioned.size() - 1));
	}

	@Test
	public void enrollmentStringErrors()
	{
		start(null);
		ArrayList<MPParamStr> out = new ArrayList<MPParamStr>();
		// A null output list gives 7. An empty intent or clipboard gives 8.
		assertEquals(7, MPLibST.mp_getBase64EnrollString(MPLib.B64STR_LOCATION.APP_INTENT, null));
		assertEquals(8, MPLibST.mp_getBase64EnrollString(MPLib.B64STR_LOCATION.APP_INTENT, out));
		assertEquals(8, MPLibST.mp_getBase64EnrollString(MPLib.B64STR_LOCATION.CLIPBOARD, out));
		((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).setText(enrollString("UserID=alice"));
		// A clipboard string that decodes to a user ID alone is not taken either.
		assertEquals(8, MPLibST.mp_getBase64EnrollString(MPLib.B64STR_LOCATION.CLIPBOARD, out));
		// An empty string, a string lacking the URL, and text that is not base64 are all refused
		// with 7.
		assertEquals(7, MPLibST.mp_enrollParamsFromBase64Str("", out));
		assertEquals(7, MPLibST.mp_enrollParamsFromBase64Str(enrollString("UserID=alice Passphrase=alice-code-1"), out));
		assertEquals(7, MPLibST.mp_enrollParamsFromBase64Str("not base64!", out));
	}
}
