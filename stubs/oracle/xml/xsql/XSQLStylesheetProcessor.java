/*
 * Stand-in for the XSQL servlet's oracle.xml.xsql.XSQLStylesheetProcessor, used by
 * com.cytelix.xmlserver.oracle.OracleXMLFactory. Written for this project from its callers; it is
 * not Oracle's class. It transforms a document with xmlparserv2's own XSLT processor.
 */
package oracle.xml.xsql;

import java.io.PrintWriter;
import java.net.URL;

import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XSLProcessor;
import oracle.xml.parser.v2.XSLStylesheet;

import org.w3c.dom.Document;

public class XSQLStylesheetProcessor {

  /**
   * Transforms the document (an xmlparserv2 XMLDocument) with the stylesheet at the URL and
   * writes the result to the page request's writer, in the page encoding when one is set.
   */
  public static void processToWriter(Document xml, String stylesheetURL, XSQLPageRequest req)
    throws Exception {
    XSLProcessor processor = new XSLProcessor();
    XSLStylesheet stylesheet = processor.newXSLStylesheet(new URL(stylesheetURL));
    if (req.getPageEncoding() != null)
      processor.setOutputEncoding(req.getPageEncoding());
    PrintWriter out = req.getWriter();
    processor.processXSL(stylesheet, (XMLDocument) xml, out);
    out.flush();
  }
}
