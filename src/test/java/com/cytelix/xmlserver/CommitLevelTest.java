/*
 * Checks how SaveHandler's commit level decides which rows survive when a saved document fails
 * part way, and how a failing commit is reported. Each case reloads the schema and builds an
 * XRSProcessor over a pool of fresh example connections. It then feeds in the same
 * three-department document and reads back which department numbers reached DEPT.
 */
package com.cytelix.xmlserver;

import static com.cytelix.example.ExampleServer.column;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cytelix.example.ExampleServer;
import com.cytelix.xmlserver.apache.ApacheXMLFactory;
import com.cytelix.xmlserver.mysql.DBMySQL;
import com.cytelix.xmlserver.xrs.XRSProcessor;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;

import org.junit.Test;

/**
 * What stays in the database when the second row of a document fails, by commit level:
 * SaveHandler driven directly through XRSProcessor, as the servlets join them.
 */
public class CommitLevelTest {

    /**
     * Three departments in two rows: 50 alone, then 60 and 70 together. The name of 70 is too long
     * for DEPT_NAME, so the second row fails after 60 has been written.
     */
    private static final String DOC = "<XmlData><RowSet Name=\"depts\">"
        + "<Row><DEPT PKField=\"DEPT_NO\"><DEPT_NO>50</DEPT_NO><DEPT_NAME>FIFTY</DEPT_NAME></DEPT></Row>"
        + "<Row><DEPT PKField=\"DEPT_NO\"><DEPT_NO>60</DEPT_NO><DEPT_NAME>SIXTY</DEPT_NAME></DEPT>"
        + "<DEPT PKField=\"DEPT_NO\"><DEPT_NO>70</DEPT_NO><DEPT_NAME>A NAME TOO LONG FOR DEPT</DEPT_NAME></DEPT></Row>"
        + "</RowSet></XmlData>";

    /**
     * Every request, with or without credentials, opens a new example connection. A connect
     * failure is wrapped in GeneralException so it can leave methods that declare no checked
     * exception.
     */
    private static final DBPoolIF POOL = new DBPoolIF() {
        public Connection getConnection() {
            try {
                return ExampleServer.connect();
            } catch (Exception e) {
                throw new GeneralException(e, "connect failed");
            }
        }
        public Connection getConnection(String user, String pw) {
            return getConnection();
        }
    };

    /**
     * Returns the department numbers of 50 and above that remain after the failed save at the
     * given level, joined by commas as column returns them, e.g. "50,60".
     */
    private static String save(final int level) throws Exception {
        // Reloading first makes every level start from the same table, so rows left by an earlier
        // call are not counted.
        ExampleServer.reloadSchema();
        XRSProcessor processor = new XRSProcessor(POOL, new ApacheXMLFactory());
        processor.setSaveHandler(new SaveHandler(POOL, new DBMySQL()) {
            // The level is chosen by overriding setCommitLevel; the anonymous subclass reads the
            // captured final parameter.
            public int setCommitLevel() {
                return level;
            }
        });
        try {
            processor.xmlSave(new ByteArrayInputStream(DOC.getBytes(StandardCharsets.UTF_8)), null);
            fail("the too long name must fail");
        } catch (XSQLException expected) {
            // the Error document of the too long name
        }
        return column("SELECT DEPT_NO FROM DEPT WHERE DEPT_NO>=50 ORDER BY 1");
    }

    @Test
    public void failedCommitIsReportedAndClosesTheConnection() throws Exception {
        ExampleServer.reloadSchema();
        final Connection conn = ExampleServer.connect();
        // a connection whose commit fails, as when the database goes away
        final Connection failing = (Connection)java.lang.reflect.Proxy.newProxyInstance(
            Connection.class.getClassLoader(), new Class[] {Connection.class}, (proxy, method, args) -> {
                // Only commit is replaced; every other call, close included, goes to the real
                // connection, so closing the proxy closes conn.
                if (method.getName().equals("commit"))
                    throw new java.sql.SQLException("connection lost");
                return method.invoke(conn, args);
            });
        XRSProcessor processor = new XRSProcessor(POOL, new ApacheXMLFactory());
        processor.setSaveHandler(new SaveHandler(POOL, new DBMySQL()));
        try {
            processor.xmlSave(new ByteArrayInputStream(DOC.getBytes(StandardCharsets.UTF_8)),
                              new com.cytelix.xmlserver.def.AppUser() {
                                  public Connection getConnection() {
                                      return failing;
                                  }
                              });
            fail("the commit fails");
        } catch (GeneralException expected) {
            // The message is a fixed prefix and the SQLException's text, joined by a newline.
            assertEquals("Database commit failed!\nconnection lost", expected.getMessage());
            // After the failed commit the save handler has closed the connection it was given.
            assertTrue(conn.isClosed());
        } finally {
            // Runs even when an assertion failed; closing an already closed JDBC connection has no
            // effect.
            conn.close();
        }
    }

    @Test
    public void failedRowKeepsWhatItsCommitLevelCommitted() throws Exception {
        // AUTO_COMMIT keeps each statement, so 60 stays although its row fails. ROW_COMMIT keeps
        // only the complete first row. DOCUMENT_COMMIT keeps nothing.
        assertEquals("50,60", save(SaveHandler.AUTO_COMMIT));
        assertEquals("50", save(SaveHandler.ROW_COMMIT));
        assertEquals("", save(SaveHandler.DOCUMENT_COMMIT));
    }
}
