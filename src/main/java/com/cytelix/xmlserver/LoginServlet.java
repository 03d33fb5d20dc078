package com.cytelix.xmlserver;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Default front-end login servlet.
 * This class provides a default implementation of a servlet that can perform
 * login authentication and user session management.
 * Embed this servlet in your application's J2EE deployment descriptor (web.xml)
 * file and ensure that clients can invoke it via an HTML
 * form. The login menu must pass the following parameters to this servlet:
 * j_username=<login_name>, j_password=<login_pw>.
 */

public class LoginServlet extends BaseServletAC {

  /**
   * Perform any application specific initialization.
   * Called at the end of servlet init().
   */
  protected void appInit() {
  }

  /**
   * Perform servlet-specific cleanup (free resources, etc).
   * Called at the beginning of servlet destroy().
   */
  protected void appDestroy() {
  }

  /**
   * Process service request.
   * Authenticate user and set up application user instance.
   */
  public void service(HttpServletRequest req, HttpServletResponse res)
        throws IOException, ServletException {
    // service is overridden, so every HTTP method reaches this code. Absent parameters arrive as
    // null and go to authenticate unchanged.
    String username = req.getParameter("j_username");
    String password = req.getParameter("j_password");
    // get a new app user instance
    AppUserIF user = XDBApplication.getAuthenticator();
    // validate user information and set up other attributes (roles etc)
    if (user.authenticate(username, password)) {
      // user is authentic, allocate a session for it
      allocSession(req, user);
      // return a screen that automatically closes itself
      printPage(res, "<html><script>window.close()</script></html>");
    }
    else {
      // failed authentication, free any session
      String loginError = XDBApplication.getLoginError();
      // Any existing session is invalidated, so a failed login also logs out a user already signed
      // in.
      freeSession(req);
      // open standard login error page
      res.sendRedirect(loginError);
    }
  }
}
