package com.cytelix.xmlserver;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Base servlet abstract class for output caching.
 * Inherit from this class and implement appDoGet().
 */
public abstract class FetchServletAC extends BaseServletAC {

  // application's cache interface
  protected AppCacheIF appCache;

  public void init() throws ServletException {
    super.init();
    // The cast holds because BaseServletAC returns the XDBApplication it cached during init.
    XDBApplication servletContext = (XDBApplication)super.getServletContext();
    appCache = servletContext.getAppCache();
  }

  /**
   * Return the list of tables which have some interaction
   * with this service request.
   * This is used to determine the last-modified date-time
   * so that output can be cached.
   * Derived class can override this method to define their
   * list of involved tables.
   */
  protected String[] setTblsInvolved(HttpServletRequest req) {
    // An empty list makes getLastModified return -1, which HttpServlet treats as unknown, so every
    // GET runs doGet.
    return new String[] {};
  }

  /**
   * Provide implementation for abstract method doGet().
   * @param  req request
   * @param  res response
   */
  protected abstract void appDoGet(HttpServletRequest req, HttpServletResponse res) throws XSQLException;

  /**
   * Process get request.
   * This method is called when request is an HTTP GET.
   * This method calls the application-specific method appDoGet().
   * @param  req request
   * @param  res response
   */
  protected void doGet(HttpServletRequest req, HttpServletResponse res)
              throws IOException, ServletException {
    // compose servlet content type
    String ct = composeContentType();
    // Set before appDoGet, so error output written by the handler below uses the same content
    // type.
    res.setContentType(ct);
    try {
      appDoGet(req, res);
    }
    catch (XSQLException e) {
      // an exception occurred generating an XML document
      e.setEncoding(setEncoding());
      e.printExceptionInfo(res);
    }
  }

  /**
   * Get servlet-specific key for the cache.
   * Servlet-specific key is composed by concatenating servlet's
   * name, request's getPathInfo(), "?" and request's query string.
   * @return  servlet-specific cache key
   */
  public final String getCacheKey(HttpServletRequest req) {
    // Null parts appear as text. For example, name "Svc", no path info and query "a=1" give
    // "Svcnull?a=1".
    return getServletName() + req.getPathInfo() + "?" + req.getQueryString();
  }

  /**
   * Return the time of the newest update to any of the tables
   * which have some interaction with this service request.
   * This is used e.g. to determine the last-modified date-time
   * so that output can be cached.
   */
  protected long getLastModified(HttpServletRequest req) {
    // -1 stays when no table is listed. Otherwise the newest table time wins, e.g. 100 and 250
    // give 250.
    long lastMod = -1;
    String[] tblsInvolved = setTblsInvolved(req);

    if (Logger.enable(5))
      Logger.log("FetchServlet.getLastModified: request time = "
                + req.getDateHeader("If-Modified-Since"));

    for (int i = 0; i < tblsInvolved.length; i++) {
      long tblMod = appCache.tblLastModified(tblsInvolved[i]);

      if (Logger.enable(5))
        Logger.log("FetchServlet.getLastModified: table "
                  + tblsInvolved[i] + " = " + tblMod);

      if (tblMod > lastMod)
        lastMod = tblMod;
    }

    if (Logger.enable(5))
      Logger.log("FetchServlet.getLastModified = " + lastMod);

    return lastMod;
  }

}
