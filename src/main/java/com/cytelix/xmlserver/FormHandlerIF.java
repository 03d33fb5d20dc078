package com.cytelix.xmlserver;

import javax.servlet.http.HttpServletRequest;

/**
 * Renders an XML model as an HTML view whose links carry node XPath locations, and applies form
 * submissions back to the model.
 */
public interface FormHandlerIF {

  public final static String XPATH_ATTR  = "XPath";
  public final static String URL_ELEM    = "xml-query-string";
  /**
   * Request parameter naming the subtree operation for updateDOM. Its value is one of UPD_MODE,
   * ADD_MODE or DEL_MODE.
   */
  public final static String MODE_PARAM  = "dom-update-mode";
  // possible values for MODE_PARAM
  public final static String UPD_MODE = "U";
  public final static String ADD_MODE = "A";
  public final static String DEL_MODE = "D";

  /**
   * Create an HTML view of the XML DOM created from the model XML.
   * In the basic implementation, the generated HTML tree should have the
   * same structure as the XML DOM and the <a HREF="xml-query-string"> for
   * "LEAF" nodes should contain the updated tag name wrapped into a "POINTER"
   * construct <? :: /XPATH= node_XPath_location::?>
   * @param  model XML model
   * @param  queryString XML-like query string (ie with & instead of &amp;
   * @param  include include/exclude specification
   * @return HTML document
   */
  public DOMDocumentIF illustrateDOM(DOMDocumentIF model, String queryString, boolean include);


  /**
   * Update XML DOM based on the enclosed servlet request and the
   * update mode of subtree operation (e.g. update, add, delete etc).
   * In the basic implementation, the
   * <a HREF="xml-query-string"> for "LEAF" node contains the updated tag
   * name wrapped into a "POINTER" construct <? :: /XPATH= node_XPath_location::?>
   * @param  model XML model
   * @param  req ServletRequest
   * @return HTML document
   */
  public DOMDocumentIF updateDOM(DOMDocumentIF model, HttpServletRequest req) throws XSQLException;

}
