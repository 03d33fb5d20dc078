/*
 * Checks that DOMSerializer writes a document to a temporary file and reads it back, for both the
 * Apache and the Oracle factory. roundTrip builds a one-element document and serializes it. It
 * then reads the file back once keeping the file and once deleting it, and checks the restored
 * content and its printed form.
 */
package com.cytelix.xmlserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cytelix.xmlserver.apache.ApacheXMLFactory;
import com.cytelix.xmlserver.oracle.OracleXMLFactory;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;

import org.junit.Test;
import org.w3c.dom.Element;

/** DOMSerializer: a document to a temporary file and back, for both XML factories. */
public class DOMSerializerTest {

    private static void roundTrip(XMLFactoryIF factory) throws Exception {
        DOMDocumentIF dom = factory.createDocument();
        Element root = dom.createElement("XmlData");
        dom.appendChild(root);
        root.appendChild(dom.createElement("DEPT_NO")).appendChild(dom.createTextNode("10"));

        DOMSerializer serializer = new DOMSerializer();
        String fileName = serializer.serialize(dom);
        assertTrue(new File(fileName).isFile());
        // Serializing also adds to the original document a serialized-dom element that holds the
        // file name.
        assertEquals(fileName, dom.selectNodes("/XmlData/serialized-dom").item(0).getTextContent());

        // false keeps the file, so it can be read again; true deletes it after reading.
        serializer.deSerialize(fileName, false);
        assertTrue(new File(fileName).isFile());
        DOMDocumentIF back = serializer.deSerialize(fileName, true);
        assertFalse(new File(fileName).exists());
        assertEquals("10", back.selectNodes("/XmlData/DEPT_NO").item(0).getTextContent());
        // The marker element added at serialization does not come back in the read document.
        assertEquals(0, back.selectNodes("/XmlData/serialized-dom").getLength());
        StringWriter out = new StringWriter();
        back.print(new PrintWriter(out));
        // Whitespace is removed before comparing, so indentation in the printed form does not
        // matter.
        assertTrue(out.toString(), out.toString().replaceAll("\\s", "").contains("<XmlData><DEPT_NO>10</DEPT_NO></XmlData>"));
    }

    @Test
    public void apacheDocument() throws Exception {
        roundTrip(new ApacheXMLFactory());
    }

    @Test
    public void oracleDocument() throws Exception {
        roundTrip(new OracleXMLFactory());
    }
}
