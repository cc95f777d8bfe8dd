/*
 * Enrolls this Android device for a provisioned key by running a two-round DSKPP exchange over
 * HTTP. The constructor validates and stores the enrollment parameters. doAutoEnrollment sends a
 * ClientHello and waits for it; run, registered as the request callback, handles the reply named
 * by runContext. For the server hello, run checks the reply, prepares the client nonce and auth
 * MAC, applies the server's soft-PIN rules and sends the ClientNonce. The server-finished reply is
 * then checked against the ordered message list in dskppMessages. The outcome travels back through
 * mAutoEnrollReturnCode, which doAutoEnrollment turns into an MPErr.
 */
package com.drametix.mpsdk.enroll;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.drametix.mpsdk.dskpp.DSKPPClientCore;
import com.drametix.mpsdk.dskpp.DSKPPClientHelloData;
import com.drametix.mpsdk.dskpp.DSKPPClientNonceData;
import com.drametix.mpsdk.dskpp.DSKPPCore;
import com.drametix.mpsdk.dskpp.DSKPPData;
import com.drametix.mpsdk.dskpp.DSKPPKeyContainer;
import com.drametix.mpsdk.dskpp.DSKPPServerFinishedData;
import com.drametix.mpsdk.dskpp.DSKPPServerHelloData;
import com.drametix.mpsdk.dskpp.HttpRequest;
import com.drametix.mpsdk.dskpp.IDSKPPCore;
import com.drametix.mpsdk.dskpp.IDSKPPData;
import com.drametix.mpsdk.dskpp.PSKCKeyPackage;
import com.drametix.mpsdk.mpcrypto.MPRand;
import com.drametix.mpsdk.mplib.MPLib;
import com.drametix.mpsdk.mplib.MPParamStr;
import com.drametix.mpsdk.mputil.MPErr;
import com.drametix.mpsdk.mputil.MPLog;
import com.drametix.mpsdk.mputil.MPUtil;
import com.drametix.mpsdk.mputil.PassphraseSyntax;
import com.drametix.mpsdk.mputil.SoftPINSyntax;
import com.drametix.mpsdk.mputil.UserNameSyntax;
import com.drametix.mpsdk.xml.JavaDOMParser;

import java.util.ArrayList;
import java.util.Vector;

/**
 * Implements Runnable so the manager itself can be handed to HttpRequest.setCallback; run then
 * processes whichever response runContext names.
 */
public class MPAutoEnrollMngr 
									 implements Runnable
									 {
	/** Auto Enroll success */
	public static final int SUCCESS = 0;	
	
	/** Auto enrollment is not enabled on server */
	public static final int ERROR_SERVER_NOT_INITIALIZED = 205;
	
	/** Provisioning period expired */
	public static final int ERROR_PROVISIONING_PERIOD_EXPIRED	= 206;
	/** Aborted by server */
	public static final int ERROR_REQUEST_ABORTED	= 207;
	/** Server experienced some other issue. */
	public static final int ERROR_SERVER	=	203;
	public static final int ERROR_COMM				=	201;

	/** DSKPP error not among the groups defined above. */
	public static final int ERROR_DSKPP				=	204;

	/**
	 * Values stored in runContext before each request starts; run dispatches on them, 10 for the
	 * server hello reply and 20 for the server finished reply.
	 */
	public static final int CALLBACK_SERVER_HELLO = 10;
	public static final int CALLBACK_SERVER_FINISHED = 20;	

	static final boolean TRUST_ALL = false;
	static final boolean VERIFY_ALL = true;
	
	/**
	 * Static, so every instance shares it and each constructor overwrites it; it is sent as the
	 * device name only when the server hello enabled bCollectNickname.
	 */
	public static String TokenNickName = "";
	
	private String userID;
	private String password;
	
	/**
	 * Wall-clock milliseconds from System.currentTimeMillis; being static, each enrollment
	 * overwrites the previous run's values.
	 */
	public static long time_start;
	public static long time_send_clientHelloMsg;
	public static long time_recv_serverHelloMsg;
	public static long time_encryptNonce;
	public static long time_calculateAuthData;
	public static long time_send_clientNonceMsg;
	public static long time_deriveKeys;
	public static long time_createKeyConfirmationMAC;
	public static long time_recv_serverFinishedMsg;
	public static long time_finish;
	   

    private HttpRequest requestThread;
    IDSKPPCore protocolLibrary;
    private IDSKPPData autoEnrollResponse;
    private DSKPPClientCore theClientCore;

    private String URL;
    private String sessionID;
    
    private String softPIN;
    private String serialNo;
    
    private int minSwPinLen;  
    private int maxSwPinLen;
    private String authData;
    private String cookie;
    
    /**
     * Selects the step run performs; set to CALLBACK_SERVER_HELLO or CALLBACK_SERVER_FINISHED just
     * before the matching request is started.
     */
    private int runContext;

    private boolean isAlphaNumEnabled;
    private boolean bCollectNickname;
    
    /**
     * Ordered transcript of the exchange: ClientHello, then the server hello body, then
     * ClientNonce; checkServerFinishParams passes it in this order to verifyKeyConfirmationMac, so
     * the appends must not be reordered.
     */
    private Vector<String> dskppMessages;    
    
    private String policyString;
    
    /**
     * Guards initProtocolLibrary so protocolLibrary.Initialize runs once per manager, on the first
     * formatted message.
     */
    boolean bCoreInitialized = false;
    /**
     * Outcome shared between run, throwForFunc and doAutoEnrollment; run resets it to SUCCESS at
     * the start of each step.
     */
    private int mAutoEnrollReturnCode; 
	
	/**
	 * Validation runs before any field is read from params, so a bad URL, user name or password
	 * throws MPErr here and no request is ever built.
	 */
	public MPAutoEnrollMngr(ArrayList<MPParamStr> params) throws MPErr
	{		
		this.minSwPinLen = 0;
		this.maxSwPinLen = 0;
		this.isAlphaNumEnabled = false;
		bCollectNickname = false;
		mAutoEnrollReturnCode = SUCCESS;
		
		//check inputs and get values
		validateEnrollmentParams(params);
	 	this.userID = MPParamStr.getValFromListDontThrow(MPLib.MPSPARAM.AUTO_ENROLL_USER_ID, params);
	 	this.password = MPParamStr.getValFromListDontThrow(MPLib.MPSPARAM.AUTO_ENROLL_PASSWORD, params);
	 	TokenNickName =  MPParamStr.getValFromListDontThrow(MPLib.MPSPARAM.AUTO_ENROLL_TOKEN_NAME, params);
	 	this.softPIN = MPParamStr.getValFromListDontThrow(MPLib.MPSPARAM.AUTO_ENROLL_SOFT_PIN, params);
		
		//init globals
		policyString = "";
		// 30 matches neither CALLBACK_SERVER_HELLO (10) nor CALLBACK_SERVER_FINISHED (20), so a
		// run call before a launch method sets it ends in the "Unknown context" error.
		runContext = 30;
		cookie = null;
		autoEnrollResponse = null;
		requestThread = null;
	
		//init local
		URL = MPParamStr.getValFromListDontThrow(MPLib.MPSPARAM.AUTO_ENROLLL_URL, params);	   
		dskppMessages = null;
		protocolLibrary = new DSKPPCore();
		sessionID = null;
		serialNo = null;

		bCollectNickname = false;
	}

    /**
     * Throws MPErr with ERR_INVALID_PARAMETER for a null list or bad user name, password or
     * timeout, and fills in defaults for an absent soft PIN and timeout by writing them back into
     * params.
     */
    private void validateEnrollmentParams(ArrayList<MPParamStr> params)
		throws MPErr
	{
		if (params == null)
			throw new MPErr(MPLib.ERR_INVALID_PARAMETER, "validateEnrollmentParams: params == null");

		String autoEnrollUrl = MPParamStr.getValFromList(MPLib.MPSPARAM.AUTO_ENROLLL_URL, params);
		MPUtil.checkStrNotEmpty(autoEnrollUrl);
		HttpRequest.checkValidURL(autoEnrollUrl, true);
		
		
		String userName = MPParamStr.getValFromList(MPLib.MPSPARAM.AUTO_ENROLL_USER_ID, params);
		MPUtil.checkStrNotEmpty(userName);
		// A name of only spaces, such as "   ", trims to length 0 and is rejected before the
		// syntax test.
		if ((userName.trim().length() < 1) || (UserNameSyntax.getInstance().testString (userName) == false))
			throw new MPErr(MPLib.ERR_INVALID_PARAMETER, "(userName.trim().length() < 1 || UserNameSyntax.getInstance().testString(userName) == false");
		
	
		
		String autoEnrollPwd = MPParamStr.getValFromList(MPLib.MPSPARAM.AUTO_ENROLL_PASSWORD, params);
		MPUtil.checkStrNotEmpty(autoEnrollPwd);
		// The length rule counts trimmed characters: "ab  " trims to "ab", length 2, and fails
		// even though its raw length is 4.
		if ((autoEnrollPwd.trim().length() < 4) || (PassphraseSyntax.getInstance().testString (autoEnrollPwd) == false))
			throw new MPErr(MPLib.ERR_INVALID_PARAMETER, "validateEnrollmentParams: autoEnrollPwd.trim().length() < 4 || (!PassphraseSyntax.getInstance().testString(autoEnrollPwd");
		
		String tokenName = MPParamStr.getValFromListDontThrow(MPLib.MPSPARAM.AUTO_ENROLL_TOKEN_NAME, params);
		if (tokenName != null)	// Optional.
			MPUtil.validateTokenName(tokenName);
		
		
		String softPin = MPParamStr.getValFromListDontThrow(MPLib.MPSPARAM.AUTO_ENROLL_SOFT_PIN, params);
		// An absent or empty soft PIN is written back as an empty string, so later code sees ""
		// rather than a missing entry.
		if (softPin == null || softPin.length() == 0)			// Optional.
			MPParamStr.setValToList(MPLib.MPSPARAM.AUTO_ENROLL_SOFT_PIN, "", params);
	
		String timeOut = MPParamStr.getValFromListDontThrow(MPLib.MPSPARAM.AUTO_ENROLL_TIMEOUT, params);
		
		// An absent or empty timeout is stored as "60"; a supplied value is only checked here, not
		// rewritten.
		if ( (timeOut == null) || (timeOut.length() == 0) )
			MPParamStr.setValToList(MPLib.MPSPARAM.AUTO_ENROLL_TIMEOUT, "60", params);
		else
		{
			// A non-numeric timeout fails with 7 like a negative one. Zero passes.
			int timeout;
			try {
				timeout = Integer.parseInt(timeOut);
			} catch (NumberFormatException e) {
				throw new MPErr(MPLib.ERR_INVALID_PARAMETER, "Failed to int timeout = Integer.parseInt(timeOut);");
			}
			if (timeout < 0)
				throw new MPErr(MPLib.ERR_INVALID_PARAMETER, "Failed to int timeout = Integer.parseInt(timeOut);");
		}
		
	}
    
	/**
	 * Runs the whole exchange synchronously through launchClientHelloRequest, and hands the result
	 * back through mAutoEnrollReturnCode rather than a return value.
	 */
	public void doAutoEnrollment(Activity context, ArrayList<MPParamStr> params) throws MPErr	
	{    				
		launchClientHelloRequest(context, 5);
		// any code outside the known auto enroll errors becomes a generic failure
	    if (mAutoEnrollReturnCode != SUCCESS && 
	    		mAutoEnrollReturnCode != MPLib.ERR_AUTO_ENROLL_OP_FAILED &&
	    		mAutoEnrollReturnCode != MPLib.ERR_AUTO_ENROLL_SOFTPIN_NEEDED &&
	    		mAutoEnrollReturnCode != MPLib.ERR_AUTO_ENROLL_SOFTPIN_NOT_NEEDED &&
	    		mAutoEnrollReturnCode != MPLib.ERR_AUTO_ENROLL_COM_ERROR &&
	    		mAutoEnrollReturnCode != MPLib.ERR_AUTO_ENROLL_SERVER_NOT_INIT &&
	    		mAutoEnrollReturnCode != MPLib.ERR_AUTO_ENROLL_SESSION_EXPIRED &&
	    		mAutoEnrollReturnCode != MPLib.ERR_AUTO_ENROLL_SESSION_ABORTED &&
	    		mAutoEnrollReturnCode != MPLib.ERR_AUTO_ENROLL_SOFT_PIN_INVALID)
	    	mAutoEnrollReturnCode = MPLib.ERR_AUTO_ENROLL_OP_FAILED;
	    
	    // Example: ERR_AUTO_ENROLL_HTTP_SECURITY from checkResultCode is not in the list above, so
	    // it has already been rewritten to ERR_AUTO_ENROLL_OP_FAILED when thrown here.
	    if (mAutoEnrollReturnCode != SUCCESS)
	    	throw new MPErr(mAutoEnrollReturnCode, "doAutoEnrollment Failed");
	}
    
	public String getSoftPIN()
	{
		return softPIN;
	}
	
    /**
     * Starts a fresh transcript and request, builds the ClientHello from userID, a device
     * identifier and the OS release, and blocks on join until the request thread finishes.
     */
    public void launchClientHelloRequest(Activity context, int deviceCapabilityLevel) 
            throws MPErr
	{
            time_start = System.currentTimeMillis ();   
            //reset DSKPP msg list
            dskppMessages = new Vector<String> ();
            //new request thread
            createRequestThread( false );            
            //fill in the data
        	String deviceId = ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId ();
        	// Falls back from the telephony device ID to Settings.Secure.ANDROID_ID, and then to
        	// an identifier derived from Build fields.
        	if (deviceId == null)
        	{
        		deviceId = Settings.Secure.getString(context.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID); 
            
        		if (deviceId == null)
        		{
            			// "36" followed by 13 digits, each the length of one Build field modulo
            			// 10, giving 15 characters; for example a BOARD of "msm8996" (length 7)
            			// contributes the digit 7.
            			StringBuffer sb = new StringBuffer("36");
        			sb.append(Build.BOARD.length() % 10); sb.append(Build.BRAND.length() % 10);
        			sb.append(Build.CPU_ABI.length() % 10); sb.append(Build.DEVICE.length() % 10);
        			sb.append(Build.DISPLAY.length() % 10); sb.append(Build.HOST.length() % 10);
        			sb.append(Build.ID.length() % 10); sb.append(Build.MANUFACTURER.length() % 10);
        			sb.append(Build.MODEL.length() % 10); sb.append(Build.PRODUCT.length() % 10);
        			sb.append(Build.TAGS.length() % 10); sb.append(Build.TYPE.length() % 10);
        			sb.append(Build.USER.length() % 10); // 13 digits
        			deviceId = sb.toString();
        		}
            }
            
            // The device type sent to the server is the prefix "Android:" followed by whichever
            // identifier was found, such as "Android:" plus a 15-character derived value.
            String deviceType = "Android:" + deviceId;
            DSKPPClientHelloData data = new DSKPPClientHelloData ();
            data.setUserId( userID );
            data.setDeviceType( deviceType );
            data.setDeviceVersion( Build.VERSION.RELEASE);
            data.setDeviceCapabilityLevel( deviceCapabilityLevel );
            //configure http request body
            setAutoEnrollRequest( requestThread, data );
            // runContext and the callback must be set before start so that run handles the reply
            // as the server hello step.
            runContext = CALLBACK_SERVER_HELLO;
            requestThread.setCallback( this );
            time_send_clientHelloMsg = System.currentTimeMillis ();
			requestThread.start();
            try 
            {
                MPLog.log(false, getClass(), "before requestThread.join()");
				// After join, any failure in the callback is visible only through
				// mAutoEnrollReturnCode; an interrupted or failing join throws
				// ERR_AUTO_ENROLL_OP_FAILED here instead.
				requestThread.join();
			} 
            catch (Exception e) 
            {
            	throwForFunc(MPLib.ERR_AUTO_ENROLL_OP_FAILED, "launchClientHelloRequest", 
            				"requestThread.join(), throws");
			}	    
	}
    
    /**
     * Precondition: checkServerSalAndParams has already created theClientCore, set sessionID and
     * computed authData; otherwise theClientCore is null and this fails.
     */
    public void launchClientNonceRequest(String softPIN) 
    		throws MPErr
    {
    	
    	//reset the req thread
    	createRequestThread( false );
        // The cookie captured from the server hello response is sent with the nonce request.
        requestThread.setCookie( cookie );		       
    	if (theClientCore.isInitialized() == false)
    			throwForFunc(MPLib.ERR_AUTO_ENROLL_OP_FAILED, "launchClientNonceRequest", 
    							"!theClientCore.isInitialized()");  	
    	
    	DSKPPClientNonceData data = new DSKPPClientNonceData ();
    	data.setSessionID(sessionID);
    	data.setEncryptedNonce(theClientCore.getEncryptedClientNonce());
    	data.setClientID(userID);
    	data.setIterationCount(theClientCore.getAuthCodeMacIterations());
    	data.setMacAlgorithm(theClientCore.getMacAlgorithm());
    	data.setMac(authData);
    	data.setSoftPIN(softPIN);
    	// The device name is added only when the server hello set the collect-device-name flag.
    	if (bCollectNickname == true)
    	{
    		data.setDeviceName(TokenNickName);
    	}

    	setAutoEnrollRequest(requestThread, data);
    	runContext = CALLBACK_SERVER_FINISHED;
    	requestThread.setCallback( this );
    	time_send_clientNonceMsg = System.currentTimeMillis ();

		requestThread.start();
        try 
        {
			requestThread.join();
		} 
        catch (Exception e) 
        {
        	throwForFunc(MPLib.ERR_AUTO_ENROLL_OP_FAILED, "launchClientNonceRequest", 
        				"requestThread.join(), throws");
		}
    }
    /**
     * Valid only after checkServerSalAndParams has created theClientCore; before that
     * theClientCore is null and this throws.
     */
    public String getProvisionedKey()
    {
    	return theClientCore.getTokenKey();
    }
    
    /**
     * Order matters: the response must be parsed and type-checked before the cast in
     * checkServerSalAndParams. The PIN limits that method stores are then needed by the soft-PIN
     * checks, and the cookie must be captured before the nonce request is sent.
     */
    private void processServerHelloResponse() throws MPErr
    {
        processResponse( CALLBACK_SERVER_HELLO,
                        "dskpp:KeyProvServerHello"
                      );
        //all error checking verified earlier in the above call
        checkServerSalAndParams( CALLBACK_SERVER_HELLO ); 
        processAutoEnrollResponse_hello_soft_pin_status();
        
        // Captured from the request that just completed; createRequestThread replaces
        // requestThread in the next step, so this is the last point it can be read.
        cookie = requestThread.getCookie();
        MPLog.log(false, getClass(), "processServerHelloResponse, cookie: "+cookie);
        // if we have a soft pin, verify it and send it along
        if (isSoftPinExists())
        {
        	checkSoftPinValid(); // enrollment api needs to verify pin
        	launchClientNonceRequest(getSoftPIN());
        }
        else
        {
        	launchClientNonceRequest("");
        }
    }
    
    private void processServerFinishedResponse() throws MPErr
    {
		MPLog.log(false, getClass(), "processServerFinishedResponse");
    	processResponse( CALLBACK_SERVER_FINISHED,
    					 "dskpp:KeyProvServerFinished"  
    				   );
    	checkServerFinishParams( CALLBACK_SERVER_FINISHED ); 	
    }
    
	/**
	 * Confirms the server finished reply belongs to this session, then records the serial number
	 * and policy from the first key package after verifying the key confirmation MAC.
	 */
	private void checkServerFinishParams( int context ) throws MPErr
	{	      	  
	     try
	     {
			 String strId = ((DSKPPServerFinishedData)autoEnrollResponse).getSessionID();
	         // strId is compared with the session ID saved from the server hello; a mismatch
	         // throws here and is re-reported as OP_FAILED by the catch below.
	         if (!strId.equals(sessionID))
	         {      
	        	throwForFunc(MPLib.ERR_AUTO_ENROLL_OP_FAILED, "checkServerFinishParams",
	                "!strId.equals(sessionID)");
	         }			
			
				DSKPPKeyContainer kc = ((DSKPPServerFinishedData)autoEnrollResponse).
									   getKeyContainerAt(0);  
				// With no key packages, the MAC verification and policy parse are skipped, and
				// serialNo and policyString keep their earlier values.
				if(kc.getKeyPackagesSize()>0)
				{
					PSKCKeyPackage keyPkg = kc.getKeyPackageAt(0);
					serialNo = keyPkg.getKeySerialNo();
					String mac = ((DSKPPServerFinishedData)autoEnrollResponse).getMac();
					String macAlgorithm = ((DSKPPServerFinishedData)autoEnrollResponse).
							              getMacAlgorithm();
	                // Copies the transcript in insertion order; the server finished body itself is
	                // never appended, so the MAC covers only the three earlier messages.
	                String[] inParam = new String[dskppMessages.size()];
	                dskppMessages.copyInto( inParam );
	                 
	                theClientCore.verifyKeyConfirmationMac(inParam,mac,macAlgorithm);
					
					policyString = keyPkg.getMPPolicy();
					// The instance is not kept; an exception from its constructor is caught below
					// and reported as ERR_AUTO_ENROLL_OP_FAILED.
					new MPPolicy(policyString);

				}
	     }
	     catch (Exception e)
	     {
        	throwForFunc(MPLib.ERR_AUTO_ENROLL_OP_FAILED, "checkServerFinishParams",
                "Exception " + e.toString());	     
	     }		
	}

	
	@Override
	public void run() 
    {
		// Every failure is stored in mAutoEnrollReturnCode rather than rethrown, since run cannot
		// throw checked exceptions; an MPErr keeps its own code and a RuntimeException becomes
		// ERR_AUTO_ENROLL_OP_FAILED.
		try 
        {         
			// Reset at the start of each step; the hello step calls launchClientNonceRequest,
			// which joins the finished step's request, so the finished step's result is left in
			// the field when it ends.
			mAutoEnrollReturnCode = SUCCESS;
            if ( runContext == CALLBACK_SERVER_HELLO ) 
            {
            	time_recv_serverHelloMsg = System.currentTimeMillis();   
    			MPLog.log(false, getClass(), "run: runContext == CALLBACK_SERVER_HELLO");
                processServerHelloResponse();
            } 
            else if ( runContext == CALLBACK_SERVER_FINISHED ) 
            {            	
            	time_recv_serverFinishedMsg = System.currentTimeMillis(); 
    			MPLog.log(false, getClass(), "run: runContext == CALLBACK_SERVER_FINISHED");
                processServerFinishedResponse();
            	time_finish = System.currentTimeMillis();
            }
            else
            {
            	throw new MPErr(MPLib.ERR_AUTO_ENROLL_OP_FAILED, "Unknown context");
            }
        } 
		catch (MPErr e) 
        {
            MPLog.log(true, getClass(), "run MPErr: " + e.getMessage());
			mAutoEnrollReturnCode = e.getErr();
        }
		catch (RuntimeException e) 
        {
            MPLog.log(true, getClass(), "run RuntimeException: " + e);
			mAutoEnrollReturnCode = MPLib.ERR_AUTO_ENROLL_OP_FAILED;
        }
    }

	public void setUserID(String userID) {
		this.userID = userID;
	}

	public void setPW(String password) {
		this.password = password;
	}	
   
	public String getPolicyStr() {
		return policyString;
	}
	
    /**
     * Builds a new HttpRequest for each message with DSKPP XML content type and accept headers and
     * caching disabled; isAuthRequest is false at both call sites.
     */
    private void createRequestThread( boolean isAuthRequest ) 
    {
		MPLog.log(false, getClass(), "createRequestThread: "+URL);
    	requestThread = new HttpRequest( isAuthRequest );
    	requestThread.setURL( URL );
        requestThread.setContentType( "application/dskpp+xml" );
        requestThread.setUserAgent( "MobilePASS/@@VERSION_STRING@@ Profile/microedition.profiles Configuration/microedition.configuration BlackBerry" );
        requestThread.setAccept( "application/dskpp+xml" );                
        requestThread.setCacheControl( "no-cache, no-store" );
        requestThread.setPragma( "no-cache" );
    } 
    
    /**
     * formatMsg and parseMsg both use protocolLibrary; because a message is always formatted
     * before a reply is parsed, initialization here precedes every parse.
     */
    private void initProtocolLibrary() throws MPErr
	{
		if(bCoreInitialized == false)
		{
			protocolLibrary.Initialize(new JavaDOMParser());
			bCoreInitialized = true;
		}
		
	}
      
    /**
     * Formats data as a version "1.0" DSKPP message and uses it as the request body; any exception
     * becomes ERR_AUTO_ENROLL_OP_FAILED.
     */
    private void setAutoEnrollRequest( HttpRequest request,
    							IDSKPPData    data ) 
    		throws MPErr			
    {
		MPLog.log(false, getClass(), "setAutoEnrollRequest");
	    try 
	    {
	    	initProtocolLibrary();
	        String msg = protocolLibrary.formatMsg( "1.0", data ); 
		    MPLog.log(false, getClass(), "setAutoEnrollRequest, message formatted");		    
	        request.setBody(msg);
	        // Each outgoing message is appended to the transcript in send order, so the
	        // ClientHello comes before the ClientNonce.
	        dskppMessages.addElement(msg);
	        
	    } 
		catch (Exception e) 
	    {
			throwForFunc(MPLib.ERR_AUTO_ENROLL_OP_FAILED, "setAutoEnrollRequest",e.toString());
		}
    }
    
    /**
     * Parses the current request's body with its response headers into autoEnrollResponse,
     * throwing from checkStrNotEmpty when the body is empty.
     */
    private void parseAutoEnrollmentResponse() throws MPErr
	{
		String body = requestThread.getBody();
		MPLog.log(false, getClass(), "parseAutoEnrollmentResponse");
		// Cleared first so that a failed parse does not leave the previous step's response in
		// place.
		autoEnrollResponse = null;
		MPUtil.checkStrNotEmpty(body);
		autoEnrollResponse = protocolLibrary.parseMsg("1.0",
													 requestThread.getResponseHeaders(),
													 body);
	}
    
    /**
     * Checked from most to least specific: security errors map to ERR_AUTO_ENROLL_HTTP_SECURITY,
     * communication errors to ERR_AUTO_ENROLL_COM_ERROR, and any other non-ERROR_NONE result to
     * ERR_AUTO_ENROLL_OP_FAILED.
     */
    private void checkResultCode() throws MPErr    
    {	
		MPLog.log(false, getClass(), "checkResultCode");
    	int result = requestThread.getResultCode();
        if ( result == HttpRequest.ERROR_SECURITY ) 
        {
        	throwForFunc(MPLib.ERR_AUTO_ENROLL_HTTP_SECURITY, "checkResultCode",
                    "result == HttpRequest.ERROR_SECURITY");	
        }
        if ( result == HttpRequest.ERROR_COMM ) 
        {
        	throwForFunc(MPLib.ERR_AUTO_ENROLL_COM_ERROR, "checkResultCode",
                    "result == HttpRequest.ERROR_COMM");            
        }
        if ( result != HttpRequest.ERROR_NONE ) 
        {
        	throwForFunc(MPLib.ERR_AUTO_ENROLL_OP_FAILED, "checkResultCode",
                    "result != HttpRequest.ERROR_NON");
        }
    }
 
    /**
     * Returns silently on a success status; otherwise maps the server status text to an error
     * code, with any unlisted status becoming ERR_AUTO_ENROLL_OP_FAILED.
     */
    private void checkServerStatus() throws MPErr
    {
	
		MPLog.log(false, getClass(), "checkServerStatus");
    	if (autoEnrollResponse.isSuccessStatus()  == true)
    	{
    		MPLog.log(false, getClass(), "checkServerStatus, success");
    		return;
    	}
    	
    	// The cast to DSKPPData is needed to read the status string, which the IDSKPPData view
    	// used elsewhere is not called for.
    	String status = ((DSKPPData)autoEnrollResponse).getStatus();
		if ( status.equals( "InitializationFailed" ) )
            throwForFunc(MPLib.ERR_AUTO_ENROLL_SERVER_NOT_INIT, "checkServerStatus",
                      "DSKPStatus_InitializationFailed" );

		else if ( status.equals( "ProvisioningPeriodExpired" ) ) 
            throwForFunc(MPLib.ERR_AUTO_ENROLL_SESSION_EXPIRED, "checkServerStatus",
                      "DSKPStatus_ProvisioningPeriodExpired" );
		
		else if ( status.equals( "Abort" ) )
            throwForFunc(MPLib.ERR_AUTO_ENROLL_SESSION_ABORTED, "checkServerStatus",
                      "DSKPStatus_Abort" );
		
		else  
            throwForFunc(MPLib.ERR_AUTO_ENROLL_OP_FAILED, "checkServerStatus",
                      "Auto Enroll Fail" );	
    }
      
    /**
     * Throws ERR_AUTO_ENROLL_OP_FAILED unless a response was parsed and its type string equals
     * expectedType exactly.
     */
    private void isExpectedResponse( String expectedType ) throws MPErr   
    { 
		MPLog.log(false, getClass(), "isExpectedResponse");
    	if (autoEnrollResponse == null) 
    	{
    		throwForFunc(MPLib.ERR_AUTO_ENROLL_OP_FAILED, "isExpectedResponse",
    					"autoEnrollResponse == null");
    	}
    	

		String type = autoEnrollResponse.getType();      
        if ( type ==  null) 
        {
        	throwForFunc(MPLib.ERR_AUTO_ENROLL_OP_FAILED, "isExpectedResponse",
    					 "type == null" );
        }
        if ( type.compareTo( expectedType) != 0 ) 
        {
        	throwForFunc(MPLib.ERR_AUTO_ENROLL_OP_FAILED, "isExpectedResponse",
    					 "type.compareTo(expectedType) != 0" );
        }
    }
    
    /**
     * Runs the shared checks in the order each depends on: transport result, then parse, then
     * message type, then server status. The context argument is not read.
     */
    private void processResponse( int context, String expectedType ) 
        throws MPErr
    {
		MPLog.log(false, getClass(), "processResponse: "+requestThread.getDebugString());
        checkResultCode();
        parseAutoEnrollmentResponse();
    	isExpectedResponse( expectedType );
        checkServerStatus();
    }
         
    /**
     * Appends the server hello body to the transcript between the two client messages, then reads
     * the server's algorithms, nonce, key, session ID and soft-PIN rules. It creates theClientCore
     * from them and computes authData from userID, password and URL.
     */
    private void checkServerSalAndParams( int context ) throws MPErr 
    {              
    	String body = requestThread.getBody();
        // Must run after the ClientHello append and before the ClientNonce append so the
        // transcript order matches the exchange.
        dskppMessages.addElement(body);        
        
        
        String dskppEncryptAlgo = ((DSKPPServerHelloData)autoEnrollResponse).getEncryptionAlgorithm();
        String dskppKeyType = ((DSKPPServerHelloData)autoEnrollResponse).getKeyType();
        String dskppMacAlgo = ((DSKPPServerHelloData)autoEnrollResponse).getMacAlgorithm();
        String dskppKeyPackage = ((DSKPPServerHelloData)autoEnrollResponse).getKeyPackageFormat();
        String serverNonce = ((DSKPPServerHelloData)autoEnrollResponse).getNonce();
        String serverKey = ((DSKPPServerHelloData)autoEnrollResponse).getEncryptionKey();
        sessionID = ((DSKPPServerHelloData)autoEnrollResponse).getSessionID();   
        
        //get Soft Pin parameters
        isAlphaNumEnabled = ((DSKPPServerHelloData)autoEnrollResponse).getPINAlphaNumEnabled();
        // The PIN limits are stored before validation, so the getters return the server's values
        // even if a check below throws.
        minSwPinLen = ((DSKPPServerHelloData)autoEnrollResponse).getPINMinLength();
        maxSwPinLen = ((DSKPPServerHelloData)autoEnrollResponse).getPINMaxLength(); 
        bCollectNickname = ((DSKPPServerHelloData)autoEnrollResponse).getCollectDeviceNameEnabled();
        
        if ( MPUtil.nullOrEmpty(dskppEncryptAlgo) )
        	throwForFunc(MPLib.ERR_AUTO_ENROLL_OP_FAILED,"checkServerSalAndParams",
                       "MpCoreUtil.nullOrEmpty(dskppEncryptAlgo)" );
        if ( MPUtil.nullOrEmpty(dskppMacAlgo) )
        	throwForFunc(MPLib.ERR_AUTO_ENROLL_OP_FAILED,"checkServerSalAndParams",
                      "MpCoreUtil.nullOrEmpty(dskppMacAlgo)" );
        if ( MPUtil.nullOrEmpty(dskppKeyType) )
        	throwForFunc(MPLib.ERR_AUTO_ENROLL_OP_FAILED,"checkServerSalAndParams",
                      "MpCoreUtil.nullOrEmpty(dskppKeyType)" );
        if ( MPUtil.nullOrEmpty(dskppKeyPackage) )
            throwForFunc(MPLib.ERR_AUTO_ENROLL_OP_FAILED,"checkServerSalAndParams",
                      "MpCoreUtil.nullOrEmpty(dskppKeyPackage)" );
        if ( MPUtil.nullOrEmpty(serverNonce) )
        	throwForFunc(MPLib.ERR_AUTO_ENROLL_OP_FAILED,"checkServerSalAndParams",
                      "MpCoreUtil.nullOrEmpty(serverNonce)" );
        if ( MPUtil.nullOrEmpty(serverKey) )
        	throwForFunc(MPLib.ERR_AUTO_ENROLL_OP_FAILED,"checkServerSalAndParams",
                      "MpCoreUtil.nullOrEmpty(serverKey)" );
         
        if ( MPUtil.nullOrEmpty(sessionID) )
        	throwForFunc(MPLib.ERR_AUTO_ENROLL_OP_FAILED,"checkServerSalAndParams",
                      "MpCoreUtil.nullOrEmpty(sessionID)" );
                
        // Equal limits pass: minimum 0 and maximum 0 means no PIN rules, while minimum 8 with
        // maximum 6 fails.
        if(minSwPinLen > maxSwPinLen)
        	throwForFunc(MPLib.ERR_AUTO_ENROLL_OP_FAILED, "checkServerSalAndParams",
        			      "minSwPinLen > maxSwPinLen");
        theClientCore = new DSKPPClientCore( serverNonce,
                                             dskppEncryptAlgo,
                                             dskppMacAlgo, 
                                             serverKey,
                                             protocolLibrary                                             
                                           );
        try
        {
	        // generate random client nonce
	        byte [] clientNonce = MPRand.genRandom(theClientCore.getClientNonceLength());
	        // The client nonce has the length theClientCore reports and is filled from MPRand;
	        // authData, used as the MAC in the nonce request, is computed from it afterwards.
	        theClientCore.generateClientNonce(clientNonce);	            
	        //prepare authorization mac        
	        authData = theClientCore.getAuthData(userID,password,URL);
	       
        }
        catch (Exception e)
        {
	       throwForFunc(MPLib.ERR_AUTO_ENROLL_OP_FAILED,"checkServerSalAndParams","Exception: " + e.toString());
        }
    } 
    
    public int getMinSWPinLen()
    {
        return minSwPinLen;
    }
    
    public int getMaxSWPinLen()
    {
        return maxSwPinLen;
    }
    
    public boolean isSwPinAlphaNum()
    {
        return isAlphaNumEnabled;
    }
    
    public String getTokenSerialNo()
    {
    	return serialNo;
    }

   public void StringFootprint(String sHidText, String caller)
    {
    	 int len = sHidText.length();
		 for (int h=0; h<len; h++)
	     {
	    	 sHidText.charAt(h);
	     }
    }
  
    /**
     * Applies the server's soft-PIN rule to the PIN given at construction, using minPinLen 0 to
     * mean the server sets no PIN rule.
     */
    void processAutoEnrollResponse_hello_soft_pin_status() throws MPErr
    {
    	 	    		
    	MPLog.log(false, getClass(), "processAutoEnrollResponse_hello_soft_pin_status");

    	 //used softPin
    	String softPINprovided;    	
         
       	int minPinLen = getMinSWPinLen();
    	int maxPinLen = getMaxSWPinLen();

    	boolean bAlphaNum = isSwPinAlphaNum();
    	softPINprovided = getSoftPIN();
    	       	
    	// With a nonzero minimum, a PIN is required: its trimmed length must lie in [min, max],
    	// and the untrimmed value must pass SoftPINSyntax. Example: with a range of 4 to 6, " 1234
    	// " trims to length 4 and passes the length test.
    	if (minPinLen != 0)
        {
    			
    		MPLog.log(false, getClass(), "processAutoEnrollResponse_hello_soft_pin_status, minPinLen != 0");
    		if ((softPINprovided == null) 
                        || (softPINprovided.trim().length() < minPinLen) 
                        || (softPINprovided.trim().length() > maxPinLen) 
                        || (SoftPINSyntax.getInstance(bAlphaNum, maxPinLen).testString(softPINprovided) == false))
                        {
            	// A missing or empty PIN is reported as ERR_AUTO_ENROLL_SOFTPIN_NEEDED; a PIN that
            	// is present but fails a rule becomes ERR_AUTO_ENROLL_OP_FAILED.
            	if ((softPINprovided == null) || (softPINprovided.length () == 0))
            	{
            		MPLog.log(true, getClass(), "processAutoEnrollResponse_hello_soft_pin_status, MP_ERR_SOFTPIN_REQUIRED");
            		throwForFunc(MPLib.ERR_AUTO_ENROLL_SOFTPIN_NEEDED, "processAutoEnrollResponse_hello_soft_pin_status",
                                 "EngineUtil.nullOrEmpty(softPINprovided)");
            	}
            	else
            	{
            		MPLog.log(true, getClass(), "processAutoEnrollResponse_hello_soft_pin_status, MP_ERR_INVALID_PARAM");
            		throwForFunc(MPLib.ERR_AUTO_ENROLL_OP_FAILED, "processAutoEnrollResponse_hello_soft_pin_status",
                                 "EngineUtil.nullOrEmpty(softPINprovided)");
            	}
        	}
    	} else {  // there are no rules on the server for soft pin
    			MPLog.log(false, getClass(), "processAutoEnrollResponse_hello_soft_pin_status, soft pin minPinLen == 0");
    			// When the server sets no PIN rule, any non-empty PIN is rejected with
    			// ERR_AUTO_ENROLL_SOFTPIN_NOT_NEEDED.
    			if ( (softPINprovided != null) && (softPINprovided.length() > 0))
    			{
    				MPLog.log(true, getClass(), "processAutoEnrollResponse, MP_ERR_SOFTPIN_NOT_REQUIRED " +
    								"softPINprovided != null && softPINprovided.length() > 0");
    				throwForFunc(MPLib.ERR_AUTO_ENROLL_SOFTPIN_NOT_NEEDED, "processAutoEnrollResponse",
    						     "softPINprovided != null && softPINprovided.length() > 0");
    			}
        }
    }
    
    /**
     * True only for a non-null, non-empty soft PIN; the empty string written by
     * validateEnrollmentParams counts as absent.
     */
    private boolean isSoftPinExists()
    {
		String softPINprovided;
        
		softPINprovided = getSoftPIN();

		if ((softPINprovided != null) && (softPINprovided.length() > 0))
			return true;
		return false;

    }
    
    /**
     * Uses the same length and syntax rules as the hello-status check, but reports any failure as
     * ERR_AUTO_ENROLL_SOFT_PIN_INVALID.
     */
    private void checkSoftPinValid() throws MPErr
    {
    	MPLog.log(false, getClass(), "isSoftPinValid");
			
		int minPinLen = getMinSWPinLen();
		int maxPinLen = getMaxSWPinLen();

		boolean bAlphaNum = isSwPinAlphaNum();

		String softPINprovided = getSoftPIN();

		if ((softPINprovided == null)
					|| (softPINprovided.trim().length() < minPinLen)
					|| (softPINprovided.trim().length() > maxPinLen)
					|| (SoftPINSyntax.getInstance(bAlphaNum, maxPinLen).testString(softPINprovided) == false)) {
			throwForFunc(MPLib.ERR_AUTO_ENROLL_SOFT_PIN_INVALID,
					"checkSoftPinValid", "Soft pin not valid");
		}
		 
    }

	/**
	 * Records the code before throwing, so mAutoEnrollReturnCode already holds it even where the
	 * MPErr is caught and re-reported; the message is prefixed with the class name and func.
	 */
	void throwForFunc(int error, String func, String reason) throws MPErr {
		mAutoEnrollReturnCode = error;
		throw new MPErr(error, this.getClass ().getSimpleName() + "." + func + ", "
				+ reason);
	}
 }
