package com.cytelix.xmlserver;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;

/**
 * implements exception interface
 */

public class XSQLException extends Exception {
  /**
   * Stays null until initTree runs. The no-argument constructor leaves it unset, so setEncoding
   * and setXSLT can still shape the tree built on the first setNode call.
   */
  private DOMDocumentIF tree = null;
  private Element rootNode;
  private boolean needToThrow;
  private String encoding = "UTF-8";
  private String xslt = null;

  public final static String ROOT_TAG     = "XmlData";
  public final static String ERROR_TAG    = "Error";
  public final static String REASON_TAG   = "Reason";
  public final static String DATA_TAG     = "Data";
  public final static String ID_TAG       = "id";

  /**
   * Constructor. This leaves the tree initially unintialised.
   * initTree is called the first tiem we try to add some data to the
   * XML tree.
   */
  public XSQLException() {
    needToThrow = false;
  }

  /**
   * Builds the tree at once, so setEncoding and setXSLT called afterwards have no effect on it.
   * Any exception built this way reports needToThrow as true.
   */
  public XSQLException(Throwable exc, String emsg) {
    super(emsg);
    needToThrow = true;
    if (exc != null)
      Logger.log(exc.getMessage(), exc);
    //
    // Create the 1st level element tree
    // Create the root node
    //
    initTree();
    //
    // Add error element as child of root node
    // indicating last error has been encountered
    //
    Element errorNode = tree.createElement(ERROR_TAG);
    // The Error element is always added, but it gets text only when emsg is not null.
    rootNode.appendChild(errorNode);
    if (emsg != null) {
      // Add error description as child of the error node
      Text txtNode = tree.createTextNode(emsg);
      errorNode.appendChild(txtNode);
    }
  }

  /**
   * Instructs the servlet to terminate the transaction and
   * throw the exception back to the client.
   */
  public boolean needToThrow() {
    return needToThrow;
  }

  /**
   * Principal API by which a servlet can have an exception
   * rendered to a client.
   */
  public void printExceptionInfo(HttpServletResponse res) {

    res.setContentType ("text/xml");
    try {
      printExceptionInfo(new PrintWriter (res.getWriter ()));
      // Set expires to -1 to prevent client caching this page
      res.setDateHeader ("Expires", -1);
    } catch (IOException ioe) {
      // not much we can much we can do here
      // we have had some probles getting the writer
      // from within the servlet response object
      Logger.log ("Failed to get response writer",ioe);
    }
  }

  /**
   * Actual printing of stored XML Tree.
   * @param writer - the output stream writer
   */
  public void printExceptionInfo(PrintWriter writer) {
    //
    // Stream out XML from DOM tree
    //
    try {
      tree.print(writer);
    } catch (IOException ioe) {
      // not much we can do here
      // we have had some problems with the output stream
      Logger.log ("XML tree printing failed",ioe);
    }
  }

  /**
   * Set the value of an XML node.
   * @params parent - the parent node, if not specified, then root node is used
   * @params nodeName - the name of the new node you wish to create
   * @params cdata - if not null, creates a child text node of the new node
   */
  public Element setNode(Element parent, String nodeName, String cdata) {
    Element parentNode;
    // The first call builds the tree and ignores parent, because no element of this tree can exist
    // yet. Once a tree exists, needToThrow is true.
    if (tree == null) {
      initTree();
      parentNode = rootNode;
      needToThrow = true;
    } else {
      parentNode = (parent == null) ? rootNode : parent;
    }
    Element newNode = tree.createElement(nodeName);
    parentNode.appendChild(newNode);
    if (cdata != null) {
      Text txtNode = tree.createTextNode(cdata);
      newNode.appendChild(txtNode);
    }

    return newNode;
  }

  /**
   * Provide access to the XML tree.
   */
  public DOMDocumentIF getXmlTree() {
    // Null until the first setNode call when the no-argument constructor was used.
    return tree;
  }

  /**
   * Set the output character encoding.
   * @param encoding - UTF-8 is the default
   */
  public void setEncoding(String encoding) {
    this.encoding = encoding;
  }

  /**
   * Set the XSL Transformation file.
   * This has the relative or absolute URL details to the XSLT file.
   */
  public void setXSLT(String xslt) {
    this.xslt = xslt;
  }

  /**
   * Initialisation of the document tree - with root node attached.
   */
  private void initTree() {
    // Create default XML Document
    XMLFactoryIF xmlFactory = XDBApplication.getXMLFactory();
    tree = xmlFactory.createDocument();  
    tree.setVersion("1.0");
    if (encoding != null)
      tree.setEncoding(encoding);

    if (xslt != null) {
      ProcessingInstruction pi = 
            tree.createProcessingInstruction("xml-stylesheet", 
                  "type=\"text/xsl\" href=\"" + xslt + "\"");
      // rootNode is always null here, because initTree runs only before any root exists.
      // insertBefore with a null reference appends, so the stylesheet instruction lands ahead of
      // the root appended below.
      tree.insertBefore(pi, rootNode);
    }

    rootNode = tree.createElement(ROOT_TAG);
    tree.appendChild(rootNode);
  }
}
