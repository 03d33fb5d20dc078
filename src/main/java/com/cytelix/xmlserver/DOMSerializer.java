/*
 * Saves a DOM document to a temporary file using Java object serialization and reads it back from
 * that file. serialize returns the file name, which a caller later passes to deSerialize. I/O and
 * class-loading failures are wrapped in XSQLException, with text from the application message
 * bundle.
 */
package com.cytelix.xmlserver;

import com.cytelix.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Element;

public class DOMSerializer {

  /**
   * Root tag for serialized DOM pathname
   */
  final public static String SERIALIZED_DOM = "serialized-dom";

  public String serialize(DOMDocumentIF dom) throws XSQLException{
    String fileName = Util.getTempFileName("X");

    try (FileOutputStream fo = new FileOutputStream(fileName)) {
      ObjectOutputStream so = new ObjectOutputStream(fo);
      // A document whose object graph is not serializable makes writeObject throw an IOException
      // subtype, which is reported as the serialize error.
      so.writeObject(dom);
      so.flush();
      so.close();
    }
    catch (IOException ioe) {
      String msg = XDBApplication.getMsg(ErrorStrings.SERIALIZE);
      throw new XSQLException(ioe, msg);
    }

    // append the temporary filename where the DOM was saved as a cdata section
    Element root = dom.getDocumentElement();
    // The marker element is added only after writing, so it appears in the in-memory document but
    // not in the saved copy.
    Element serDOM = dom.createElement(SERIALIZED_DOM);
    CDATASection cdata = dom.createCDATASection(fileName);
    serDOM.appendChild(cdata);
    root.appendChild(serDOM);

    return fileName;
  }

  public DOMDocumentIF deSerialize(String fileName, boolean bDelete) throws XSQLException{

    DOMDocumentIF dom = null;

    try (FileInputStream fi = new FileInputStream(fileName)) {
      ObjectInputStream si = new ObjectInputStream(fi);
        dom = (DOMDocumentIF)si.readObject();
      si.close();
    }
    catch (IOException ioe) {
      String msg = XDBApplication.getMsg(ErrorStrings.DESERIALIZE1);
      throw new XSQLException(ioe, msg);
    }
    catch (ClassNotFoundException ce) {
      String msg = XDBApplication.getMsg(ErrorStrings.DESERIALIZE2);
      throw new XSQLException(ce, msg);
    }

    // When bDelete is false, the file stays on disk and the same name can be read again.
    if (bDelete) {
      // we dont need the temporary file now so delete it
      File f = new File(fileName);
      f.delete();
    }

    return dom;
  }
}
