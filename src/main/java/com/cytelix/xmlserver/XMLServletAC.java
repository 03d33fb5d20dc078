package com.cytelix.xmlserver;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Abstract servlet that queries DB via XSQL processor ( @see XSQLProcessor ). 
 * Note that response is translated if XSL document is explicitely specified
 * (see setXSLT() description ).
 * <br>
 *  The user (the derived servlet) should implement abstract method <i>prepareDataSource()</i>
 * that maps posted data to queries and it may override setXSLT() method in order to
 * implement more powerful functionality. The other methods are optional.<br>
 */

abstract public class XMLServletAC extends FetchServletAC {
    // set by XHTMLServletAC to Boolean.TRUE when raw XML output is requested; suppresses the XSLT.
    // Kept per thread, as the servlet instance serves concurrent requests.
    protected ThreadLocal mi6 = new ThreadLocal();

    protected String setContentType() {
        return "text/xml";
    }
    /**
     * Returns the name of the XSQL processor to use.
     */
    protected String setProcName(Parameters parameters) {
        // Default processor name; subclasses may choose one per request from the parameters.
        return "xrs-processor";
    }
    /**
     * Maps the request parameters to the data source to be queried.
     */
    abstract protected DataSourceIF prepareDataSource(Parameters parameters) throws XSQLException;
    /**
    * Explicitely specifies XSL's URI
    * The developer may omit it if they choose to send and to deal
    * with raw XML.
    **/
    protected String setXSLT(HttpServletRequest req) {
        return null;
    }
    /**
     * Can be overriden by subclasses to add extra DOM tree manipulations
     * on the viewing thread.
     */
    protected void appDoGet(HttpServletRequest req, HttpServletResponse res)
    throws XSQLException {}

    protected void doGet(HttpServletRequest req, HttpServletResponse res)
    throws IOException, ServletException {
        Parameters params = new Parameters(req);
        XSQLProcessorIF processor = XDBApplication.getProcessor(setProcName(params));
        // The content type is set before getWriter, so the writer uses the charset it names.
        res.setContentType(composeContentType());
        String xslt = setXSLT(req);
        // without an XSLT the raw XML is sent
        if(xslt != null && !Boolean.TRUE.equals(mi6.get()))
            processor.setXSLT(xslt);
        processor.setEncoding(setEncoding());
        try {
            DataSourceIF dataSrc = prepareDataSource(params);
            PrintWriter writer = new PrintWriter(res.getWriter());
            // Runs after the data source is prepared and before any query output is written.
            appDoGet(req, res);
            processor.xmlQuery(dataSrc, writer);
            writer.close();
        }
        catch(IOException ioe) {
            // An I/O failure is only logged; the response may already be partly written.
            Logger.log("XmlServletAC.appDoGet() - IOException occured", ioe);
        }
        catch(XSQLException e) {
            e.setEncoding(setEncoding());
            e.printExceptionInfo(res);
        }
        catch(Exception e) {
            // Outside deployment the error is rethrown to the container; once deployed it is
            // written to the response.
            if (!XDBApplication.isDeployed())
                throw new GeneralException(e, e.getMessage());
            else {
                XSQLException xe = new XSQLException(e, e.getMessage());
            xe.setEncoding(setEncoding());
            xe.printExceptionInfo(res.getWriter());
            }
        }
    }
    /**
    * Returns the handler that performs the low-level storing
    * of the posted data.
    */
    abstract protected SaveHandler setDataHandler();
    protected void appDoPost(HttpServletRequest req, HttpServletResponse res)
    throws XSQLException{}

    protected void doPost(HttpServletRequest req, HttpServletResponse res)
    throws IOException, ServletException {
        try {
            guard(req);
            XSQLProcessorIF processor = XDBApplication.getProcessor(setProcName(new Parameters(req)));
            res.setContentType(composeContentType());
            try {
                processor.setSaveHandler(setDataHandler());
                // The raw request body is the XML document to be saved.
                processor.xmlSave(req.getInputStream(), getUser(req));
                appDoPost(req, res);
            }
            catch(IOException e) {
                // Wrapped and rethrown; the outer handler catches only SecurityException.
                throw new GeneralException(e, "HttpServletRequest.getInputStream failed");
            }
            catch(XSQLException xe) {
                xe.setEncoding(setEncoding());
                xe.printExceptionInfo(res.getWriter());
            }
            catch(Exception e) {
                if (!XDBApplication.isDeployed())
                    throw new GeneralException(e, e.getMessage());
                else {
                    XSQLException xe = new XSQLException(e, e.getMessage());
                    xe.setEncoding(setEncoding());
                    xe.printExceptionInfo(res.getWriter());
                }
            }
            // Also reached after an inner handler has printed an error, so those responses get
            // status 200 as well.
            res.setStatus(HttpServletResponse.SC_OK);
        }
        catch(SecurityException se) {
            // A SecurityException from guard gives status 401 with no body.
            if (Logger.enable(5))Logger.log("Not authorised to store data");
            res.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
        }
    }

}
