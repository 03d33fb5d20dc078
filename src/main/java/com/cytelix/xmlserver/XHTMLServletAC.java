package com.cytelix.xmlserver;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Abstract servlet that queries DB via XSQL processor ( @see XSQLProcessor )
 * and outputs resulting XML document transformed via XSL.
 * <br>
 *  The user (the derived servlet) should implement abstract method <i>prepareDataSource()</i>
 * that maps posted data to queries and it may override setXSLT() method in order to
 * implement more powerful illustrations. The other methods are optional.<br>
 *  HTML illustration works in one of three modes:<li>
 * <ul>simple (no parameters)
 * <ul>url-transfer
 * <ul>form-handler (CRUD functionality)
 *</ul></li>
 * The mode is chosen by overriding setMode().
 * <br>If the request carries the "mi6" parameter the raw XML is returned instead.
 */

abstract public class XHTMLServletAC extends XMLServletAC {
    /** default mode: plain XSL transformation */
    public static final int SIMPLE = 1;
    /** the DOM tree is illustrated with the request URI and query string */
    public static final int URL_TRANSFER = 2;
    /** the DOM tree is illustrated as a form handler with the path info and query string */
    public static final int FORM_HANDLER = 3;


    /** 
     * Overrides the superclass's method to handle correctly either HTML or XML 
     * output depending on the url-received parameter.
     */
    protected String setContentType() {
        // Follows the mi6 flag that doGet last set on this thread from the "mi6" request parameter.
        return Boolean.TRUE.equals(mi6.get())? "text/xml": "text/html";
    }
    /**
     * Returns the HTML illustration mode; SIMPLE by default.
     */
    protected int setMode() {
        return SIMPLE;
    }
    /**
     * Delegates call to XSQL Processor and returns resulting XML document
     * for passed by the user parameters.
     * Can be overriden by subclasses to add extra DOM tree manipulations
     * done after xmlQuery() and preceding the XSLT call.
     */
    protected DOMDocumentIF generateDocument(Parameters pars) throws XSQLException {
        XSQLProcessorIF processor = XDBApplication.getProcessor(setProcName(pars));
        DataSourceIF dataSrc = prepareDataSource(pars);
        processor.setEncoding(setEncoding());
        return processor.xmlQuery(dataSrc);
    }

    protected void doGet(HttpServletRequest req, HttpServletResponse res)
    throws IOException, ServletException {
        // Any value of "mi6", even an empty one, selects raw XML output; only a missing parameter
        // gives HTML.
        if(req.getParameter("mi6")!=null)
            mi6.set(Boolean.TRUE);
        else
            mi6.set(Boolean.FALSE);
        if(Boolean.TRUE.equals(mi6.get())) {
            // The superclass doGet sees mi6 set, skips the XSLT and streams the raw XML.
            super.doGet(req, res);
            return;
        }
        XMLFactoryIF xmlFactory = XDBApplication.getXMLFactory();
        try {
            // The stylesheet is resolved before appDoGet and the query, so a missing XSLT fails
            // before any data is fetched.
            String xslt = setXSLT(req);
            if (xslt == null)
                throw new GeneralException(null, "XSLT file is missing");
            appDoGet(req, res);
            DOMDocumentIF xml = generateDocument(new Parameters(req));
            /**
             * If required fill the text content with input fields
             */
            int mode = setMode();
            // SIMPLE and any other mode value skip the illustration and transform the queried
            // document as is.
            if(mode==URL_TRANSFER || mode==FORM_HANDLER) {
                StringBuffer xmlRequest = new StringBuffer();
                // The illustration string is the request URI in URL_TRANSFER mode and the path
                // info in FORM_HANDLER mode, plus the query string; e.g. "/edit" and "id=5" give
                // "/edit?id=5". Null parts are left out, so with neither part an empty string is
                // passed.
                if(mode==URL_TRANSFER) {
                    String requestURI = req.getRequestURI();
                    if(requestURI != null) xmlRequest.append(requestURI);
                }
                else { // FORM_HANDLER
                    String pathInfo = req.getPathInfo();
                    if(pathInfo != null) xmlRequest.append(pathInfo);
                }
                String query = req.getQueryString();
                if(query != null)
                    xmlRequest.append('?').append(query);
                FormHandlerIF xform = XDBApplication.getFormHandler(setProcName(new Parameters(req)));
                xml = xform.illustrateDOM(xml, xmlRequest.toString(), mode==FORM_HANDLER);
            }
            // The content type is set before the transformer writes to the response.
            res.setContentType(composeContentType());
            /*
                in FORM_HANDLER mode the page is derived from the
                current data, so caching is prohibited here
            */
            if(mode==FORM_HANDLER)
                res.setHeader("Cache-Control", "no-cache");
            // call general xsl transformer
            xmlFactory.xsltTransform(xslt, xml, setEncoding(), req,res);
        }
        catch(XSQLException xe) {
            printError(xe, req, res);
        }
        catch(Exception e) {
            // Outside deployment the error is rethrown to the container; once deployed it is
            // rendered as an error page.
            if (!XDBApplication.isDeployed())
                throw new GeneralException(e, e.getMessage());
            else
                printError(new XSQLException(e, e.getMessage()), req, res);
        }
    }

    protected void doPost(HttpServletRequest req, HttpServletResponse res)
    throws IOException, ServletException {
        // Fetched outside the try, so a failure here is not handled by the catches below.
        XSQLProcessorIF processor = XDBApplication.getProcessor(setProcName(new Parameters(req)));
        if (Logger.enable(5))
            Logger.log("XHTMLServletAC.doPost");
        try {
            guard(req);
            // force the form character encoding
            req.setAttribute("caucho.form.character.encoding", "UTF-8");
            String qryString = req.getParameter("xml-query-string");
            DOMDocumentIF xml = null;
            // With "xml-query-string" the form update starts from the queried document; otherwise
            // it starts from an empty version 1.0 document in the servlet's encoding.
            if(qryString != null) {
                xml = generateDocument(new Parameters(req, qryString));
            }
            else {
                xml = XDBApplication.getXMLFactory().createDocument();
                xml.setVersion("1.0");
                xml.setEncoding(setEncoding());
            }
            FormHandlerIF xform = XDBApplication.getFormHandler(setProcName(new Parameters(req)));
            xml = xform.updateDOM(xml, req);
            // The save handler must be set before xmlSave runs.
            processor.setSaveHandler(setDataHandler());
            processor.xmlSave(xml, getUser(req));
            appDoPost(req, res);
            // Reached only when the update, the save and appDoPost all finish without an
            // exception.
            res.setStatus(HttpServletResponse.SC_OK);
        }
        catch(XSQLException xe) {
            printError(xe, req, res);
        }
        catch(SecurityException se) {
            // The message is message NOT_AUTHORIZED followed by the user name.
            String errMsg = XDBApplication.getMsg(ErrorStrings.NOT_AUTHORIZED);
            printError(new XSQLException(null, errMsg + " " + getUser(req)), req, res);
            // Set after printError, which sets status 500.
            res.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
        }
        catch(Exception e) {
            if (!XDBApplication.isDeployed())
                throw new GeneralException(e, e.getMessage());
            else
                printError(new XSQLException(e, e.getMessage()), req, res);
        }
    }
    /**
     * It may be overridden by user to define error illustration style
     */
    protected String setErrorXSLT() {
        return null;
    }

    protected void printError(XSQLException exc, HttpServletRequest req, HttpServletResponse res) {
        // Without an error XSLT a built-in HTML page with the escaped message and stack trace is
        // written.
        String errXSLT = setErrorXSLT();
        try {
            if(errXSLT != null) {
                XMLFactoryIF xmlFactory = XDBApplication.getXMLFactory();
                DOMDocumentIF xml = exc.getXmlTree();
                res.setContentType(composeContentType());
                xmlFactory.xsltTransform(errXSLT, xml, setEncoding(), req, res);
            }
            else {
                Writer writer = res.getWriter();
                writer.write("<HTML><BODY>"+"<H1>Error</H1>"+
                    "<B>"+escapeHtml(exc.getMessage())+"</B><BR><BR>"
                );
                StringWriter trace = new StringWriter();
                exc.printStackTrace(new PrintWriter(trace));
                writer.write(escapeHtml(trace.toString()));
            }
            res.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
        catch(Exception e) {
            // Failures while reporting an error are only logged, so printError itself never
            // throws.
            Logger.log("XHTMLServletAC.printError: ", e);
        }
    }

    private static String escapeHtml(String s) {
        // String.valueOf turns a null message into "null" instead of failing; e.g. "a<b & c"
        // becomes "a&lt;b &amp; c".
        String str = String.valueOf(s);
        StringBuffer sb = new StringBuffer(str.length());
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

}
