/*
 * Wraps a DOM Document and forwards each Document and Node method to it unchanged, so a subclass
 * only has to supply the wrapped document. No method does any work of its own; results, exceptions
 * and side effects all come from the wrapped document. Nodes that the factory methods create or
 * import belong to the wrapped document, not to the proxy. Serializing the proxy also serializes
 * the wrapped document, so Java serialization works only when the wrapped document's class is
 * serializable.
 */
package com.cytelix.xmlserver;

import java.io.Serializable;

import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.DOMConfiguration;
import org.w3c.dom.DOMException;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.EntityReference;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;
import org.w3c.dom.UserDataHandler;

/**
 * Base class of the parser specific documents. It wraps a DOM Document and passes every
 * Document and Node call on to it. The wrapped document is returned by getSource(), e.g.
 * for an XSLT engine that needs the parser's own document class.
 * Serializable, so that DOMSerializer can write the document with Java serialization.
 */
public abstract class DOMDocumentProxy implements Document, Serializable {

  /** the wrapped document */
  protected Document doc;

  /**
   * No null check is made here; with a null document every forwarded call throws
   * NullPointerException.
   */
  protected DOMDocumentProxy(Document doc) {
    this.doc = doc;
  }

  /**
   * Returns the wrapped document.
   */
  public Document getSource() {
    // The same instance the proxy forwards to, so changes made through either one are seen by the
    // other.
    return doc;
  }

  // Document

  public DocumentType getDoctype() { return doc.getDoctype(); }
  /**
   * From here on each method passes its arguments straight through and returns the wrapped
   * document's result as is.
   */
  public DOMImplementation getImplementation() { return doc.getImplementation(); }
  public Element getDocumentElement() { return doc.getDocumentElement(); }
  /**
   * The created element's owner document is the wrapped document, not this proxy.
   */
  public Element createElement(String tagName) throws DOMException { return doc.createElement(tagName); }
  public DocumentFragment createDocumentFragment() { return doc.createDocumentFragment(); }
  public Text createTextNode(String data) { return doc.createTextNode(data); }
  public Comment createComment(String data) { return doc.createComment(data); }
  public CDATASection createCDATASection(String data) throws DOMException { return doc.createCDATASection(data); }
  public ProcessingInstruction createProcessingInstruction(String target, String data) throws DOMException { return doc.createProcessingInstruction(target, data); }
  public Attr createAttribute(String name) throws DOMException { return doc.createAttribute(name); }
  public EntityReference createEntityReference(String name) throws DOMException { return doc.createEntityReference(name); }
  /**
   * The NodeList comes from the wrapped document, so under DOM rules it is live and reflects later
   * changes to the tree.
   */
  public NodeList getElementsByTagName(String tagname) { return doc.getElementsByTagName(tagname); }
  /**
   * The imported copy belongs to the wrapped document; the node passed in is left where it was.
   */
  public Node importNode(Node importedNode, boolean deep) throws DOMException { return doc.importNode(importedNode, deep); }
  public Element createElementNS(String namespaceURI, String qualifiedName) throws DOMException { return doc.createElementNS(namespaceURI, qualifiedName); }
  public Attr createAttributeNS(String namespaceURI, String qualifiedName) throws DOMException { return doc.createAttributeNS(namespaceURI, qualifiedName); }
  public NodeList getElementsByTagNameNS(String namespaceURI, String localName) { return doc.getElementsByTagNameNS(namespaceURI, localName); }
  /**
   * Finds only elements the wrapped document knows as ID typed, as DOM defines for this method.
   */
  public Element getElementById(String elementId) { return doc.getElementById(elementId); }
  public String getInputEncoding() { return doc.getInputEncoding(); }
  public String getXmlEncoding() { return doc.getXmlEncoding(); }
  public boolean getXmlStandalone() { return doc.getXmlStandalone(); }
  public void setXmlStandalone(boolean xmlStandalone) throws DOMException { doc.setXmlStandalone(xmlStandalone); }
  public String getXmlVersion() { return doc.getXmlVersion(); }
  public void setXmlVersion(String xmlVersion) throws DOMException { doc.setXmlVersion(xmlVersion); }
  public boolean getStrictErrorChecking() { return doc.getStrictErrorChecking(); }
  public void setStrictErrorChecking(boolean strictErrorChecking) { doc.setStrictErrorChecking(strictErrorChecking); }
  public String getDocumentURI() { return doc.getDocumentURI(); }
  public void setDocumentURI(String documentURI) { doc.setDocumentURI(documentURI); }
  /**
   * The adopted node's owner becomes the wrapped document, not the proxy.
   */
  public Node adoptNode(Node source) throws DOMException { return doc.adoptNode(source); }
  public DOMConfiguration getDomConfig() { return doc.getDomConfig(); }
  /**
   * Normalizes the wrapped tree in place, using the wrapped document's DOMConfiguration from
   * getDomConfig.
   */
  public void normalizeDocument() { doc.normalizeDocument(); }
  public Node renameNode(Node n, String namespaceURI, String qualifiedName) throws DOMException { return doc.renameNode(n, namespaceURI, qualifiedName); }

  // Node

  public String getNodeName() { return doc.getNodeName(); }
  public String getNodeValue() throws DOMException { return doc.getNodeValue(); }
  public void setNodeValue(String nodeValue) throws DOMException { doc.setNodeValue(nodeValue); }
  public short getNodeType() { return doc.getNodeType(); }
  /**
   * The Node methods also answer for the wrapped document itself, so a tree walk through the proxy
   * sees the wrapped document's children and siblings.
   */
  public Node getParentNode() { return doc.getParentNode(); }
  public NodeList getChildNodes() { return doc.getChildNodes(); }
  public Node getFirstChild() { return doc.getFirstChild(); }
  public Node getLastChild() { return doc.getLastChild(); }
  public Node getPreviousSibling() { return doc.getPreviousSibling(); }
  public Node getNextSibling() { return doc.getNextSibling(); }
  public NamedNodeMap getAttributes() { return doc.getAttributes(); }
  /**
   * Forwarded as well, so the result is the wrapped document's own answer, which DOM defines as
   * null for a Document, not the proxy.
   */
  public Document getOwnerDocument() { return doc.getOwnerDocument(); }
  public Node insertBefore(Node newChild, Node refChild) throws DOMException { return doc.insertBefore(newChild, refChild); }
  public Node replaceChild(Node newChild, Node oldChild) throws DOMException { return doc.replaceChild(newChild, oldChild); }
  public Node removeChild(Node oldChild) throws DOMException { return doc.removeChild(oldChild); }
  /**
   * Appending a second document element is refused by the wrapped document with its own
   * DOMException.
   */
  public Node appendChild(Node newChild) throws DOMException { return doc.appendChild(newChild); }
  public boolean hasChildNodes() { return doc.hasChildNodes(); }
  /**
   * Returns the wrapped document's clone, which is a plain document and not a new proxy.
   */
  public Node cloneNode(boolean deep) { return doc.cloneNode(deep); }
  public void normalize() { doc.normalize(); }
  public boolean isSupported(String feature, String version) { return doc.isSupported(feature, version); }
  public String getNamespaceURI() { return doc.getNamespaceURI(); }
  public String getPrefix() { return doc.getPrefix(); }
  public void setPrefix(String prefix) throws DOMException { doc.setPrefix(prefix); }
  public String getLocalName() { return doc.getLocalName(); }
  public boolean hasAttributes() { return doc.hasAttributes(); }
  public String getBaseURI() { return doc.getBaseURI(); }
  public short compareDocumentPosition(Node other) throws DOMException { return doc.compareDocumentPosition(other); }
  public String getTextContent() throws DOMException { return doc.getTextContent(); }
  public void setTextContent(String textContent) throws DOMException { doc.setTextContent(textContent); }
  /**
   * Compares the wrapped document with the argument, so the result is the wrapped document's
   * identity test, not one against this proxy object.
   */
  public boolean isSameNode(Node other) { return doc.isSameNode(other); }
  public String lookupPrefix(String namespaceURI) { return doc.lookupPrefix(namespaceURI); }
  public boolean isDefaultNamespace(String namespaceURI) { return doc.isDefaultNamespace(namespaceURI); }
  public String lookupNamespaceURI(String prefix) { return doc.lookupNamespaceURI(prefix); }
  public boolean isEqualNode(Node arg) { return doc.isEqualNode(arg); }
  public Object getFeature(String feature, String version) { return doc.getFeature(feature, version); }
  /**
   * User data is stored on the wrapped document, so it is also visible through getSource().
   */
  public Object setUserData(String key, Object data, UserDataHandler handler) { return doc.setUserData(key, data, handler); }
  public Object getUserData(String key) { return doc.getUserData(key); }
}
