/*
 * Builds XML objects on Oracle's XML parser and XSQL libraries. It creates OracleDocument
 * instances, SAX parsers with a chosen validation mode, and DOM documents parsed from a URI. It
 * also runs XSLT through XSQL using the servlet request and response as the page context. Parse
 * and transform failures are wrapped in XSQLException with a message looked up through
 * XDBApplication.
 */
package com.cytelix.xmlserver.oracle;

import com.cytelix.util.Profiler;
import com.cytelix.xmlserver.DOMDocumentIF;
import com.cytelix.xmlserver.DOMDocumentProxy;
import com.cytelix.xmlserver.ErrorStrings;
import com.cytelix.xmlserver.Logger;
import com.cytelix.xmlserver.XDBApplication;
import com.cytelix.xmlserver.XMLFactoryIF;
import com.cytelix.xmlserver.XSQLException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.SAXParser;
import oracle.xml.xsql.XSQLPageRequest;
import oracle.xml.xsql.XSQLServletPageRequest;
import oracle.xml.xsql.XSQLStylesheetProcessor;

import org.w3c.dom.Document;
import org.xml.sax.Parser;

public class OracleXMLFactory implements XMLFactoryIF {
    
    public DOMDocumentIF createDocument() {
        return new OracleDocument();
    }

    public Parser createSAXParser() {
        return new SAXParser();
    }
    
    /**
     * Any other mode value leaves the new parser with its default validation setting.
     */
    public Parser createSAXParser(int validationMode) {
        SAXParser saxParser=new SAXParser();
        // VALIDATE_ON always validates; VALIDATE_DYNAMIC only a document that names a grammar
        if (validationMode == VALIDATE_ON)
            saxParser.setValidationMode(true);
        else if (validationMode == VALIDATE_DYNAMIC)
            saxParser.setValidationMode(SAXParser.AUTO_VALIDATION);
        return saxParser;
    }

    public DOMDocumentIF parseDOM(String xmlURI) throws XSQLException {
        // A fresh parser is made for each call, so no parser state is shared between parses.
        DOMParser parser=new DOMParser();
        try {
            parser.parse(xmlURI);
            // The parsed document is wrapped, so callers see it through DOMDocumentIF.
            return new OracleDocument(parser.getDocument());
        } catch(Exception e) {
            String emsg=XDBApplication.getMsg(ErrorStrings.DOM_ERROR);
            throw new XSQLException(e,emsg);
        }        
    }
    
    public void xsltTransform(String xsltURL, Document xml,
                              String encoding, HttpServletRequest req, HttpServletResponse res) throws XSQLException {

        // A proxy is unwrapped so the stylesheet processor receives the underlying DOM rather than
        // the wrapper.
        if (xml instanceof DOMDocumentProxy)
            xml=((DOMDocumentProxy)xml).getSource();

        try {
            // Timing runs only at log level 5, where the Profiler is created before the transform
            // and measured after it.
            Profiler t=null;
            if (Logger.enable(5))
                t=new Profiler("XSL transformation using "+xsltURL);
            
            // The stylesheet URI and encoding are set on the page request before translateURL
            // resolves the stylesheet path into the URL the processor loads.
            XSQLPageRequest xsqlReq = new XSQLServletPageRequest(req,res);        
            xsqlReq.setStylesheetURI(xsltURL);
            xsqlReq.setPageEncoding(encoding);
            String fullURL = xsqlReq.translateURL(xsltURL);        
            XSQLStylesheetProcessor.processToWriter(xml,fullURL,xsqlReq);
            
            if (Logger.enable(5))
                t.measure();
        } catch(Exception e) {
            // Any failure while setting up or running the transform is reported with the
            // XSLT_ERROR message, and the original exception is kept as the cause.
            String emsg=XDBApplication.getMsg(ErrorStrings.XSLT_ERROR);
            throw new XSQLException(e,emsg);
        }        
        
    }

}
