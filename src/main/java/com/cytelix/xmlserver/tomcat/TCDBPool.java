package com.cytelix.xmlserver.tomcat;

import com.cytelix.xmlserver.DBPoolIF;
import com.cytelix.xmlserver.GeneralException;
import com.cytelix.xmlserver.Logger;

import java.sql.Connection;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.sql.DataSource;

/**
 * Implements connection pools available in TC.
 * Two connection types available: with login password and w/o
 * the form without login/password is preferred when applicable
 *
 */
public class TCDBPool implements DBPoolIF
{
    public TCDBPool(final String dbPoolName)
    {
        try {
            Context initCtx = new InitialContext();
            ctx = (Context)initCtx.lookup("java:comp/env");
            pool =
             (DataSource)ctx.lookup("jdbc/" + dbPoolName);
        }
        catch (Exception e) {
            Logger.log("TCDBPool initialization failed", e);
            throw new GeneralException(e, "TCDBPool initialization failed");
        }
    }	// TCDBPool(String dbPoolName)
    
    public Connection getConnection()
    {
	Connection conn = null;
	try {
	    // Get a connection from the pool
	    conn = pool.getConnection();
	} catch (Exception e) {
	    Logger.log("CDBPool.getConnection failed", e);
	    throw new GeneralException(e, "Getting connection from pool failed");
	}

	return conn;
    }	// getConnection()
    
    public Connection getConnection(String login, String passwd)
    {
        Connection conn = null;
        try {
            conn = pool.getConnection(login, passwd);
        } catch (Exception e) {
            Logger.log("TCDBPool.getConnection failed", e);
            throw new GeneralException(e, "Getting connection from pool failed");
        }

        return conn;
    }	// getConnection(String login, String passwd)
    
    private Context ctx = null;
    private DataSource pool = null;
}	// class TCDBPool
