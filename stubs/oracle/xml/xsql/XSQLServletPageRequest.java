/*
 * Stand-in for the XSQL servlet's oracle.xml.xsql.XSQLServletPageRequest, used by
 * com.cytelix.xmlserver.oracle.OracleXMLFactory. Written for this project from its callers; it is
 * not Oracle's class. The page request of a servlet request and response.
 */
package oracle.xml.xsql;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class XSQLServletPageRequest implements XSQLPageRequest {

  private final HttpServletRequest req;
  private final HttpServletResponse res;
  private String stylesheetURI;
  private String pageEncoding;

  public XSQLServletPageRequest(HttpServletRequest req, HttpServletResponse res) {
    this.req = req;
    this.res = res;
  }

  public void setStylesheetURI(String uri) {
    stylesheetURI = uri;
  }

  public String getStylesheetURI() {
    return stylesheetURI;
  }

  public void setPageEncoding(String encoding) {
    pageEncoding = encoding;
  }

  public String getPageEncoding() {
    return pageEncoding;
  }

  /**
   * A relative URL is taken relative to the web application, "/..." relative to the server.
   */
  public String translateURL(String url) {
    try {
      URL base = new URL(req.getScheme(), req.getServerName(), req.getServerPort(),
                         req.getContextPath() + "/");
      return new URL(base, url).toString();
    } catch (MalformedURLException e) {
      throw new IllegalArgumentException(url, e);
    }
  }

  public PrintWriter getWriter() throws IOException {
    return res.getWriter();
  }
}
