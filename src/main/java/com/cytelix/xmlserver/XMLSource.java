/*
 * Parses an XML query description with SAX and turns it into query statements held by this data
 * source. getXMLSource looks a parsed source up in the application cache by its translated URL and
 * modification time, and parses and stores a new one on a miss. The constructor drives
 * QDocHandler, which tracks where it is in the document with a level counter and keeps a stack of
 * XMLQuery objects indexed by nesting depth. A RowSet opens the query at depth 0, and each SubSet
 * pushes a child query. On closing, each query is finalised with set(); a SubSet is then linked to
 * its parent, and a RowSet is passed to setQuery.
 */
package com.cytelix.xmlserver;

import com.cytelix.util.Util;

import java.io.IOException;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

/**
*
* Data source built from an XML description of a query:
<pre>
&lt;xrs:XmlData tag="data-tag"&gt;
  &lt;xrs:RowSet name="my-query" tag="dept-tag" rowTag="row-tag" omitRow="true|false" distinct="true|false" skeleton="true|false"&gt;
    &lt;DEPT alias="D" PKField="DEPT_NO"&gt;
      &lt;DEPT_NO expression="'Dept no:'|| DEPT_NO" /&gt;
      &lt;DEPT_NAME /&gt;
    &lt;/DEPT&gt;
    &lt;xrs:SubSet name="employees" rowTag="employee-tag" relation="DEPT_NO=DEPT_NO"&gt;
      &lt;EMPLOYEE relation="..." reltype="inner|outer"&gt;
        &lt;EMP_NO /&gt;
        &lt;FIRST_NAME /&gt;
      &lt;/EMPLOYEE&gt;
    &lt;/xrs:SubSet&gt;
    &lt;xrs:Constraint&gt;EMP_NO=1234&lt;/xrs:Constraint&gt;
    &lt;xrs:Grouping&gt;DEPT_NO&lt;/xrs:Grouping&gt;
    &lt;xrs:Ordering&gt;DEPT_NO&lt;/xrs:Ordering&gt;
    &lt;xrs:Limit offset="1" rows="3" /&gt;
  &lt;/xrs:RowSet&gt;
&lt;/xrs:XmlData&gt;
</pre>

- table and field names are converted to upper case;
- several Constraint elements are joined with AND;
- a SubSet must have a 'relation' attribute of the form "parent=child".
**************************************************************************/

public class XMLSource extends DataSource {
/*
 * "xmldata" tag attributes
 */
    private  static final String XMLDATA        = "xrs:XmlData";
/*
 * single query parameter tags
 */
    private  static final String ROWSET      = "xrs:RowSet"; // <RowSet>
    private  static final String SUBSET      = "xrs:SubSet";
    private  static final String CONSTRAINT  = "xrs:Constraint";
    private  static final String ORDERING    = "xrs:Ordering";
    private  static final String GROUPING    = "xrs:Grouping";
    private  static final String LIMIT       = "xrs:Limit";       /* Table limit */
/*
 * General attributes
 */
    private  static final String NAME_ATT      = "name";
    private  static final String TAG_ATT       = "tag";
    private  static final String ROWTAG_ATT    = "rowTag";
    private  static final String OMITROW_ATT   = "omitRow";
    private  static final String SKELETON_ATT  = "skeleton";
    private  static final String DISTINCT_ATT  = "distinct";
/*
 * DataTable attributes
 */
    private  static final String RELATION_ATT = "relation"; /* table belongs another one or sub-table to parent. */
    private  static final String ALIAS_ATT    = "alias";    /* table alias name */
    private  static final String RELTYPE_ATT  = "reltype";  /* defines relation type: "inner|outer" */
    private  static final String PKFIELD_ATT  = "PKField";  /* defines Primary Key field of the DataTable */
    private  static final String EXPRESSION_ATT = "expression";/* SQL expression to be placed including inner fields */
/*
 * Limit attributes
 */
    private  static final String OFFSET_ATT   = "offset";   /* 1st record to fetch */
    private  static final String NUMROWS_ATT  = "rows";     /* number records to fetch */
/*
 * Boolean attribute values
 */
    private  static final String TRUE     = "true",
                                 FALSE    = "false";
    private  static final String INNER    = "inner",
                                 OUTER    = "outer";
/*
 * Nested data level
 */
    private  static final int   root_level  = -1,
                                xmldata_level = 0,
                                rowset_level = 1,
                                table_level = 2,
                                field_level = 3,
                              max_nested  = 5;      // Maximum nested queries.
// XML document tag
    private String tag = null;


    /**
     * The same modification time goes to both get and put, with the translated URL as the key, so
     * entries for one description are told apart by that time.
     */
    static public DataSourceIF getXMLSource(String url, HttpServletRequest req) {
        CacheIF cache = XDBApplication.getCache();
        String fullURL = XDBApplication.translateURL(req,url);
        // The modification time is read from the URL as given, while the cache key uses the
        // translated form.
        long lastModif = XDBApplication.lastModified(url);
        DataSourceIF
                dataSrc = (DataSourceIF) cache.get(fullURL, lastModif);
        // Nothing is stored when parsing fails, because the constructor throws before put is
        // reached.
        if (dataSrc == null) {
            dataSrc = new XMLSource(fullURL, XDBApplication.getXMLFactory());
            cache.put(fullURL, dataSrc, lastModif);
        } else
            if (Logger.enable(5))
                Logger.log("Data source "+fullURL+"fetched from cache");

        return dataSrc;
    }

    /**
     *  Parses the XML query source at the given URL.
     */
    public XMLSource(String url, XMLFactoryIF xmlFactory) {
        // Both I/O and SAX failures are logged and rethrown as GeneralException, so a malformed
        // description never yields a half-built source.
        try {
            org.xml.sax.Parser saxParser = xmlFactory.createSAXParser();
            // The handler gets this object so it can set tag and call setQuery while parsing runs.
            saxParser.setDocumentHandler(new QDocHandler(this));
            saxParser.parse(new org.xml.sax.InputSource(url));
        } catch (IOException ioe) {
            String emsg = "I/O error parsing XML query source: " + url;
            Logger.log(emsg, ioe);
            throw new GeneralException(ioe, emsg);
        } catch (org.xml.sax.SAXException e) {
            String emsg = "SAX error parsing XML query source\n"+e.getMessage();
            Logger.log(emsg, e);
            throw new GeneralException(e, emsg);
        }
    }

    /**
     * Null unless the XmlData element carried a non-empty tag attribute.
     */
    public String getTag()
    { return tag; }

    /**
     *  SAX handler that builds the queries of this XML source
     */

    static class QDocHandler extends org.xml.sax.HandlerBase {
        /**
         * The source that receives the tag and the finished top query.
         */
        final XMLSource xmlSource;
        /**
         * level is one of the level constants and tells how the next element is read; nest_level
         * indexes qryArr for the query being filled.
         */
        private int     level, nest_level;
        /**
         * Stack of open queries: slot 0 is the RowSet, and each slot above it is a SubSet nested
         * one level deeper.
         */
        private XMLQuery[] qryArr;
        /**
         * Alias, or else upper-cased name, of the current table; it qualifies that table's fields
         * and primary key.
         */
        private String  curTblName;
        /**
         * Text gathered since the last start element; endElement reads it for Constraint, Ordering
         * and Grouping.
         */
        private StringBuffer buf;

        QDocHandler(XMLSource xmlSource) {
            this.xmlSource = xmlSource;
            // With max_nested at 5, depths 0 to 4 are usable.
            qryArr = new XMLQuery[max_nested];
            buf = new StringBuffer();
        }

        /**
         * Always throws; for example an unexpected <foo> gives "Start element <foo> is in wrong
         * context".
         */
        private final void saxError(String tagName, boolean start)
        throws org.xml.sax.SAXException {
            String errMsg = start? "Start element <" : "End element </";
            throw new org.xml.sax.SAXException(errMsg+tagName+"> is in wrong context");
        }

        /**
         * Only the counters are reset; qryArr is not created again here, so a handler serves one
         * parse.
         */
        public void startDocument() throws org.xml.sax.SAXException {
            level = root_level;
            nest_level = 0;
        }

        public void endDocument() throws org.xml.sax.SAXException {
            // Releases the query stack once the queries are handed over.
            qryArr = null;
        }

        public void startElement(String name,
                         org.xml.sax.AttributeList attributes)
        throws org.xml.sax.SAXException {
            // Cleared at every start element so a Constraint, Ordering or Grouping sees only its
            // own text in endElement.
            buf.setLength(0);
            // Inside a table every element is taken as a field, whatever its name.
            if(level == table_level) {
// Only field name and attributes expected here:
// <FIELD_NAME expression="..." />
                level = field_level;
                // For <DEPT alias="D"><dept_name/>, the field is DEPT_NAME on table D.
                FieldInfo fldInfo = new FieldInfo(name.toUpperCase(), curTblName);
                String fldExpr = attributes.getValue(EXPRESSION_ATT);
                if(!Util.nullString(fldExpr))
                    fldInfo.setFieldExpr(fldExpr);
                // The field joins the query at the current nesting depth.
                qryArr[nest_level].vFields.add(fldInfo);
            } else if(level == rowset_level) {
// All tag cases expected here: Subset, Limit, Constraint, Ordering, Grouping and Tablename
                if(name.equals(SUBSET)) {
                    // The depth is raised before the check, so the fifth level throws; at most
                    // four SubSet levels sit below the RowSet. The GeneralException is unchecked
                    // and passes through the constructor's catch clauses.
                    nest_level++;
                    if( nest_level == max_nested )
                        throw new GeneralException(null, "Too many nested queries");
                    // Without a relation the sub-query could not be joined to its parent, so
                    // parsing stops.
                    String relation = attributes.getValue(RELATION_ATT);
                    if(Util.nullString(relation))
                        throw new org.xml.sax.SAXException("'SubSet' does not have 'relation' attribute");
                    // Inner-class creation binds the new query to the source being built.
                    qryArr[nest_level] = xmlSource.new XMLQuery(
                        attributes.getValue(NAME_ATT),
                        attributes.getValue(TAG_ATT),
                        attributes.getValue(ROWTAG_ATT),
                        attributes.getValue(OMITROW_ATT),
                        attributes.getValue(DISTINCT_ATT),
                        attributes.getValue(SKELETON_ATT),
                        relation
                    );
                } else if(name.equals(LIMIT)) { /* Limit parameter */
                    // Limit affects the query at the current depth; either attribute may be left
                    // out and keeps its default.
                    qryArr[nest_level].setLimitClause(
                        attributes.getValue(OFFSET_ATT),
                        attributes.getValue(NUMROWS_ATT)
                    );
                } else if(name.equals(CONSTRAINT) || name.equals(ORDERING) || name.equals(GROUPING)) {
                    // text content is handled in endElement()
                } else {  /* Table name tag */
                    // Any other element name at this level is a table, and its children will be
                    // read as fields.
                    level = table_level;
                    String tblName = name.toUpperCase();
                    String relation = attributes.getValue(RELATION_ATT);
                    TableInfo newTbl = null;
                    // The join type defaults to inner; only "outer", in any letter case, selects
                    // an outer join, and other values are read as inner.
                    if(!Util.nullString(relation)) {
                        String strRelType = attributes.getValue(RELTYPE_ATT);
                        char relType = TableInfo.INNER_JOIN;
                        if(!Util.nullString(strRelType))
                            if(strRelType.compareToIgnoreCase(OUTER) == 0)
                                relType = TableInfo.OUTER_JOIN;
                        newTbl = new TableInfo(tblName, relation, relType);
                    }
                    else
                        newTbl = new TableInfo(tblName);
                    // An alias replaces the table name for qualifying, so <DEPT alias="D"
                    // PKField="DEPT_NO"> records the key as "D.DEPT_NO".
                    String tblAlias = attributes.getValue(ALIAS_ATT);
                    if(!Util.nullString(tblAlias)) {
                        curTblName = tblAlias;
                        newTbl.setAlias(tblAlias);
                    }
                    else
                        curTblName = tblName;
                    qryArr[nest_level].vTables.add(newTbl);
                    // Unlike table and field names, the key field is used as written, without
                    // upper-casing.
                    String pkField = attributes.getValue(PKFIELD_ATT);
                    if(!Util.nullString(pkField))
                        qryArr[nest_level].setPKField(curTblName+"."+pkField); // this field belongs to the current table
                }
            } else if(level == xmldata_level && name.equals(ROWSET)) {
                // The top query has no parent, so its relation is the empty string.
                level = rowset_level;
                qryArr[0] = xmlSource.new
                    XMLQuery(attributes.getValue(NAME_ATT),
                            attributes.getValue(TAG_ATT),
                            attributes.getValue(ROWTAG_ATT),
                            attributes.getValue(OMITROW_ATT),
                            attributes.getValue(DISTINCT_ATT),
                            attributes.getValue(SKELETON_ATT),
                            ""
                    );
            } else if(level == root_level && name.equals(XMLDATA)) {
                // Only the tag attribute of XmlData is read.
                level = xmldata_level;
                String tagVal = attributes.getValue(TAG_ATT);
                    if(!Util.nullString(tagVal))
                        xmlSource.tag = tagVal;
            } else
                saxError(name, true);
        }

        /**
         * Closing field and table elements move the level back without checking their names; names
         * are checked only at the RowSet and XmlData levels.
         */
        public void endElement(String name)
        throws org.xml.sax.SAXException {
            if(level == field_level)
                level = table_level;
            else if(level == table_level)
                level = rowset_level;
            else if(level == rowset_level) {
                // A closing RowSet or SubSet finalises the query at the current depth before it is
                // linked or handed over.
                if(name.equals(ROWSET) || name.equals(SUBSET)) {
                    qryArr[nest_level].set();
                    if(name.equals(SUBSET)) {
                        // The child is linked to the parent one slot below; the level stays at
                        // rowset_level because the parent element is still open.
                        qryArr[nest_level-1].setSubQuery(qryArr[nest_level]);
                        nest_level--;
                    }
                    else {
                        // The RowSet closes with nest_level at 0 when its SubSets were balanced,
                        // so slot 0 is passed to the source.
                        level = xmldata_level;
                        xmlSource.setQuery(qryArr[nest_level]);
                    }
                }
                else if(name.equals(CONSTRAINT))
                    qryArr[nest_level].setWhereClause(buf.toString());
                else if(name.equals(ORDERING))
                    qryArr[nest_level].setOrderClause(buf.toString());
                else if(name.equals(GROUPING))
                    qryArr[nest_level].setGroupClause(buf.toString());
            }
            else if(level == xmldata_level && name.equals(XMLDATA))
                level = root_level;
            else
                saxError(name, false);
        }

        /**
         * SAX may deliver one text node in several chunks, so chunks are appended rather than
         * replacing buf.
         */
        public void characters(char[] ch, int start, int length)
        throws org.xml.sax.SAXException {
            buf.append(ch, start, length);
        }

    } // class QDocHandler

/** Query statement built from an xrs:RowSet or xrs:SubSet element.
    'relation' holds the link of a sub-query to its parent query.
*/

    class XMLQuery extends QueryStatement {
        /**
         * Tables and fields collect here during parsing and are passed on by set().
         */
        Vector vTables = new Vector(),
                vFields = new Vector();
        String relation;

        /**
         * Every attribute is optional; a flag is switched on only by the value "true" in any
         * letter case, and any other value leaves the inherited default.
         */
        XMLQuery(String name, String tag, String rowTag, String omitRow, String distinct, String skeleton, String relation) {
            if(!Util.nullString(name))
                queryName = name;
            if(!Util.nullString(tag))
                this.tag = tag;
            if(!Util.nullString(rowTag))
                this.rowTag = rowTag;
            if(!Util.nullString(omitRow) && omitRow.compareToIgnoreCase(TRUE)==0)
                this.omitRow = true;
            if(!Util.nullString(distinct) && distinct.compareToIgnoreCase(TRUE)==0)
                this.distinct = true;
            if(!Util.nullString(skeleton) && skeleton.compareToIgnoreCase(TRUE)==0)
                this.skeleton = true;
            this.relation = relation;
        }

        /**
         * Repeated constraints are combined, so "A=1" followed by "B=2" gives "A=1 AND B=2".
         */
        void setWhereClause(String constraint)
        { // allow to append conditions
            if(whereClause.length()>0)
                whereClause += " AND "+constraint;
            else
                whereClause = constraint;
        }

        /**
         * A later Ordering replaces an earlier one; Grouping below works the same way.
         */
        void setOrderClause(String ordering)
        { orderClause = ordering; }

        void setGroupClause(String grouping)
        { groupClause = grouping; }

        /**
         * Offset and row count are kept as the strings given.
         */
        void setLimitClause(String offset, String numrows) {
            if(!Util.nullString(offset))
                limitOffset = offset;
            if(!Util.nullString(numrows))
                limitNumRows = numrows;
        }

        /**
         * Must run after all tables and fields of the query have been read, because the vectors
         * are released at its end.
         */
        void set() {
            setTables(vTables);
            setFields(vFields);
            // The query table name is set only when the query has exactly one table; with joins it
            // is left unset.
            if(vTables.size() == 1) {
                TableInfo tbl = (TableInfo)vTables.elementAt(0);
                qryTableName = tbl.getTableName();
                // The rows of the only table are named by its real name, so a key given under
                // its alias is filed under that name as well.
                if(tbl.getAlias() != null && getPKField(tbl.getAlias()) != null)
                    setPKField(qryTableName+"."+getPKField(tbl.getAlias()));
            }
            // Releasing the vectors ends collection for this query; set() is meant to run once per
            // query.
            vTables = vFields = null;
        }
        /**
         * The relation is split at its first '='; "DEPT_NO=DEPT_NO" gives pos 7, parent field
         * "DEPT_NO" and child field "DEPT_NO". A missing '=' gives -1, and a short left side such
         * as "ID=X" gives 2, so both are rejected.
         */
        void setSubQuery(XMLQuery subQuery) {
            int pos = subQuery.relation.indexOf('=');
            if(pos<3) // the part before '=' needs at least 3 characters
                throw new GeneralException(null, "Invalid 'relation' specification");
            setSubQuery(subQuery,
                        subQuery.relation.substring(0, pos),
                        subQuery.relation.substring(pos+1));
        }
    } // class XMLQuery
}
