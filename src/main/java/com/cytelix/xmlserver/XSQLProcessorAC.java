package com.cytelix.xmlserver;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;

import org.w3c.dom.DOMException;
import org.w3c.dom.ProcessingInstruction;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Parser;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Abstract base class holding methods and variables common to DOM and SAX
 * query generators.
 */
public abstract class XSQLProcessorAC implements XSQLProcessorIF
{
  protected SaveHandler saveHandler = null;
  protected ErrorHandler errorHandler = null;
  protected boolean validate = false;
  protected String xslTempl = null;
  protected String encoding = "ISO-8859-1";
  protected DOMDocumentIF xmlDoc;
  protected DBPoolIF dbPool;
  protected XMLFactoryIF xmlFactory;

  /**
   * 1048576 is 1024 * 1024.
   */
  public static final int MAX_CDATA = 1048576;	// max size of a CDATA chunk

/**
 * Abstract method implemented by the DOM and SAX generator classes.
 */
  protected abstract void generateXML(Connection conn, 
	DataSourceIF dataSrc) throws DOMException, SQLException;

/**
 * Sets the XSLT stylesheet used by this query.
 * @param xslTempl the stylesheet URL
 */
  public void setXSLT(String xslTempl) {
    this.xslTempl = xslTempl;
  }

/**
 * Sets the encoding used in the output of this query.
 * @param encoding the encoding method
 */
  public void setEncoding(String encoding) {
    this.encoding = encoding;
  }

/**
 * Queries the database with the setting specified in dataSrc.
 * @param dataSrc the source of the query
 */
  public DOMDocumentIF xmlQuery(DataSourceIF dataSrc) throws XSQLException {
    Connection conn = null;
    try {
      // A fresh document is built on each call and kept in xmlDoc, so the writer overload can
      // print it afterwards.
      xmlDoc = xmlFactory.createDocument();  
      xmlDoc.setVersion("1.0");
      if (encoding != null)
        xmlDoc.setEncoding(encoding);
      if (xslTempl != null) {
        ProcessingInstruction pi = 
            xmlDoc.createProcessingInstruction("xml-stylesheet", 
                "type=\"text/xsl\" href=\"" + xslTempl + "\"");
        // Appended before generateXML runs, so the stylesheet instruction comes before any content
        // it adds.
        xmlDoc.appendChild(pi);
      }
      conn = dbPool.getConnection();
      generateXML(conn, dataSrc);

    } catch (DOMException dome) {
      String emsg = "XSQLProcessor.xmlQuery() failed - cause: " + dome.getMessage();
      throw new GeneralException(dome, emsg);

    } catch (SQLException sqle) {
      String emsg = XDBApplication.getMsg(ErrorStrings.XML_GEN);
      String dbMsg = XDBApplication.getDBVendor().getErrorInfo(sqle);
      Logger.log(emsg, sqle);
      // The message joins the configured text with the vendor's detail for this SQLException.
      throw new XSQLException (sqle, emsg + " " + dbMsg);

    } finally {
      // The pooled connection is closed whether generation succeeds or fails. A failure to close
      // is only logged.
      try {
        if (conn != null)
          conn.close();
      } catch (SQLException sqle) {
        Logger.log("XSQLProcessor.xmlQuery", sqle);
      }
    }
    return xmlDoc;
  }

/**
 * Queries the database with the setting specified in dataSrc
 * and prints the result to the writer.
 * @param dataSrc the source of the query
 * @param writer the PrintWriter to send the result to
 */
  public void xmlQuery(DataSourceIF dataSrc, PrintWriter writer) throws XSQLException {
    xmlQuery(dataSrc);
    try {
      // Prints the document just built by xmlQuery above. A write failure is logged, not thrown.
      xmlDoc.print(writer);
    } catch (IOException ioe) {
       Logger.log("Writing XML document to output stream failed", ioe);
    }
  }

/**
 * Sets the error handler for SAX parser.
 */
  public void setErrorHandler(ErrorHandler errorHandler, boolean validate) {
    this.errorHandler = errorHandler;
    this.validate = validate;
  }

/**
 * Sets the SaveHandler for SAX parser.
 */
  public void setSaveHandler(SaveHandler saveHandler) {
    this.saveHandler = saveHandler;
  }

/**
 * Saves data from the input stream to the database.
 * @param input InputStream containing the data to be saved
 * @param user user information
 */
  public void xmlSave(InputStream input, AppUserIF user) throws XSQLException {
    this.doSave(input, null, user);
  }

/**
 * Abstract function for SAX parser invoking the right document handler.
 */
  protected abstract SaveAdapterAC setDocumentHandler();

/**
 * Saves data from the XML tree to the database.
 * @param dom DOMDocumentIF tree containing the data to be saved
 * @param user user information
 */
  public void xmlSave(DOMDocumentIF dom, AppUserIF user) throws XSQLException {
    this.doSave(null, dom, user);
  }

/**
 * Saves data to the database.
 * @param input InputStream containing the data to be saved
 * @param dom DOMDocumentIF tree containing the data to be saved
 * @param user user information
 */
  private void doSave(InputStream input, DOMDocumentIF dom, AppUserIF user) 
  throws XSQLException {
    // Checked first, so neither the DOM walk nor the parser runs without a handler to receive the
    // data.
    if (saveHandler == null) {
      throw new GeneralException(null, "Database save handler not specified");
    }
    XSQLException xsqle = null;
    try {
      saveHandler.setUser(user);
      // A DOM tree takes precedence over the stream. With both null, nothing is parsed and only
      // the handler's stored exception is checked.
      if (dom != null) {
        DOMWalker walker = new DOMWalker();
        walker.setDocumentHandler(this.setDocumentHandler());
        walker.walk(dom);
      } else if (input != null) {
        // VALIDATE_ON validates the document against its DTD
        Parser parser = (validate) ?
            xmlFactory.createSAXParser(XMLFactoryIF.VALIDATE_ON) :
            xmlFactory.createSAXParser();
        if (errorHandler != null)
	  parser.setErrorHandler(errorHandler);
        parser.setDocumentHandler(this.setDocumentHandler());
        parser.parse(new InputSource(input));
      }
      xsqle = saveHandler.getXSQLException();

    } catch (IOException ioe) {
      String emsg = XDBApplication.getMsg(ErrorStrings.XML_SAVE);
      Logger.log(emsg, ioe);
      throw new GeneralException(ioe, emsg);
    } catch (SAXParseException pe) {
      // A parse error rolls back what the handler has not committed and fails the save.
      Logger.log(pe.getMessage() + " at line " + pe.getLineNumber() +
          ", column " + pe.getColumnNumber(), pe);
      saveHandler.raiseError();
      saveHandler.cleanup();
      throw new GeneralException(pe, "XSQLProcessor.xmlSave: XML error at line " +
          pe.getLineNumber() + ", column " + pe.getColumnNumber());
    } catch (SAXException e) {
      // An XSQLException raised inside a handler arrives wrapped in a SAXException. It is
      // unwrapped and goes through the needToThrow check below rather than being replaced.
      Exception wrappedException = e.getException();
      if ((wrappedException != null) &&
          (wrappedException instanceof XSQLException)) {
        xsqle = (XSQLException)wrappedException;
      } else {
        String emsg = "XSQLProcessor.xmlSave: SAX error storing XML to database\n"
          + e.getMessage();
        Logger.log(emsg, e);
        throw new GeneralException(e, emsg);
      }
    }

    // An exception that never had data added reports needToThrow as false and is dropped here.
    if (xsqle != null && xsqle.needToThrow())
      throw xsqle;
  }
}
