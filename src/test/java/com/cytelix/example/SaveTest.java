/*
 * Posts XML documents and HTML forms to the example servlets and reads the tables back with
 * ExampleServer.column to check what was stored. The server runs with an authenticator, and each
 * test starts from a reloaded schema and no session, so a post first needs login(). The helpers
 * rows and dept build the XmlData documents that QueryServlet's save handler reads. The tests
 * cover inserts, updates and deletes, error documents with rollback of the failing row, malformed
 * XML, form updates and additions, and a failed login.
 */
package com.cytelix.example;

import static com.cytelix.example.ExampleServer.column;
import static com.cytelix.example.ExampleServer.login;
import static com.cytelix.example.ExampleServer.post;
import static com.cytelix.example.ExampleServer.postForm;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cytelix.example.ExampleServer.Response;

import java.util.Collections;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Saving posted XML and posted forms through the example application. */
public class SaveTest {

    /**
     * Prefix of the form field names; the column name is appended, e.g. DEPT_XPATH + "LOC".
     */
    private static final String DEPT_XPATH = "/XmlData/RowSet[@Name='depts']/Row/DEPT/";

    @BeforeClass
    public static void start() throws Exception {
        // The context parameter names the class that checks logins, so the servlets refuse saves
        // until login() succeeds.
        ExampleServer.start(Collections.singletonMap("authenticator", TigerUser.class.getName()));
    }

    @AfterClass
    public static void stop() throws Exception {
        ExampleServer.stop();
    }

    @Before
    public void reset() throws Exception {
        // Each test gets the original rows and starts logged out, so changes made by one test
        // never reach the next.
        ExampleServer.reloadSchema();
        ExampleServer.newSession();
    }

    /**
     * Wraps rows in the document element and the RowSet named depts.
     */
    private static String rows(String rows) {
        return "<XmlData><RowSet Name=\"depts\">" + rows + "</RowSet></XmlData>";
    }

    /**
     * attrs must start with a space; a null name leaves DEPT_NAME out, e.g. dept("
     * inserted=\"1\"", "60", "FORCED") gives <Row><DEPT PKField="DEPT_NO"
     * inserted="1"><DEPT_NO>60</DEPT_NO><DEPT_NAME>FORCED</DEPT_NAME></DEPT></Row>.
     */
    private static String dept(String attrs, String no, String name) {
        return "<Row><DEPT PKField=\"DEPT_NO\"" + attrs + "><DEPT_NO>" + no + "</DEPT_NO>"
            + (name != null ? "<DEPT_NAME>" + name + "</DEPT_NAME>" : "") + "</DEPT></Row>";
    }

    @Test
    public void xmlPostWithoutLoginIsRefused() throws Exception {
        Response res = post("/xml/depts", "text/xml", rows(dept("", "50", "MARKETING")));
        // Refused with 401, and the table keeps its four departments.
        assertEquals(401, res.status);
        assertEquals("10,20,30,40", column("SELECT DEPT_NO FROM DEPT ORDER BY 1"));
    }

    @Test
    public void xmlPostInsertsUpdatesAndDeletes() throws Exception {
        login();
        // In the XML the name reads O'BRIEN\&amp;CO; the parser turns the entity into "&", and the
        // check below shows the apostrophe and backslash stored as they came.
        Response res = post("/xml/depts", "text/xml", rows(
            dept("", "50", "O'BRIEN\\&amp;CO")             // new key: inserted
            + dept("", "40", "OPS")                         // existing key: updated
            + "<Row><EMP PKField=\"EMP_NO\" deleted=\"1\"><EMP_NO>7521</EMP_NO></EMP></Row>"
            + dept(" inserted=\"1\"", "60", "FORCED")));    // inserted attribute
        assertEquals(200, res.status);
        // A successful save answers with an empty body.
        assertEquals("", res.body);
        // Ordered by DEPT_NO: 10 to 40 with 40 renamed, then 50 and 60.
        assertEquals("ACCOUNTING,RESEARCH,SALES,OPS,O'BRIEN\\&CO,FORCED",
                     column("SELECT DEPT_NAME FROM DEPT ORDER BY DEPT_NO"));
        // The row with deleted="1" removed employee 7521.
        assertEquals("7499,7566,7782,7839", column("SELECT EMP_NO FROM EMP ORDER BY 1"));
    }

    @Test
    public void readDocumentOfAnAliasedTableSavesBack() throws Exception {
        login();
        // The read output carries PKField, which lets the same document come back as a save.
        String doc = ExampleServer.get("/xml/aliased?upto=20").body;
        assertTrue(doc, doc.contains("<DEPT PKField=\"DEPT_NO\">"));
        Response res = post("/xml/aliased?upto=20", "text/xml", doc.replace("RESEARCH", "STUDIES"));
        assertEquals("", res.body);
        assertEquals("ACCOUNTING,STUDIES,SALES", column("SELECT DEPT_NAME FROM DEPT WHERE DEPT_NO<=30 ORDER BY DEPT_NO"));
    }

    @Test
    public void refusedRowGivesErrorDocumentAndRollsBackItsTransaction() throws Exception {
        login();
        // the inserted attribute forces an insert of an existing key; the row's DEPT goes too
        Response res = post("/xml/depts", "text/xml", rows(
            dept("", "50", "FIFTY")
            + "<Row><DEPT PKField=\"DEPT_NO\"><DEPT_NO>60</DEPT_NO><DEPT_NAME>SIXTY</DEPT_NAME></DEPT>"
            + "<EMP PKField=\"EMP_NO\" inserted=\"1\"><EMP_NO>7782</EMP_NO><EMP_NAME>DUP</EMP_NAME>"
            + "<DEPT_NO>60</DEPT_NO></EMP></Row>"));
        // The second row fails on its EMP, and the error document gives the database's reason and
        // the failed statement.
        assertTrue(res.body, res.body.contains("<XmlData><Error Reason=\"") && res.body.contains(
            "Duplicate entry '7782'"));
        assertTrue(res.body.contains("Database operation failed<Data>INSERT INTO EMP (EMP_NO,EMP_NAME,DEPT_NO)"
            + " VALUES ('7782','DUP','60')</Data></Error></XmlData>"));
        // 50 from the first row stays while 60 from the failing row is gone, so each row is saved
        // in a transaction of its own.
        assertEquals("10,20,30,40,50", column("SELECT DEPT_NO FROM DEPT ORDER BY 1"));

        // An update of an existing key whose value is too long for the column.
        res = post("/xml/depts", "text/xml", rows(dept("", "40", "A NAME TOO LONG FOR DEPT")));
        assertTrue(res.body, res.body.contains("Data too long for column 'DEPT_NAME'"));
        // The reported statement shows the key bound through a "?" placeholder.
        assertTrue(res.body.contains("<Data>UPDATE DEPT SET DEPT_NO='40',DEPT_NAME='A NAME TOO LONG FOR DEPT'"
            + " WHERE DEPT_NO=?</Data>"));
        // The failed update left the row unchanged.
        assertEquals("OPERATIONS", column("SELECT DEPT_NAME FROM DEPT WHERE DEPT_NO=40"));

        // a table without its key value: the DEPT before it in the row is rolled back as well
        res = post("/xml/depts", "text/xml", rows("<Row><DEPT PKField=\"DEPT_NO\"><DEPT_NO>60</DEPT_NO>"
            + "<DEPT_NAME>SIXTY</DEPT_NAME></DEPT><DEPT PKField=\"DEPT_NO\"><DEPT_NAME>X</DEPT_NAME></DEPT></Row>"));
        // A table element without its key value is refused.
        assertTrue(res.body, res.body.contains("Value for primary key field DEPT_NO could not be found"));
        // DEPT 60 from the same row was not kept.
        assertEquals("10,20,30,40,50", column("SELECT DEPT_NO FROM DEPT ORDER BY 1"));
    }

    @Test
    public void malformedXmlPostIsAnError() throws Exception {
        login();
        // Cutting the document to 60 characters breaks it in the middle, so parsing fails and
        // nothing is saved.
        Response res = post("/xml/depts", "text/xml", rows(dept("", "50", "FIFTY")).substring(0, 60));
        assertTrue(res.body, res.body.contains("<XmlData><Error>XSQLProcessor.xmlSave: XML error at line 1"));
        assertEquals("10,20,30,40", column("SELECT DEPT_NO FROM DEPT ORDER BY 1"));
    }

    @Test
    public void formPostUpdatesAndAddsRows() throws Exception {
        Response res = postForm("/form/depts", DEPT_XPATH + "LOC", "NOWHERE", "xml-query-string", "/depts?from=40");
        // The form post without login gets 401 and the built-in HTML error page.
        assertEquals(401, res.status);
        assertTrue(res.body, res.body.startsWith("<HTML><BODY><H1>Error</H1><B>Not authorised:"));

        login();
        // In mode U the repeated fields fill the query's rows in turn: the first DEPT_NAME and LOC
        // go to 20, the second pair to 30.
        res = postForm("/form/depts", DEPT_XPATH + "DEPT_NAME", "RESEARCH", DEPT_XPATH + "DEPT_NAME", "SALES",
                       DEPT_XPATH + "LOC", "AUSTIN", DEPT_XPATH + "LOC", "CHICAGO IL",
                       "xml-query-string", "/depts?from=20", "dom-update-mode", "U");
        assertEquals(200, res.status);
        // the Limit of the query takes rows 20, 30 and 40; 40 got no values and stays
        assertEquals("NEW YORK,AUSTIN,CHICAGO IL,BOSTON", column("SELECT LOC FROM DEPT ORDER BY DEPT_NO"));

        // Mode A adds the posted values as a new row, here department 70.
        res = postForm("/form/depts", DEPT_XPATH + "DEPT_NO", "70", DEPT_XPATH + "DEPT_NAME", "LOGISTICS",
                       DEPT_XPATH + "LOC", "DENVER", "xml-query-string", "/depts?from=40", "dom-update-mode", "A");
        assertEquals(200, res.status);
        // 40 stays as it was, and 70 is the new row.
        assertEquals("OPERATIONS,LOGISTICS", column("SELECT DEPT_NAME FROM DEPT WHERE DEPT_NO>=40 ORDER BY DEPT_NO"));
    }

    @Test
    public void failedLoginFreesTheSessionAndRedirects() throws Exception {
        // A good login first, so the check below shows that the failed one ended that session.
        login();
        Response res = ExampleServer.get("/login?j_username=scott&j_password=wrong");
        assertEquals(302, res.status);
        // The failed login answers with a redirect to the error page.
        assertTrue(res.header("Location").endsWith("/login-error.html"));
        // The session from the first login no longer authorizes a save.
        assertEquals(401, post("/xml/depts", "text/xml", rows(dept("", "50", "FIFTY"))).status);
    }
}
