/*
 * Stand-in for the XSQL servlet's oracle.xml.xsql.XSQLPageRequest, used by
 * com.cytelix.xmlserver.oracle.OracleXMLFactory. Written for this project from its callers; it is
 * not Oracle's class. A page request: the stylesheet and page encoding of one transformation, the
 * writer it goes to, and the resolution of URLs relative to the request.
 */
package oracle.xml.xsql;

import java.io.IOException;
import java.io.PrintWriter;

public interface XSQLPageRequest {

  void setStylesheetURI(String uri);

  String getStylesheetURI();

  void setPageEncoding(String encoding);

  String getPageEncoding();

  /** Returns the URL resolved against the request; an absolute URL is returned as it is. */
  String translateURL(String url);

  PrintWriter getWriter() throws IOException;
}
