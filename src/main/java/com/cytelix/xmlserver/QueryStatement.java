package com.cytelix.xmlserver;

import com.cytelix.util.AttrPair;
import com.cytelix.util.Util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Implementation of query statement.
 */


public class QueryStatement implements QueryStatementIF 
{
    // operations

    // extract table name from query statement
    private String extractTblName(String tblName) {
        int aPos = _contains(tblName, AS);
        if (aPos == -1)
            aPos = tblName.indexOf(' ');
        if (aPos != -1) {
            return tblName.substring(0, aPos);
        }
        return tblName;
    }
    
    // operations
    /**
     * Throws execption indicating an error in SQL statement.
     */
    private void _error() {
        throw new GeneralException(null, "SQL query statement '" + sqlSrc + "' is malformed");
    }

    /**
     * If source contains tag (as given or in lowercase) returns position otherwise -1.
     */
    private int _contains(String src, String tag) {
        int pos = src.indexOf(tag); // should be uppercase
        if (pos == -1) {
            pos = src.indexOf(tag.toLowerCase());
        }
        return pos;
    }
    /**
     * Returns normalized name.
     */
    private String _norm(String in) {
        return in != null ? in.toUpperCase().trim() : null;
    }
    // attributes
    /**
     * SQL statement given during construction (original parameter).
     */
    private String sqlSrc; 

    /**
     * Fixed part of generated statement, up to and including WHERE.
     */
    private String sqlCompiled = null; // Null if not generated

    /**
     * Parameter-place part of statement.
     */
    private String sql4Parsing;

    private DataSourceIF parent;
    /**
     * Statement of the calling thread: the query is cached and shared by concurrent requests.
     */
    private ThreadLocal stmt = new ThreadLocal();
    private Vector subQueries = null;
    private Hashtable pkFields = new Hashtable();
    private Vector attributes = null;
    private TableInfo[] tables;
    private FieldInfo[] fields;
    protected String whereClause = "";
    protected String orderClause = "";
    protected String groupClause = "";

    protected int numColumns;
    protected String limitOffset = "0";
    protected String limitNumRows = "0";
    protected String queryName = null;
    protected String qryTableName = null; // table name when query is against a single table, otherwise null
    protected String tag = null;
    protected String rowTag = null;
    protected boolean omitRow = false;
    protected boolean distinct = false;
    protected boolean skeleton = false;
    private boolean hasSubqueryConstraint = false;

    public static final String
        SELECT     = "SELECT ",
        FROM       = " FROM ",
        WHERE      = " WHERE ",
        ORDER_BY   = " ORDER BY ",
        GROUP_BY   = " GROUP BY ",
        AS         = " AS ",
        DISTINCT   = "DISTINCT ",
        AND        = " AND ";

    // Database talking operations

    /**
     * Prepares statement and establishes parameter values. The values are bound after the key
     * parameter of a subquery, which comes first.
     */
    public PreparedStatement prepareStatement(Connection conn) throws SQLException {
        if(sqlCompiled == null) generate();
        Vector values = new Vector();
        PreparedStatement ps = conn.prepareStatement(processParameters(values));
        stmt.set(ps);
        int first = hasSubqueryConstraint ? 2 : 1;
        for(int i = 0; i < values.size(); i++)
            ps.setString(first + i, (String)values.elementAt(i));
        return ps;
    }

    /**
     * Executes prepared statement in order to query the database.
     */
    public ResultSet executeQuery() throws SQLException {
        if (stmt.get() == null) {
            throw new SQLException("Statement object is not prepared");
        }
        return ((PreparedStatement)stmt.get()).executeQuery();
    }

    /**
     * Clean up of temporary resources that were used for statement execution.
     */
    public void close() throws SQLException {
        if(stmt.get() != null) {
            ((PreparedStatement)stmt.get()).close();
        }
    }

    // Initialize operations

    /**
     * Assigns expression to column.
     * @param fldIdx field number (counting starts with 1).
     * @param fldExpr expression to assign.
     * @see FieldInfo#setFieldExpr
     */
    public void setExpression(int fldIdx, String fldExpr) { // Counting from 1
        if(fldIdx >= 1 && fldIdx <= numColumns) {
            FieldInfo fi = fields[fldIdx - 1];
            fi.setFieldExpr(fldExpr);
        } else throw new GeneralException(null, "Field index " + 
            fldIdx + " is invalid");
    }

    /**
     * Defines subquery constraint (connects two queries).
     * @param subQuery query statement to be appended as subquery.
     * @param pkField primary key field of parent table.
     * @param fkField constrained field of subquery table.
     */
    public void setSubQuery(QueryStatementIF subQuery, 
    String pkField, String fkField) {
        pkField = _norm(pkField);
        fkField = _norm(fkField);
        if(subQueries == null) subQueries = new Vector();
        subQueries.add(new SubQuery(subQuery.getQueryName(), subQuery, pkField)); 
        ((QueryStatement)subQuery).setSubqueryConstraint(fkField);
        subQuery.setParent(parent);
    }

    /**
     * Sets the constraint on subquery.
     * @param fkField the field of subquery table that is constrained.
     */
    private void setSubqueryConstraint(String fkField){
        if(whereClause.length() > 0) {
            whereClause = fkField + "=?" + AND + whereClause;
        } else whereClause = fkField + "=?";
    // Parameterized query: the key is its first parameter.
        hasSubqueryConstraint = true;
    }


    /**
     * @return true if query statement contains subqueries false otherwise.
     */
    public boolean hasSubQueries() {
        return subQueries != null;
    }

    /**
     * @return iterator to subqueries.
     */
    public Enumeration getSubQueries() {
        return subQueries != null ? subQueries.elements() : null;
    }
    /**
     * Defines primary key column for table.
     * Parameter may be given as &lt;table name&gt;.&lt;primary key field&gt;;
     * without table name the query table name is used.
     */
    public void setPKField(String pkField) {
        pkField = _norm(pkField);
        int pos = pkField.indexOf('.');
        if(pos < 0) pkFields.put("" + qryTableName, pkField);
        else pkFields.put(pkField.substring(0, pos), pkField.substring(pos + 1));
    }

    /**
     * @return primary key field for table.
     * @param tblName name of table which primary key will be returned.
     */
    public String getPKField(String tblName) {
        return (String)pkFields.get(_norm(tblName));
    }

    // get operations
    
    
    public String getQueryName() {
        return queryName; 
    }

    public String getSQL() {
        if(sqlCompiled == null) generate();
        return processParameters(new Vector());
    }

    /**
     * Adds attribute/parameter for input XML document.
     * @param attrName name of attribute.
     * @param attrValue value of attribute.
     */
    public void addAttribute(String attrName, String attrValue) {
        if(attributes == null) { attributes = new Vector(); }
        attributes.add(new AttrPair(attrName, attrValue));
    }

    /**
     * Return iterator on attrubutes/parameters of query. 
     */
    public Enumeration getAttributes() {
        return attributes != null ? attributes.elements() : null;
    }
    
    /**
     * In case of SQL query with multiple tables identifies table in
     * which value of field with given index is located.
     * @return table name for column with given index.
     * @param index column number (counting starts with 1).
     * @see #qryTableName
     */
    public String getTableName(int index) throws SQLException {
        if(qryTableName != null) return qryTableName;
        if(index >= 1 && index <= numColumns) {
            return fields[index - 1].getTableName();
        } else throw new SQLException("Column at index " + index + " not found");
    }

    /**
     * @return the tag name associated with query.
     */
    public String getTag(){
        return tag;
    }

    /**
     * Sets the tag name that will be referenced by query.
     */
    public void setTag(String tag){
        this.tag = tag;
    }

    /**
     * @return the tag name under which row is stored.
     */
    public String getRowTag(){
        return rowTag;
    }

    /**
     * Sets the tag name that will be used for row.
     */
    public void setRowTag(String rowTag) { 
        this.rowTag = rowTag;
    }

    public boolean omitRow() {
        return omitRow;
    }

    public void setOmitRow(boolean omit) {
        this.omitRow = omit;
    }
    
    public boolean skeleton() {
        return skeleton;
    }

    public void setSkeleton(boolean skeleton) {
        this.skeleton = skeleton;
    }

    public void setParent(DataSourceIF parent) {
        this.parent = parent;
    }

    protected QueryStatement() {} // Apply manual set ups
    /**
     * Constructs QueryStatement object from SQL statement with constraints.
     * @param sqlStmt the statements in SQL query language.
     * @see #parse
     */
    public QueryStatement(String sqlStmt, String queryName) {
        this(sqlStmt); 
        this.queryName = queryName;
    }
    
    public QueryStatement(String sqlStmt) {
        parse(sqlStmt);
    }
    /**
     * Replace field/members vector with array.
     */
    protected final void setTables(Vector vTables) {
        int n = vTables.size();
        tables = new TableInfo[n];
        for(int i = 0; i < n; i++){
            tables[i] = (TableInfo)vTables.elementAt(i);
        }
    } 

    /**
     * Replace field/members vector with array.
     */
    protected final void setFields(Vector vFields) {
        numColumns = vFields.size();
        fields = new FieldInfo[numColumns];
        for(int i = 0; i < numColumns; i++) {
            fields[i] = (FieldInfo)vFields.elementAt(i);	    
        }
    }

    /**
     * @return array containing information about fields in query statement.
     */
    public FieldInfo[] getQueryInfo() {
        int len = fields.length;
        FieldInfo[] newFields = new FieldInfo[len];
        System.arraycopy(fields, 0, newFields, 0, len);
        return newFields;
    }

    /**
     * Parses simple SQL statement. Statement must be in form:
     * SELECT [ DISTINCT ] [ table.]column [ AS name ][ , [ table.]column [ AS name ] ] ...
     * FROM table [ , table ] ... [ { WHERE where_clause | GROUP BY group_clause | ORDER BY order_clause } ] ...
     * This method initializes QueryStatement object; the final statement is
     * built later by {@link #generate()}.
     */
    private void parse(String sqlStmt) {
        tables = new TableInfo[0];
        fields = new FieldInfo[0];
        whereClause = "";
        orderClause = "";
        groupClause = "";
        int pos;
        int lastPos;
        // Parse FROM CLAUSE
        Vector vTables = new Vector();
        Vector vFields = new Vector();
        
        sqlSrc = sqlStmt;
        
        sqlStmt = Util.compress(sqlStmt).trim();// Remove unnecessary spaces

        pos = _contains(sqlStmt, SELECT);
        if(pos != 0) _error();
        sqlStmt = sqlStmt.substring(SELECT.length()).trim();
        pos = _contains(sqlStmt, FROM);
        if(pos < 0) _error();
        String fldPart = _norm(sqlStmt.substring(0, pos));
        int endTblPos;
        String sbWhr = sqlStmt.substring(pos + FROM.length());
        lastPos = 0;
        endTblPos = -1;
        endTblPos = Util.minPositive(_contains(sbWhr, WHERE), endTblPos);
        endTblPos = Util.minPositive(_contains(sbWhr, GROUP_BY), endTblPos);
        endTblPos = Util.minPositive(_contains(sbWhr, ORDER_BY), endTblPos);
        String tblPart;
        String rstPart;
        if(endTblPos >= 0) {
            tblPart = _norm(sbWhr.substring(0, endTblPos)); // Between FROM and WHERE
            rstPart = sbWhr.substring(endTblPos);
        } else {
            tblPart = _norm(sbWhr);
            rstPart = "";
        } 
        for(;;) { // Split FROM part
            pos = tblPart.indexOf(',', lastPos);
            if(pos == -1) {
                String tblName = tblPart.substring(lastPos).trim();
                vTables.add(new TableInfo(extractTblName(tblName)));
                if(vTables.size() == 0) _error();
                setTables(vTables);
                qryTableName = tables.length == 1 ? tables[0].getTableName() : null;
                break;
            }// Last
            String tblName = tblPart.substring(lastPos, pos).trim();
            vTables.add(new TableInfo(extractTblName(tblName)));
            lastPos = pos + 1;
        }	
        // PARSE SELECT CLAUSE
        pos = fldPart.indexOf(DISTINCT);
        if (pos == 0) {
            distinct = true;
            fldPart = fldPart.substring(DISTINCT.length()).trim();
        }
        else if (pos != -1) _error();
        lastPos = 0;
        for(;;) { // Split SELECT part
            pos = fldPart.indexOf(',', lastPos);
            if(pos == -1) {
                String fldName = fldPart.substring(lastPos).trim();
                vFields.add(new FieldInfo(fldName, qryTableName));
                if(vFields.size() == 0) _error();
                setFields(vFields);
                break;
            }
            String fldName = fldPart.substring(lastPos, pos).trim();
            vFields.add(new FieldInfo(fldName, qryTableName));
            lastPos = pos + 1;
        }	
        
        if(rstPart.length() > 0) {	// Parse where
            int wherePos = _contains(rstPart, WHERE);
            int orderPos = _contains(rstPart, ORDER_BY);
            int groupPos = _contains(rstPart, GROUP_BY);
            if(wherePos >= 0) { // Parse where clause
                if(wherePos != 0) _error(); // WHERE must be first
                if(orderPos >= 0) {
                    if(groupPos >= 0) {
                        if(orderPos > groupPos) {
                            whereClause = rstPart.substring(WHERE.length(), groupPos);
                            groupClause = rstPart.substring(groupPos + GROUP_BY.length(), orderPos);
                            orderClause = rstPart.substring(orderPos + ORDER_BY.length());						
                        } else {
                            whereClause = rstPart.substring(WHERE.length(), orderPos);
                            orderClause = rstPart.substring(orderPos + ORDER_BY.length(), groupPos);						
                            groupClause = rstPart.substring(groupPos + GROUP_BY.length());						
                        }
                    } else {
                        whereClause = rstPart.substring(WHERE.length(), orderPos);
                        orderClause = rstPart.substring(orderPos + ORDER_BY.length());						
                    }
                } else {
                    if(groupPos >= 0) {
                        whereClause = rstPart.substring(WHERE.length(), groupPos);
                        groupClause = rstPart.substring(groupPos + GROUP_BY.length());						
                    } else {
                        if(wherePos != 0) _error();
                        whereClause = rstPart.substring(WHERE.length());								
                    }
                }
            } else if(groupPos >= 0) {//  	Parse group clause
                if(orderPos >= 0) {
                    if(orderPos > groupPos) {
                        if(groupPos != 0)  _error(); // Group by must be first
                        groupClause = rstPart.substring(GROUP_BY.length(), orderPos);
                        orderClause = rstPart.substring(orderPos + ORDER_BY.length());						
                    } else {
                        if(orderPos != 0)  _error(); // Order by must be first
                        orderClause = rstPart.substring(ORDER_BY.length(), groupPos);
                        groupClause = rstPart.substring(groupPos + GROUP_BY.length());						
                    }
                } else {
                    if(groupPos != 0)  _error(); // Group by must be first
                    groupClause = rstPart.substring(GROUP_BY.length());
                }
            } else if(orderPos >= 0) { // Parse order clause
                if(orderPos != 0)  _error(); // Order by must be first
                orderClause = rstPart.substring(ORDER_BY.length());
            }
        }	
    }
    /**
     * Generates query (pre)statement for parametrized query. 
     * Executed just once per QueryStatement instance.
     * Initializes fields of QueryStatement.
     */
    private void generate() {
        DBVendorIF dbVendor = XDBApplication.getDBVendor();
        String sql = dbVendor.genQueryStatement(fields, tables, distinct,
            whereClause, orderClause, groupClause, limitOffset, limitNumRows);

        int wherePos = sql.indexOf(WHERE);
        int compiledOffset = wherePos + WHERE.length();
        if (wherePos >= 0){
            sqlCompiled = sql.substring(0, compiledOffset);
            sql4Parsing = sql.substring(compiledOffset);
        }
        else {
            sqlCompiled = sql;
            sql4Parsing = "";
        }
    }

    /**
     * Returns parametrized statement with a '?' in place of each parameter, and adds the
     * actual parameter values to values in their order.
     * Parameters begin with character '@' and continue until space, '=', ',', '\'' or '.';
     * quotes around a parameter ('@name') are replaced as well.
    */
    private String processParameters(Vector values) {
        StringBuffer ret = new StringBuffer(sqlCompiled);
        int parStart;
        int parEnd;
        int processed;
        int i; 
        String[][] parameters = parent != null ? parent.getParameters() : null; 
        if(sql4Parsing.length() > 0) {
            if(parameters != null) {
                processed = 0;
                while(true) {
                    parStart = sql4Parsing.indexOf('@', processed);
                    if(parStart == -1) {
                        // Append remaining part
                        ret.append(sql4Parsing.substring(processed));
                        return ret.toString();
                    }
                    parEnd = parameterEnd(sql4Parsing, parStart);
                    boolean quoted = parStart > processed && sql4Parsing.charAt(parStart - 1) == '\''
                        && parEnd < sql4Parsing.length() && sql4Parsing.charAt(parEnd) == '\'';
                    ret.append(sql4Parsing.substring(processed, quoted ? parStart - 1 : parStart)); // Replace all from last to star parameter
                    String parName = sql4Parsing.substring(parStart + 1, parEnd);
                    boolean bFound = false;
                    for(i = 0; i < parameters.length; i++) {
                        if(parName.compareToIgnoreCase(parameters[i][0]) == 0) {
                            ret.append('?');
                            values.add(parameters[i][1]);
                            bFound = true;
                            break;
                        }
                    }
                    if(!bFound) throw new GeneralException(null, "Value for parameter '" +
                            parName + "' not given");
                    processed = quoted ? parEnd + 1 : parEnd;
                }
            }
            ret.append(sql4Parsing);
        }
        return ret.toString();
    }

    /**
     * Returns position just after the last character of parameter name.
     * @param s source string where parameter name is present
     * @param pos position where parameter begins
     */
    private int parameterEnd(String s, int pos) {
        for(; pos < s.length(); pos++) {
            char c = s.charAt(pos);
            if(c == ' ' || c == '=' || c == ',' || c == '\'' || c == '.') break;
        }
        return pos;
    }
            
}
