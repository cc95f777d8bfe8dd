/*
 * Converts DSKPP protocol messages between IDSKPPData objects and XML text for four message types:
 * client hello, server hello, client nonce and server finished. parseMsg checks its inputs and the
 * common HTTP headers, then parses the XML through a new DOMAdapter over the injected parser. It
 * dispatches on the root element tag to a per-type parser, which also checks the client or server
 * Cache-Control header and pulls attributes and node values by name. Those values are checked
 * against supported lists and Base64 rules. formatMsg dispatches on getType() to per-type
 * formatters that build XML by string concatenation, escaping values along the way.
 */
package com.drametix.mpsdk.dskpp;

import com.drametix.mpsdk.mplib.MPLib;
import com.drametix.mpsdk.mputil.Base64;
import com.drametix.mpsdk.mputil.MPErr;
import com.drametix.mpsdk.xml.DOMAdapter;
import com.drametix.mpsdk.xml.IDOMParser;
import com.drametix.mpsdk.xml.IXMLParser;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Encodes an XML string from a DSKPP msg
 * or
 * Creates a DSKPP Msg from an XML string
 */
public class DSKPPXML {

  /**
   * Parser injected at construction; each parseMsg call wraps it in a fresh DOMAdapter, so this is
   * the only state an instance keeps between calls.
   */
  private IDOMParser domParser;
  
  /**
   * Stores the parser as given; only parseMsg uses it, so formatMsg works even if the parser is
   * null.
   */
  public DSKPPXML(IDOMParser parser)
  {
    domParser = parser;
  }
  
  // The message type decides whether client (request) or server (response) HTTP headers are validated.
  public IDSKPPData parseMsg(String dskppVersion, Hashtable<String,String> headers, String xmlMsgStr) throws MPErr    
  {
    // Both argument checks run before headers or XML are touched, so empty input fails fast with
    // ERR_INVALID_PARAMETER.
    if(dskppVersion == null || dskppVersion.length() == 0)
      throw new MPErr(MPLib.ERR_INVALID_PARAMETER,"DSKPPXML.parseMsg() - DSKPP version is not specified");

    if(xmlMsgStr == null || xmlMsgStr.length() == 0)
      throw new MPErr(MPLib.ERR_INVALID_PARAMETER,"DSKPPXML.parseMsg() - XML input string is empty");

    validateHTTPHeaders(headers);

    IXMLParser xmlParser = new DOMAdapter(domParser);
    IDSKPPData dskppMsgData = null;

    // parse must come before every lookup below, since all later getters read from the tree built
    // here.
    xmlParser.parse(xmlMsgStr);
    
    // The qualified root name, including the dskpp prefix, picks the branch; a document binding
    // the same namespace to another prefix matches none of the four names and reaches the error.
    String tag = parseMsgTag(xmlParser, dskppVersion);
    if(tag.compareTo("dskpp:KeyProvClientHello") == 0)
    {
      // Client-sent messages (ClientHello, ClientNonce) must carry the client Cache-Control value;
      // server-sent ones (ServerHello, ServerFinished) must carry the server value.
      validateClientHTTPHeaders(headers);
      dskppMsgData = parseClientHelloMsg(xmlParser, dskppVersion, xmlMsgStr);
    }
    else if(tag.compareTo("dskpp:KeyProvServerHello") == 0)
    {
      validateServerHTTPHeaders(headers);
      dskppMsgData = parseServerHelloMsg(xmlParser, dskppVersion, xmlMsgStr);      
    }
    else if(tag.compareTo("dskpp:KeyProvClientNonce") == 0)
    {
      validateClientHTTPHeaders(headers);
      dskppMsgData = parseClientNonceMsg(xmlParser, dskppVersion, xmlMsgStr);
    }    
    else if(tag.compareTo("dskpp:KeyProvServerFinished") == 0)
    {
      validateServerHTTPHeaders(headers);
      dskppMsgData = parseServerFinishedMsg(xmlParser, dskppVersion, xmlMsgStr);
    }    
    else
      throw new MPErr(MPLib.ERR_INVALID_PARAMETER,"DSKPPXML.parseMsg() - Unable to recognize DSKPP message type");
    
    // Every branch either assigns a result or throws, so a non-null object is returned.
    return dskppMsgData;
  }
    
  /**
   * Dispatches on msg.getType() and the matching formatter then casts msg to its concrete class,
   * so a type string that disagrees with the object's class ends in ClassCastException rather than
   * MPErr.
   */
  public String formatMsg(String dskppVersion, IDSKPPData msg) throws MPErr
  {
    if(dskppVersion == null || dskppVersion.length() == 0)
      throw new MPErr(MPLib.ERR_INVALID_PARAMETER,"DSKPPXML.formatMsg() - DSKPP version is not specified");

    if(msg == null)
      throw new MPErr(MPLib.ERR_INVALID_PARAMETER,"DSKPPXML.formatMsg() - DSKPP data is not provided");
    
    String tag = msg.getType();

    String xmlStr = "";
    
    if(tag.compareTo("dskpp:KeyProvClientHello") == 0)
      xmlStr = formatClientHelloMsg(dskppVersion, msg);
    else if(tag.compareTo("dskpp:KeyProvServerHello") == 0)
      xmlStr = formatServerHelloMsg(dskppVersion, msg);
    else if(tag.compareTo("dskpp:KeyProvClientNonce") == 0)
      xmlStr = formatClientNonceMsg(dskppVersion, msg);
    else if(tag.compareTo("dskpp:KeyProvServerFinished") == 0)
      xmlStr = formatServerFinishedMsg(dskppVersion, msg);
    else
      throw new MPErr(MPLib.ERR_INVALID_PARAMETER,"DSKPPXML.formatMsg() - Unable to recognize DSKPP message type");

    return xmlStr;
  }

  // private method to format client hello msg
  private String formatClientHelloMsg(String dskppVersion, IDSKPPData msg)
  {
    // Child order written here is DeviceIdentifierData, key types, encryption algorithms, MAC
    // algorithms, protocol variants, key packages, then extensions; parseClientHelloMsg looks
    // nodes up by name, so it does not rely on this order.
    DSKPPClientHelloData clientHelloData = (DSKPPClientHelloData) msg;

    // The root start tag carries five namespace declarations and Version; formatHeader puts one
    // space between the tag and this attribute string.
    String xmlClientHello = formatHeader(dskppVersion, "dskpp:KeyProvClientHello", formatHeaderAttributes(dskppVersion, clientHelloData));
    xmlClientHello += formatDeviceIdentifierData(dskppVersion, clientHelloData);
    xmlClientHello += formatSupportedAlgorithms(dskppVersion, "dskpp:SupportedKeyTypes", clientHelloData.getSupportedKeyTypes());
    xmlClientHello += formatSupportedAlgorithms(dskppVersion, "dskpp:SupportedEncryptionAlgorithms", clientHelloData.getSupportedEncryptionAlgorithms());
    xmlClientHello += formatSupportedAlgorithms(dskppVersion, "dskpp:SupportedMacAlgorithms", clientHelloData.getSupportedMacAlgorithms());
    xmlClientHello += formatSupportedProtocolVariants(dskppVersion, clientHelloData.getSupportedProtocolVariants());
    xmlClientHello += formatSupportedKeyPackages(dskppVersion, clientHelloData.getSupportedKeyPackages());
    // Extensions appear only when the message has non-null MPExtData.
    xmlClientHello += formatMPDataExtensions(dskppVersion, clientHelloData);
    xmlClientHello += formatFooter(dskppVersion, "dskpp:KeyProvClientHello");

    return xmlClientHello;
  }  

  // private method to format server hello msg
  private String formatServerHelloMsg(String dskppVersion, IDSKPPData msg)
  {
    // Status and SessionID are appended after the namespace and Version attributes. The body from
    // KeyType to Nonce is written whatever the status is; only formatServerHelloExtensions looks
    // at isSuccessStatus.
    DSKPPServerHelloData serverHelloData = (DSKPPServerHelloData) msg;

    String xmlServerHello = formatHeader(dskppVersion, "dskpp:KeyProvServerHello", formatHeaderAttributes(dskppVersion, serverHelloData)
                                         + " " + formatAttribute(dskppVersion, "Status", serverHelloData.getStatus())
                                         + " " + formatAttribute(dskppVersion, "SessionID", serverHelloData.getSessionID()));
    xmlServerHello += formatNodeValue(dskppVersion, "dskpp:KeyType", serverHelloData.getKeyType());
    xmlServerHello += formatNodeValue(dskppVersion, "dskpp:EncryptionAlgorithm", serverHelloData.getEncryptionAlgorithm());
    xmlServerHello += formatNodeValue(dskppVersion, "dskpp:MacAlgorithm", serverHelloData.getMacAlgorithm());
    // EncryptionKey wraps one ds:KeyName child; a null key name gives an empty KeyName element.
    xmlServerHello += formatEncryptionKey(dskppVersion, serverHelloData.getEncryptionKey());
    xmlServerHello += formatNodeValue(dskppVersion, "dskpp:KeyPackageFormat", serverHelloData.getKeyPackageFormat());
    // The nonce is nested inside dskpp:Payload; the parser finds it by the name dskpp:Nonce alone.
    xmlServerHello += formatNonce(dskppVersion, serverHelloData.getNonce());
    // Written last before the footer so the PIN policy and MPData share one Extensions block.
    xmlServerHello += formatServerHelloExtensions(dskppVersion, serverHelloData);
    xmlServerHello += formatFooter(dskppVersion, "dskpp:KeyProvServerHello");

    return xmlServerHello;
  }  

  // private method to format client nonce msg
  private String formatClientNonceMsg(String dskppVersion, IDSKPPData msg)
  {
    // Root attributes get SessionID; the body is EncryptedNonce, then AuthenticationData
    // (ClientID, IterationCount, Mac), then optional extensions.
    DSKPPClientNonceData clientNonceData = (DSKPPClientNonceData) msg;
    
    String xmlClientNonce = formatHeader(dskppVersion, "dskpp:KeyProvClientNonce", formatHeaderAttributes(dskppVersion, clientNonceData)
                                         + " " + formatAttribute(dskppVersion, "SessionID", clientNonceData.getSessionID()));
    xmlClientNonce += formatNodeValue(dskppVersion, "dskpp:EncryptedNonce", clientNonceData.getEncryptedNonce());
    xmlClientNonce += formatAuthenticationData(dskppVersion, clientNonceData); // wraps in AuthenticationData tag
    xmlClientNonce += formatMPDataExtensions(dskppVersion, clientNonceData);
    xmlClientNonce += formatFooter(dskppVersion, "dskpp:KeyProvClientNonce");

    return xmlClientNonce;
  }  

  // private method to format server finished msg
  private String formatServerFinishedMsg(String dskppVersion, IDSKPPData msg) throws MPErr
  {
    // Status and SessionID become root attributes as for server hello; the key container comes
    // first, then extensions, then the Mac element.
    DSKPPServerFinishedData serverFinishedData = (DSKPPServerFinishedData) msg;

    String xmlServerFinished = formatHeader(dskppVersion, "dskpp:KeyProvServerFinished", formatHeaderAttributes(dskppVersion, serverFinishedData)
                                            + " " + formatAttribute(dskppVersion, "Status", serverFinishedData.getStatus())
                                            + " " + formatAttribute(dskppVersion, "SessionID", serverFinishedData.getSessionID()));
    // Only the first key container of the message is written.
    xmlServerFinished += formatKeyContainer(dskppVersion, serverFinishedData);
    xmlServerFinished += formatMPDataExtensions(dskppVersion, serverFinishedData);
    // formatMac writes the MacAlgorithm attribute even when the algorithm is null, as
    // MacAlgorithm=''.
    xmlServerFinished += formatMac(dskppVersion, serverFinishedData.getMacAlgorithm(), serverFinishedData.getMac());
    xmlServerFinished += formatFooter(dskppVersion, "dskpp:KeyProvServerFinished");

    return xmlServerFinished;
  }  

  // private method to parse and validate the client hello message
  private IDSKPPData parseClientHelloMsg(IXMLParser xmlParser, String dskppVersion, String xmlMsgStr) throws MPErr
  {
    // Client hello fields come from node names anywhere in the document; each list is validated
    // before it is stored, so a failure leaves no partly filled object to the caller.
    String tmpStr = "";
    DSKPPClientHelloData dskppHelloData = new DSKPPClientHelloData();
        
    tmpStr = parseHeaderAttribute(xmlParser, dskppVersion, "Version");
    // The version check is applied to client messages (hello and nonce); the server parsers store
    // Version unchecked.
    DSKPPUtil.validateVersion(tmpStr);
    dskppHelloData.setVersion(tmpStr);
    
    tmpStr = parseNode(xmlParser, dskppVersion, "mpdskpp:userID");
    // userID travels as hex text; formatDeviceIdentifierData hex-encodes it on output, so the two
    // are inverse.
    dskppHelloData.setUserId(DSKPPUtil.hexDecode(tmpStr));

    tmpStr = parseNode(xmlParser, dskppVersion, "mpdskpp:Capability");
    // Capability must be decimal text, for example "3" gives 3; non-numeric text raises
    // NumberFormatException, which is unchecked and not an MPErr.
    dskppHelloData.setDeviceCapabilityLevel(Integer.parseInt(tmpStr));    
   
    tmpStr = parseNode(xmlParser, dskppVersion, "mpdskpp:DeviceType");
    dskppHelloData.setDeviceType(tmpStr);
    
    tmpStr = parseNode(xmlParser, dskppVersion, "mpdskpp:DeviceVersion");
    dskppHelloData.setDeviceVersion(tmpStr);        
      
    // Protocol variants are read as child element names (empty tags such as <x/>), matching
    // setChildrenTags on output, not as text values.
    String protocolVaritants[] = parseSupportedProtocolVariants(xmlParser, dskppVersion);
    // Each listed value must exactly match one supported entry; the first unknown value aborts
    // with MPErr, and an empty list passes because the loop never runs.
    validateValues(DSKPPConst.DSKPPSupportedProtocolVariants, protocolVaritants);
    dskppHelloData.setSupportedProtocolVariants(protocolVaritants);

    String keyTypes[] = parseSupportedAlgorithms(xmlParser, dskppVersion, "dskpp:SupportedKeyTypes");
    validateValues(DSKPPConst.DSKPPSupportedKeyTypes, keyTypes);
    dskppHelloData.setSupportedKeyTypes(keyTypes);

    String encAlgos[] = parseSupportedAlgorithms(xmlParser, dskppVersion, "dskpp:SupportedEncryptionAlgorithms");
    // Encryption algorithms are checked against what DSKPPEncryptionFactory reports, MAC
    // algorithms against DSKPP_PRF_Factory; key types and key package formats use the DSKPPConst
    // lists.
    String[] supported = DSKPPEncryptionFactory.GetSupported();
    validateValues(supported, encAlgos);		
    dskppHelloData.setSupportedEncryptionAlgorithms(encAlgos);

    String macAlgos[] = parseSupportedAlgorithms(xmlParser, dskppVersion, "dskpp:SupportedMacAlgorithms");
    supported = DSKPP_PRF_Factory.GetSupported();
    validateValues(supported, macAlgos);		
    dskppHelloData.setSupportedMacAlgorithms(macAlgos);

    String keyPackages[] = parseChildrenNodes(xmlParser, dskppVersion, "dskpp:SupportedKeyPackages", "dskpp:KeyPackageFormat");
    validateValues(DSKPPConst.DSKPPSupportedKeyPackages, keyPackages);
    dskppHelloData.setSupportedKeyPackages(keyPackages);
         
    // The name/value table from the MPData elements is stored as returned.
    dskppHelloData.setMPExtData(parseMPDataExtension(xmlParser, dskppVersion));
    
    return dskppHelloData;
  }
  
  // private method to parse and validate the server hello message
  private IDSKPPData parseServerHelloMsg(IXMLParser xmlParser, String dskppVersion, String xmlMsgStr) throws MPErr
  {
    String tmpStr = "";
    DSKPPServerHelloData dskppHelloData = new DSKPPServerHelloData();

    // Version, Status and SessionID come from root attributes without validation; Status then
    // decides, through isSuccessStatus, whether the body is read.
    dskppHelloData.setVersion(parseHeaderAttribute(xmlParser, dskppVersion, "Version"));

    dskppHelloData.setStatus(parseHeaderAttribute(xmlParser, dskppVersion, "Status"));

    dskppHelloData.setSessionID(parseHeaderAttribute(xmlParser, dskppVersion, "SessionID"));

    // do the following only for successful response
    if(dskppHelloData.isSuccessStatus() == true)
    {    
      // Single values go through validateValue, an exact case-sensitive match against the
      // supported list.
      String keyType = parseNode(xmlParser, dskppVersion, "dskpp:KeyType");
      validateValue(DSKPPConst.DSKPPSupportedKeyTypes, keyType);
      dskppHelloData.setKeyType(keyType);

      String encAlgo = parseNode(xmlParser, dskppVersion, "dskpp:EncryptionAlgorithm");
      String[] supported = DSKPPEncryptionFactory.GetSupported();
      validateValue(supported, encAlgo);		
      dskppHelloData.setEncryptionAlgorithm(encAlgo);

      String macAlgo = parseNode(xmlParser, dskppVersion, "dskpp:MacAlgorithm");
      supported = DSKPP_PRF_Factory.GetSupported();
      validateValue(supported, macAlgo);		
      dskppHelloData.setMacAlgorithm(macAlgo);

      String keyPackageFormat = parseNode(xmlParser, dskppVersion, "dskpp:KeyPackageFormat");
      validateValue(DSKPPConst.DSKPPSupportedKeyPackages, keyPackageFormat);
      dskppHelloData.setKeyPackageFormat(keyPackageFormat);

      // The encryption key name is taken from ds:KeyName and stored without checking it against
      // any list.
      String encKey = parseNode(xmlParser, dskppVersion, "ds:KeyName");
      dskppHelloData.setEncryptionKey(encKey);

      String nonce = parseNode(xmlParser, dskppVersion, "dskpp:Nonce");
      // The nonce must be present and Base64, or MPErr names dskpp:Nonce.
      validateEncodedValue("dskpp:Nonce", nonce);
      dskppHelloData.setNonce(nonce);

      tmpStr = parseNode(xmlParser, dskppVersion, "mpdskpp:alphanum");
      // Text equal to "true" in any case, such as "TRUE", enables alphanumeric PINs; any other
      // text disables them.
      dskppHelloData.setPINAlphaNumEnabled(tmpStr.equalsIgnoreCase("true"));
    
      tmpStr = parseNode(xmlParser, dskppVersion, "mpdskpp:maxlen");
      // maxlen and minlen are parsed as separate decimal integers; non-numeric text raises
      // NumberFormatException.
      dskppHelloData.setPINMaxLength(Integer.parseInt(tmpStr));
    
      tmpStr = parseNode(xmlParser, dskppVersion, "mpdskpp:minlen");
      dskppHelloData.setPINMinLength(Integer.parseInt(tmpStr));
      
      dskppHelloData.setMPExtData(parseMPDataExtension(xmlParser, dskppVersion));
    }
    else // save the extension data
    {
      // For a non-success status only extension data is kept; key type, algorithms, nonce and PIN
      // fields are not set by this method.
      dskppHelloData.setMPExtData(parseMPDataExtension(xmlParser, dskppVersion));
    }
    
    return dskppHelloData;
  }  
  
    // private method to parse and validate the client nonce message
  private IDSKPPData parseClientNonceMsg(IXMLParser xmlParser, String dskppVersion, String xmlMsgStr) throws MPErr
  {
    String tmpStr = "";
    DSKPPClientNonceData dskppNonceData = new DSKPPClientNonceData();
        
    tmpStr = parseHeaderAttribute(xmlParser, dskppVersion, "Version");
    DSKPPUtil.validateVersion(tmpStr);
    dskppNonceData.setVersion(tmpStr);

    // SessionID is stored as read; it must be the value the server sent for the session.
    dskppNonceData.setSessionID(parseHeaderAttribute(xmlParser, dskppVersion, "SessionID"));
    
    tmpStr = parseNode(xmlParser, dskppVersion, "dskpp:EncryptedNonce");
    // The encrypted nonce must be present and Base64 encoded, or MPErr names dskpp:EncryptedNonce.
    validateEncodedValue("dskpp:EncryptedNonce", tmpStr);
    dskppNonceData.setEncryptedNonce(tmpStr);

    tmpStr = parseNode(xmlParser, dskppVersion, "dskpp:ClientID");
    // ClientID is hex text decoded here, the inverse of the hexEncode in formatAuthenticationData.
    dskppNonceData.setClientID(DSKPPUtil.hexDecode(tmpStr));

    tmpStr = parseNode(xmlParser, dskppVersion, "dskpp:IterationCount");
    // IterationCount is decimal text; non-numeric text raises NumberFormatException.
    dskppNonceData.setIterationCount(Integer.parseInt(tmpStr));

    // The Mac body must be Base64, and its MacAlgorithm attribute, read from the same dskpp:Mac
    // element, must be one of the PRF factory's supported names.
    tmpStr = parseNode(xmlParser, dskppVersion, "dskpp:Mac");
    validateEncodedValue("dskpp:Mac", tmpStr);
    dskppNonceData.setMac(tmpStr);

	// The algorithm comes from an attribute, not a child node, so it is looked up with
	// parseNodeAttribute on the element name.
	tmpStr = parseNodeAttribute(xmlParser, dskppVersion, "dskpp:Mac", "MacAlgorithm");
	String []supported = DSKPP_PRF_Factory.GetSupported();
	validateValue(supported, tmpStr);
	dskppNonceData.setMacAlgorithm(tmpStr);
    
    dskppNonceData.setMPExtData(parseMPDataExtension(xmlParser, dskppVersion));
    
    return dskppNonceData;
  }  
  
  // private method to create and parse the server finished message
  private IDSKPPData parseServerFinishedMsg(IXMLParser xmlParser, String dskppVersion, String xmlMsgStr) throws MPErr
  {
    String tmpStr = "";
    DSKPPServerFinishedData dskppFinishedData = new DSKPPServerFinishedData();
    
    dskppFinishedData.setVersion(parseHeaderAttribute(xmlParser, dskppVersion, "Version"));

    dskppFinishedData.setStatus(parseHeaderAttribute(xmlParser, dskppVersion, "Status"));

    dskppFinishedData.setSessionID(parseHeaderAttribute(xmlParser, dskppVersion, "SessionID"));
    
    // do the following only for successful response
    if(dskppFinishedData.isSuccessStatus() == true)
    {    
      // Key package fields come from pskc elements and attributes found by name and are stored
      // unchecked, except the key Algorithm.
      PSKCKeyPackage keyPackage = new PSKCKeyPackage();
      tmpStr = parseNode(xmlParser, dskppVersion, "pskc:SerialNo"); // only a single key package is read
      keyPackage.setKeySerialNo(tmpStr);

      tmpStr = parseNode(xmlParser, dskppVersion, "pskc:Manufacturer");
      keyPackage.setKeyManufacturer(tmpStr);

      tmpStr = parseNodeAttribute(xmlParser, dskppVersion, "pskc:Key", "Id"); 
      keyPackage.setKeyId(tmpStr);

      tmpStr = parseNodeAttribute(xmlParser, dskppVersion, "pskc:Key", "Algorithm");
      // The key algorithm must be one of DSKPPConst's supported key types, the same list used for
      // ClientHello key types.
      validateValue(DSKPPConst.DSKPPSupportedKeyTypes, tmpStr);
      keyPackage.setKeyAlgorithm(tmpStr);

      tmpStr = parseNode(xmlParser, dskppVersion, "pskc:KeyProfileId");
      // KeyProfileId text is stored as the MP policy; formatKey writes getMPPolicy back under the
      // same element name.
      keyPackage.setMPPolicy(tmpStr);

      tmpStr = parseNode(xmlParser, dskppVersion, "pskc:KeyUsage");
      keyPackage.setKeyUsage(tmpStr);

      DSKPPKeyContainer keyContainer = new DSKPPKeyContainer();
      keyContainer.addKeyPackage(keyPackage);  // single key package per container
      // Container Version and Id are read from attributes of dskpp:KeyContainer after the key
      // package has been added.
      tmpStr = parseNodeAttribute(xmlParser, dskppVersion, "dskpp:KeyContainer", "Version"); 
      keyContainer.setVersion(tmpStr);

      tmpStr = parseNodeAttribute(xmlParser, dskppVersion, "dskpp:KeyContainer", "Id"); 
      keyContainer.setId(tmpStr);

      dskppFinishedData.addKeyContainer(keyContainer);
      
      tmpStr = parseNode(xmlParser, dskppVersion, "dskpp:Mac");
      // Mac handling matches the client nonce: Base64 body, then the MacAlgorithm attribute
      // checked against the PRF list.
      validateEncodedValue("dskpp:Mac", tmpStr);
      dskppFinishedData.setMac(tmpStr);

      tmpStr = parseNodeAttribute(xmlParser, dskppVersion, "dskpp:Mac", "MacAlgorithm");
      String[] supported = DSKPP_PRF_Factory.GetSupported();
      validateValue(supported, tmpStr);		
      dskppFinishedData.setMacAlgorithm(tmpStr);
      
      dskppFinishedData.setMPExtData(parseMPDataExtension(xmlParser, dskppVersion));
    }
    else // save the extension data
    {
      dskppFinishedData.setMPExtData(parseMPDataExtension(xmlParser, dskppVersion));
    }
    
    return dskppFinishedData;
  }  
  
  // private method to format header
  private String formatHeader(String dskppVersion, String msgTag, String attributes)
  { 
    // Example: tag dskpp:KeyProvClientHello with attributes Version='1.0' gives
    // <dskpp:KeyProvClientHello Version='1.0'>; the tag is not escaped, so callers escape
    // attribute values beforehand.
    return "<" + msgTag + " " + attributes + ">";  
  }
  
  // private method to format footer
  private String formatFooter(String dskppVersion, String msgTag)
  { 
    // Closes the element opened by formatHeader, so callers pass the same tag to both.
    return "</" + msgTag + ">";  
  }
  
  // private method for formatting supported key types or encryption algorithms
  private String formatSupportedAlgorithms(String dskppVersion, String parentTag, String[] supportedElements)
  { 
    // Each value becomes a dskpp:Algorithm child; for example {"A","B"} under
    // dskpp:SupportedKeyTypes gives
    // <dskpp:SupportedKeyTypes><dskpp:Algorithm>A</dskpp:Algorithm><dskpp:Algorithm>B</dskpp:Algorithm></dskpp:SupportedKeyTypes>.
    return setChildrenValues(parentTag, "dskpp:Algorithm", supportedElements);
  }
  
  // private method for formatting encryption key name
  private String formatEncryptionKey(String dskppVersion, String encryptionKeyName)
  { 
    // Wrapping the single name in a one-element array reuses setChildrenValues and yields exactly
    // one KeyName child.
    return setChildrenValues("dskpp:EncryptionKey", "ds:KeyName", new String[]{encryptionKeyName}); 
  }
  
  // private method for formatting nonce
  private String formatNonce(String dskppVersion, String nonce)
  { 
    // Same one-element pattern, placing the nonce inside dskpp:Payload.
    return setChildrenValues("dskpp:Payload", "dskpp:Nonce", new String[]{nonce});  
  }
  
  // private method for formatting supported protocol variants
  private String formatSupportedProtocolVariants(String dskppVersion, String[] supportedElements)
  { 
    // Each variant string becomes an empty element named by the value itself, unescaped, so each
    // value has to be a valid XML element name.
    return setChildrenTags("dskpp:SupportedProtocolVariants", supportedElements);
  }

  // private method for formatting supported key packages
  private String formatSupportedKeyPackages(String dskppVersion, String[] supportedElements)
  { 
    // Key package formats become text children named dskpp:KeyPackageFormat, the names
    // parseClientHelloMsg reads back.
    return setChildrenValues("dskpp:SupportedKeyPackages", "dskpp:KeyPackageFormat", supportedElements);
  }
  
  // private method to format key container
  private String formatKeyContainer(String dskppVersion, DSKPPServerFinishedData serverFinished) throws MPErr
  {
    // Only container 0 is used. With no containers, a container with Version '1.0' and no Id is
    // written, and formatKeyPackage gets null and emits an empty pskc:KeyPackage.
    String xmlStr = "";
    DSKPPKeyContainer keyContainer = null;
    
    if(serverFinished.getKeyContainersSize() != 0)
      keyContainer = serverFinished.getKeyContainerAt(0);

    if(keyContainer != null)
      xmlStr += "<dskpp:KeyPackage><dskpp:KeyContainer " + formatAttribute(dskppVersion, "Version", keyContainer.getVersion()) + " " + formatAttribute(dskppVersion, "Id", keyContainer.getId());
    else    
      xmlStr += "<dskpp:KeyPackage><dskpp:KeyContainer " + formatAttribute(dskppVersion, "Version", "1.0");
    
    // Closes the KeyContainer start tag after either attribute set.
    xmlStr += ">";
    xmlStr += formatKeyPackage(dskppVersion, keyContainer);  // only one key package supported
             
    // Closing tags run in reverse of opening: KeyContainer first, then the outer dskpp:KeyPackage.
    xmlStr += "</" + "dskpp:KeyContainer" + ">";    
    xmlStr += "</" + "dskpp:KeyPackage" + ">";
    
    return xmlStr;
  }

  // private method to format key package tag
  private String formatKeyPackage(String dskppVersion, DSKPPKeyContainer keyContainer) throws MPErr
  {
    String xmlStr = "";

    PSKCKeyPackage keyPackage = null;
    // Both a null container and an empty one lead to the empty-tag branch.
    if((keyContainer != null) && (keyContainer.getKeyPackagesSize() != 0))
      keyPackage = keyContainer.getKeyPackageAt(0);

    if(keyPackage != null)
    {
      xmlStr += "<pskc:KeyPackage>"; // only one supported
      xmlStr += "<pskc:DeviceInfo>";  // pskc namespace
      // Manufacturer precedes SerialNo inside DeviceInfo; parseServerFinishedMsg reads both by
      // name, so order does not matter for parsing.
      xmlStr += formatNodeValue(dskppVersion, "pskc:Manufacturer", keyPackage.getKeyManufacturer());
      xmlStr += formatNodeValue(dskppVersion, "pskc:SerialNo", keyPackage.getKeySerialNo());
      xmlStr += "</pskc:DeviceInfo>"; 
             
      xmlStr += formatKey(dskppVersion, keyPackage); // one only supported
    }    
    else  // empty tag
      xmlStr += "<pskc:KeyPackage>";
      
    // The closing tag is shared by both branches, so the empty case produces
    // <pskc:KeyPackage></pskc:KeyPackage>.
    xmlStr += "</" + "pskc:KeyPackage" + ">";     
    
    return xmlStr;
  }
  
  // private method to format key tag
  private String formatKey(String dskppVersion, PSKCKeyPackage keyPackage)
  {
    String xmlStr = "";
    // Returning an empty string keeps the enclosing markup well formed when no package exists.
    if(keyPackage == null) return xmlStr;  // empty

    // Id and Algorithm go on pskc:Key as the attributes parseServerFinishedMsg reads; KeyProfileId
    // and the Policy block follow as children.
    xmlStr += "<pskc:Key " + formatAttribute(dskppVersion, "Id", keyPackage.getKeyId()) + " " 
        + formatAttribute(dskppVersion, "Algorithm", keyPackage.getKeyAlgorithm()) + ">";
    xmlStr += formatNodeValue(dskppVersion, "pskc:KeyProfileId", keyPackage.getMPPolicy());
    // Key usage is wrapped in pskc:Policy with a single pskc:KeyUsage child.
    xmlStr += formatKeyUsage(dskppVersion, keyPackage.getKeyUsage());    
    xmlStr += "</pskc:Key>"; 

    return xmlStr;
  }  
  
  // private method to format authentication data
  private String formatAuthenticationData(String dskppVersion, DSKPPClientNonceData clientNonceData)
  { 
    String xmlStr = "";
    
    xmlStr += "<dskpp:AuthenticationData>";
    // ClientID bytes are hex-encoded so the parser's hexDecode restores them.
    xmlStr += formatNodeValue(dskppVersion, "dskpp:ClientID", DSKPPUtil.hexEncode(clientNonceData.getClientID()));
    xmlStr += formatAuthenticationCodeMac(dskppVersion, clientNonceData);
    xmlStr += "</dskpp:AuthenticationData>";
    
    return xmlStr;
  }
  
  // private method to format authentication code mac
  private String formatAuthenticationCodeMac(String dskppVersion, DSKPPClientNonceData clientNonceData)
  { 
    String xmlStr = "";
    
    xmlStr += "<dskpp:AuthenticationCodeMac>"; 
    // Iteration count is written as decimal text, for example 1000 becomes
    // <dskpp:IterationCount>1000</dskpp:IterationCount>.
    xmlStr += formatNodeValue(dskppVersion, "dskpp:IterationCount", Integer.toString(clientNonceData.getIterationCount())); 
    xmlStr += formatMac(dskppVersion, clientNonceData.getMacAlgorithm(), clientNonceData.getMac()); 
    xmlStr += "</dskpp:AuthenticationCodeMac>";
    
    return xmlStr;
  }

	// private method to format Mac 
  private String formatMac(String dskppVersion, String macAlgorithm, String macValue)
  {
    // The MacAlgorithm attribute is always present, empty when the algorithm is null; a null MAC
    // value leaves the element body empty.
    String xmlStr = "<dskpp:Mac " + formatAttribute(dskppVersion, "MacAlgorithm", macAlgorithm) + ">"; 
    if(macValue != null) xmlStr += escapeXml(macValue);
    xmlStr += "</" + "dskpp:Mac" + ">";
    
    return xmlStr;
  }
    
  // private method to format key usage
  private String formatKeyUsage(String dskppVersion, String keyUsage)
  {
    // One-element array gives a Policy with exactly one KeyUsage child.
    return setChildrenValues("pskc:Policy", "pskc:KeyUsage", new String[]{keyUsage});
  }  
  
  // private method to format device identifier data
  private String formatDeviceIdentifierData(String dskppVersion, DSKPPClientHelloData clientHelloData)
  {
    String xmlStr = "";
    
    xmlStr += "<dskpp:DeviceIdentifierData>";
    xmlStr += "<mpdskpp:MPInfo>";
    // These four node names under MPInfo are the ones parseClientHelloMsg reads: userID as hex,
    // Capability as decimal text, DeviceType and DeviceVersion as plain text.
    xmlStr += formatNodeValue(dskppVersion, "mpdskpp:userID", DSKPPUtil.hexEncode(clientHelloData.getUserId()));
    xmlStr += formatNodeValue(dskppVersion, "mpdskpp:Capability", Integer.toString(clientHelloData.getDeviceCapabilityLevel()));
    xmlStr += formatNodeValue(dskppVersion, "mpdskpp:DeviceType", clientHelloData.getDeviceType());
    xmlStr += formatNodeValue(dskppVersion, "mpdskpp:DeviceVersion", clientHelloData.getDeviceVersion());
    xmlStr += "</mpdskpp:MPInfo>";
    xmlStr += "</dskpp:DeviceIdentifierData>";
       
    return xmlStr;
  }

  // private method to format extensions in server hello message
  private String formatServerHelloExtensions(String dskppVersion, DSKPPServerHelloData serverHelloData)
  {
    String xmlStr = "";
    
    // Non-success responses get no Extensions element, so their MPExtData and PIN policy are not
    // written.
    if(!serverHelloData.isSuccessStatus())
      return xmlStr;
    
    // The mpdskpp and xsi namespaces are declared on the Extensions element, with the xsi:type of
    // the single Extension child taken from the message.
    xmlStr += "<dskpp:Extensions " + formatAttribute(dskppVersion, "xmlns:mpdskpp", serverHelloData.getMPDSKPP())
            + " " + formatAttribute(dskppVersion, "xmlns:xsi", serverHelloData.getXSI()) + ">";
    xmlStr += "<dskpp:Extension " + formatAttribute(dskppVersion, "xsi:type", serverHelloData.getXSITYPE()) + ">";
    // MPData pairs come first, then SoftPinPolicy; booleans and ints print through concatenation,
    // so true, 4, 8 become <mpdskpp:alphanum>true</mpdskpp:alphanum>,
    // <mpdskpp:minlen>4</mpdskpp:minlen>, <mpdskpp:maxlen>8</mpdskpp:maxlen>, which the parser
    // reads back.
    xmlStr += formatMPData(serverHelloData);
	xmlStr += "<mpdskpp:SoftPinPolicy>";
    xmlStr += "<mpdskpp:alphanum>" + serverHelloData.getPINAlphaNumEnabled() + "</mpdskpp:alphanum>";   
    xmlStr += "<mpdskpp:minlen>" + serverHelloData.getPINMinLength() + "</mpdskpp:minlen>";
    xmlStr += "<mpdskpp:maxlen>" + serverHelloData.getPINMaxLength() + "</mpdskpp:maxlen>";    
	xmlStr += "</mpdskpp:SoftPinPolicy>";
    xmlStr += "</dskpp:Extension>";
    
    xmlStr += "</dskpp:Extensions>";  
    
    return xmlStr;
  }
  
  // private method to format extensions in general case (excluding server hello)
  private String formatMPDataExtensions(String dskppVersion, DSKPPData dskppData)
  {
    String xmlStr = "";
    // A null table writes nothing, but an empty non-null table still writes the Extensions and
    // Extension wrappers with no MPData inside.
    if(dskppData.getMPExtData() == null) return xmlStr;  // nothing to build

    xmlStr += "<dskpp:Extensions " + formatAttribute(dskppVersion, "xmlns:mpdskpp", dskppData.getMPDSKPP())
            + " " + formatAttribute(dskppVersion, "xmlns:xsi", dskppData.getXSI()) + ">";
    xmlStr += "<dskpp:Extension " + formatAttribute(dskppVersion, "xsi:type", dskppData.getXSITYPE()) + ">";
    xmlStr += formatMPData(dskppData);    
    xmlStr += "</dskpp:Extension>";
    
    xmlStr += "</dskpp:Extensions>";  
    
    return xmlStr;
  }  
  
  // private method to format mp data name/value pairs
  private String formatMPData(DSKPPData dskppData)
  {
    String mpDataStr = "";
    
    // Each entry becomes <mpdskpp:MPData Name='key'>value</mpdskpp:MPData>. Hashtable enumeration
    // order is unspecified, so element order can differ from insertion order.
    Hashtable<String,String> mpData = dskppData.getMPExtData();
    if(mpData == null) return mpDataStr;    // nothing to build
        
    String nameStr;
    Enumeration<String> e = mpData.keys();
    String name;
    while(e.hasMoreElements()) 
    {
        name  = e.nextElement();
        // The name sits in a single-quoted attribute, so escaping matters; for example a'b becomes
        // Name='a&apos;b'.
        nameStr = "mpdskpp:MPData Name='" + escapeXml(name) + "'";
        mpDataStr += "<" + nameStr + ">" + escapeXml(mpData.get(name)) + "</" + "mpdskpp:MPData" + ">";
    }
    
    return mpDataStr;
  }

  // private method to format header attributes
  private String formatHeaderAttributes(String dskppVersion, DSKPPData dskppData)
  {     
    // Five namespace declarations then Version, each single-quoted and escaped; a getter that
    // returns null is written as the text null, since escapeXml passes null through and
    // concatenation prints it.
    return "xmlns:pskc='" + escapeXml(dskppData.getPSKC()) + "' "
            + "xmlns:dskpp='" + escapeXml(dskppData.getDSKPP()) + "' "
            + "xmlns:xenc='" + escapeXml(dskppData.getXENC()) + "' "
            + "xmlns:ds='" + escapeXml(dskppData.getDS()) + "' "
            + "xmlns:mpdskpp='" + escapeXml(dskppData.getMPDSKPP()) + "' "
            + "Version='" + escapeXml(dskppData.getVersion()) + "'";
  }

  // private method to format node values
  private String formatNodeValue(String dskppVersion, String nodeName, String nodeValue)
  {
    // A null value yields an empty element, for example <dskpp:KeyType></dskpp:KeyType>.
    return setNodeValue(nodeName, nodeValue);
  }
  
  // private method for formating attribute
  private String formatAttribute(String dskppVersion, String attribName, String attribValue)
  { 
    // Example: ("Status", "OK") gives Status='OK'; a null value gives Status=''.
    String attrStr = attribName + "='";
    if(attribValue != null) attrStr += escapeXml(attribValue);    
    attrStr += "'";

    return attrStr;
  }
  
  // private method to parse the tag of DSKPP Msg
  private String parseMsgTag(IXMLParser xmlParser, String dskppVersion) throws MPErr
  {
    // Returns the qualified root element name, for example dskpp:KeyProvClientHello, which
    // parseMsg compares exactly.
    return xmlParser.getRootElementTag();
  }  
 
  // private method to parse utility method of parsing attributes
  private String parseHeaderAttribute(IXMLParser xmlParser, String dskppVersion, String attribName) throws MPErr
  {
    // Root attributes are read by passing the root tag itself as the element name to the parser.
    return xmlParser.getAttribute(parseMsgTag(xmlParser, dskppVersion),attribName);
  }
  
  // private method to parse utility method of parsing attributes
  private String parseNodeAttribute(IXMLParser xmlParser, String dskppVersion, String nodeName, String attribName) throws MPErr
  {
    // The element is located by name through the parser, independent of where it sits in the tree.
    return xmlParser.getAttribute(nodeName,attribName);
  }
 
  // private method to parse supported protocol variants
  private String[] parseSupportedProtocolVariants(IXMLParser xmlParser, String dskppVersion) throws MPErr
  {
    // Returns the child element names, not their text, matching how
    // formatSupportedProtocolVariants writes variants as empty tags.
    return xmlParser.getChildrenTags("dskpp:SupportedProtocolVariants");
  }

  // private method to parse supported encryption algorithms, or supported key types
  private String[] parseSupportedAlgorithms(IXMLParser xmlParser, String dskppVersion, String parentTag) throws MPErr
  {
    // All key type, encryption and MAC lists share the dskpp:Algorithm child name and differ only
    // by parent tag.
    return xmlParser.getChildrenValues(parentTag, "dskpp:Algorithm");
  }
  
  // private method to parse children nodes
  private String[] parseChildrenNodes(IXMLParser xmlParser, String dskppVersion, String parentTag, String childName) throws MPErr
  {
    // Used for key package formats, whose children are named dskpp:KeyPackageFormat rather than
    // dskpp:Algorithm.
    return xmlParser.getChildrenValues(parentTag, childName);
  }
  
  // private method to parse a node value
  private String parseNode(IXMLParser xmlParser, String dskppVersion, String nodeName) throws MPErr
  {
    return xmlParser.getNodeValue(nodeName);
  }
  
  // Parsing MP data extensions
  private Hashtable<String,String> parseMPDataExtension(IXMLParser xmlParser, String dskppVersion) throws MPErr
  {
    // Collects MPData elements as name/value pairs; the table is stored directly as the message's
    // MPExtData.
    return xmlParser.getNodeNameValuePairs("mpdskpp:MPData");
  }

    // private method to validate the HTTP headers
  private boolean validateHTTPHeaders(Hashtable<String,String> headers) throws MPErr    
  {
    // A null or empty map fails here, before any field check, with an MPErr saying no headers were
    // provided.
    if (headers == null || headers.size() == 0)
      throw new MPErr(MPLib.ERR_INVALID_PARAMETER,"DSKPPXML.validateHTTPHeaders() - unable to validate HTTP Headers.  No headesr are provided.");

    validateHTTPHeadersField(headers, "Content-Type", "application/dskpp+xml");
    validateHTTPHeadersField(headers, "Pragma", "no-cache");
    
    return true;
  }
  
    // private method to validate the client HTTP headers
  private boolean validateClientHTTPHeaders(Hashtable<String,String> headers) throws MPErr    
  {
    if (headers == null || headers.size() == 0)
      throw new MPErr(MPLib.ERR_INVALID_PARAMETER,"DSKPPXML.validateClientHTTPHeaders() - unable to validate HTTP Headers.  No headesr are provided.");

    // Cache-Control must equal this text apart from case, so extra spaces or a different order of
    // directives fail.
    validateHTTPHeadersField(headers, "Cache-Control", "no-cache, no-store");
    
    return true;
  }
  
    // private method to validate the server HTTP headers
  private boolean validateServerHTTPHeaders(Hashtable<String,String> headers) throws MPErr    
  {
    if (headers == null || headers.size() == 0)
      throw new MPErr(MPLib.ERR_INVALID_PARAMETER,"DSKPPXML.validateServerHTTPHeaders() - unable to validate HTTP Headers.  No headesr are provided.");

    // Server messages must carry exactly this Cache-Control value apart from case.
    validateHTTPHeadersField(headers, "Cache-Control", "no-cache, no-must-revalidate, private");
    
    return true;
  }
  
  // validate the http header
  private boolean validateHTTPHeadersField(Hashtable<String,String> headers, String fieldName, String expectedValue) throws MPErr  
  {
    boolean validated = false;
    String fieldNameKey;
    
    Enumeration<String> e = headers.keys();
    String tmpKey;
    while(e.hasMoreElements()) 
    {
        tmpKey  = e.nextElement();
        if(tmpKey.toLowerCase().equals(fieldName.toLowerCase())) // case insensitive compare
        {
          fieldNameKey = tmpKey;  // save the case sensitive key
          validated = true;
          String value = headers.get(fieldNameKey);
          // An empty or null value for a present header fails before any comparison.
          if(value == null || value.length() == 0) throw new MPErr(MPLib.ERR_INVALID_PARAMETER,"DSKPPXML.validateHTTPHeaderField() - failed HTTP Headers validation.  No value provided for " 
                  + fieldNameKey);
          
          // special handling for content type (may include charset)
          if(fieldName.equals("Content-Type"))
          {
            if(value.toLowerCase().contains(expectedValue.toLowerCase()) == false)
            throw new MPErr(MPLib.ERR_INVALID_PARAMETER,"DSKPPXML.validateHTTPHeaderField() - failed HTTP Headers validation.  " + fieldNameKey + " didn't match expected value.");             
          }
          else
          {
            if(expectedValue.toLowerCase().equals(value.toLowerCase()) == false)
            throw new MPErr(MPLib.ERR_INVALID_PARAMETER,"DSKPPXML.validateHTTPHeaderField() - failed HTTP Headers validation.  " + fieldNameKey + " didn't match expected value.");             
          }
          
          break;
        }      
    }

    // Reached with validated false only when no key matched the field name.
    if(validated == false)
      throw new MPErr(MPLib.ERR_INVALID_PARAMETER,"DSKPPXML.validateHTTPHeaderField() - unable to validate HTTP Headers.  " + fieldName + " not provided.");
    
    return true;
  }  
  
  // private method to validate an array of values against supported array of values
  private boolean validateValues(String[] supported, String[] values) throws MPErr    
  {

    // Stops at the first unsupported entry, since validateValue throws; an empty array is
    // accepted.
    for(int i = 0; i < values.length; i++)
      validateValue(supported, values[i]);
    
    return true;
  }

    // private method to validate a value against supported values
  private boolean validateValue(String[] supported, String value) throws MPErr    
  {
    boolean supportedFound = false;
    
    // The loop does not stop at a match, but the outcome is the same; matching is exact and
    // case-sensitive.
    for(int i = 0; i < supported.length; i++)
      if(value.equals(supported[i])) supportedFound = true;
    
    if(supportedFound == false)
      throw new MPErr(MPLib.ERR_INVALID_PARAMETER,"DSKPPXML.ValidateValue() - '" + value + "' is not supported");
    
    return true;
  }
  
  // private method to validate an encoded value
  private boolean validateEncodedValue(String nodeName, String nodeValue) throws MPErr
  {
    // A null value and a non-Base64 one fail alike; only the encoding is checked, not the decoded
    // length or content.
    if(nodeValue == null || Base64.isBase64(nodeValue) == false)
      throw new MPErr(MPLib.ERR_INVALID_PARAMETER,"DSKPPXML.validateEncodedValue() - '" + nodeName + "' is either not provided or not Base64 encoded");

    return true;
  }
  
  /**
   * Writes one child per array entry, empty for null entries, with escaped values; tag names are
   * not escaped. An empty array yields just the parent's open and close tags.
   */
  private String setChildrenValues(String identifierName, String childIdentifierName, String[] values)
  {
    String xmlStr = "<" + identifierName + ">";
    
    for(int i = 0; i < values.length; i++)
    {
      xmlStr += "<" + childIdentifierName + ">";
      if(values[i] != null) xmlStr += escapeXml(values[i]);
      xmlStr += "</" + childIdentifierName + ">";
    }
    
    xmlStr += "</" + identifierName + ">";
    
    return xmlStr;
  }
  
  /**
   * Single element with escaped text; a null value leaves the body empty rather than writing the
   * text null.
   */
  private String setNodeValue(String identifierName, String value)
  {
    String xmlStr = "<" + identifierName + ">";
    if(value != null) xmlStr += escapeXml(value);        
    xmlStr += "</" + identifierName + ">";
    
    return xmlStr;
  }
  
  // escapes XML special characters in text and attribute values
  private String escapeXml(String value)
  {
    // Both quote characters are escaped because attribute values here are written in single
    // quotes. Example: a<b & 'c' becomes a&lt;b &amp; &apos;c&apos;. A null value comes back as
    // null.
    if(value == null) return null;
    
    // Capacity is only the starting size; each escaped character grows the builder, for example &
    // adds four characters.
    StringBuilder sb = new StringBuilder(value.length());
    for(int i = 0; i < value.length(); i++)
    {
      char c = value.charAt(i);
      switch(c)
      {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '\'': sb.append("&apos;"); break;
        case '"': sb.append("&quot;"); break;
        default: sb.append(c);
      }
    }
    
    return sb.toString();
  }
  
  /**
   * Values become element names, unescaped; for example {"x:A","x:B"} under parent P gives
   * <P><x:A/><x:B/></P>.
   */
  private String setChildrenTags(String identifierName, String[] childrenTags)
  {
    String xmlStr = "<" + identifierName + ">";
    
    for(int i = 0; i < childrenTags.length; i++)
    {
      xmlStr += "<" + childrenTags[i] + "/>";
    }

    xmlStr += "</" + identifierName + ">";
    
    return xmlStr;
  }
  
}
