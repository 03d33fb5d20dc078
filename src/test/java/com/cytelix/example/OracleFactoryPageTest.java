/*
 * Runs the example application with the module-xml_factory context parameter naming
 * OracleXMLFactory, and checks that the page servlet still renders department rows as an HTML
 * table and the form servlet names its inputs by XPath.
 */
package com.cytelix.example;

import static com.cytelix.example.ExampleServer.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cytelix.xmlserver.oracle.OracleXMLFactory;

import java.util.Collections;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The example application with module-xml_factory set to OracleXMLFactory. */
public class OracleFactoryPageTest {

    @BeforeClass
    public static void start() throws Exception {
        ExampleServer.start(Collections.singletonMap("module-xml_factory", OracleXMLFactory.class.getName()));
    }

    @AfterClass
    public static void stop() throws Exception {
        ExampleServer.stop();
    }

    @Test
    public void pageIsTransformedThroughXsql() throws Exception {
        // from=30 has to reach department 30's employee ALLEN in the table.
        ExampleServer.Response res = get("/page/depts?from=30");
        assertEquals(200, res.status);
        // xmlparserv2 indents its HTML output
        assertTrue(res.body, res.body.replaceAll(">\\s+<", "><").contains("<td>7499</td><td>ALLEN</td><td>30</td>"));
        // The form page names the LOC input with the XPath of the field it edits.
        assertTrue(get("/form/depts?from=40").body.contains("name=\"/XmlData/RowSet[@Name='depts']/Row/DEPT/LOC\""));
    }
}
