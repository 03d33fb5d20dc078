/*
 * Stand-in for the Resin application server's named connection pool com.caucho.sql.DBPool, used
 * by com.cytelix.xmlserver.caucho.CDBPool. Written for this project from its callers; it is not
 * the Resin class. The pool named <name> is the javax.sql.DataSource that the servlet container
 * binds at java:comp/env/jdbc/<name>.
 */
package com.caucho.sql;

import java.sql.Connection;
import java.sql.SQLException;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

public class DBPool {

  private final DataSource dataSource;

  private DBPool(DataSource dataSource) {
    this.dataSource = dataSource;
  }

  public static DBPool getPool(String name) throws NamingException {
    return new DBPool((DataSource) new InitialContext().lookup("java:comp/env/jdbc/" + name));
  }

  public Connection getConnection() throws SQLException {
    return dataSource.getConnection();
  }

  public Connection getConnection(String user, String password) throws SQLException {
    return dataSource.getConnection(user, password);
  }
}
