package com.cytelix.example;

import com.cytelix.xmlserver.DataSourceIF;
import com.cytelix.xmlserver.Parameters;
import com.cytelix.xmlserver.SaveHandler;
import com.cytelix.xmlserver.XHTMLServletAC;

import javax.servlet.http.HttpServletRequest;

/**
 * Example servlet: the rows of a query description as HTML through xsl/depts.xsl, and posted
 * forms saved back. The init parameter "mode" is SIMPLE (the default), URL_TRANSFER or
 * FORM_HANDLER. The query is chosen as in QueryServlet.
 */
public class PageServlet extends XHTMLServletAC {

    protected DataSourceIF prepareDataSource(Parameters parameters) {
        return QueryServlet.querySource(parameters);
    }

    protected SaveHandler setDataHandler() {
        return new SaveHandler();
    }

    protected String setXSLT(HttpServletRequest req) {
        return "xsl/depts.xsl";
    }

    protected int setMode() {
        String mode = getInitParameter("mode");
        if ("URL_TRANSFER".equals(mode))
            return URL_TRANSFER;
        if ("FORM_HANDLER".equals(mode))
            return FORM_HANDLER;
        return SIMPLE;
    }
}
