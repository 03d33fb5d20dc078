/*
 * Checks the Oracle SQL that DBOracle generates from the example's query description files, and
 * its error texts for Oracle errors. query configures the application with only the database
 * vendor parameter and parses a description with the Apache factory. It then takes the file's
 * first query, whose generated SQL each test compares with the expected text.
 */
package com.cytelix.xmlserver;

import static org.junit.Assert.assertEquals;

import com.cytelix.xmlserver.apache.ApacheXMLFactory;
import com.cytelix.xmlserver.oracle.DBOracle;

import java.lang.reflect.Proxy;
import java.sql.SQLException;
import java.util.Enumeration;

import javax.servlet.ServletContext;

import org.junit.Test;

/** DBOracle: the Oracle SQL of the example's query descriptions, and its error texts. */
public class DBOracleTest {

    /**
     * The proxy context answers getInitParameter for the vendor key with DBOracle's class name;
     * every other call returns null, so no other module is configured.
     */
    private static QueryStatementIF query(String name) {
        // an application configured with module-db_vendor only
        XDBApplication.getInstance((ServletContext)Proxy.newProxyInstance(
            ServletContext.class.getClassLoader(), new Class[] {ServletContext.class},
            (proxy, method, args) -> method.getName().equals("getInitParameter")
                && XDBApplication.DB_VENDOR.equals(args[0]) ? DBOracle.class.getName() : null));
        Enumeration queries = new XMLSource("example/webapp/queries/" + name + ".xml",
                                            new ApacheXMLFactory()).getQueries();
        // Only the first query of each file is compared.
        return (QueryStatementIF)queries.nextElement();
    }

    @Test
    public void statementsUseCommaJoinsOuterJoinMarksAndFetchAfterOrdering() {
        QueryStatementIF depts = query("depts");
        // Paging comes out as OFFSET and FETCH after ORDER BY, and @from stays a named placeholder
        // in the text.
        assertEquals("SELECT DEPT.DEPT_NO,DEPT.DEPT_NAME,DEPT.LOC FROM DEPT WHERE DEPT.DEPT_NO>=@from"
            + " ORDER BY DEPT.DEPT_NO OFFSET 0 ROWS FETCH NEXT 3 ROWS ONLY", depts.getSQL());
        SubQuery employees = (SubQuery)depts.getSubQueries().nextElement();
        // The sub-query takes its link to the parent row as a ? parameter.
        assertEquals("SELECT EMP.EMP_NO,EMP.EMP_NAME,EMP.DEPT_NO FROM EMP WHERE EMP.DEPT_NO=?"
            + " ORDER BY EMP.EMP_NO", employees.getQuery().getSQL());
        // An outer join is a comma join with Oracle's (+) mark on the optional side.
        assertEquals("SELECT EMP.EMP_NO,EMP.EMP_NAME,DEPT.DEPT_NAME FROM EMP,DEPT"
            + " WHERE EMP.DEPT_NO=DEPT.DEPT_NO(+) ORDER BY EMP.EMP_NO", query("emps").getSQL());
    }

    @Test
    public void groupingComesBeforeOrderingAndTheFirstTableKeepsItsAlias() {
        // An aggregate keeps the column name it replaces through AS, and GROUP BY precedes ORDER
        // BY.
        assertEquals("SELECT EMP.DEPT_NO,COUNT(*) AS EMP_NO FROM EMP GROUP BY EMP.DEPT_NO ORDER BY EMP.DEPT_NO",
                     query("grouped").getSQL());
        // An alias on the first table qualifies every column and condition.
        assertEquals("SELECT D.DEPT_NO,D.DEPT_NAME FROM DEPT D WHERE D.DEPT_NO<=@upto ORDER BY D.DEPT_NO",
                     query("aliased").getSQL());
    }

    @Test
    public void errorsAreTakenFromORAMsg() {
        DBOracle oracle = new DBOracle();
        // The unique-constraint error, code 1 with SQL state 23000, maps to its explanatory text.
        assertEquals("Unique constraint violated: a record with this key already exists",
                     oracle.getErrorInfo(new SQLException("ORA-00001", "23000", 1)));
        // An error with no text of its own falls back to the generic message.
        assertEquals("Database error", oracle.getErrorInfo(new SQLException("ORA-99999", "HY000", 99999)));
    }
}
