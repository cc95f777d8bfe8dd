/*
 * Stand-in for the DSKPP provisioning server that MPLibST.mp_performAutoEnrollment talks to: the
 * real server cannot be had here. It runs the server side of the 4-pass protocol for real, with
 * the SDK's own dskpp classes, over HTTPS on 127.0.0.1 with a self-signed key store that the JDK's
 * keytool makes at start, against its own table of users.
 *
 * Started in-process by the tests, or on its own (see README):
 *   ProvisioningServer <port, 0 for any> <userId:registrationCode:policy[:pinMin:pinMax[:alphanum[:collectDeviceName[:active|expired|aborted]]]]>...
 */
package provisioning;

import com.drametix.mpsdk.dskpp.DSKPPClientHelloData;
import com.drametix.mpsdk.dskpp.DSKPPClientNonceData;
import com.drametix.mpsdk.dskpp.DSKPPConst;
import com.drametix.mpsdk.dskpp.DSKPPCore;
import com.drametix.mpsdk.dskpp.DSKPPEncryptionFactory;
import com.drametix.mpsdk.dskpp.DSKPPKeyContainer;
import com.drametix.mpsdk.dskpp.DSKPPRSA;
import com.drametix.mpsdk.dskpp.DSKPPServerFinishedData;
import com.drametix.mpsdk.dskpp.DSKPPServerHelloData;
import com.drametix.mpsdk.dskpp.DSKPPStatus;
import com.drametix.mpsdk.dskpp.DSKPP_PRF_Factory;
import com.drametix.mpsdk.dskpp.IDSKPPData;
import com.drametix.mpsdk.dskpp.PSKCKeyPackage;
import com.drametix.mpsdk.mputil.Base64;
import com.drametix.mpsdk.mputil.MPUtil;
import com.drametix.mpsdk.xml.JavaDOMParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.Security;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class ProvisioningServer
{
	private static final String SESSION_COOKIE = "DSKPPSESSION=";
	private static final String PATH = "/dskpp";

	/** One row of the server's user table. */
	public static class User
	{
		public final String id, registrationCode, policy, state;
		public final int pinMin, pinMax;
		public final boolean alphaNum, collectDeviceName;

		/** userId:registrationCode:policy[:pinMin:pinMax[:alphanum[:collectDeviceName[:active|expired|aborted]]]] */
		public static User parse(String spec)
		{
			String[] f = spec.split(":");
			return new User(f[0], f[1], f[2], f.length > 4 ? Integer.parseInt(f[3]) : 0, f.length > 4 ? Integer.parseInt(f[4]) : 0,
					f.length > 5 && Boolean.parseBoolean(f[5]), f.length > 6 && Boolean.parseBoolean(f[6]), f.length > 7 ? f[7] : "active");
		}

		User(String id, String registrationCode, String policy, int pinMin, int pinMax, boolean alphaNum,
				boolean collectDeviceName, String state)
		{
			this.id = id;
			this.registrationCode = registrationCode;
			this.policy = policy;
			this.pinMin = pinMin;
			this.pinMax = pinMax;
			this.alphaNum = alphaNum;
			this.collectDeviceName = collectDeviceName;
			this.state = state;
		}
	}

	/** A token the server provisioned, as a provisioning server keeps it. */
	public static class Token
	{
		public final String user, serial, keyHex, policy, softPin, deviceName;

		Token(String user, String serial, String keyHex, String policy, String softPin, String deviceName)
		{
			this.user = user;
			this.serial = serial;
			this.keyHex = keyHex;
			this.policy = policy;
			this.softPin = softPin;
			this.deviceName = deviceName;
		}
	}

	/** What the second pass needs from the first. */
	private static class Session
	{
		User user;
		String serverNonce, clientHello, serverHello;
	}

	private final Map<String, User> mUsers = new HashMap<String, User>();
	private final Map<String, Session> mSessions = new HashMap<String, Session>();
	public final List<Token> provisioned = Collections.synchronizedList(new ArrayList<Token>());
	private final DSKPPCore mCore = new DSKPPCore();
	private final DSKPPRSA mRsa = new DSKPPRSA();
	private final SecureRandom mRandom = new SecureRandom();
	private final HttpsServer mServer;
	/** The self-signed key store: a client trusts the stand-in by naming it as javax.net.ssl.trustStore. */
	public final File keyStore = File.createTempFile("provisioning", ".p12");
	public final String keyStorePassword = MPUtil.byteArray2HexStr(SecureRandom.getSeed(8));
	private long mNextSerial = 1000000001L;

	public ProvisioningServer(int port, User... users) throws Exception
	{
		// On a plain JVM DSKPPRSA finds no "BC" provider until it is added.
		if (Security.getProvider("BC") == null)
			Security.addProvider(new BouncyCastleProvider());
		for (User u : users)
			mUsers.put(u.id, u);
		mCore.Initialize(new JavaDOMParser());
		mRsa.GenerateKeys(2048);

		mServer = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		mServer.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
		mServer.createContext(PATH, this::handle);
		mServer.start();
	}

	/** A self-signed key for 127.0.0.1 and localhost, made by the JDK's keytool. */
	private SSLContext sslContext() throws Exception
	{
		keyStore.delete();
		keyStore.deleteOnExit();
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool",
				"-genkeypair", "-alias", "provisioning", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
				"-storetype", "PKCS12", "-keystore", keyStore.getPath(), "-storepass", keyStorePassword, "-keypass", keyStorePassword,
				"-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1,dns:localhost").inheritIO().start();
		if (keytool.waitFor() != 0)
			throw new IllegalStateException("keytool failed");

		KeyStore keys = KeyStore.getInstance("PKCS12");
		InputStream in = new FileInputStream(keyStore);
		try
		{
			keys.load(in, keyStorePassword.toCharArray());
		}
		finally
		{
			in.close();
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, keyStorePassword.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		return ssl;
	}

	public String url()
	{
		return "https://127.0.0.1:" + mServer.getAddress().getPort() + PATH;
	}

	public void stop()
	{
		mServer.stop(0);
	}

	private synchronized void handle(HttpExchange exchange)
	{
		try
		{
			String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			Hashtable<String, String> headers = new Hashtable<String, String>();
			for (String name : exchange.getRequestHeaders().keySet())
				headers.put(name, exchange.getRequestHeaders().getFirst(name));

			IDSKPPData msg = mCore.parseMsg(DSKPPConst.DSKPPVersion_1_0, headers, request);
			String response;
			if (msg instanceof DSKPPClientHelloData)
				response = serverHello((DSKPPClientHelloData) msg, request, exchange);
			else if (msg instanceof DSKPPClientNonceData)
				response = serverFinished((DSKPPClientNonceData) msg, request, exchange);
			else
				throw new IllegalArgumentException("not a client message: " + msg.getType());

			byte[] body = response.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", DSKPPConst.DSKPPHttpHeader_Mime);
			exchange.getResponseHeaders().set("Pragma", DSKPPConst.DSKPPHttpHeader_Pragma);
			exchange.getResponseHeaders().set("Cache-Control", DSKPPConst.DSKPPHttpHeader_Server_CacheControl);
			exchange.sendResponseHeaders(200, body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		}
		catch (Exception e)
		{
			System.out.println("provisioning stand-in: refused a request: " + e);
			try
			{
				exchange.sendResponseHeaders(400, -1);
			}
			catch (Exception ignored)
			{
			}
		}
		finally
		{
			exchange.close();
		}
	}

	private String serverHello(DSKPPClientHelloData hello, String request, HttpExchange exchange) throws Exception
	{
		DSKPPServerHelloData reply = new DSKPPServerHelloData();
		User user = mUsers.get(hello.getUserId());
		if (user == null)
			reply.setStatus(DSKPPStatus.DSKPStatus_InitializationFailed);
		else if (user.state.equals("expired"))
			reply.setStatus(DSKPPStatus.DSKPStatus_ProvisioningPeriodExpired);
		else if (user.state.equals("aborted"))
			reply.setStatus(DSKPPStatus.DSKPStatus_Abort);
		if (reply.getStatus().equals(DSKPPStatus.DSKPStatus_Unknown) == false)
			return mCore.formatMsg(DSKPPConst.DSKPPVersion_1_0, reply);

		Session session = new Session();
		session.user = user;
		session.serverNonce = Base64.encode(random(16));
		session.clientHello = request;

		String sessionId = MPUtil.byteArray2HexStr(random(16));
		reply.setStatus(DSKPPStatus.DSKPStatus_Continue);
		reply.setSessionID(sessionId);
		reply.setKeyType(DSKPPConst.DSKPPKeyType_Otp);
		reply.setEncryptionAlgorithm(DSKPPEncryptionFactory.GetDefault());
		reply.setMacAlgorithm(DSKPP_PRF_Factory.GetDefault());
		reply.setKeyPackageFormat(DSKPPConst.DSKPPKeyPackage_Default);
		reply.setEncryptionKey(mRsa.getPublic());
		reply.setNonce(session.serverNonce);
		reply.setPINMinLength(user.pinMin);
		reply.setPINMaxLength(user.pinMax);
		reply.setPINAlphaNumEnabled(user.alphaNum);
		reply.setCollectDeviceNameEnabled(user.collectDeviceName);
		session.serverHello = mCore.formatMsg(DSKPPConst.DSKPPVersion_1_0, reply);

		mSessions.put(sessionId, session);
		exchange.getResponseHeaders().set("Set-Cookie", SESSION_COOKIE + sessionId + "; Path=" + PATH);
		return session.serverHello;
	}

	private String serverFinished(DSKPPClientNonceData nonce, String request, HttpExchange exchange) throws Exception
	{
		DSKPPServerFinishedData reply = new DSKPPServerFinishedData();
		reply.setSessionID(nonce.getSessionID());
		// the session of the cookie HttpRequest hands on, which must be the one the message names
		String sessionId = cookieSession(exchange.getRequestHeaders().getFirst("Cookie"));
		Session session = sessionId == null || !sessionId.equals(nonce.getSessionID()) ? null : mSessions.remove(sessionId);
		if (session == null)
		{
			reply.setStatus(DSKPPStatus.DSKPStatus_UnknownRequest);
			return mCore.formatMsg(DSKPPConst.DSKPPVersion_1_0, reply);
		}
		User user = session.user;
		String prf = nonce.getMacAlgorithm();
		String alg = DSKPPEncryptionFactory.GetDefault();
		String clientNonce = mCore.decryptNonce(mRsa.getPrivate(), nonce.getEncryptedNonce(), alg);

		// the authentication MAC as DSKPPClientCore.getAuthData makes it, with the URL the client typed
		String enrollUrl = "https://" + exchange.getRequestHeaders().getFirst("Host") + exchange.getRequestURI();
		String expected = clientNonce == null ? null : mCore.calculateAuthData(user.id, user.registrationCode,
				nonce.getIterationCount(), mRsa.getPublic(), session.serverNonce, clientNonce, enrollUrl, prf);
		if (!user.id.equals(nonce.getClientID()) || expected == null || !expected.equals(nonce.getMac()))
		{
			reply.setStatus(DSKPPStatus.DSKPStatus_AuthenticationDataInvalid);
			return mCore.formatMsg(DSKPPConst.DSKPPVersion_1_0, reply);
		}
		String softPin = nonce.getSoftPIN() == null ? "" : nonce.getSoftPIN();
		if (user.pinMin == 0 ? softPin.length() > 0
				: softPin.length() < user.pinMin || softPin.length() > user.pinMax
						|| (!user.alphaNum && !softPin.matches("[0-9]*")))
		{
			reply.setStatus(DSKPPStatus.DSKPStatus_AccessDenied);
			return mCore.formatMsg(DSKPPConst.DSKPPVersion_1_0, reply);
		}

		// the key pair DSKPPClientCore.verifyKeyConfirmationMac derives: [0] keys the MAC, [1] is the token key
		String[] keys = mCore.deriveKeys(mRsa.getPublic(), session.serverNonce, clientNonce, 64, prf);
		String serial = String.valueOf(mNextSerial++);

		PSKCKeyPackage keyPackage = new PSKCKeyPackage();
		keyPackage.setKeySerialNo(serial);
		keyPackage.setKeyManufacturer(DSKPPConst.DSKPPDeviceManufacturer_Default);
		keyPackage.setKeyId(serial);
		keyPackage.setKeyAlgorithm(DSKPPConst.DSKPPKeyType_Otp);
		keyPackage.setMPPolicy(user.policy);
		keyPackage.setKeyUsage(DSKPPConst.DSKPPKeyUsage_Otp);
		DSKPPKeyContainer container = new DSKPPKeyContainer();
		container.setId("KC" + serial);
		container.addKeyPackage(keyPackage);
		reply.addKeyContainer(container);
		reply.setStatus(DSKPPStatus.DSKPStatus_Success);
		reply.setMacAlgorithm(prf);
		reply.setMac(mCore.createKeyConfirmationMAC(keys[0],
				new String[] { session.clientHello, session.serverHello, request }, prf));

		Token token = new Token(user.id, serial, MPUtil.byteArray2HexStr(Base64.decode(keys[1])), user.policy, softPin,
				nonce.getDeviceName());
		provisioned.add(token);
		System.out.println("provisioned token: user=" + token.user + " serial=" + token.serial + " key=" + token.keyHex
				+ " policy=" + token.policy + " deviceName=" + token.deviceName);
		return mCore.formatMsg(DSKPPConst.DSKPPVersion_1_0, reply);
	}

	private static String cookieSession(String cookie)
	{
		if (cookie == null || cookie.indexOf(SESSION_COOKIE) < 0)
			return null;
		String value = cookie.substring(cookie.indexOf(SESSION_COOKIE) + SESSION_COOKIE.length());
		return value.indexOf(';') < 0 ? value : value.substring(0, value.indexOf(';'));
	}

	private byte[] random(int length)
	{
		byte[] bytes = new byte[length];
		mRandom.nextBytes(bytes);
		return bytes;
	}

	public static void main(String[] args) throws Exception
	{
		User[] users = new User[args.length - 1];
		for (int i = 1; i < args.length; i++)
			users[i - 1] = User.parse(args[i]);
		ProvisioningServer server = new ProvisioningServer(Integer.parseInt(args[0]), users);
		System.out.println("DSKPP provisioning stand-in: enroll against " + server.url());
		System.out.println("its key store, for the client's javax.net.ssl.trustStore: " + server.keyStore
				+ " (javax.net.ssl.trustStorePassword " + server.keyStorePassword + ")");
		Thread.currentThread().join();
	}
}
