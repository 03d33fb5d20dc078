/*
 * Reads through the example servlets with the default modules and compares the returned XML, HTML
 * and headers with the rows of the reloaded schema. The tests cover XML queries with parameters,
 * subsets, joins, grouping and aliases, error documents, the page servlet's stylesheet and raw
 * output, the transfer and form modes, concurrent requests, login and the proxy servlet. The
 * single server started for the class serves every test; a test that changes data reloads the
 * schema itself.
 */
package com.cytelix.example;

import static com.cytelix.example.ExampleServer.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cytelix.example.ExampleServer.Response;
import com.cytelix.xmlserver.XDBApplication;
import com.cytelix.xmlserver.XMLSource;
import com.cytelix.xmlserver.caucho.CCache;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import javax.xml.transform.Templates;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The reading servlets of the example application, with the default modules. */
public class ServletReadTest {

    @BeforeClass
    public static void start() throws Exception {
        // No context parameters, so the application uses its default modules.
        ExampleServer.start(Collections.<String, String>emptyMap());
    }

    @AfterClass
    public static void stop() throws Exception {
        ExampleServer.stop();
    }

    @Test
    public void xmlQueryGivesNestedRowsByParameter() throws Exception {
        // from=20 starts the department list at 20.
        Response res = get("/xml/depts?from=20");
        assertEquals(200, res.status);
        assertTrue(res.header("Content-Type").startsWith("text/xml"));
        assertTrue(res.body, res.body.contains("<XmlData xml:space=\"default\"><RowSet Name=\"depts\"><Row>"
            + "<DEPT PKField=\"DEPT_NO\"><DEPT_NO>20</DEPT_NO><DEPT_NAME><![CDATA[RESEARCH]]></DEPT_NAME>"
            + "<LOC><![CDATA[DALLAS]]></LOC></DEPT><SubSet Name=\"employees\"><Row><EMP PKField=\"EMP_NO\">"
            + "<EMP_NO>7566</EMP_NO><EMP_NAME><![CDATA[JONES]]></EMP_NAME><DEPT_NO>20</DEPT_NO></EMP></Row></SubSet></Row>"));
        // the Limit of three rows ends the list at 40
        assertTrue(res.body.contains("<DEPT_NO>40</DEPT_NO>"));
        // 7521 is an employee of department 30, nested under that department's row.
        assertTrue(res.body.contains("<EMP_NO>7521</EMP_NO>"));

        // from=40 leaves only department 40, which has no employees, so its SubSet is empty.
        String other = get("/xml/depts?from=40").body;
        assertFalse(other.contains("<DEPT_NO>20</DEPT_NO>"));
        assertTrue(other.contains("<DEPT_NO>40</DEPT_NO><DEPT_NAME><![CDATA[OPERATIONS]]>"));
        assertTrue(other.contains("<SubSet Name=\"employees\"/>"));
    }

    @Test
    public void xmlQueryBindsParametersAndTakesSubqueryKeysFromEachRow() throws Exception {
        try (java.sql.Connection conn = ExampleServer.connect()) {
            // A name holding an apostrophe, with a NULL location, inserted directly.
            conn.createStatement().execute("INSERT INTO DEPT VALUES (50, 'ST. JOHN''S', NULL)");
        }
        // The apostrophe arrives as a request parameter and must find row 50, and the NULL LOC
        // comes out as an empty element.
        String apos = get("/xml/located?name=ST.%20JOHN'S").body;
        assertTrue(apos, apos.contains("<Row><DEPT PKField=\"DEPT_NO\"><DEPT_NO>50</DEPT_NO><LOC/></DEPT>"));
        // 50 has no location, so no department shares it, though 30 before it has one
        String located = get("/xml/located?name=SALES").body;
        assertTrue(located, located.contains("<DEPT_NO>30</DEPT_NO><LOC><![CDATA[CHICAGO]]></LOC></DEPT>"
            + "<SubSet Name=\"colocated\"><Row><DEPT><DEPT_NAME><![CDATA[SALES]]></DEPT_NAME></DEPT></Row></SubSet>"));
        // Row 50's NULL LOC leaves its colocated SubSet empty.
        assertTrue(located.contains("<DEPT_NO>50</DEPT_NO><LOC/></DEPT><SubSet Name=\"colocated\"/>"));
        // Removes row 50 again, since the other tests in the class share the database.
        ExampleServer.reloadSchema();
    }

    @Test
    public void concurrentRequestsKeepTheirOwnParametersAndOutput() throws Exception {
        // The same page with and without mi6=1, plus a plain XML query, so both output types and
        // two parameter sets run together.
        String[] paths = {"/page/depts?from=20", "/page/depts?from=20&mi6=1", "/xml/depts?from=40"};
        Response[] alone = new Response[paths.length];
        // Each path is first fetched alone as the expected answer.
        for (int i = 0; i < paths.length; i++)
            alone[i] = get(paths[i]);
        java.util.concurrent.ExecutorService pool = java.util.concurrent.Executors.newFixedThreadPool(12);
        java.util.List<java.util.concurrent.Future<Response>> together = new java.util.ArrayList<>();
        // 30 requests over 12 threads, each path 10 times; n % 3 maps every result back to its
        // expected answer.
        for (int n = 0; n < 30; n++) {
            String path = paths[n % paths.length];
            together.add(pool.submit(() -> get(path)));
        }
        for (int n = 0; n < together.size(); n++) {
            Response res = together.get(n).get();
            assertEquals(alone[n % paths.length].header("Content-Type"), res.header("Content-Type"));
            // Equal types and bodies show that no request picked up another's parameters or
            // output.
            assertEquals(alone[n % paths.length].body, res.body);
        }
        // Runs only after every future has been read.
        pool.shutdown();
    }

    @Test
    public void xmlQueryJoinsTables() throws Exception {
        assertTrue(get("/xml/emps").body.contains("<RowSet Name=\"emps\"><Row><EMP PKField=\"EMP_NO\">"
            + "<EMP_NO>7499</EMP_NO><EMP_NAME><![CDATA[ALLEN]]></EMP_NAME></EMP>"
            + "<DEPT><DEPT_NAME><![CDATA[SALES]]></DEPT_NAME></DEPT></Row>"));
    }

    @Test
    public void xmlQueryGroupsOrdersAndAliasesTheFirstTable() throws Exception {
        // One row per department, holding its employee count under the EMP_NO element.
        assertTrue(get("/xml/grouped").body.contains("<RowSet Name=\"grouped\"><Row><EMP><DEPT_NO>10</DEPT_NO>"
            + "<EMP_NO>2</EMP_NO></EMP></Row><Row><EMP><DEPT_NO>20</DEPT_NO><EMP_NO>1</EMP_NO></EMP></Row>"));
        // The aliased query returns departments up to 20 and closes its RowSet after 20.
        String aliased = get("/xml/aliased?upto=20").body;
        assertTrue(aliased, aliased.contains("<DEPT_NO>10</DEPT_NO>"));
        assertTrue(aliased.contains("<DEPT_NO>20</DEPT_NO><DEPT_NAME><![CDATA[RESEARCH]]></DEPT_NAME></DEPT></Row></RowSet>"));
    }

    @Test
    public void xmlQueryOnMissingTableGivesErrorDocument() throws Exception {
        Response res = get("/xml/missing");
        // A failing query gives an error document, which includes the database's error text.
        assertTrue(res.body, res.body.contains("<XmlData><Error>Generating the XML document failed:"));
        assertTrue(res.body.contains("NO_SUCH_TABLE"));
    }

    @Test
    public void pageShowsStylesheetHtmlOrRawXml() throws Exception {
        Response res = get("/page/depts?from=30");
        assertEquals(200, res.status);
        assertTrue(res.header("Content-Type").startsWith("text/html"));
        assertTrue(res.body, res.body.contains("<td>30</td><td>SALES</td><td>CHICAGO</td>"));
        assertTrue(res.body.contains("<td>7521</td><td>WARD</td><td>30</td>"));
        // The page's HTML does not carry the hidden query field that the form mode adds.
        assertFalse(res.body.contains("xml-query-string"));
        // the default cache holds the query source and the stylesheet
        assertTrue(XDBApplication.getCache() instanceof CCache);
        // Cache entries are looked up by their absolute URL under the server's base.
        assertTrue(XDBApplication.getCache().get(ExampleServer.base + "/queries/depts.xml", 0) instanceof XMLSource);
        assertTrue(XDBApplication.getCache().get(ExampleServer.base + "/xsl/depts.xsl", 0) instanceof Templates);

        // mi6=1 makes the page servlet return the XML without the stylesheet.
        Response raw = get("/page/depts?from=30&mi6=1");
        assertTrue(raw.header("Content-Type").startsWith("text/xml"));
        assertTrue(raw.body.contains("<DEPT_NO>30</DEPT_NO>"));
    }

    @Test
    public void urlTransferAndFormHandlerIllustrateTheDocument() throws Exception {
        Response transfer = get("/transfer/depts?from=40");
        // Transfer mode shows the request's path and query but no inputs.
        assertTrue(transfer.body, transfer.body.contains("<p class=\"query\">/transfer/depts?from=40</p>"));
        assertFalse(transfer.body.contains("<input"));

        Response form = get("/form/depts?from=40");
        // The form mode asks the browser not to cache the page.
        assertEquals("no-cache", form.header("Cache-Control"));
        assertTrue(form.body, form.body.contains(
            "<input value=\"OPERATIONS\" name=\"/XmlData/RowSet[@Name='depts']/Row/DEPT/DEPT_NAME\">"));
        // The hidden field carries the query string back, so a post can run the same query.
        assertTrue(form.body.contains("<input value=\"/depts?from=40\" name=\"xml-query-string\" type=\"hidden\">"));
    }

    @Test
    public void failingPageQueryGivesBuiltInErrorPage() throws Exception {
        // The page servlet answers a failed query with status 500 and an HTML page, where the XML
        // servlet returns an error document.
        Response res = get("/page/missing");
        assertEquals(500, res.status);
        assertTrue(res.body, res.body.startsWith("<HTML><BODY><H1>Error</H1><B>Generating the XML document failed:"));
    }

    @Test
    public void loginAnswersWithClosingPageAndSession() throws Exception {
        Response res = ExampleServer.login();
        assertEquals(200, res.status);
        assertEquals("<html><script>window.close()</script></html>", res.body);
        // The login opens a session, sent as a JSESSIONID cookie.
        assertTrue(res.header("Set-Cookie").startsWith("JSESSIONID="));
    }

    @Test
    public void proxyPassesRequestsToTheRedirectUrl() throws Exception {
        // the example's redirectURL: http://localhost:18081
        HttpServer backend = HttpServer.create(new InetSocketAddress("localhost", 18081), 0);
        // The backend echoes method, URI, Content-Type and body in one line; a missing
        // Content-Type prints as "null".
        backend.createContext("/", exchange -> {
            InputStream in = exchange.getRequestBody();
            byte[] body = (exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                + exchange.getRequestHeaders().getFirst("Content-Type") + " "
                + new String(in.readAllBytes(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
            // Two values for one header, to see that both are passed on.
            exchange.getResponseHeaders().add("X-Backend", "yes");
            exchange.getResponseHeaders().add("X-Backend", "again");
            // Java's server sends its own reasons: "Created", "Not Found"
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().endsWith("missing") ? 404 : 201, body.length);
            // Exactly body.length bytes, as announced in the response headers.
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        backend.start();
        try {
            Response res = get("/proxy/hello?x=1");
            // The backend's status is passed through to the client.
            assertEquals(201, res.status);
            java.util.List<String> passed = new java.util.ArrayList<>();
            // Collected case-insensitively and sorted, since neither the header name's case nor
            // the order of its values is fixed.
            res.headers.forEach((name, values) -> { if ("X-Backend".equalsIgnoreCase(name)) passed.addAll(values); });
            java.util.Collections.sort(passed);
            assertEquals(java.util.Arrays.asList("again", "yes"), passed);
            // A GET has no content type and no body, hence "null" and the trailing space.
            assertEquals("GET /proxy/hello?x=1 null ", res.body);

            Response post = ExampleServer.post("/proxy/submit", "text/plain", "a=b&c=d");
            assertEquals(201, post.status);
            // The POST body and its content type reach the backend unchanged.
            assertEquals("POST /proxy/submit text/plain a=b&c=d", post.body);

            // the status reason keeps its spaces
            assertEquals("HTTP/1.1 404 Not Found", get("/proxy/missing").headers.get(null).get(0));
        }
        finally {
            // In finally, so port 18081 is freed even when an assertion fails.
            backend.stop(0);
        }
    }
}
