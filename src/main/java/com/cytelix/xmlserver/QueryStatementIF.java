/*
 * Declares a query that is prepared on a JDBC connection, executed and closed, joined to
 * subqueries through key fields, and given tags for XML output. In the shown implementation, the
 * prepared statement is held per thread, so prepareStatement, executeQuery and close must run on
 * one thread, in that order.
 */
package com.cytelix.xmlserver;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;

public interface QueryStatementIF {
	
    public PreparedStatement prepareStatement(Connection conn) throws SQLException;
	
    /**
     * In the shown implementation, this throws SQLException unless prepareStatement was called
     * earlier on the same thread.
     */
    public ResultSet executeQuery() throws SQLException;
	
    public void close() throws SQLException;
	
	// Projection/Having/Order by
    public void setExpression(int fldIdx, String fldExpr);
	
	// Application related
    public String getSQL();
	
    public String getQueryName();

    /**
     * Takes either TABLE.FIELD or a bare FIELD; a bare FIELD is stored under the query's single
     * table name.
     */
    public void setPKField(String pkField);
	
    public String getPKField(String tblName);
	
    public FieldInfo[] getQueryInfo();
	
    public void setSubQuery(QueryStatementIF subQuery, String pkField, String fkField);
	
    public boolean hasSubQueries();
	
    public Enumeration getSubQueries();

	// Save
    public String getTableName(int index) throws SQLException;
	
    public void addAttribute(String attrName, String attrValue);
	
    public Enumeration getAttributes();

	// tag name and rowtag name
    public String getTag();
	
    public void setTag(String tag);
	
    public String getRowTag();
	
    public void setRowTag(String rowtag);
	
    public boolean omitRow();
	
    public void setOmitRow(boolean omit);
	
    public boolean skeleton();
	
    public void setSkeleton(boolean skeleton);
    
    public void setParent(DataSourceIF parent);
}
