/*
 * Starts the example web application in an embedded Jetty and drives it over HTTP for the tests.
 * start() reloads the schema, forgets cookies, then serves example/webapp on a free port and
 * records its base URL; stop() ends that one server. get, post and postForm all go through send(),
 * which uses HttpURLConnection and the JVM-wide cookie handler, so a session opened by login()
 * goes with every later request until newSession() is called. connect() and column() read the
 * database directly so tests can check what the servlets stored.
 */
package com.cytelix.example;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Map;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Test helper: the example web application in Jetty over the MariaDB database that
 * example/setup-db.sh prepares, and a cookie keeping HTTP client. Each test class runs in a JVM
 * of its own (XDBApplication holds one configuration per JVM).
 */
public class ExampleServer {

    /**
     * Read once when the class loads; setting the system property later has no effect.
     */
    public static final String DB_URL = System.getProperty("xdb.url", "jdbc:mariadb://localhost:3306/xdb");

    /**
     * Only the server from the latest start() is kept, and stop() stops that one.
     */
    private static Server server;
    /** e.g. http://localhost:PORT */
    public static String base;

    /** Reloads example/schema.sql and starts the application with the given context parameters. */
    public static void start(Map<String, String> contextParams) throws Exception {
        // Fresh data and a cookie jar with no session before the application comes up.
        reloadSchema();
        newSession();
        // Port 0 lets the operating system pick a free port; the actual port is read back after
        // start.
        server = new Server(0);
        // Adds Jetty's plus configurations after the fragment step, so environment entries and
        // resource references declared for the webapp are processed.
        Configuration.ClassList.setServerDefault(server).addAfter(
            "org.eclipse.jetty.webapp.FragmentConfiguration",
            "org.eclipse.jetty.plus.webapp.EnvConfiguration",
            "org.eclipse.jetty.plus.webapp.PlusConfiguration");
        // A relative path, so the tests must run with the project directory as working directory.
        WebAppContext webapp = new WebAppContext("example/webapp", "/");
        // Classes on the test classpath win over those in the webapp, so the test and the servlets
        // share one copy of the static XDBApplication state.
        webapp.setParentLoaderPriority(true);
        // Each entry becomes a servlet context parameter, e.g. "authenticator" in the save tests.
        for (Map.Entry<String, String> param : contextParams.entrySet())
            webapp.setInitParameter(param.getKey(), param.getValue());
        server.setHandler(webapp);
        server.start();
        // Server(0) creates a single connector, so index 0 is the one that got the port.
        base = "http://localhost:" + ((ServerConnector)server.getConnectors()[0]).getLocalPort();
    }

    /** Forgets the session cookie. */
    public static void newSession() {
        CookieHandler.setDefault(new CookieManager());
    }

    public static void stop() throws Exception {
        server.stop();
    }

    public static void reloadSchema() throws Exception {
        // The whole schema is read at once as UTF-8.
        String schema = new String(Files.readAllBytes(Paths.get("example/schema.sql")), StandardCharsets.UTF_8);
        try (Connection conn = connect(); Statement stmt = conn.createStatement()) {
            // Strips "--" comments to the end of the line and splits on ";", so statements must
            // not hold ";" or "--" inside a literal; blank pieces, such as the one after the last
            // ";", are skipped.
            for (String sql : schema.replaceAll("--[^\n]*", "").split(";"))
                if (sql.trim().length() > 0)
                    stmt.execute(sql);
        }
    }

    public static Connection connect() throws Exception {
        // A new connection on each call; callers close it with try-with-resources.
        return DriverManager.getConnection(DB_URL, System.getProperty("xdb.user", "xdb"),
                                           System.getProperty("xdb.password", "xdb"));
    }

    /** The first column of the rows of a query, comma separated, e.g. "10,20". */
    public static String column(String sql) throws Exception {
        // No rows give ""; a SQL NULL is appended as "null".
        StringBuilder ret = new StringBuilder();
        try (Connection conn = connect(); ResultSet rs = conn.createStatement().executeQuery(sql)) {
            while (rs.next())
                ret.append(ret.length() > 0 ? "," : "").append(rs.getString(1));
        }
        return ret.toString();
    }

    /** Logs in through LoginServlet; the session cookie is kept for later requests. */
    public static Response login() throws Exception {
        // The credentials the application accepts; a wrong password is checked in SaveTest.
        return get("/login?j_username=scott&j_password=tiger");
    }

    public static Response get(String path) throws Exception {
        return send("GET", base + path, null, null);
    }

    public static Response post(String path, String contentType, String body) throws Exception {
        return send("POST", base + path, contentType, body);
    }

    /** Posts a form; the arguments are names and values in turn. */
    public static Response postForm(String path, String... namesAndValues) throws Exception {
        StringBuilder body = new StringBuilder();
        // Names and values are URL encoded, e.g. "CHICAGO IL" is sent as CHICAGO+IL; an odd count
        // of arguments runs past the array on the last name.
        for (int i = 0; i < namesAndValues.length; i += 2)
            body.append(i > 0 ? "&" : "").append(URLEncoder.encode(namesAndValues[i], "UTF-8"))
                .append('=').append(URLEncoder.encode(namesAndValues[i + 1], "UTF-8"));
        return post(path, "application/x-www-form-urlencoded", body.toString());
    }

    public static Response send(String method, String url, String contentType, String body) throws Exception {
        HttpURLConnection conn = (HttpURLConnection)new URL(url).openConnection();
        // Redirects are not followed, so tests see the 302 and its Location.
        conn.setInstanceFollowRedirects(false);
        conn.setRequestMethod(method);
        // Only a non-null body is written, with its content type; a GET sends neither.
        if (body != null) {
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", contentType);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        Response res = new Response();
        // Sends the request and reads the status line.
        res.status = conn.getResponseCode();
        res.headers = conn.getHeaderFields();
        // For 400 and up getInputStream throws, so the error stream is read; it may be null, which
        // leaves the body empty.
        InputStream in = res.status < 400 ? conn.getInputStream() : conn.getErrorStream();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        if (in != null)
            in.transferTo(buf);
        // Decoded as UTF-8 whatever charset the response declares.
        res.body = buf.toString("UTF-8");
        return res;
    }

    /**
     * Status, all headers and the decoded body of one response.
     */
    public static class Response {
        public int status;
        public Map<String, java.util.List<String>> headers;
        public String body;

        /**
         * Case-insensitive, and gives only the first value; the status line, stored under a null
         * key, never matches; an absent header gives null.
         */
        public String header(String name) {
            for (Map.Entry<String, java.util.List<String>> header : headers.entrySet())
                if (name.equalsIgnoreCase(header.getKey()))
                    return header.getValue().get(0);
            return null;
        }
    }
}
