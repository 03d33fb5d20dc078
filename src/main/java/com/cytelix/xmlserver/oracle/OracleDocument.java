/*
 * Wraps a DOM Document in the shared proxy and keeps a typed view of it when it is Oracle's
 * XMLDocument. That view gives access to encoding, version, printing and XPath selection. When the
 * wrapped document is of another type, the setters and print do nothing, while selectNodes throws
 * a GeneralException.
 */
package com.cytelix.xmlserver.oracle;

import com.cytelix.xmlserver.DOMDocumentIF;
import com.cytelix.xmlserver.DOMDocumentProxy;
import com.cytelix.xmlserver.GeneralException;
import com.cytelix.xmlserver.Logger;

import java.io.IOException;
import java.io.PrintWriter;

import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XSLException;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class OracleDocument extends DOMDocumentProxy implements DOMDocumentIF {

	OracleDocument(Document source) {
		// A null source is replaced by a new, empty XMLDocument, so the no-argument constructor
		// always gets the typed view.
		super(source != null ? source : new XMLDocument());
		// doc is the document the superclass stored; only the cast decides whether the Oracle-only
		// methods work.
		xmlDoc = ((doc instanceof XMLDocument) ? (XMLDocument) doc : null);
		if (xmlDoc == null)
			Logger
					.log("Warning: DOM object to be wrapped by the OracleDocument is not of type XMLDocument!");
	}

	public OracleDocument() {
		this(null);
	}

	public void setEncoding(String encoding) {
		if (xmlDoc != null)
			xmlDoc.setEncoding(encoding);
	}

	public void setVersion(String version) {
		if (xmlDoc != null)
			xmlDoc.setVersion(version);
	}

	public void print(PrintWriter writer) throws IOException {
		if (xmlDoc != null)
			xmlDoc.print(writer);
	}

	public NodeList selectNodes(String pattern) {
		try {
			if (xmlDoc != null)
				return xmlDoc.selectNodes(pattern);
			else
				throw new GeneralException(null,
						"Wrapped DOM object is not of type XMLDocument");
		} catch(XSLException xe) {
			// The checked XSLException from a bad pattern is rethrown as GeneralException, keeping
			// its message and cause.
			throw new GeneralException(xe,xe.getMessage());
		}
	}

	private XMLDocument xmlDoc=null;

}
