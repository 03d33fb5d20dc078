/*
 * Test user that passes authentication whenever the password is "tiger", whatever the user name;
 * the result then answers isAuthentic and every role check until invalidate clears it.
 */
package com.cytelix.example;

import com.cytelix.xmlserver.def.AppUser;

/** Test authenticator: accepts any user whose password is "tiger". */
public class TigerUser extends AppUser {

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

    public void invalidate() {
        authentic = false;
    }
}
