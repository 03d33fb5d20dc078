/*
 * Builds an XML DOM document from the results of SQL queries and supplies a handler for saving
 * such documents back. generateXML creates the root element and passes each query of the data
 * source to processQuery. processQuery turns each result row into a row element that holds one
 * element per source table, and inside it one element per column. For each row, nested subqueries
 * are bound to that row's foreign-key value and processed recursively into the row element. A
 * query with no rows is rendered by generateSceleton as an empty rowset, optionally with an empty
 * template row. recCount is shared across the whole run and caps the total number of rows.
 */
package com.cytelix.xmlserver.xrs;

import com.cytelix.util.AttrPair;
import com.cytelix.xmlserver.DBPoolIF;
import com.cytelix.xmlserver.DataSourceIF;
import com.cytelix.xmlserver.ErrorStrings;
import com.cytelix.xmlserver.FieldInfo;
import com.cytelix.xmlserver.GeneralException;
import com.cytelix.xmlserver.Logger;
import com.cytelix.xmlserver.QueryStatementIF;
import com.cytelix.xmlserver.SaveAdapterAC;
import com.cytelix.xmlserver.SubQuery;
import com.cytelix.xmlserver.XDBApplication;
import com.cytelix.xmlserver.XMLFactoryIF;
import com.cytelix.xmlserver.XSQLProcessorAC;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XRSProcessor extends XSQLProcessorAC implements XRSTags {
    /**
     * Chunk size in bytes for each read from a LONGVARCHAR or CLOB stream.
     */
    private static final int buff_size = 65536;
    /**
     * Limit on rows summed over all queries and subqueries of one generateXML call, because
     * recCount is reset only there.
     */
    private static final int max_records = 1000;
    private int recCount;
    
    public static final String PROCESSOR_NAME = "xrs-processor";

    /**
     * Uses the query's own tag if it has one, else SubSet for nested queries and RowSet for
     * top-level ones; sets Name from the query name and copies the query's extra attributes.
     */
    private Element createRowsetNode(QueryStatementIF qryStmt,
                                      boolean bSubQuery,
                                      boolean bSkeleton)
    {
        String rowsetTag = qryStmt.getTag();
        if (rowsetTag == null)
                rowsetTag = bSubQuery ? SUBSET_TAG : ROWSET_TAG;
        Element rowsetNode = xmlDoc.createElement(rowsetTag);

        if (qryStmt.getQueryName() != null)
            rowsetNode.setAttribute(ROWSET_NAME_ATTR, qryStmt.getQueryName());
    
        // Add attributes specified withing the query element.
        for (java.util.Enumeration e = qryStmt.getAttributes();
                e != null && e.hasMoreElements(); )
        {
            AttrPair attr = (AttrPair)e.nextElement();
            String attrName = attr.getName();
            // Check if user specified 'Name' attribute.
            if (attrName.equals(ROWSET_NAME_ATTR)) {
                if (Logger.enable(2))
                    Logger.log("Attribute name '" + ROWSET_NAME_ATTR +
                                "' is not allowed.");
                continue;
            }
            rowsetNode.setAttribute(attrName, attr.getValue());
        }
        return rowsetNode;
    }

    /**
     * Runs an already prepared statement and appends its rowset under subTree; recurses once per
     * subquery per row, with conn passed along so each subquery can prepare its own statement.
     */
    private void processQuery(Connection conn,
                              QueryStatementIF qryStmt,
                              Element subTree,
                              boolean bSubQuery)
        throws DOMException, SQLException
    {
        if (Logger.enable(5))
            Logger.log("XSQLProcessor.xmlQuery('"+qryStmt.getSQL()+"')");

        Hashtable tblMap = new Hashtable();
        ResultSet rs = qryStmt.executeQuery();
        ResultSetMetaData meta = rs.getMetaData();
        int numColumns = meta.getColumnCount();

        String[][] keyValues = null;
        boolean hasSubQueries = qryStmt.hasSubQueries();
        if (hasSubQueries) {
                // The Hashtable removes duplicate FK expressions: two subqueries both keyed on
                // ORDERS.ID share one slot, so keyValues has length 1; column 0 holds the
                // expression and column 1 holds the value from the current row.
                Hashtable tmpHash = new Hashtable();
                for (Enumeration subQueries = qryStmt.getSubQueries();
                        subQueries.hasMoreElements(); )
                {
                        String fkExpr = ((SubQuery)subQueries.nextElement()).
                                getFKExpression();
                        tmpHash.put(fkExpr, "-");
                }

                // Create two dimentional array used for holding fk value.
                keyValues = new String[tmpHash.size()][2];
                int i = 0;
                for (Enumeration keys = tmpHash.keys(); keys.hasMoreElements(); )
                        keyValues[i++][0] = (String)keys.nextElement();
        }

        boolean recFound = false;
        Element rowsetNode = null;
        Element rowNode = null;

        String rowTag = null;
        // rowTag stays null when rows are omitted, because table elements then go straight into
        // the rowset element.
        if (!qryStmt.omitRow()) {
                rowTag = qryStmt.getRowTag();
                if (rowTag == null)
                        rowTag = ROW_TAG;
        }

        while (rs.next()) {
            // The counter also counts subquery rows: 10 parent rows with 100 child rows each reach
            // 1010 rows, so the run aborts at row 1001.
            if (++recCount > max_records) {
                String msg = XDBApplication.getMsg(ErrorStrings.MAX_RECORDS);
                throw new GeneralException(null, msg);
            }

            int numFound = 0;
            // Key values are taken from this row alone.
            for (int j = 0; hasSubQueries && j < keyValues.length; j++)
                keyValues[j][1] = null;
            // The rowset is created only at the first row, so an empty result leaves recFound
            // false and falls through to generateSceleton.
            if (!recFound) {
                rowsetNode = createRowsetNode(qryStmt, bSubQuery, false);
                subTree.appendChild(rowsetNode);
                recFound = true;

                if (qryStmt.omitRow())
                    rowNode = rowsetNode;
            }
            if (!qryStmt.omitRow()) {
                rowNode = xmlDoc.createElement(rowTag);
                rowsetNode.appendChild(rowNode);
            }

            // tblMap makes all columns of the same table share one element within a row, even when
            // they are not adjacent in the select list.
            for (int i = 1; i <= numColumns; i++) {
                    String tblName = qryStmt.getTableName(i);
                    Element tblNode = (Element)tblMap.get(tblName);
                    if (tblNode == null) {
                        tblNode = xmlDoc.createElement(tblName);
                        rowNode.appendChild(tblNode);
                        tblMap.put(tblName, tblNode);

                        String tblPKField = qryStmt.getPKField(tblName);
                        if (tblPKField != null)
                            tblNode.setAttribute(TABLE_PKFIELD_ATTR, tblPKField);
                    }
                    String fldName = meta.getColumnName(i);

                    String fldValue = null;
                    Element fldNode = xmlDoc.createElement(fldName);
                    tblNode.appendChild(fldNode);
                    Node data = null;

                    int colType = meta.getColumnType(i);
                    // LONGVARCHAR and CLOB columns are read as ASCII streams.
                    if (colType == java.sql.Types.LONGVARCHAR || colType == java.sql.Types.CLOB) {
                            InputStream is = rs.getAsciiStream(i);
                            if (is != null) {
                                byte[] buff = new byte[buff_size];
                                int pos = 0;
                                StringBuffer res = new StringBuffer();
                                int chRead;
                                try {
                                    do {
                                        // Chunks are appended until read returns -1; pos tracks
                                        // the running total for the size check.
                                        chRead = is.read(buff, 0, buff_size);
                                        pos += chRead;
                                        // We are alloving max 1 meg field size.
                                        if (pos > MAX_CDATA)
                                            throw new GeneralException(null, "Database field "+fldName+" contains too big value!");
                                        if (chRead != -1)
                                                res.append(new String(buff, 0, chRead));
                                    } while (chRead != -1);
                                    // An empty stream adds no child, so the field element stays
                                    // empty.
                                    if (res.length() > 0)
                                        data = xmlDoc.createCDATASection(res.toString());
                                }
                                catch (IOException ioe) {
                                    // A read failure is logged and the field is left empty; the
                                    // remaining columns are still processed.
                                    Logger.log("Error reading LONGVARCHAR value.", ioe);
                                }
                            }
                    }
                    else {
                            fldValue = rs.getString(i);
                            if (fldValue != null) {
                                // VARCHAR values become CDATA and other types become plain text; a
                                // SQL NULL leaves the field element empty and is never recorded as
                                // a key value.
                                data = (colType == java.sql.Types.VARCHAR)
                                         ? xmlDoc.createCDATASection(fldValue)
                                         : xmlDoc.createTextNode(fldValue);

                                // A column matches a slot by "table.column", so column ID of table
                                // ORDERS fills slot ORDERS.ID; numFound stops the search once
                                // every slot is filled for this row.
                                if (hasSubQueries && numFound < keyValues.length) {
                                        String fkExpr = tblName+"."+fldName;
                                        for (int j = 0; j < keyValues.length; j++) {
                                                if (keyValues[j][0].equals(fkExpr)) {
                                                        keyValues[j][1] = fldValue;
                                                        numFound++;
                                                        break;
                                                }
                                        }
                                }
                            }
                    }
                    if (data != null)
                        fldNode.appendChild(data);
            }
            if (hasSubQueries) {
                    for (Enumeration subQueries = qryStmt.getSubQueries();
                        subQueries.hasMoreElements(); )
                    {
                            SubQuery subQuery = (SubQuery)subQueries.nextElement();

                            String fkExpr = subQuery.getFKExpression();
                            // Bound as NULL, matching no row, when no column in this row gave a
                            // value for the expression.
                            String pkValue = "";
                            for (int j = 0; j < keyValues.length; j++) {
                                    if (keyValues[j][0].equals(fkExpr)) {
                                            pkValue = keyValues[j][1];
                                            break;
                                    }
                            }
                            QueryStatementIF subStmt = subQuery.getQuery();
                            // Order matters: prepare the subquery's statement, bind parameter 1 to
                            // the parent value, then let processQuery execute it; the subquery is
                            // closed in finally even if processing throws. Its rowset lands inside
                            // rowNode, which is the rowset itself when rows are omitted.
                            PreparedStatement pStmt = subStmt.prepareStatement(conn);
                            pStmt.setString(1, pkValue);
                            try {
                                processQuery(conn, subStmt, rowNode, true);
                            } finally {
                                subStmt.close();
                            }
                    }
            }
            // Clearing the map gives the next row fresh table elements instead of appending into
            // this row's.
            tblMap.clear();
        }
        Logger.log("Record count = "+recCount);
        rs.close();

        if (!recFound)
            generateSceleton(qryStmt, subTree, bSubQuery);
    }

    /**
     * Always appends a rowset; only when the query asks for a skeleton does it also add a template
     * row with empty table and field elements taken from the query's field info, then recurse into
     * the subqueries.
     */
    private void generateSceleton(QueryStatementIF qryStmt,
                                  Element subTree,
                                  boolean bSubQuery)
    {
        Hashtable tblMap = new Hashtable();
        Element rowsetNode = createRowsetNode(qryStmt, bSubQuery, true);
        subTree.appendChild(rowsetNode);

        // Without the skeleton flag, an empty result is just an empty rowset element.
        if (!qryStmt.skeleton())
            return;
        rowsetNode.setAttribute(ROWSET_SKEL_ATTR, "1");

        Element rowNode = null;
        if (qryStmt.omitRow())
            rowNode = rowsetNode;
        else {
            String rowTag = qryStmt.getRowTag();
            if (rowTag == null)
                    rowTag = ROW_TAG;
            rowNode = xmlDoc.createElement(rowTag);
            rowsetNode.appendChild(rowNode);
        }

        FieldInfo[] fields = qryStmt.getQueryInfo();
        for (int i = 0; i < fields.length; i++) {
                FieldInfo fld = fields[i];

                String tblName = fld.getTableName();
                Element tblNode = (Element)tblMap.get(tblName);
                if (tblNode == null) {
                    tblNode = xmlDoc.createElement(tblName);

                    tblMap.put(tblName, tblNode);
                    rowNode.appendChild(tblNode);

                    String tblPKField = qryStmt.getPKField(tblName);
                        if (tblPKField != null)
                            tblNode.setAttribute(TABLE_PKFIELD_ATTR, tblPKField);
                }

                String fldName = fld.getFieldName();
                Element fldNode = xmlDoc.createElement(fldName);
                tblNode.appendChild(fldNode);
        }

        // Nested skeletons are built inside the template row for every subquery, whether or not
        // its data exists.
        for (Enumeration subQueries = qryStmt.getSubQueries();
                subQueries != null && subQueries.hasMoreElements(); )
        {
                SubQuery subQuery = (SubQuery)subQueries.nextElement();
                QueryStatementIF qry = subQuery.getQuery();
                generateSceleton(qry, rowNode, true);
        }
    }

    /**
     * Entry point for one document: creates the root element (default XmlData) and processes each
     * top-level query in turn.
     */
    protected void generateXML(Connection conn, DataSourceIF dataSrc)
            throws DOMException, SQLException
    {
        // Resetting here makes the max_records limit apply to each generated document.
        recCount = 0;
        String rootTag = dataSrc.getTag();
        if (rootTag == null)
            rootTag = XMLDATA_TAG;

        Element rootNode = xmlDoc.createElement(rootTag);
        rootNode.setAttribute("xml:space", "default");
        xmlDoc.appendChild(rootNode);
        for (Enumeration queries = dataSrc.getQueries(); queries.hasMoreElements(); ) {
            QueryStatementIF qryStmt = (QueryStatementIF)queries.nextElement();
            // The statement must be prepared before processQuery executes it; it is closed in
            // finally even if processing throws.
            qryStmt.prepareStatement(conn);
            try {
                processQuery(conn, qryStmt, rootNode, false);
            } finally {
                qryStmt.close();
            }
        }
    }

    /**
     * Wraps the configured save handler in an XRSHandler; without a handler it throws
     * GeneralException.
     */
    protected SaveAdapterAC setDocumentHandler() {
        if (saveHandler == null)
            throw new GeneralException(null, "Database save handler not specified.");
        return new XRSHandler(saveHandler);
    }

    /**
     * Takes the pool and XML factory from the application-wide settings; the other constructor
     * lets callers inject them.
     */
    public XRSProcessor() {
        dbPool = XDBApplication.getDBPool();
        xmlFactory = XDBApplication.getXMLFactory();
    }

    public XRSProcessor(DBPoolIF dbPool, XMLFactoryIF xmlFactory) {
        this.dbPool = dbPool;
        this.xmlFactory = xmlFactory;
    }
}
