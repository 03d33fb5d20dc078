/*
 * Wraps a Xerces DOM document behind the proxy base, adding XPath node selection and serialization
 * through an output format that the encoding and version setters configure.
 */
package com.cytelix.xmlserver.apache;

import com.cytelix.xmlserver.DOMDocumentIF;
import com.cytelix.xmlserver.DOMDocumentProxy;
import com.cytelix.xmlserver.GeneralException;

import java.io.IOException;
import java.io.PrintWriter;

import javax.xml.transform.TransformerException;

import org.apache.xerces.dom.DocumentImpl;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.apache.xpath.XPathAPI;
import org.apache.xpath.objects.XObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ApacheDocument extends DOMDocumentProxy implements DOMDocumentIF {
  // Not serializable: a deserialized document prints with a new default format.
  private transient OutputFormat of = new OutputFormat();

  ApacheDocument(Document source) {
    // A null source gets a fresh empty Xerces document, so the no-argument constructor starts a
    // new tree.
    super(source != null ? source : new DocumentImpl());
    of.setIndenting(false);
  }

  public ApacheDocument() {
    this(null);
  }

  /**
   * The format is transient, so it is rebuilt as non-indenting, and any encoding or version set
   * earlier is lost.
   */
  private void readObject(java.io.ObjectInputStream in) throws IOException, ClassNotFoundException {
    in.defaultReadObject();
    of = new OutputFormat();
    of.setIndenting(false);
  }

  /**
   * These change only the output format, taking effect at the next print.
   */
  public void setEncoding(String encoding) { of.setEncoding(encoding); }        
  public void setVersion(String version) { of.setVersion(version); }        

  public void print(PrintWriter writer) throws IOException {
    XMLSerializer serializer = new XMLSerializer(writer, of);
    serializer.serialize(doc);        
  }

  /**
   * Evaluates the pattern with the root element as context, returns null if there is none, and
   * rethrows XPath errors as GeneralException.
   */
  public NodeList selectNodes(String pattern) {
        try {
          Element docElement = getDocumentElement();
          if (docElement != null)
          {
            XObject xObject = XPathAPI.eval(docElement, pattern);
            return xObject.nodelist();
          }
          else
          {
            return null;
          }
        }
        catch (TransformerException tre) { throw new GeneralException(tre, tre.getMessage()); }
  }
}
