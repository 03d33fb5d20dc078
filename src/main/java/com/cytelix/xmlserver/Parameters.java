package com.cytelix.xmlserver;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpUtils;

/**
 * Parameter hash-table information.
 * A class that holds parameter hash-table information for an HttpServletRequest.
 */

public class Parameters {

  /**
   * Key for the path info. It is stored as a plain String, while query values are String arrays,
   * so both getters handle it separately.
   */
  public static final String PATH_INFO = "com.cytelix.xmlserver.path-info";
  
  // servlet request info
  private HttpServletRequest req;

  /**
   * Parsing is deferred to the first getter call.
   */
  private boolean initialized = false;

  // extended request info - path + query info
  private String reqString = null;

  // parameter hash-table
  private Hashtable pars = null;

  /**
   * Construction helper.
   * Fetch the path and query info, either from the extended request
   * string or from the request, and parse the query info as a hashtable
   * of strings. Also store the path info (if any) into the parameter list.
   */
  private void ctor() {

    String pathInfo = null;
    String qryString = null;

    if (reqString != null) {
      // extended request info supplied
      // separate path and query info if both are present
      int qm = reqString.indexOf('?');
      // e.g. "/a/b?x=1" gives path "/a/b" and query "x=1". Without '?', the whole string is the
      // query and there is no path info.
      pathInfo = (qm != -1) ? reqString.substring(0, qm) : null;
      qryString = (qm != -1) ? reqString.substring(qm+1) : reqString;
    }
    else {
      // get pathInfo and query information from the request
      pathInfo = req.getPathInfo();
      qryString = req.getQueryString();
    }

    try {
      // generate query key-value pairs
      if (qryString != null)
        pars = HttpUtils.parseQueryString(qryString);
    }
    catch (IllegalArgumentException iae) {
      throw new GeneralException(iae, "Error parsing parameters");
    }

    if (pathInfo != null) {
      // store path info as an unique element of the parameter hash-table
      if (pars == null)
        pars = new Hashtable();
      // Added even without a query. A query parameter of the same name is replaced.
      pars.put(Parameters.PATH_INFO, pathInfo);
    }

    // Set only after a successful parse, so after a parse failure each later call retries and
    // throws again.
    initialized = true;
  }

  /**
   * Create a Parameters instance from a servlet request.
   * @param  req    servlet request
   */
  public Parameters(HttpServletRequest req) {
    this.req = req;
  }

  /**
   * Create a Parameters instance using extended request information.
   * @param  req        servlet request
   * @param  reqString  extended request info (path and query)
   */
  public Parameters(HttpServletRequest req, String reqString) {
    this.req = req;
    this.reqString = reqString;
  }

  /**
   * Return the first value associated with a parameter name.
   * Note: This call is currently assumed to be case-sensitive.
   * This could be changed.
   * @param  key  parameter name
   * @return Parameter value
   */
  public final String getParameter(String key) {
    if (!initialized) ctor();
    // Null, not empty, when there is neither a query nor path info.
    if (pars == null) return null;
    if (key.equals(Parameters.PATH_INFO))
      return (String)pars.get(Parameters.PATH_INFO);
    String[] ret = (String[])pars.get(key);
    return (ret != null) ? ret[0] : null;
  }

  /**
   * Return the all values associated with a parameter name.
   * @param  key  name of the parameters
   * @return List of values associated with the parameter
   */
  public final String[] getParameterValues(String key) {
    if (!initialized) ctor();
    if (pars == null) return null;
    if (key.equals(Parameters.PATH_INFO)) {
      String ret = (String)pars.get(Parameters.PATH_INFO);
      return (ret != null) ? new String[] {ret} : null;
    }
    return (String[])pars.get(key);
  }

  /**
   * Return an enumeration of the parameter names.
   * @return an enumeration of the parameter names.
   */
  public Enumeration getParameterNames() {
    if (!initialized) ctor();
    if (pars == null) return null;
    return pars.keys();
  }

  public HttpServletRequest getRequest() {
    return req;
  }

}
