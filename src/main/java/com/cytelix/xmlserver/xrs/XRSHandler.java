package com.cytelix.xmlserver.xrs;

import com.cytelix.util.SQLGenerator;
import com.cytelix.util.Util;
import com.cytelix.xmlserver.Logger;
import com.cytelix.xmlserver.SaveAdapterAC;
import com.cytelix.xmlserver.SaveHandler;
import com.cytelix.xmlserver.XSQLException;
import com.cytelix.xmlserver.XSQLProcessorAC;

import java.util.Hashtable;
import java.util.Stack;

import org.xml.sax.AttributeList;
import org.xml.sax.SAXException;

/**
 * SAX handler optimized for processing pages, which were produced by XRSProcessor.
 * The XRSProcessor produces compact XML and this handler exploits advantages
 * of this compactness. All messages must match the following format:
 * XmlData
 *      RowSet
 *          Row
 *              TableName
 *                  ColumnName
 *                  ...
 *                  ColumnName
 *              ...
 *              TableName
 *                  ColumnName
 *                  ...
 *                  ColumnName
 *          Row
 *              ...
 *          ...
 *          RowSet
 *
 * The internal logic is based on assumption that the rows tags are defined exactly
 * within the same level as tables. There may be several different tables saved from
 * page but their hierarchy level is not important.
 * Tables defined directly as children of rowsets without Row tags are handled
 * as if they were enclosed into a virtual row.
 */
public final class XRSHandler extends SaveAdapterAC implements XRSTags
{
    ////////////////////////////////////////////////////////////////////////////////////////
    //                     Constants and Fields
    ////////////////////////////////////////////////////////////////////////////////////////

           // levels of processing xml data
    private static final int root_level = 0;
    private static final int xmldata_level = 1;
    private static final int rowset_level = 2;
    private static final int row_level = 3;
    private static final int table_level = 4;
    private static final int field_level = 5;

        // name of currently processed table
    private String curTblName;
        // name of currently processed field
    private String curFldName;
        // SQLGenerator object to help create SQL statements
    private SQLGenerator gen;
        // table for storing generators for different tables from XML
    private Hashtable tables;
        // current level of processing XML
    private int level;
        // current level of table nesting
    private int nest_level;
        // flag true if we omit Row tag for a table
        // that is not enclosed into a row
    private boolean rowOmitted;
        //Generator state, when SQL statement generation is working
    private int generator_state;
        //Context (from table and row name plus ID) where generator_state was
        //set last time. When current SQL statement context is no longer equal to this
        //context then generator_state has to be restored to default
    private String stateCtx;
        //whole current context with nesting. On each startElement it is extended with one
        //new element, ended, when element is closed. Used to ease resolution of
        //external keys
    private String ctx;
        //stack of contexts existing above current one
    private Stack ctxHistory = new Stack();
        // used to collect CDATA characters
    private StringBuffer fieldData = new StringBuffer();

	/**
	 * saves new state, restoring current as new context, adds new context element
	 * @param new_ctx: new context element, if empty or null, nesting level is taken
	 */
	private void setContext(final String new_ctx, final AttributeList attrs) {
		ctxHistory.push(ctx);
		String tmp_ctx;
		if ((new_ctx == null) || (new_ctx.length() == 0)) {
			tmp_ctx = Integer.toString(nest_level);
		}
		else {
			tmp_ctx = new_ctx;
		}
		ctx = ctx + "/" + tmp_ctx;

		//Deal with generator state, setting and restoring when needed

		final String delStr = attrs.getValue("deleted");
		if ((delStr != null) && (delStr.length() > 0)) {
			generator_state = SaveHandler.DELETE_RECORD;
			stateCtx = ctx;
		}
		else {
			final String insStr = attrs.getValue("inserted");
			if ((insStr != null) && (insStr.length() > 0)) {
				generator_state = SaveHandler.INSERT_RECORD;
				stateCtx = ctx;
			}
		}
	}

	/**
	 * removes current context
	 */
	private void resetContext() {
		if (((generator_state == SaveHandler.DELETE_RECORD) || 
			(generator_state == SaveHandler.INSERT_RECORD)) && (ctx.equals(stateCtx))) {
			generator_state = SaveHandler.MODIFY_RECORD;
		}
		ctx = (String) ctxHistory.pop();
	}
	
	/**
	 * sets generator state, when we work with processed SQL statement
	 */
	private void setGeneratorState(final AttributeList attrs) {
	}

    ////////////////////////////////////////////////////////////////////////////////////////
    //                              Methods
    ////////////////////////////////////////////////////////////////////////////////////////

	public XRSHandler(SaveHandler saveHandler)
	{
		super(saveHandler);
	}
	
	public void startDocument() throws SAXException
	{
		tables = new Hashtable();
		level = root_level;
		nest_level = 0;

		saverInitialize();
		ctx = "";
		ctxHistory.clear();
		generator_state = SaveHandler.MODIFY_RECORD;
		stateCtx = "";
		rowOmitted = false;
	}	// startDocument()

	public void endDocument() throws SAXException
	{
		saverCleanup();
	}	// endDocument()

	public void startElement(String name, AttributeList attributes)
	throws SAXException
	{
		if (level == table_level) {
			level = field_level;
			curFldName = name;
			fieldData.setLength(0);
		}
		else if (level == row_level) {
			if (name.equals("SubSet")) {
				//next nesting level found
				nest_level++;
				setContext(attributes.getValue("Name"), attributes);
				level = rowset_level;
			} 
			else {
			level = table_level;
			curTblName = name;

			saverSetContext(attributes.getValue("id"));
			setContext(curTblName, attributes);

			gen = (SQLGenerator) tables.get(curTblName);
			if (gen == null) {
				gen = new SQLGenerator();
				tables.put(curTblName, gen);
			}
			String pkField = attributes.getValue("PKField");
			if (!Util.nullString(pkField)) {
				gen.setPKField(pkField);
			}
			gen.setTable(curTblName);
			gen.setState(generator_state);
			}
		} 
		else if (level == rowset_level) {
			level = row_level;
			if (name.equals("Row")) {
				setContext("Row", attributes);
			}
			else {
				rowOmitted = true;
				startElement(name, attributes); //repeat as if element were with row tag
			}
		} else if (level == xmldata_level && name.equals("RowSet")) {
			level = rowset_level;
			setContext(attributes.getValue("Name"), attributes);
		} else if (level == root_level && name.equals("XmlData")) {
			level = xmldata_level;
		} else {
			saxError(name, true);
		}
	}	// startElement(String name, AttributeList attributes)

	public void endElement(String name) throws SAXException
	{
		if (level == field_level) {
			this.gen.setField(curFldName, fieldData.toString());
			level = table_level;
		} else if( level == table_level) {
			level = row_level;
			SQLGenerator gen = (SQLGenerator) tables.get(curTblName);
			if (Logger.enable(5)) {
				Logger.log("Calling sqlReady() with context " + ctx);
			}
			boolean stop = !saverSQLReady(gen, ctx);
			resetContext();

			if (stop) {
				saverCleanup();
				XSQLException se = saver.getXSQLException();
				if (se != null) {
					throw new SAXException(se);
				} else {
					throw new SAXException(new XSQLException());
				}
			}
			gen.clear();

			if (rowOmitted) { //close "virtual" row
				endElement(name);
			}
		} else if (level == row_level && (name.equals("Row") || rowOmitted)) {
			if (nest_level == 0) {
				saverCommit(SaveHandler.ROW_COMMIT);
			}
			level = rowset_level;
			if (!rowOmitted) {
				resetContext();
			} else {
				rowOmitted = false;
			}
		} else if (level == rowset_level && name.equals("RowSet")) {
			saverCommit(SaveHandler.ROWSET_COMMIT);
			resetContext();
			level = xmldata_level;
		} else if (level == rowset_level && name.equals("SubSet")) {
			resetContext();
			nest_level--;
			level = row_level;
		} else if (level == xmldata_level && name.equals("XmlData")) {
			saverCommit(SaveHandler.DOCUMENT_COMMIT);
			level = root_level;
		} else {
			saxError(name, false);
		}
	}	// endElement(String name)

	public void characters(char[] ch, int start, int length)
	throws SAXException
	{
		if (level == field_level) {
			String message = null;

			if (length > XSQLProcessorAC.MAX_CDATA) {
				message = "CDATA section too long: " + length + " . " + 
					"Maximum allowed is " + XSQLProcessorAC.MAX_CDATA;
				Logger.log(message, null); 
				length = XSQLProcessorAC.MAX_CDATA;
			}
			if ((fieldData.length() + length) > XSQLProcessorAC.MAX_CDATA) {
				message = "CDATA section too long: " + (fieldData.length() + length) + " . " + 
					"Maximum allowed is " + XSQLProcessorAC.MAX_CDATA;
				Logger.log(message, null); 
				// the part that fits is kept, so the value is cut at the maximum; no later chunk fits
				fieldData.append(ch, start, XSQLProcessorAC.MAX_CDATA - fieldData.length());
			} else {
				fieldData.append(ch, start, length);
			}
		}
	}	// characters(char[] ch, int start, int length)

}	// class XRSHandler
