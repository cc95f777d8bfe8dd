/*
 * Checks that DSKPPCore formats each DSKPP message to XML and parses it back with the same field
 * values, and that parsing refuses mismatched HTTP headers and malformed values. Each round trip
 * initializes the shared core with a fresh JavaDOMParser, formats with version 1.0 and parses with
 * headers built for the message's direction: client messages carry the client Cache-Control value,
 * server messages the server one.
 */
package com.drametix.mpsdk.dskpp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.drametix.mpsdk.mputil.MPErr;
import com.drametix.mpsdk.xml.JavaDOMParser;

import java.util.Hashtable;

import org.junit.Test;

public class DSKPPMessagesTest
{
	private final DSKPPCore core = new DSKPPCore();

	/**
	 * Builds the headers parseMsg checks; only Cache-Control differs between the two directions.
	 */
	private static Hashtable<String, String> headers(String cacheControl)
	{
		Hashtable<String, String> h = new Hashtable<String, String>();
		h.put("Content-Type", "application/dskpp+xml; charset=UTF-8");
		h.put("Pragma", "no-cache");
		h.put("Cache-Control", cacheControl);
		return h;
	}

	private IDSKPPData roundTrip(IDSKPPData msg, String cacheControl) throws Exception
	{
		core.Initialize(new JavaDOMParser());
		return core.parseMsg("1.0", headers(cacheControl), core.formatMsg("1.0", msg));
	}

	@Test
	public void eachMessageParsesBackToItsFields() throws Exception
	{
		DSKPPClientHelloData hello = new DSKPPClientHelloData();
		// The ampersand checks that the user id is escaped when formatted and restored when
		// parsed.
		hello.setUserId("alice & bob");
		hello.setDeviceCapabilityLevel(5);
		hello.setDeviceType("Android:");
		hello.setDeviceVersion("15");
		DSKPPClientHelloData helloBack = (DSKPPClientHelloData) roundTrip(hello, DSKPPConst.DSKPPHttpHeader_Client_CacheControl);
		assertEquals("alice & bob", helloBack.getUserId());
		assertEquals(5, helloBack.getDeviceCapabilityLevel());
		assertEquals("15", helloBack.getDeviceVersion());
		// Neither list is set on the message, so these asserts check that formatting fills in the
		// factory's supported algorithms and the constant protocol variants.
		assertArrayEquals(DSKPPEncryptionFactory.GetSupported(), helloBack.getSupportedEncryptionAlgorithms());
		assertArrayEquals(DSKPPConst.DSKPPSupportedProtocolVariants, helloBack.getSupportedProtocolVariants());

		DSKPPServerHelloData serverHello = new DSKPPServerHelloData();
		serverHello.setStatus(DSKPPStatus.DSKPStatus_Continue);
		serverHello.setSessionID("S-42");
		// Key and nonce are given as base64 text and must come back unchanged.
		serverHello.setEncryptionKey("cHVibGljIGtleQ==");
		serverHello.setNonce("YWFhYWJiYmJjY2NjZGRkZA==");
		serverHello.setPINAlphaNumEnabled(true);
		serverHello.setPINMinLength(4);
		serverHello.setPINMaxLength(8);
		serverHello.setCollectDeviceNameEnabled(true);
		DSKPPServerHelloData serverHelloBack = (DSKPPServerHelloData) roundTrip(serverHello, DSKPPConst.DSKPPHttpHeader_Server_CacheControl);
		assertEquals("S-42", serverHelloBack.getSessionID());
		assertEquals("cHVibGljIGtleQ==", serverHelloBack.getEncryptionKey());
		assertEquals("YWFhYWJiYmJjY2NjZGRkZA==", serverHelloBack.getNonce());
		// The algorithm is never set, so the parsed message must carry the factory default.
		assertEquals(DSKPPEncryptionFactory.GetDefault(), serverHelloBack.getEncryptionAlgorithm());
		assertEquals(true, serverHelloBack.getPINAlphaNumEnabled());
		assertEquals(4, serverHelloBack.getPINMinLength());
		assertEquals(8, serverHelloBack.getPINMaxLength());
		assertEquals(true, serverHelloBack.getCollectDeviceNameEnabled());

		DSKPPClientNonceData nonce = new DSKPPClientNonceData();
		nonce.setSessionID("S-42");
		nonce.setEncryptedNonce("ZW5jcnlwdGVk");
		nonce.setClientID("alice");
		nonce.setIterationCount(500);
		nonce.setMac("bWFj");
		nonce.setSoftPIN("1234");
		// Every field, including the iteration count as a number, must survive the round trip.
		DSKPPClientNonceData nonceBack = (DSKPPClientNonceData) roundTrip(nonce, DSKPPConst.DSKPPHttpHeader_Client_CacheControl);
		assertEquals("S-42", nonceBack.getSessionID());
		assertEquals("ZW5jcnlwdGVk", nonceBack.getEncryptedNonce());
		assertEquals("alice", nonceBack.getClientID());
		assertEquals(500, nonceBack.getIterationCount());
		assertEquals("bWFj", nonceBack.getMac());
		assertEquals("1234", nonceBack.getSoftPIN());

		DSKPPServerFinishedData finished = new DSKPPServerFinishedData();
		finished.setStatus(DSKPPStatus.DSKPStatus_Success);
		finished.setSessionID("S-42");
		PSKCKeyPackage pkg = new PSKCKeyPackage();
		pkg.setKeySerialNo("SN-7");
		pkg.setKeyId("SN-7");
		pkg.setKeyManufacturer(DSKPPConst.DSKPPDeviceManufacturer_Default);
		pkg.setKeyAlgorithm(DSKPPConst.DSKPPKeyType_Otp);
		pkg.setMPPolicy("123456");
		pkg.setKeyUsage(DSKPPConst.DSKPPKeyUsage_Otp);
		// The finished message nests a key package inside a container; the asserts read it back
		// through index 0 of each level.
		DSKPPKeyContainer container = new DSKPPKeyContainer();
		container.setId("KC1");
		container.addKeyPackage(pkg);
		finished.addKeyContainer(container);
		finished.setMac("bWFjMg==");
		DSKPPServerFinishedData finishedBack = (DSKPPServerFinishedData) roundTrip(finished, DSKPPConst.DSKPPHttpHeader_Server_CacheControl);
		PSKCKeyPackage pkgBack = finishedBack.getKeyContainerAt(0).getKeyPackageAt(0);
		assertEquals("KC1", finishedBack.getKeyContainerAt(0).getId());
		assertEquals("SN-7", pkgBack.getKeySerialNo());
		assertEquals("123456", pkgBack.getMPPolicy());
		assertEquals(DSKPPConst.DSKPPDeviceManufacturer_Default, pkgBack.getKeyManufacturer());
		assertEquals("bWFjMg==", finishedBack.getMac());
	}

	@Test
	public void wrongHeadersAndBadValuesAreRefused() throws Exception
	{
		DSKPPClientNonceData nonce = new DSKPPClientNonceData();
		nonce.setEncryptedNonce("ZW5jcnlwdGVk");
		nonce.setClientID("alice");
		nonce.setMac("bWFj");
		// Formatted once, then parsed with server headers although the nonce is a client message;
		// parseMsg must throw MPErr with code 7.
		core.Initialize(new JavaDOMParser());
		String xml = core.formatMsg("1.0", nonce);
		try {
			core.parseMsg("1.0", headers(DSKPPConst.DSKPPHttpHeader_Server_CacheControl), xml);
			fail("a request with server headers was accepted");
		} catch (MPErr e) {
			assertEquals(7, e.getErr());
		}
		// A value outside the base64 alphabet still formats, but parsing must fail with the same
		// code 7.
		nonce.setEncryptedNonce("not base64!");
		try {
			roundTrip(nonce, DSKPPConst.DSKPPHttpHeader_Client_CacheControl);
			fail("a nonce that is not base64 was accepted");
		} catch (MPErr e) {
			assertEquals(7, e.getErr());
		}
		// A refusal status is not a parse error: the message parses and only isSuccessStatus
		// reports false.
		DSKPPServerHelloData refused = new DSKPPServerHelloData();
		refused.setStatus(DSKPPStatus.DSKPStatus_ProvisioningPeriodExpired);
		assertFalse(roundTrip(refused, DSKPPConst.DSKPPHttpHeader_Server_CacheControl).isSuccessStatus());
	}
}
