/*
 * Declares the query and save operations that the DOM and SAX processors share: a query builds an
 * XML document from a data source and can print it, and a save loads XML from a stream or a DOM
 * tree.
 */
package com.cytelix.xmlserver;

import java.io.InputStream;
import java.io.PrintWriter;

import org.xml.sax.ErrorHandler;

/**
 * Interface implemented by the DOM and SAX generator classes.
 */
public interface XSQLProcessorIF
{
  public void setXSLT(String xslTempl);

  public void setEncoding(String encoding);

  public DOMDocumentIF xmlQuery(DataSourceIF dataSrc) throws XSQLException;

  public void xmlQuery(DataSourceIF dataSrc, PrintWriter writer) throws XSQLException;

  public void setErrorHandler(ErrorHandler errorHandler, boolean validate);

  /**
   * A save handler must be set before either xmlSave; the shown base class throws otherwise.
   */
  public void setSaveHandler(SaveHandler saveHandler);

  public void xmlSave(InputStream input, AppUserIF user) throws XSQLException;

  public void xmlSave(DOMDocumentIF dom, AppUserIF user) throws XSQLException;
}
