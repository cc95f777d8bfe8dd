/*
 * Tests two of the SDK's XML helpers. JavaDOMParserWithValidator is built from schema URIs,
 * returns the parsed Document for valid input and throws MPErr for invalid input. DOMAdapter wraps
 * a JavaDOMParser, keeps the parsed document and lists the element children of a named tag.
 */
package com.drametix.mpsdk.xml;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.drametix.mpsdk.mputil.MPErr;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class XmlParsersTest
{
	@Test
	public void aDocumentIsValidatedAgainstItsOneSchema() throws Exception
	{
		// The schema goes into a temporary file so the parser can be given its file URI. It
		// declares a single root element whose content must be an int.
		File xsd = File.createTempFile("token", ".xsd");
		xsd.deleteOnExit();
		Files.writeString(xsd.toPath(),
				"<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'><xs:element name='token' type='xs:int'/></xs:schema>");
		JavaDOMParserWithValidator parser = new JavaDOMParserWithValidator(new String[] { xsd.toURI().toString() });
		assertEquals("42", parser.parse("<token>42</token>").getDocumentElement().getTextContent());
		try {
			// Text that is not an int breaks the schema, so parse must throw MPErr. Reaching the
			// next line fails the test.
			parser.parse("<token>forty-two</token>");
			fail("an invalid document was accepted");
		} catch (MPErr e) {
			// Pins the error code the validator reports for a schema failure.
			assertEquals(3, e.getErr());
		}
	}

	@Test
	public void theChildTagsOfIndentedXmlAreListed() throws Exception
	{
		DOMAdapter adapter = new DOMAdapter(new JavaDOMParser());
		// The newlines and spaces between elements are text nodes. The expected array shows that
		// getChildrenTags lists only the element tags, in document order, with their prefixes as
		// written.
		adapter.parse("<dskpp:SupportedProtocolVariants xmlns:dskpp='urn:ietf:params:xml:ns:keyprov:dskpp'>\n"
				+ "  <dskpp:FourPass/>\n  <dskpp:TwoPass/>\n</dskpp:SupportedProtocolVariants>");
		assertArrayEquals(new String[] { "dskpp:FourPass", "dskpp:TwoPass" },
				adapter.getChildrenTags("dskpp:SupportedProtocolVariants"));
	}
}
