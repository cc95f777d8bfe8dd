package com.drametix.mpsdk.xml;

import com.drametix.mpsdk.mplib.MPLib;
import com.drametix.mpsdk.mputil.MPErr;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses XML and, when schema paths are given, validates it against them.
 */
public class JavaDOMParserWithValidator implements IDOMParser
{
   private String[] szSchemaPaths = null;

   //JAXP schema language attribute name
   static final String JAXP_SCHEMA_LANGUAGE = "http://java.sun.com/xml/jaxp/properties/schemaLanguage";

   //JAXP schema source attribute name
   static final String JAXP_SCHEMA_SOURCE = "http://java.sun.com/xml/jaxp/properties/schemaSource";

   //namespace constant for the W3C XML Schema
   static final String W3C_XML_SCHEMA = "http://www.w3.org/2001/XMLSchema";

   public JavaDOMParserWithValidator(String[] szLocationArray) throws Exception
   {
      szSchemaPaths = szLocationArray;
   }

   public Document parse(String xmlData) throws MPErr
   {
      boolean bLoadSchemas = false;
      // Schemas are loaded when at least one path is supplied. Otherwise this parses like the
      // plain parser.
      if (szSchemaPaths != null && szSchemaPaths.length > 0)
         bLoadSchemas = true;

      try
      {
         //get a new instance of the JAXP parser factory
         DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
         if (bLoadSchemas)
         {
            //set the namespace awareness
            dbf.setNamespaceAware(true);
            dbf.setValidating(true); //validate against a schema
            //set Schema language to W3C XML Schema.
            dbf.setAttribute(JAXP_SCHEMA_LANGUAGE, W3C_XML_SCHEMA);
            //set external XML Schema
            dbf.setAttribute(JAXP_SCHEMA_SOURCE, szSchemaPaths);
         }
         //do not resolve external entities
         try
         {
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
         }
         catch (ParserConfigurationException pce)
         {
            //the platform parser does not support these features
         }
         //create the JAXP parser
         DocumentBuilder dBuilder = dbf.newDocumentBuilder();
         //set the error handler
         SubDefaultHandler dh = new SubDefaultHandler();
         // The collecting handler is attached only when validating.
         if (bLoadSchemas)
            dBuilder.setErrorHandler(dh);

         dh.mXMLParserException = null;
         //parse the source to determine if it is valid
         InputSource inputSource = new InputSource();
         inputSource.setCharacterStream(new StringReader(xmlData));
         Document dataDOM = dBuilder.parse(inputSource);
         // Errors and warnings alike are collected without stopping the parse, then rethrown here,
         // so any reported problem fails the call.
         if (dh.mXMLParserException != null)
            throw dh.mXMLParserException;

         return dataDOM;
      }
      catch (Exception e)
      {
         // Uses getMessage(), so the message does not include the exception type.
         throw new MPErr(MPLib.ERR_OP_FAILED, "JavaDOMParser.parse() - " + e.getMessage());
      }
   }

   private class SubDefaultHandler extends DefaultHandler
   {
      //holds the last problem reported while parsing
      public Exception mXMLParserException = null;

      public void error(SAXParseException saxExcep)
      {
         mXMLParserException = saxExcep;
      }

      public void fatalError(SAXParseException saxExcep)
      {
         mXMLParserException = saxExcep;
      }

      public void warning(SAXParseException saxExcep)
      {
         // Treated the same as an error, so a warning also makes parse() fail.
         mXMLParserException = saxExcep;
      }
   }
}
