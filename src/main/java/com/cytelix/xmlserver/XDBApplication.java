/*
 * Application-wide singleton that wraps the servlet context and holds the shared modules:
 * connection pool, cache, processor factory, XML factory, database vendor support and application
 * cache. Creating the instance through getInstance(ServletContext) runs load(), which reads
 * context init parameters, builds each module by reflection and sets logging, default locale,
 * login error page and authenticator class. The static getters work without an instance: each
 * creates a built-in default class when its field is still null. load() overwrites those fields,
 * and a module whose class name Util.nullString rejects becomes null, so its getter falls back to
 * the default on next use. Most ServletContext methods forward to the wrapped context.
 */
package com.cytelix.xmlserver;

import com.cytelix.util.Util;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;

import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

/**
 * Application class providing the necessary context information and application wide
 * resources.
 */


public class XDBApplication implements ServletContext {

	/**
	 * Constructor argument for the cache module until load() reads a valid cache-size parameter.
	 */
	private static final int DEF_CACHE_SIZE = 1024;

	/**
	 * Passed to the connection pool constructor unless the application-name init parameter is
	 * non-empty.
	 */
	private static final String DEF_APPLICATION = "com.cytelix.xmlserver";

	/**
	 * Prefix of the init-parameter names that select module classes; APP_CACHE and AUTHENTICATOR
	 * do not carry it.
	 */
	private static final String MOD_PREFIX = "module-";

	/** full class name of the DBPoolIF implementation */
	public static final String DB_POOL = MOD_PREFIX + "db_pool";

	/** full class name of the CacheIF implementation */
	public static final String CACHE = MOD_PREFIX + "cache";

	/** full class name of the ProcessorFactoryIF implementation */
	public static final String PROCFACTORY = MOD_PREFIX + "proc_factory";

	/** full class name of the XMLFactoryIF implementation */
	public static final String XMLFACTORY = MOD_PREFIX + "xml_factory";

	/** full class name of the DBVendorIF */
	public static final String DB_VENDOR = MOD_PREFIX + "db_vendor";

	/** full class name of the db specific AppCacheIF */
	public static final String APP_CACHE = "app_cache";

	/** full class name of the AppUserIF */
	public static final String AUTHENTICATOR = "authenticator";

	/** application name, passed to the connection pool module */
	public static final String APPLICATION_NAME = "application-name";

	/** Cache size */
	public static final String CACHE_SIZE = "cache-size";

	/** default locale ISO country code in format <lang><COUNTRY>, e.g. enGB */
	public static final String LOCALE = "locale";

	/** Logging level */
	public static final String LOG_LEVEL = "log-level";

	/** application wide login error page */
	public static final String LOGIN_ERROR = "login-error-page";

	/**
	 * Shared by all callers; each stays null until its getter or load() fills it.
	 */
	private static DBPoolIF dbPool = null;
	private static ProcessorFactoryIF procFactory = null;
	private static DBVendorIF dbVendor = null;
	private static XMLFactoryIF xmlFactory = null;
	private static CacheIF cache = null;
	/**
	 * Kept as an Integer because loadModule looks up a constructor taking exactly the argument's
	 * runtime class, so the cache module needs a public constructor with an Integer parameter.
	 */
	private static Integer cacheSize = new Integer(DEF_CACHE_SIZE);
	private static String appName = DEF_APPLICATION;
	private static String loginError = null;
	private static AppCacheIF appCache = null;
	private static String authenticator = null;
	/**
	 * Loaded on the first getMsg call; later changes to the default locale do not reload it.
	 */
	private static ResourceBundle  messages = null;

	/**
	 * True while the configured log level is below 5, and also before load() has run.
	 */
	private static boolean deployment = true;

	private ServletContext ctx;

	/**
	 * Set once by getInstance(ServletContext); lastModified uses it to map URLs to real paths.
	 */
	private static XDBApplication instance = null;

	public String getServerInfo() {

		return (ctx.getServerInfo());
	}

	public String getServletContextName() {

		// Returns the configured application name rather than asking the container.
		return (appName);
	}

	public int getMajorVersion() {

		return (ctx.getMajorVersion());
	}

	public int getMinorVersion() {

		return (ctx.getMinorVersion());
	}

	public String getInitParameter(java.lang.String name) {

		return (ctx.getInitParameter(name));
	}

	public java.util.Enumeration getInitParameterNames() {

		return (ctx.getInitParameterNames());
	}

	public ServletContext getContext(java.lang.String uri) {

		return (ctx.getContext(uri));
	}

	public String getRealPath(java.lang.String uri) {

		return (ctx.getRealPath(uri));
	}


	public RequestDispatcher getRequestDispatcher(java.lang.String uri) {

		return (ctx.getRequestDispatcher(uri));
	}

	public RequestDispatcher getNamedDispatcher(java.lang.String servletName) {

		return (ctx.getNamedDispatcher(servletName));
	}

	public String getMimeType(java.lang.String uri) {

		return (ctx.getMimeType(uri));
	}

	public Object getAttribute(java.lang.String name) {

		return (ctx.getAttribute(name));
	}

	public java.util.Enumeration getAttributeNames() {

		return (ctx.getAttributeNames());
	}

	public void setAttribute(java.lang.String name, java.lang.Object value) {
		ctx.setAttribute(name, value);
	}

	public void removeAttribute(java.lang.String name) {
		ctx.removeAttribute(name);
	}

	public void log(String msg) {
		ctx.log(msg);
	}

	public void log(String message, java.lang.Throwable throwable) {
		ctx.log(message, throwable);
	}

	public java.net.URL getResource(String uri) throws java.net.MalformedURLException {

		return (ctx.getResource(uri));
	}

	public java.io.InputStream getResourceAsStream(String path) {

		return (ctx.getResourceAsStream(path));
	}


	/** @deprecated */
	public Servlet getServlet(String name) throws ServletException {
		return (ctx.getServlet(name));
	}

	/** @deprecated */
	public java.util.Enumeration getServlets() {

		return (ctx.getServlets());
	}

	/** @deprecated */
	public java.util.Enumeration getServletNames() {

		return (ctx.getServletNames());
	}

	/** @deprecated */
	public void log(java.lang.Exception exception, java.lang.String msg) {
		ctx.log(exception, msg);
	}

	/** returns an object implementing DBPoolIF interface */
	public static DBPoolIF getDBPool() {

		// Before load() runs, the fallback pool is built with the default application name.
		if (dbPool == null)
			dbPool = (DBPoolIF)loadModule ("com.cytelix.xmlserver.caucho.CDBPool", appName);

		return dbPool;
	}

	public static CacheIF getCache() {

		if (cache == null)
			cache = (CacheIF)loadModule ("com.cytelix.xmlserver.caucho.CCache", cacheSize);
		return cache;
	}

	public static XSQLProcessorIF getProcessor (String processorName) {

		if (procFactory == null)
			procFactory = (ProcessorFactoryIF)loadModule("com.cytelix.xmlserver.xrs.XRSFactory", null);

		// Shares the lazily created factory with getFormHandler; the name lookup itself is done by
		// the factory.
		return procFactory.getProcessor(processorName);
	}

	public static FormHandlerIF getFormHandler (String processorName) {

		if (procFactory == null)
			procFactory = (ProcessorFactoryIF)loadModule("com.cytelix.xmlserver.xrs.XRSFactory", null);

		return procFactory.getFormHandler(processorName);
	}

	public static DBVendorIF getDBVendor() {

		if (dbVendor == null)
			dbVendor = (DBVendorIF)loadModule ("com.cytelix.xmlserver.mysql.DBMySQL", null);

		return dbVendor;
	}

	public static XMLFactoryIF getXMLFactory() {

		if (xmlFactory == null)
			xmlFactory = (XMLFactoryIF)loadModule ("com.cytelix.xmlserver.apache.ApacheXMLFactory", null);

		return xmlFactory;
	}

	public static AppUserIF getAuthenticator() {

		try {
			// Builds a new user object on every call. authenticator is set only by load(), so
			// before that Class.forName gets null and the resulting exception surfaces as a
			// GeneralException.
			Class c = Class.forName(authenticator);
			return (AppUserIF) c.newInstance();
		}
		catch (Exception e) {
			throw new GeneralException (e, "Instantiation of authenticator class " + authenticator + " failed");
		}
	}

	public static AppCacheIF getAppCache(){

		if (appCache == null)
			appCache = (AppCacheIF)loadModule ("com.cytelix.xmlserver.def.AppCache", null);

		return appCache;
	}

	public Set getResourcePaths(String path) {

		// Returns null for every path instead of asking the wrapped context.
		return null;
	}

	public static String getLoginError() {

		// Throws rather than returning null when the login-error-page parameter was not set.
		if (loginError == null)
			throw new GeneralException (null, "Login error page not given");

		return loginError;
	}

	public static String getAppName() {

		return appName;
	}

	public static boolean isDeployed() {

		return deployment;
	}

	public static String translateURL (HttpServletRequest req, String url) {

		String translatedURL;
		// Absolute http or https URLs pass through unchanged; otherwise scheme, host and port come
		// from the request, and the port is always written out.
		if (url.startsWith("http://") || url.startsWith("https://"))
			translatedURL = url;
		else {
			StringBuffer buf = new StringBuffer();
			buf.append(req.getScheme()).append("://").append(req.getServerName()).append(':').append(req.getServerPort());
			if (url.startsWith("/"))
				buf.append(url);
			else
				buf.append(req.getContextPath()).append('/').append(url);
			translatedURL = buf.toString();
		}
		if (Logger.enable (5))
			Logger.log ("Translated URL: " + translatedURL);
		return translatedURL;
	}

	public static long lastModified(String url) {

		String path = null;
		// Without an instance the URL itself is treated as a file path.
		if (instance != null)
			path = instance.getRealPath(url);
		else
			path = url;

		if (Logger.enable (5))
			Logger.log ("URL: " + url + " - physical path: " + path);
		// Returns 0 when no real path is found; File.lastModified also returns 0 for a missing
		// file.
		if (path != null) {
			File file = new File (path);
			return file.lastModified();
		}
		return 0;
	}

	public static String getMsg (String key) {

		// ResourceBundle.getBundle throws MissingResourceException if the bundle cannot be found
		// at all.
		if (messages == null)
			messages = ResourceBundle.getBundle("teXDBMsg", Locale.getDefault());

		String errMsg = "";

		// An unknown key falls back to the GEN_MESSAGE text, and to an empty string when that is
		// missing too.
		try {
			errMsg = messages.getString(key);
		}
		catch (MissingResourceException ex1) {
			try {
				errMsg = messages.getString(ErrorStrings.GEN_MESSAGE);
			}
			catch (MissingResourceException ex2) {
				Logger.log ("Resource missing for key " + key, ex2);
			}
		}
		return errMsg;
	}

	private static Object loadModule (String className, Object ctorArgument) {

		Object newInst = null;


		// An empty class name yields null instead of an error, which is how load() clears a module
		// that has no init parameter.
		if (Util.nullString (className)) {

			return null;
		}

		try {
			Class c = Class.forName (className);

			// getConstructor matches parameter types exactly, so the module must declare a public
			// constructor for the argument's own class, not a supertype; without an argument the
			// no-arg constructor is used.
			if (ctorArgument != null){
				Class[] ctorArguments = new Class[1];
				ctorArguments[0] = ctorArgument.getClass();
				Constructor ctor = c.getConstructor (ctorArguments);
				Object[] args = new Object[1];
				args[0] = ctorArgument;
				newInst = ctor.newInstance (args);
			}

			else
				newInst = c.newInstance();

		}

		catch (Exception ex) {
			// Every reflection failure, including a missing class or constructor, is rethrown as a
			// GeneralException.
			throw new GeneralException (ex, "Instantiation of module class " + className + " failed. " + ex.getMessage());
		}
		return newInst;
	}

	private void load() {

		// module specified parameters

		String strCacheSize = ctx.getInitParameter(CACHE_SIZE);
		// Cache size is read before the cache module is built because it is the constructor
		// argument; an unparsable value is logged and the previous size kept.
		if (strCacheSize != null)
			try {
				cacheSize = new Integer (strCacheSize);
			}
			catch (NumberFormatException nfe) {
				Logger.log ("Invalid number format for cache size " + strCacheSize, nfe);
			}

		cache = (CacheIF)loadModule (ctx.getInitParameter(CACHE), cacheSize);

		String strAppName = ctx.getInitParameter(APPLICATION_NAME);
		if (!Util.nullString(strAppName))
			appName = strAppName;

		// appName must be resolved first because it is the pool's constructor argument.
		dbPool = (DBPoolIF)loadModule (ctx.getInitParameter(DB_POOL), appName);
		procFactory = (ProcessorFactoryIF)loadModule (ctx.getInitParameter(PROCFACTORY), null);
		dbVendor = (DBVendorIF)loadModule (ctx.getInitParameter(DB_VENDOR), null);
		xmlFactory = (XMLFactoryIF)loadModule (ctx.getInitParameter(XMLFACTORY), null);
		appCache = (AppCacheIF)loadModule (ctx.getInitParameter(APP_CACHE), null);

		// Generic parameters

		String strLogLevel = ctx.getInitParameter(LOG_LEVEL);
		// Log level defaults to 1 when the parameter is absent or not a number.
		int logLevel = 1;
		if (!Util.nullString(strLogLevel)) {

			try {
				logLevel = Integer.parseInt(strLogLevel);
			}
			catch (NumberFormatException nfe) {
				Logger.log ("Invalid number format for log level " + strLogLevel, nfe);
			}
		}

		// Deployment mode is then derived from the same threshold of 5 that the Logger.enable(5)
		// checks in these classes use.
		Logger.initLogger(this, logLevel);

		// sets the call trace for deployment mode
		// if developer decides to change logging level some messages won't be displayed!
		deployment = (logLevel < 5);

		String strLocale = ctx.getInitParameter(LOCALE);
		if (!Util.nullString(strLocale))
			if (strLocale.length() == 4) {

				Locale newDefault = new Locale (strLocale.substring(0, 2).toLowerCase(),
								strLocale.substring(2).toUpperCase());
				// Changes the default locale of the whole JVM, including the bundle getMsg loads
				// if it has not loaded it yet.
				Locale.setDefault(newDefault);
			}
			else
				Logger.log ("Invalid locale setting: " + strLocale);


		// May be null, in which case getLoginError throws.
		loginError = ctx.getInitParameter(LOGIN_ERROR);

		authenticator = ctx.getInitParameter(AUTHENTICATOR);
		// Falls back to the default user class when the parameter is empty.
		if (Util.nullString (authenticator))
			authenticator = "com.cytelix.xmlserver.def.AppUser";

	}

	public static synchronized XDBApplication getInstance (ServletContext ctx) {

		// Only the first call's context is used; later calls return the same instance and ignore
		// their argument.
		if (instance == null)
			instance = new XDBApplication (ctx);
		return instance;
	}

	public static synchronized XDBApplication getInstance()	{

		// Throws until getInstance(ServletContext) has run.
		if (instance == null)
			throw new GeneralException(null, "XDBApplication object is not initialized");

		return instance;
	}

	private XDBApplication (ServletContext ctx) {

		this.ctx = ctx;

		// Runs inside the constructor, before instance is assigned, so anything load() triggers
		// still sees getInstance() as uninitialized.
		load();

		if (Logger.enable (5))
			Logger.log ("Initializing application context");
	}
}
