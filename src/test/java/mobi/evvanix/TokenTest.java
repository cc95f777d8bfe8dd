/*
 * Drives the Cordova plugin through Cordova's real PluginManager with a mocked web view, so the
 * mapping in plugin.xml is tested along with the plugin's action handling. featureFromPluginXml
 * builds the PluginEntry from plugin.xml. exec dispatches one action and captures the single
 * result sent back under its callback id. The test checks status and message for create, for
 * another action and for an empty argument array.
 */
package mobi.evvanix;

import static org.junit.Assert.assertEquals;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;

import java.io.File;
import java.util.Collections;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Element;

/**
 * The plugin run by Cordova's own PluginManager, fed the feature plugin.xml registers.
 * Prints what the web view receives.
 */
@RunWith(RobolectricTestRunner.class)
public class TokenTest
{
	/** The feature plugin.xml puts into config.xml, as Cordova's ConfigXmlParser reads it. */
	static PluginEntry featureFromPluginXml() throws Exception
	{
		// plugin.xml is read relative to the working directory, and only the first feature and its
		// first param are used.
		Element feature = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new File("plugin.xml")).getElementsByTagName("feature").item(0);
		Element param = (Element) feature.getElementsByTagName("param").item(0);
		// The param's value becomes the plugin's class name in the PluginEntry, so the test stops
		// here if the first param is a different one. The false means the plugin is not loaded at
		// startup.
		assertEquals("android-package", param.getAttribute("name"));
		return new PluginEntry(feature.getAttribute("name"), param.getAttribute("value"), false);
	}

	static PluginResult exec(String action, String rawArgs) throws Exception
	{
		CordovaWebView webView = mock(CordovaWebView.class);
		// No CordovaInterface is passed, so the plugin must handle these actions without one.
		PluginManager pluginManager = new PluginManager(webView, null, Collections.singletonList(featureFromPluginXml()));
		// Token0 is the callback id. The verify below requires exactly one result sent to the web
		// view under it.
		pluginManager.exec("Token", action, "Token0", rawArgs);
		ArgumentCaptor<PluginResult> result = ArgumentCaptor.forClass(PluginResult.class);
		verify(webView).sendPluginResult(result.capture(), eq("Token0"));
		// StatusMessages is indexed by the status ordinal, which gives a readable label for the
		// printed line.
		System.out.println("Token." + action + "(" + rawArgs + ") -> " + PluginResult.StatusMessages[result.getValue().getStatus()]
				+ ": " + result.getValue().getMessage());
		return result.getValue();
	}

	@Test
	public void cordovaDispatchesCreate() throws Exception
	{
		PluginResult ok = exec("create", "[\"Hello\"]");
		assertEquals(PluginResult.Status.OK.ordinal(), ok.getStatus());
		// Messages arrive JSON-encoded, hence the quotes inside the expected strings.
		assertEquals("\"Hello string was received! Version of SDK is 8.3.4\"", ok.getMessage());

		PluginResult error = exec("remove", "[\"Hello\"]");
		assertEquals(PluginResult.Status.ERROR.ordinal(), error.getStatus());
		assertEquals("\"Create string was not sent!\"", error.getMessage());

		// With an empty array, reading the first argument throws a JSONException, which
		// PluginManager reports as JSON_EXCEPTION.
		assertEquals(PluginResult.Status.JSON_EXCEPTION.ordinal(), exec("create", "[]").getStatus());
	}
}
