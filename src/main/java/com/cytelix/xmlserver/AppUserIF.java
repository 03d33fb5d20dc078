package com.cytelix.xmlserver;

import java.io.Serializable;
import java.sql.Connection;

/**
 * Application-specific user interface.
 * <p>
 * NOTE: Implementations will have to return a suitably-authorised database
 * connection, therefore the particular DBPool interface (along with required
 * child classes) must already exist.
 */
public interface AppUserIF extends Serializable {

  /**
   * Authenticate user.
   * After querying the application database for this user,
   * and checking passwords etc, return true if this is a
   * valid, authenticated app user, false otherwise.
   * Should also set up "getUserRoles",
   * "getConnection" and "getUserName" in this class.
   * @param  user   application user name
   * @param  pw application password
   * @return true if user is successfully authenticated, false otherwise.
   */
  boolean authenticate(String user, String pw);

  /**
   * Check if user is authentic
   *
   * @return  true if authenticated, false otherwise.
   */
  boolean isAuthentic();

  /**
   * Check if user is in role.
   *
   * @param  cRole  name of user role
   * @return  whether user is a member of the named role
   */
  boolean isUserInRole(String cRole);

  /**
   * Get user name.
   * @return user name
   */
  String getUserName();

  /**
   * Get valid database connection.
   * @return a valid database connection
   */
  Connection getConnection();

  /**
   * Get list of user roles.
   *
   * @return      list of user roles
   */
  String[] getUserRoles();

  /**
   * Invalidate user.
   * Called when session is being terminated.
   * Implementing class should release any persistently held resources.
   */
  void invalidate();
}
