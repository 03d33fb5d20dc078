package com.cytelix.xmlserver;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;
import org.xml.sax.DocumentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributeListImpl;

/**
 * Serialize a DOM tree onto a document handler to generate SAX events.
 * A document handler can be set at any time using setDocumentHandler().
 * Once a document handler has been set, the DOM walk can be initiated
 * by invoking walk() on an XML document.
 * NOTE: Comment nodes are ignored.
 */
public class DOMWalker {

  /**
   * Null until setDocumentHandler is called. walk does nothing while it stays null.
   */
  private DocumentHandler handler = null;

  /**
   * Set DOM walker's document handler.
   */
  public void setDocumentHandler(DocumentHandler docHandler) {
    handler = docHandler;
  }

  /**
   * Walk DOM tree and generate SAX events.
   * If no document handler has been set using setDocumentHandler,
   * simply return.
   * Start and end-document, start and end-element, processing instruction
   * and character events are currently generated.
   * Comment nodes are ignored, as is the XML declaration.
   */
  public void walk(Document xmlDoc) throws SAXException, DOMException {
    // return if no document handler has been set
    if (handler == null) return;
    handler.startDocument();
    // Only the document element's subtree is walked. Nodes outside it produce no events.
    Element root = xmlDoc.getDocumentElement();
    traverseChildren(root);
    handler.endDocument();
  }

  private void traverseChildren(Element elem) throws SAXException, DOMException {
    // convert attributes to AttributeList
    AttributeListImpl attrList = new AttributeListImpl();
    NamedNodeMap attrs = elem.getAttributes();
    if (attrs != null) {
      for (int i = 0; i < attrs.getLength(); i++) {
        Attr attr = (Attr)attrs.item(i);
        // Every attribute is reported with type CDATA, whatever its declared type.
        attrList.addAttribute(attr.getName(), "CDATA", attr.getValue());
      }
    }

    // generate startElement event
    handler.startElement(elem.getTagName(), attrList);

    if (elem.hasChildNodes()) {
      NodeList children = elem.getChildNodes();
      for (int i = 0; i < children.getLength(); i++) {
        Node child = children.item(i);
        int nodeType = child.getNodeType();
        // Comments, entity references and other node types are skipped without events.
        switch (nodeType) {
          case Node.ELEMENT_NODE:
            Element childElem = (Element)child;
            // Recursion depth equals element nesting depth.
            traverseChildren(childElem);
            break;
          case Node.TEXT_NODE:
          // CDATA sections are reported as plain characters, indistinguishable from text.
          case Node.CDATA_SECTION_NODE:
            String nodeData = ((Text)child).getData();
            if (nodeData != null) {
              int dataLen = nodeData.length();
              // The handler receives an exact-length copy starting at offset 0.
              char[] buf = new char[dataLen];
              nodeData.getChars(0, dataLen, buf, 0);
              handler.characters(buf, 0, dataLen);
            }
            break;
          case Node.PROCESSING_INSTRUCTION_NODE:
            ProcessingInstruction pi = (ProcessingInstruction)child;
            handler.processingInstruction(pi.getTarget(), pi.getData());
            break;
        }
      }
    }

    // generate an endElement event
    handler.endElement(elem.getTagName());
  }
}
