/*
 * Runs the example server with the Tomcat cache and connection pool, chosen only through context
 * parameters. It checks that the XML and styled pages are served. It also checks that the
 * application holds those two module classes and has cached the query source and the compiled
 * stylesheet that the pages used.
 */
package com.cytelix.example;

import static com.cytelix.example.ExampleServer.get;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.cytelix.xmlserver.CacheIF;
import com.cytelix.xmlserver.XDBApplication;
import com.cytelix.xmlserver.tomcat.TCCache;
import com.cytelix.xmlserver.tomcat.TCDBPool;

import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The example application on the Tomcat modules, chosen by context parameters alone. */
public class TomcatModulesTest {

    @BeforeClass
    public static void start() throws Exception {
        Map<String, String> params = new HashMap<String, String>();
        // Each parameter maps a module key to the fully qualified class name for that module.
        params.put("module-cache", TCCache.class.getName());
        params.put("module-db_pool", TCDBPool.class.getName());
        ExampleServer.start(params);
    }

    @AfterClass
    public static void stop() throws Exception {
        ExampleServer.stop();
    }

    @Test
    public void pagesRunAndCacheSourcesAndStylesheets() throws Exception {
        assertTrue(get("/xml/depts?from=10").body.contains("<DEPT_NO>10</DEPT_NO>"));
        ExampleServer.Response page = get("/page/depts?from=10");
        assertTrue(page.body.contains("<td>7839</td><td>KING</td><td>10</td>"));

        assertTrue(XDBApplication.getDBPool() instanceof TCDBPool);
        CacheIF cache = XDBApplication.getCache();
        assertTrue(cache instanceof TCCache);
        // A minimum time of 0 accepts an entry of any modification time. CacheTest shows that a
        // later time makes an older entry miss.
        assertNotNull(cache.get(ExampleServer.base + "/queries/depts.xml", 0));
        // The stylesheet is cached compiled, as a Templates object, not as its text.
        assertTrue(cache.get(ExampleServer.base + "/xsl/depts.xsl", 0) instanceof javax.xml.transform.Templates);
    }
}
