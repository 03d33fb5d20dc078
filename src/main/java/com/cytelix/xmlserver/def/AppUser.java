/*
 * Accepts every login and every role check, reports a null user name and no roles. It draws
 * connections from the application's shared database pool.
 */
package com.cytelix.xmlserver.def;

import com.cytelix.xmlserver.AppUserIF;
import com.cytelix.xmlserver.XDBApplication;

import java.sql.Connection;

/**
 * AppUserIF implementation which grants access for all
 * authentication requests
 */

public class AppUser implements AppUserIF {

	public boolean authenticate(String userName, String userPws) {
		return true;
	}

	public boolean isAuthentic() {
		return true;
	}

	public boolean isUserInRole(String role) {
		return true;
	}

	public String getUserName() {
		return null;
	}

	public Connection getConnection() {
		// Each call asks the pool held by XDBApplication for a connection.
		return XDBApplication.getDBPool().getConnection();
	}

	public String[] getUserRoles() {
		String[] roles={};
		return roles;
	}

	public void invalidate() {
	}

}
