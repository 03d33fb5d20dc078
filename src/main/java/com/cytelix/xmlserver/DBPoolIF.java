package com.cytelix.xmlserver;

import java.sql.Connection;

/**
  * Implementors of this interface can be used by application servlets to
  * obtain database connections.
  * <p>
  * NOTE: This interface is less basic than described. Currently a getConnection
  * with parameters is required which is used only when establishing connections
  * in the setup of module JDBCPool.
  */
public interface DBPoolIF {

  /**
	 * Get database connection from pool.
	 * The database parameters are fetched from properties passed
	 * to this class when instances of this class were constructed
	 * @returns a valid database connection
	 */
  Connection getConnection();

  /**
	 * Get database connection for the given credentials.
	 * @param    user      database user name
	 * @param    pw        database password
	 * @returns a valid database connection
	 */
  Connection getConnection(String user, String pw);
}
