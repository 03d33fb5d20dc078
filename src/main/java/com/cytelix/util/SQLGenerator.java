package com.cytelix.util;

import com.cytelix.xmlserver.SaveHandler;

import java.util.Hashtable;
import java.util.Vector;

/**
 * One record of one table on its way to the database. The document handler fills in the table,
 * its primary key field, the state (one of SaveHandler's MODIFY_RECORD, INSERT_RECORD,
 * DELETE_RECORD and NULL_OPERATION) and the field values; the save handler builds the statements
 * from them. The statements carry the field values as SQL literals (see Util.strLiteral); the
 * save handler appends the WHERE clause of an update or delete itself.
 */
public class SQLGenerator {

   private String tableName = null;
   private String pkField = null;
   private int state = SaveHandler.NULL_OPERATION;
   // field names in the order they were set, and their values
   private Vector fieldNames = new Vector ();
   private Hashtable fieldValues = new Hashtable ();

   public void setTable (String tableName) {
      this.tableName = tableName;
   }

   public String getTableName () {
      return tableName;
   }

   public void setPKField (String pkField) {
      this.pkField = pkField;
   }

   public String getPKField () {
      return pkField;
   }

   public void setState (int state) {
      this.state = state;
   }

   public int getState () {
      return state;
   }

   /** Sets the value of a field; a field set again keeps its place and takes the new value. */
   public void setField (String name, String value) {
      if (!fieldValues.containsKey (name)) {
         fieldNames.add (name);
      }
      fieldValues.put (name, value != null ? value : "");
   }

   /** Returns the value of a field, or null if the field was not set. */
   public String getFieldValue (String name) {
      return (name != null ? (String) fieldValues.get (name) : null);
   }

   /** Forgets the field values of the record; table, key field and state stay. */
   public void clear () {
      fieldNames.clear ();
      fieldValues.clear ();
   }

   /** Returns "INSERT INTO table (f1,f2) VALUES ('v1','v2')". */
   public String insertStatement () {
      StringBuffer names = new StringBuffer ();
      StringBuffer values = new StringBuffer ();
      for (int i=0; i<fieldNames.size(); i++) {
         String name = (String) fieldNames.elementAt (i);
         if (i > 0) {
            names.append (',');
            values.append (',');
         }
         names.append (name);
         values.append (Util.strLiteral (getFieldValue (name)));
      }
      return "INSERT INTO " + tableName + " (" + names + ") VALUES (" + values + ")";
   }

   /** Returns "UPDATE table SET f1='v1',f2='v2'", without a WHERE clause. */
   public String updateStatement () {
      StringBuffer ret = new StringBuffer ("UPDATE " + tableName + " SET ");
      for (int i=0; i<fieldNames.size(); i++) {
         String name = (String) fieldNames.elementAt (i);
         if (i > 0) {
            ret.append (',');
         }
         ret.append (name).append ('=').append (Util.strLiteral (getFieldValue (name)));
      }
      return ret.toString ();
   }

   /** Returns "DELETE FROM table", without a WHERE clause. */
   public String deleteStatement () {
      return "DELETE FROM " + tableName;
   }
} // end SQLGenerator
