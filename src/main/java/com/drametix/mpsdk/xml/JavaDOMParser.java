/*
 * Parses an XML string into a DOM Document with a fresh factory on each call, so calls share no
 * parser state; comments are dropped, and external entity resolution is switched off where the
 * platform parser allows it.
 */
package com.drametix.mpsdk.xml;

import com.drametix.mpsdk.mplib.MPLib;
import com.drametix.mpsdk.mputil.MPErr;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class JavaDOMParser implements IDOMParser
{
   public JavaDOMParser() throws MPErr
   {
   }

   public Document parse(String xmlData) throws MPErr
   {
      try
      {
         DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
         dbf.setIgnoringElementContentWhitespace(true);
         dbf.setIgnoringComments(true);
         //do not resolve external entities
         try
         {
            // If the parser rejects either feature, the exception is swallowed and parsing
            // continues with the platform defaults.
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
         }
         catch (ParserConfigurationException pce)
         {
            //the platform parser does not support these features
         }
         DocumentBuilder builder = dbf.newDocumentBuilder();
         InputSource inputSource = new InputSource();
         // A StringReader supplies characters directly, so an encoding named in the XML
         // declaration plays no part in decoding.
         inputSource.setCharacterStream(new StringReader(xmlData));
         return builder.parse(inputSource);
      }
      catch (Exception e)
      {
         // Every failure, malformed XML included, comes out as a single MPErr that carries the
         // text of the underlying exception.
         throw new MPErr(MPLib.ERR_OP_FAILED, "JavaDOMParser.parse: " + e.toString());
      }
   }
}
