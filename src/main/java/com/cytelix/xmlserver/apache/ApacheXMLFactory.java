package com.cytelix.xmlserver.apache;

import com.cytelix.util.Profiler;
import com.cytelix.xmlserver.CacheIF;
import com.cytelix.xmlserver.DOMDocumentIF;
import com.cytelix.xmlserver.DOMDocumentProxy;
import com.cytelix.xmlserver.ErrorStrings;
import com.cytelix.xmlserver.Logger;
import com.cytelix.xmlserver.XDBApplication;
import com.cytelix.xmlserver.XMLFactoryIF;
import com.cytelix.xmlserver.XSQLException;

import java.net.URL;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamSource;

import org.apache.xerces.parsers.DOMParser;
import org.apache.xerces.parsers.SAXParser;
import org.xml.sax.Parser;
import org.xml.sax.SAXException;

/**
 * An Apache implementation of the XMLFactoryIF interface.
 */

public class ApacheXMLFactory implements XMLFactoryIF {

/**
 * Creates a new XML document (tree).
 */
  public DOMDocumentIF createDocument() {
    return new ApacheDocument();
  }

/**
 * Creates a non-validating SAX parser.
 */
  public Parser createSAXParser() {
    SAXParser saxParser = new SAXParser();
    try {
      // Even the non-validating parser refuses external entities.
      disableExternalEntities(saxParser);
    } catch (SAXException e) {
      Logger.log("Error setting feature: ", e);
    }
    return saxParser;
  }

/**
 * Stops the parser from resolving external general and parameter entities.
 * A DOCTYPE declaration is still accepted.
 */
  private static void disableExternalEntities(SAXParser saxParser) throws SAXException {
    saxParser.setFeature("http://xml.org/sax/features/external-general-entities", false);
    saxParser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
  }

/**
 * Creates a SAX parser.
 * @param validationMode VALIDATE_ON to always validate against the DTD,
 *        VALIDATE_DYNAMIC to validate only if a DTD is specified
 */
  public Parser createSAXParser(int validationMode) {
    SAXParser saxParser = new SAXParser();
    try {
      disableExternalEntities(saxParser);
      // Configure the SAX parser to generate validation errors if the document
      // is invalid (e.g. missing required elements/attributes).  Without this
      // feature the parser will not check the document against 
      // the DTD content model.
      //
      switch (validationMode) {
        // Any mode other than VALIDATE_ON or VALIDATE_DYNAMIC leaves both validation features at
        // the parser's defaults.
        case VALIDATE_ON:
          saxParser.setFeature("http://xml.org/sax/features/validation", true /* Document is processed against the DTD */);
          saxParser.setFeature("http://apache.org/xml/features/validation/dynamic", false /* Validation does not depend on a DTD being specified */);
          break;
        case VALIDATE_DYNAMIC:
          saxParser.setFeature("http://xml.org/sax/features/validation", false /* No forced validation */);
          saxParser.setFeature("http://apache.org/xml/features/validation/dynamic", true /* Validate Document only if DTD is specified*/);
          break;
      }
    } catch (SAXException e) {
      Logger.log("Error setting feature: ", e);
    }
    return saxParser;
  }

  /**
   * Parses AN XML document into a DOM tree.
   */
  public DOMDocumentIF parseDOM(String xmlURI) throws XSQLException {
    DOMParser parser = new DOMParser();
    try {
      // Any failure, whether parsing or I/O, is wrapped with the configured message followed by
      // the URI.
      parser.parse(xmlURI);
      return new ApacheDocument(parser.getDocument());
    } catch (Exception e) {
      String msg = XDBApplication.getMsg(ErrorStrings.DOM_ERROR) + xmlURI;
      throw new XSQLException (e, msg);
    }
  }

  /**
   * Transforms an XML document found in the DOM tree using an XSL stylesheet.
   */
  public void xsltTransform (String xsltURL, org.w3c.dom.Document xml, String encoding, 
                HttpServletRequest req, HttpServletResponse res) 
  throws XSQLException {
    // unwrap a proxy document to the underlying source document
    if (xml instanceof DOMDocumentProxy)
      xml = ((DOMDocumentProxy)xml).getSource();
    try {
        CacheIF cache = XDBApplication.getCache();
        String fullURL = XDBApplication.translateURL(req, xsltURL);
        // The modification time is read from the untranslated URL, while the cache key is the
        // translated one.
        long lastModif = XDBApplication.lastModified(xsltURL);
        Profiler t = null;

        // Timing and cache logging happen only when Logger.enable(5) is true.
        if (Logger.enable(5)) {
          t = new Profiler ("XSL transformation using " + fullURL);
          Logger.log ("Using cache " + cache);
        }
        
        // Compiled stylesheets are cached under the full URL together with the stylesheet's
        // last-modified time.
        javax.xml.transform.Templates templates =
          (javax.xml.transform.Templates)cache.get(fullURL, lastModif);
          
        if (templates == null) {
          if (Logger.enable(5))
            Logger.log("Compiling stylesheet " + fullURL);
          TransformerFactory tFactory = TransformerFactory.newInstance();
          java.net.URL xslUrl = new URL(fullURL);
          // Keeps everything up to and including the last '/', so relative imports resolve against
          // the stylesheet's directory: "/xsl/a/page.xsl" gives "/xsl/a/". With no '/',
          // lastIndexOf gives -1 and the system ID is empty.
          String systemID = fullURL.substring(0, fullURL.lastIndexOf("/")+1);
          java.io.InputStream xslStream = xslUrl.openStream();
          try {
            javax.xml.transform.Source src = new StreamSource (xslStream,
                          systemID);
            templates = tFactory.newTemplates(src);
          } finally {
            xslStream.close();
          }
          
          cache.put(fullURL, templates, lastModif);
        } else {
          if (Logger.enable(5))
            Logger.log("Fetching stylesheet (transformer) " + fullURL 
                                        + " from cache");
        }
        // Each call gets its own transformer from the shared compiled stylesheet.
        javax.xml.transform.Transformer transformer = templates.newTransformer();
        // The stylesheet receives the servlet request and response as parameters named req and
        // res.
        transformer.setParameter("req",req);
        transformer.setParameter("res",res);
        // Output goes straight to the response writer. No content type is set here.
        transformer.transform(
                        new javax.xml.transform.dom.DOMSource(xml),
                        new javax.xml.transform.stream.StreamResult(res.getWriter())
                             );
        if (Logger.enable(5))
          t.measure();

    } catch (Exception e) {
      // Any failure, from fetching the stylesheet to the transform itself, is reported as one
      // XSQLException with the configured message.
      String msg = XDBApplication.getMsg(ErrorStrings.XSLT_ERROR);
      throw new XSQLException (e, msg);
    }
  }
}
