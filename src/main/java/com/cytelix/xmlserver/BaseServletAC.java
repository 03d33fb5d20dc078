package com.cytelix.xmlserver;

import com.cytelix.util.Util;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Base servlet abstract class for servlets that need
 * authentication and user session management facility.
 */
 
public abstract class BaseServletAC extends HttpServlet {

  /**
   * Prefix of the session attribute key. init appends "/" and the application name, so each
   * application keeps its own user in a shared session.
   */
  private final static String REMOTEUSER = "com.cytelix.xmlserver.user";

  // instance of servlet context class for
  // this application
  private XDBApplication servletContext;

  // "remote user" name for this application
  private String remoteUser;

  /**
   * Perform any application specific initialization.
   * Called at the end of servlet init().
   */
  protected void appInit() {
  }

  /**
   * Perform any application specific cleanup (free resources, etc).
   * Called at the beginning of servlet destroy().
   */
  protected void appDestroy() {
  }

  /**
   * Get servlet-specific content type string.
   * Default implementation returns "text/html"
   * @return  content type string
   */
  protected String setContentType() {
    return "text/html";
  }

  /**
   * Get servlet-specific encoding string.
   * Default implementation returns "UTF-8".
   * @return  encoding string, null if automatic
   */
  protected String setEncoding() {
    return "UTF-8";
  }

  /**
   * Compose content type string.
   * Combines string returned by setContentType and setEncoding.
   * @return  content type string
   */
  protected final String composeContentType() {
    String contentType = setContentType();
    // A null or empty content type falls back to text/html.
    if (Util.nullString(contentType))
      contentType = "text/html";
    // set output encoding - if null leave the server / browser to auto detect
    String encoding = setEncoding();
    // The charset is appended only when an encoding is given, e.g. "text/html; charset=UTF-8".
    if (!Util.nullString(encoding))
      contentType = contentType + "; charset=" + encoding;
    return contentType;
  }

  /**
   * Write output string to servlet response stream.
   */
  protected void printPage(HttpServletResponse res, String page) {

    // compose servlet content type
    String ct = composeContentType();

    // send page to client
    res.setContentType(ct);
    try {
      PrintWriter out = res.getWriter();
      out.print(page);
      // Closing the writer ends the response, so nothing more can be written after printPage.
      out.close();
    }
    catch (IOException e) {
      Logger.log("Writing page to response stream failed", e);
    }
  }

  /**
   * Initialize servlet.
   * Caches application server info for this servlet.
   */
  public void init() throws ServletException {
    super.init();
    // The XDBApplication instance is cached and returned by getServletContext. Subclasses cast it
    // back to XDBApplication.
    servletContext = XDBApplication.getInstance(super.getServletContext());
    appInit();
    // remoteUser is set only after appInit returns, so appInit must not use getUser, allocSession
    // or freeSession.
    remoteUser = REMOTEUSER + "/" + XDBApplication.getAppName();
  }

  /**
   * Perform any clean-up when the servlet is no longer used.
   * Calls app-specific clean-up function.
   */
  public void destroy() {
    appDestroy();
    super.destroy();
  }

  /**
   * Returns a context pointer.
   * The application context cached at init time is returned.
   * @return  servlet context
   */
  public ServletContext getServletContext() {
    return servletContext;
  }

  /**
   * Retrieve instance of a user previously registered
   * using allocSession().
   * @return  user instance, or null if no valid user instance is found
   */
  public final AppUserIF getUser(HttpServletRequest servReq) {
    AppUserIF user = null;
    // false: looking up a user never creates a session.
    HttpSession httpSession = servReq.getSession(false);
    if (httpSession != null) {
      user = (AppUserIF) httpSession.getAttribute(remoteUser);
    }
    if (Logger.enable(5))
      Logger.log("getUser: session=" + httpSession
               + " user=" + user
               + " isAuthentic=" + ((user != null && user.isAuthentic()) ? "true" : "false")
                );
    if (user != null) {
      // A stored user that is no longer authentic is reported as absent, but it stays in the
      // session.
      return user.isAuthentic() ? user : null;
    }
    return null;
  }

  /**
   * Register a new instance of a user.
   *
   * @param   user  the user instance to be registered
   * @return  the stored user instance
   */
  protected final AppUserIF allocSession(HttpServletRequest servReq, AppUserIF user) {
    HttpSession httpSession = servReq.getSession(true);
    // Only authentic users are stored. Otherwise a logged GeneralException is thrown, and the
    // session created above remains.
    if (user.isAuthentic()) {
      if (Logger.enable(5))
        Logger.log("allocSession: session=" + httpSession
                 + " user=" + user);
      httpSession.setAttribute(remoteUser, user);
      return user;
    }
    else {
      throw new GeneralException(null, "Attempted to store unauthorised user");
    }
  }

  /**
   * Invalidate the stored user and free the session.
   */
  protected final void freeSession(HttpServletRequest servReq) {
    HttpSession httpSession = servReq.getSession(false);
    if (httpSession != null) {
      // The user releases its resources before the session itself is invalidated.
      AppUserIF user = (AppUserIF)  httpSession.getAttribute(remoteUser);
      if (user != null)
        user.invalidate();
      if (Logger.enable(5))
        Logger.log("freeSession: session=" + httpSession
                 + " user=" + user);
      httpSession.invalidate();
    }
  }

  /**
   * Check that user is valid
   */
  protected final void guard(HttpServletRequest servReq) throws SecurityException {
    AppUserIF user = getUser(servReq);
    if (user == null || !validateUser(user))
      throw new SecurityException();
  }

  /**
   * Perform application-dependent user validation after authentication.
   * Default implementation returns true.
   */
  protected boolean validateUser(AppUserIF user) {
    return true;
  }
}
