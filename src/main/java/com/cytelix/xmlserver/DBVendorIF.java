package com.cytelix.xmlserver;

import java.sql.SQLException;

/**
 * Any implementation of this interface to support a database type using XMLDB.
 * Error processing can do anything. A method is required to construct a SQL
 * statement based on the set of generic arguments passed to it.
 * The default implementation provided in the base class DBVendorAC
 * assumes that the database is accessed via JDBC, the state is in a
 * Message Bundle and the process of extraction can be automated.
 * Also suitable for derived classes that access JDBC through XMLServer's JDBCPool
 *
 * @see  DBVendorAC
 * @see  DB2Vendor
 * @see  MySQLVendor
 */
public interface DBVendorIF  {

  /**
   * Get SQLException error info.
   * Any processing steps can be taken to extract detailed error
   * information from the JDBC error.
   * Return value should be the error string for display to client.
   * @param   e  SQL error
   * @return  formatted database error information
   */
  String getErrorInfo(SQLException e);

  /**
   * Construct SELECT statement.
   * Create an SQL statement based on generic arguments passed in from the
   * query abstraction layer. This may involve the use of database-specific
   * optimizations. If the limit argument is specified, the SQL statement
   * to be constructed should return a maximum of "limit" no. of records, an
   * exception being thrown if an overflow occurs.
   * NOTE: limit does not include the header record.
   * @param   select   array of select field information objects
   * @param   table    array of table information objects
   * @param   distinct DISTINCT keyword
   * @param   where    WHERE condition string
   * @param   order    "ORDER BY" field list
   * @param   group    "GROUP BY" field list
   * @param   offset   offset of the first record to return
   * @param   limit    maximum number of records to return
   * @return  SQL select statement
   */
  String genQueryStatement(FieldInfo[] select, TableInfo[] table,
                           boolean distinct, String where, String order,
                           String group, String offset, String limit);
}
