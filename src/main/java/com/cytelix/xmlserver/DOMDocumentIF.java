package com.cytelix.xmlserver;

import java.io.IOException;
import java.io.PrintWriter;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * A DOM Document that also sets its XML prolog, selects nodes by XPath and prints itself as text.
 */
public interface DOMDocumentIF extends Document {


  /**
   * Set XML document
   * prolog encoding.
   * @param  encoding
   */
  public void setEncoding(String encoding);

  /**
   * Set XML document
   * prolog version.
   * @param  version
   */
  public void setVersion(String version);

  /**
   * Select a node or set of nodes in this DOM tree
   * using an XPATH expression.
   */
  public NodeList selectNodes(String sXPath);

  /**
   * Output DOM as text.
   */
  public void print(PrintWriter out) throws IOException;
}
