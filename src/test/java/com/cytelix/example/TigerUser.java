package com.cytelix.example;

import com.cytelix.xmlserver.AppUserIF;
import com.cytelix.xmlserver.XDBApplication;

import java.sql.Connection;

/** Test authenticator: accepts any user whose password is "tiger". */
public class TigerUser implements AppUserIF {

    private boolean authentic = false;

    public boolean authenticate(String user, String pw) {
        authentic = "tiger".equals(pw);
        return authentic;
    }

    public boolean isAuthentic() {
        return authentic;
    }

    public boolean isUserInRole(String role) {
        return authentic;
    }

    public String getUserName() {
        return null;
    }

    public Connection getConnection() {
        return XDBApplication.getDBPool().getConnection();
    }

    public String[] getUserRoles() {
        return new String[0];
    }

    public void invalidate() {
        authentic = false;
    }
}
