package com.cytelix.example;

import com.cytelix.xmlserver.DataSourceIF;
import com.cytelix.xmlserver.Parameters;
import com.cytelix.xmlserver.SaveHandler;
import com.cytelix.xmlserver.XMLServletAC;
import com.cytelix.xmlserver.XMLSource;

import java.util.Enumeration;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

/**
 * Example servlet: the rows of a query description as XML, and posted XML saved back.
 * The path info names the description: /xml/depts reads queries/depts.xml. The request's
 * parameters take the place of the @name parameters of its constraints.
 * An init parameter "stylesheet" adds a stylesheet processing instruction to the XML.
 */
public class QueryServlet extends XMLServletAC {

    protected DataSourceIF prepareDataSource(Parameters parameters) {
        return querySource(parameters);
    }

    protected SaveHandler setDataHandler() {
        return new SaveHandler();
    }

    protected String setXSLT(HttpServletRequest req) {
        return getInitParameter("stylesheet");
    }

    /**
     * Returns the query description named by the path info (queries/depts.xml when none is
     * given), with the parameters of the request.
     */
    static DataSourceIF querySource(Parameters parameters) {
        String query = parameters.getParameter(Parameters.PATH_INFO);
        if (query == null)
            query = "/depts";
        DataSourceIF dataSrc = XMLSource.getXMLSource("queries" + query + ".xml", parameters.getRequest());
        Vector pars = new Vector();
        for (Enumeration names = parameters.getParameterNames(); names != null && names.hasMoreElements(); ) {
            String name = (String)names.nextElement();
            pars.add(new String[] {name, parameters.getParameter(name)});
        }
        dataSrc.setParameters((String[][])pars.toArray(new String[pars.size()][]));
        return dataSrc;
    }
}
