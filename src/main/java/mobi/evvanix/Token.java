/*
 * Cordova plugin that answers the "create" action by echoing its first string argument together
 * with the SDK version from MPLibST; every other action is reported as an error.
 */
package mobi.evvanix;

import com.drametix.mpsdk.mplib.MPLibST;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class Token extends CordovaPlugin {

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if ("create".equals(action)) {
            // A missing first argument throws JSONException out of execute instead of reaching the
            // error callback.
            String message = args.getString(0);
            this.create(message, callbackContext);
            return true;
        }
        // Returning false after the error callback tells Cordova the action was not handled.
        callbackContext.error("Create string was not sent!");
        return false;
    }

    private void create(String message, CallbackContext callbackContext) {
        callbackContext.success(message + " string was received! Version of SDK is " + MPLibST.mp_getSDKVersion());
    }
}
