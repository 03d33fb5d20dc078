package com.cytelix.xmlserver.caucho;

import com.caucho.sql.DBPool;
import com.cytelix.xmlserver.DBPoolIF;
import com.cytelix.xmlserver.GeneralException;
import com.cytelix.xmlserver.Logger;

import java.sql.Connection;

/**
 * DBPoolIF implementation for Caucho platform
 */

public class CDBPool implements DBPoolIF  {

    public CDBPool(String appName) {
        try {
            pool=DBPool.getPool(appName);
        } catch(Exception e) {
            Logger.log("CDBPool initialization failed",e);
            // If the lookup fails the object is never built, so pool is set for every instance
            // that exists.
            throw new GeneralException(e,"CDBPool initialization failed");
        }
    }

    public Connection getConnection() {
        Connection conn=null;
        try {
            conn=pool.getConnection();
        } catch(Exception e) {
            Logger.log("CDBPool.getConnection failed",e);
            throw new GeneralException(e,"Getting connection from pool failed");
        }
        return conn;
    }

    // Get a database connection for the given user
    // from the pool.
    public Connection getConnection(String user, String password) {
        Connection conn=null;
        try {
            // Uses the pool's per-user overload, so the credentials go to the pool instead of the
            // pool's default login.
            conn=pool.getConnection(user,password);
        } catch(Exception e) {
            Logger.log("CDBPool.getConnection failed",e);
            throw new GeneralException(e,"Getting connection from pool failed");
        }
        return conn;
    }
    
    private DBPool pool=null;

}
