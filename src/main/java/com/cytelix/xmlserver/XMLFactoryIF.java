package com.cytelix.xmlserver;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Interface to the factory that decouples the XML parser
 * and XSLT implementation from the rest of the server.
 */

public interface XMLFactoryIF {
    /**
     * parser mode constant for createSAXParser(int)
     */
    int VALIDATE_ON      = 1;
    /**
     * parser mode constant for createSAXParser(int)
     */
    int VALIDATE_DYNAMIC = 2;

    /**
     * parserMode is VALIDATE_ON or VALIDATE_DYNAMIC.
     */
    org.xml.sax.Parser createSAXParser(int parserMode);

    org.xml.sax.Parser createSAXParser();

    DOMDocumentIF createDocument();

    DOMDocumentIF parseDOM(String inputURI)
    throws XSQLException;

    /**
     * Transforms xmlDoc with the xslStyle stylesheet and writes the result to resp in the out_enc
     * encoding.
     */
    void xsltTransform(String xslStyle, org.w3c.dom.Document xmlDoc, String out_enc, 
                               HttpServletRequest req, HttpServletResponse resp)
    throws XSQLException;
}
