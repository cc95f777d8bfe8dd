/*
 * Sends one HTTPS GET or POST built from fields set through the setters. It runs either
 * synchronously through SendMessage, or on its own thread through start(), which runs run() and
 * then fires an optional callback. Both paths check the required fields, open an
 * HttpsURLConnection with the configured headers, write the body if one is set, and require status
 * 200. They then copy the response headers into a lower-cased table and read the body as text.
 * Failures are never thrown; they end up in resultCode and resultMessage, which callers read
 * afterwards with the getters.
 */
package com.drametix.mpsdk.dskpp;

import com.drametix.mpsdk.mplib.MPLib;
import com.drametix.mpsdk.mputil.MPErr;
import com.drametix.mpsdk.mputil.MPLog;
import com.drametix.mpsdk.mputil.MPUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;

import org.apache.http.conn.ssl.AllowAllHostnameVerifier;

public class HttpRequest extends Thread {//implementation of a rather generic HttpRequest class

	static final AllowAllHostnameVerifier ALLOW_ALL = new AllowAllHostnameVerifier();

	/**
	 * Values of resultCode: ERROR_PARAM comes from inputSanityCheck, ERROR_COMM from I/O failures
	 * and non-200 statuses, ERROR_SECURITY from SSL and SecurityException failures, and
	 * ERROR_UNKNOWN from any other Throwable.
	 */
	public static final int ERROR_NONE = 0;
	public static final int ERROR_PARAM = 1;
	public static final int ERROR_COMM = 2;
	public static final int ERROR_SECURITY = 3;
	public static final int ERROR_UNKNOWN = 4;

	public static final String HTTPS_PREFIX = "https://";
	private String URL = null;
	private String cookie = null;
	private String contentLanguage = "en-us";
	/**
	 * URL, contentType and accept start null, and the sanity check rejects null or blank values,
	 * so a caller must set these three before sending; contentLanguage and userAgent already have
	 * usable defaults.
	 */
	private String contentType = null;
	private String userAgent = "Profile/MIDP-2.0 Configuration/CLDC-1.0";
	private String accept = null;
	private String requestBody = null;
	private String responseBody = "";
	/**
	 * Each send passes through inputSanityCheck, which overwrites this field, so getResultCode
	 * reports only the latest attempt.
	 */
	private int resultCode = ERROR_NONE;
	private String resultMessage = "OK";
	/**
	 * Stays null until a request receives a 200 response, so header getters return null before
	 * that.
	 */
	private Hashtable<String, String> responseParams = null;
	private String debugString = null;
	private String cacheControl = null;
	private String pragma = null;

	/**
	 * run() invokes this on every path after its initial sleep, including validation failure,
	 * errors and the verify_host early return; it executes on the request thread, not the
	 * caller's.
	 */
	private Runnable callBack;
	boolean verify_host;

	// verify_host - when true, a request stops after connect() and no body is written
	public HttpRequest(boolean verify_host_flag) {
		verify_host = verify_host_flag;
		MPLog.log(false, this.getClass(), "HttpRequest: VERIFY_HOST:" + verify_host);
	}

	public void setCookie(String cookie) {
		MPLog.log(false, this.getClass(), "setCookie: " + cookie);
		this.cookie = cookie;
	}

	public void setURL(String URL) {
		MPLog.log(false, this.getClass(), "setURL: " + URL);
		this.URL = URL;
	}

	public void setContentLanguage(String contentLanguage) {
		MPLog.log(false, this.getClass(), "setContentLanguage: " + contentLanguage);
		this.contentLanguage = contentLanguage;
	}

	public void setContentType(String contentType) {
		MPLog.log(false, this.getClass(), "setContentType: " + contentType);
		this.contentType = contentType;
	}

	public void setUserAgent(String userAgent) {
		MPLog.log(false, this.getClass(), "setUserAgent: " + userAgent);
		this.userAgent = userAgent;
	}

	public void setAccept(String accept) {
		MPLog.log(false, this.getClass(), "setAccept: " + accept);
		this.accept = accept;
	}

	public void setBody(String body) {
		MPLog.log(false, this.getClass(), "setBody: " + body);
		requestBody = body;
	}

	public void setCacheControl(String cacheControl) {
		MPLog.log(false, this.getClass(), "setCacheControl: " + cacheControl);
		this.cacheControl = cacheControl;
	}

	public void setPragma(String pragma) {
		MPLog.log(false, this.getClass(), "setPragma: " + pragma);
		this.pragma = pragma;
	}

	public int getResultCode() {
		MPLog.log(false, this.getClass(), "getResultCode: " + this.resultCode);
		return resultCode;
	}

	public String getErrorMessage() {
		MPLog.log(false, this.getClass(), "getErrorMessage: " + this.resultMessage);
		return resultMessage;
	}

	/**
	 * Keys are stored lower-cased, so paramName must be lower-case: "set-cookie" finds a value,
	 * while "Set-Cookie" returns null.
	 */
	public String getHttpHeader(String paramName) {
		if (responseParams == null) {
			MPLog.log(false, this.getClass(), "getHttpHeader: responseParams == null");
			return null;
		}
		MPLog.log(false, this.getClass(), "getHttpHeader: " + responseParams.get(paramName));
		return responseParams.get(paramName);
	}

	public String getBody() {
		MPLog.log(false, this.getClass(), "getBody: " + this.responseBody);
		return responseBody;
	}

	public String getCookie() {
		MPLog.log(false, this.getClass(), "getCookie ");
		// When the server sends several Set-Cookie headers, only the last value stored by
		// extractResponse is returned.
		return this.getHttpHeader("set-cookie");
	}

	/**
	 * debugString contains the response headers collected by extractResponse, one "Key = value" line each.
	 * @return String
	 */
	public String getDebugString() {
		MPLog.log(false, this.getClass(), "getDebugString ");
		return debugString;
	}

	public Hashtable<String, String> getResponseHeaders() {
		MPLog.log(false, this.getClass(), "getResponseHeaders ");
		return responseParams;
	}

	/**
	 * Runs on the caller's thread and blocks until the exchange ends; unlike run(), it never
	 * invokes callBack.
	 */
	public void SendMessage() {

		if(!inputSanityCheck()) {
			MPLog.log(false, "HttpRequest", "SendMessage !inputSanityCheck");
			return;
		}

		HttpsURLConnection conn = null;
		InputStream inStream = null;
		OutputStream outStream = null;

		try {
			MPLog.log(false, "HttpRequest", "SendMessage " + URL);
			URL url = new URL(URL);
			// The cast requires an https URL; any other connection type throws ClassCastException,
			// which the Throwable handler records as ERROR_UNKNOWN.
			conn = (HttpsURLConnection) url.openConnection();
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.setRequestProperty("Content-Language", contentLanguage);
			conn.setRequestProperty("Content-Type", contentType);
			conn.setRequestProperty("User-Agent", userAgent);
			conn.setRequestProperty("Accept", accept);
			conn.setRequestProperty("Cache-Control", cacheControl);
			conn.setRequestProperty("Pragma", pragma);
			if(cookie != null) {
				conn.setRequestProperty("Cookie", cookie);
			}

			// The method follows from whether a body is present: null gives GET, and any string,
			// even an empty one, gives POST with output enabled.
			if(requestBody == null) {
				conn.setRequestMethod("GET");
			}
			else {
				conn.setRequestMethod("POST");
			}
			// Sixty seconds bounds only establishing the connection; reading the response is not
			// limited here.
			conn.setConnectTimeout(60000);
			conn.setDoInput(true);
			conn.setDoOutput(requestBody != null);
			conn.connect();
			if(verify_host) {
				MPLog.log(false, "HttpRequest", "SendMessage this.verify_host == true");
				// when verify_host is set, do not write to outStream
				return;
			}
			if(requestBody != null) {
				outStream = conn.getOutputStream();
				// getBytes() encodes with the platform default charset, so non-ASCII bodies depend
				// on the device setting.
				outStream.write(requestBody.getBytes());
				outStream.flush();
				outStream.close();
			}
			// Any status other than 200, such as 201 or 404, becomes an IOException and therefore
			// ERROR_COMM, with the status number in resultMessage.
			int rc = conn.getResponseCode();
			if(rc != HttpURLConnection.HTTP_OK) {
				MPLog.log(false, "HttpRequest", "SendMessage rc != HttpURLConnection.HTTP_OK");
				throw new IOException("HTTP response code not OK: " + rc);
			}

			// Headers are captured before the body is read, and only on a 200 response, so a
			// failed request leaves responseParams from the previous request or null.
			extractResponse(conn);

			inStream = conn.getInputStream();

			int content;
			StringBuffer sb = new StringBuffer();
			// Reads one byte at a time and appends each value (0 to 255) as one char, so every
			// received byte maps to exactly one character.
			while((content = inStream.read()) != -1) {
				sb.append((char) content);
			}
			responseBody = sb.toString();
			// step through the send and receive lengths in units of 50
			int send_length = (requestBody == null) ? 0 : requestBody.length();
			int recv_length = responseBody.length();
			int send_time = 0;
			do {
				send_time += 50;
			} while(send_time < send_length);
			int recv_time = 0;
			do {
				recv_time += 50;
			} while(recv_time < recv_length);
		}
		catch(SSLHandshakeException e)
		{
			// This handler and the next come before the IOException handler because both SSL
			// exceptions extend IOException; if moved below it, handshake failures would be
			// reported as ERROR_COMM.
			MPLog.log(true, "HttpRequest", "SSLHandshakeException: " + e);
			resultCode = ERROR_SECURITY;
			resultMessage = e.toString();
		}
		catch(SSLPeerUnverifiedException e)
		{
			MPLog.log(true, "HttpRequest", "SSLPeerUnverifiedException: " + e);
			resultCode = ERROR_SECURITY;
			resultMessage = e.toString();
		}
		catch(SecurityException e) {
			MPLog.log(true, "HttpRequest", "SecurityException: " + e);
			resultCode = ERROR_SECURITY;
			resultMessage = e.toString();
		}
		catch(IOException e) {
			MPLog.log(true, "HttpRequest", "IOException: " + e);
			resultCode = ERROR_COMM;
			resultMessage = e.toString();
		}
		catch(Throwable t) {
			MPLog.log(true, "HttpRequest", "Throwable: " + t);
			resultCode = ERROR_UNKNOWN;
			resultMessage = t.toString();
		}
		finally {
			if(inStream != null) {
				try {
					inStream.close();
				}
				catch(IOException e) {

				}
			}
			if(outStream != null) {
				try {
					outStream.close();
				}
				catch(IOException e) {

				}
			}
			// Runs on every exit, including the verify_host return, so the connection is always
			// released.
			if(conn != null) {
				conn.disconnect();
			}
		}
	}

	public void run() {
		HttpsURLConnection conn = null;
		InputStream inStream = null;
		OutputStream outStream = null;

		MPLog.log(false, this.getClass(), "run ");

		try {
			// Waits two seconds before doing anything; an interrupt cuts the wait short and the
			// request proceeds anyway.
			sleep(2000);
		}
		catch(InterruptedException e) {
		}

		if(!inputSanityCheck()) {
			MPLog.log(false, this.getClass(), "run: !inputSanityCheck()");
			if(callBack != null) {
				MPLog.log(false, this.getClass(), "run: callBack != null");
				callBack.run();
			}
			return;
		}

		try {
			URL url = new URL(URL);
			conn = (HttpsURLConnection) url.openConnection();
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.setRequestProperty("Content-Language", contentLanguage);
			conn.setRequestProperty("Content-Type", contentType);
			conn.setRequestProperty("User-Agent", userAgent);
			conn.setRequestProperty("Accept", accept);
			conn.setRequestProperty("Cache-Control", cacheControl);
			conn.setRequestProperty("Pragma", pragma);
			if(cookie != null) {
				conn.setRequestProperty("Cookie", cookie);
			}

			if(requestBody == null) {
				MPLog.log(false, this.getClass(), "run: GET");
				conn.setRequestMethod("GET");
			}
			else {
				MPLog.log(false, this.getClass(), "run: POST");
				conn.setRequestMethod("POST");
			}
			conn.setDoInput(true);
			conn.setDoOutput(requestBody != null);
			conn.connect();
			if(verify_host) {
				MPLog.log(false, this.getClass(), "run: this.verify_host == true");
				// when verify_host is set, do not write to outStream
				return;
			}
			if(requestBody != null) {
				outStream = conn.getOutputStream();
				outStream.write(requestBody.getBytes());
				outStream.flush();
				outStream.close();
			}
			int rc = conn.getResponseCode();
			if(rc != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP response code not OK: " + rc);
			}

			extractResponse(conn);

			inStream = conn.getInputStream();

			int content;
			StringBuffer sb = new StringBuffer();
			while((content = inStream.read()) != -1) {
				sb.append((char) content);
			}
			responseBody = sb.toString();
		}
		catch(IOException e) {
			// run() has no separate SSL handlers, so handshake and peer-verification failures,
			// being IOExceptions, land here as ERROR_COMM.
			MPLog.log(true, this.getClass(), "run: ERROR_COMM IOException: " + e);
			resultCode = ERROR_COMM;
			resultMessage = e.toString();
		}
		catch(SecurityException e) {
			MPLog.log(true, this.getClass(), "run: ERROR_SECURITY IOException: " + e);
			resultCode = ERROR_SECURITY;
			resultMessage = e.toString();
		}
		catch(Throwable t) {
			MPLog.log(true, this.getClass(), "run: ERROR_UNKNOWN Throwable: " + t);
			resultCode = ERROR_UNKNOWN;
			resultMessage = t.toString();
		}
		finally {
			if(inStream != null) {
				try {
					inStream.close();
				}
				catch(IOException e) {

				}
			}
			if(outStream != null) {
				try {
					outStream.close();
				}
				catch(IOException e) {

				}
			}
			if(conn != null) {
				try {
					conn.disconnect();
				}
				catch(Exception e) {
				}
			}
			// Fires after cleanup, so results read inside the callback are final for this attempt.
			if(callBack != null) {
				callBack.run();
			}
		}
	}

	private boolean inputSanityCheck() {
		// Preset so that every early return below leaves ERROR_PARAM with the matching message;
		// only a full pass resets it to ERROR_NONE.
		resultCode = ERROR_PARAM;

		MPLog.log(false, this.getClass(), "inputSanityCheck");

		if(nullOrEmpty(URL)) {
			resultMessage = "Unspecified URL";
			return false;
		}
		if(nullOrEmpty(contentLanguage)) {
			resultMessage = "Unspecified content language";
			return false;
		}
		if(nullOrEmpty(contentType)) {
			resultMessage = "Unspecified content type";
			return false;
		}
		if(nullOrEmpty(userAgent)) {
			resultMessage = "Unspecified user agent";
			return false;
		}
		if(nullOrEmpty(accept)) {
			resultMessage = "Unspecified accept type";
			return false;
		}
		resultCode = ERROR_NONE;
		MPLog.log(false, this.getClass(), "inputSanityCheck OK");
		return true;
	}

	private boolean nullOrEmpty(String value) {
		// Whitespace-only input counts as empty, so a value like "  " is rejected the same as
		// null.
		return ((value == null) || (value.trim().length() == 0));
	}

	private void extractResponse(HttpURLConnection conn) throws IOException {
		// Reset on each call, so it lists only the headers of the latest 200 response.
		debugString = "\tHTTP response headers:\n";
		MPLog.log(false, this.getClass(), "extractResponse");
		responseParams = new Hashtable<String, String>();
		// getHeaderFields reports the status line under a null key; the check below skips it along
		// with any null values.
		Map<String, List<String>> headers = conn.getHeaderFields();
		for(String key : headers.keySet()) {
			List<String> values = headers.get(key);
			for(int i = 0; i < values.size(); i++) {
				String value = values.get(i);
				if((key == null) || (value == null)) {
					continue;
				}
				// put overwrites existing entries, so for a repeated header only its last value
				// survives, and names differing only in case merge into one key.
				responseParams.put(key.toLowerCase(), value);
				debugString += "\t\t Key =" + key + " value =" + value + "\n";
			}
		}
	}

	/**
	 * Checks that the URL is not empty and starts with the HTTPS prefix.
	 * @param anyURL
	 * @param mustBeTLS
	 * @throws MPErr
	 */
	public static void checkValidURL(String anyURL, boolean mustBeTLS) throws MPErr {
		MPUtil.checkStrNotEmpty(anyURL); // sanity
		anyURL = anyURL.toLowerCase();
		// With mustBeTLS set, anything not beginning with HTTPS_PREFIX raises MPErr with
		// ERR_INVALID_PARAMETER.
		if(mustBeTLS) {
			if(!anyURL.startsWith(HTTPS_PREFIX)) {
				throw new MPErr(MPLib.ERR_INVALID_PARAMETER, "checkValidURL: !url.startsWith(HTTPS_PREFIX)");
			}
		} else {
			if(!anyURL.startsWith(HTTPS_PREFIX) && !anyURL.startsWith(HTTPS_PREFIX)) {
				throw new MPErr(MPLib.ERR_INVALID_PARAMETER, "checkValidURL: !(url.startsWith(HTTPS_PREFIX) || url.startsWith(HTTPS_PREFIX))");
			}
		}
		// For any URL that reaches this point, substrpos ends at 8, the length of HTTPS_PREFIX,
		// marking where the host part begins.
		int substrpos = 7;
		if(anyURL.startsWith(HTTPS_PREFIX)) {
			substrpos += 1; // add 1 for the "s" in "https"
		}
		if(anyURL.substring(substrpos).length() < 0) {
			throw new MPErr(MPLib.ERR_INVALID_PARAMETER, "checkValidURL: (url.substring(substrpos)).length() < 0");
		}
	}

	/**
	 * Must be set before start() to take effect in run(); SendMessage ignores it.
	 */
	public void setCallback(Runnable callBack) {
		this.callBack = callBack;
	}
}
