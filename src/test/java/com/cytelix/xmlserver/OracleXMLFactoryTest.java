/*
 * Exercises the xmlparserv2 factory: building, querying and printing a document, parsing a query
 * description file, and SAX parsers whose validation follows the requested mode. countElements
 * counts start tags. Its error handler rethrows validity errors, which makes an invalid document
 * fail the parse.
 */
package com.cytelix.xmlserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cytelix.xmlserver.oracle.OracleXMLFactory;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;

import org.junit.Test;
import org.w3c.dom.Element;
import org.xml.sax.AttributeList;
import org.xml.sax.HandlerBase;
import org.xml.sax.InputSource;
import org.xml.sax.Parser;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/** OracleXMLFactory and OracleDocument on xmlparserv2. */
public class OracleXMLFactoryTest {

    private final OracleXMLFactory factory = new OracleXMLFactory();

    @Test
    public void documentsSelectNodesAndPrint() throws Exception {
        DOMDocumentIF doc = factory.createDocument();
        doc.setVersion("1.0");
        doc.setEncoding("UTF-8");
        Element root = doc.createElement("XmlData");
        doc.appendChild(root);
        for (String no : new String[] {"10", "20"}) {
            Element row = doc.createElement("Row");
            row.appendChild(doc.createElement("DEPT_NO")).appendChild(doc.createTextNode(no));
            root.appendChild(row);
        }
        assertEquals(2, doc.selectNodes("/XmlData/Row/DEPT_NO").getLength());
        assertEquals("20", doc.selectNodes("/XmlData/Row[2]/DEPT_NO").item(0).getTextContent());
        StringWriter out = new StringWriter();
        doc.print(new PrintWriter(out));
        // Whitespace between tags is dropped so only content and order are compared. The printer's
        // declaration puts spaces around = and uses single quotes.
        String text = out.toString().replaceAll(">\\s+<", "><");
        assertTrue(text, text.startsWith("<?xml version = '1.0' encoding = 'UTF-8'?><XmlData><Row><DEPT_NO>10</DEPT_NO>"));

        DOMDocumentIF parsed = factory.parseDOM(new File("example/webapp/queries/depts.xml").toURI().toString());
        // The returned tag name keeps its xrs prefix.
        assertEquals("xrs:XmlData", parsed.getDocumentElement().getTagName());
        assertEquals(1, parsed.selectNodes("//DEPT[@PKField='DEPT_NO']").getLength());
    }

    private static int countElements(Parser parser, String xml) throws Exception {
        final int[] count = {0};
        parser.setDocumentHandler(new HandlerBase() {
            public void startElement(String name, AttributeList attrs) {
                count[0]++;
            }
        });
        parser.setErrorHandler(new HandlerBase() {
            // Without this rethrow, HandlerBase ignores validity errors and the parse would go on.
            public void error(SAXParseException e) throws SAXException {
                throw e;
            }
        });
        parser.parse(new InputSource(new StringReader(xml)));
        return count[0];
    }

    @Test
    public void saxParsersValidateOnlyWhenAsked() throws Exception {
        // The DTD lets a contain exactly one b, so <c/> is invalid although the document is well
        // formed.
        String invalid = "<!DOCTYPE a [<!ELEMENT a (b)><!ELEMENT b EMPTY>]><a><c/></a>";
        // The default parser does not validate, so both elements are counted.
        assertEquals(2, countElements(factory.createSAXParser(), invalid));
        // VALIDATE_DYNAMIC validates only a document with a DTD
        assertEquals(2, countElements(factory.createSAXParser(XMLFactoryIF.VALIDATE_DYNAMIC), "<a><c/></a>"));
        // VALIDATE_ON accepts a document that its DTD allows.
        assertEquals(2, countElements(factory.createSAXParser(XMLFactoryIF.VALIDATE_ON),
                                      "<!DOCTYPE a [<!ELEMENT a (b)><!ELEMENT b EMPTY>]><a><b/></a>"));
        try {
            // The same invalid document now ends the parse with the rethrown error.
            countElements(factory.createSAXParser(XMLFactoryIF.VALIDATE_ON), invalid);
            fail("an element that its DTD does not allow");
        } catch (SAXParseException expected) {
        }
    }
}
