/*
 * Runs the SDK's offline flow in order: init against an activity, create a token, activate it from
 * a code, set its PIN, generate one OTP and shut the library down. It prints each call's return
 * value rather than asserting it, so the test fails only if something throws.
 */
package example;

import android.app.Activity;
import android.provider.Settings;

import com.drametix.mpsdk.mplib.MPLibST;
import com.drametix.mpsdk.mplib.MPParamStr;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's example: an app's own code enrolls a token offline and gets an OTP.
 * Run it with: mvn -B -q test -Dtest=LibraryExample
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryExample
{
	@Test
	public void run()
	{
		// Robolectric's setup() takes the activity through create, start and resume, which gives
		// mp_libInit a working Context and content resolver.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// the device's part: every device has an Android ID
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");

		System.out.println("mp_libInit: " + MPLibST.mp_libInit(activity, 0));
		System.out.println("mp_createToken: " + MPLibST.mp_createToken("My token"));

		// a level 2 policy: event mode, 6-digit OTPs, a PIN of 4 characters, locked after 3 attacks
		ArrayList<MPParamStr> activationCode = new ArrayList<MPParamStr>();
		// mp_generateActivationCode fills the list it is given. get(0) throws if the call left the
		// list empty, so a failed call shows up as an exception here.
		System.out.println("mp_generateActivationCode: " + MPLibST.mp_generateActivationCode("18884610", activationCode)
				+ ", code " + activationCode.get(0).getValStr());
		System.out.println("mp_tokenSetPin: " + MPLibST.mp_tokenSetPin("1234"));

		ArrayList<MPParamStr> otp = new ArrayList<MPParamStr>();
		// The OTP comes back the same way, in the first entry of the list passed in.
		System.out.println("mp_genOTP: " + MPLibST.mp_genOTP(null, otp) + ", OTP " + otp.get(0).getValStr());
		System.out.println("mp_libFinal: " + MPLibST.mp_libFinal());
	}
}
