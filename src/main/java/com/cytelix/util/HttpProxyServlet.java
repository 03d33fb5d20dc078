package com.cytelix.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.Socket;
import java.net.URL;
import java.util.Enumeration;
import java.util.StringTokenizer;

import javax.servlet.GenericServlet;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This servlet proxies some parts of the request to the site proxed to.
 *
 */
public class HttpProxyServlet extends HttpServlet {
   protected String prefixPath;  // The site we are reading from.

   /**
    * Sets the local variable prefixPath to whatever the parameter redirectURL is.
    */
   public void init() {
      prefixPath = getInitParameter("redirectURL");
      if (prefixPath != null && prefixPath.endsWith("/")) {// Removes trailing slash.
         prefixPath = prefixPath.substring(0, prefixPath.length()-1);
      }
   }

   /**
    * The service method reads the fields of the inbound request and uses them to build
    * a URL on the proxed server. The request is forwarded there, and the returned
    * status, headers and content are written to the response.
    *
    * @param req    The HTTP request.
    * @param res    The HTTP response.
    *
    * @throws IOException		If something goes wrong.
    * @throws ServletException	If something goes wrong.
    */
   public void service(HttpServletRequest req, HttpServletResponse res)
      throws ServletException, IOException {
      String fullURI = null;
      byte [] buf = new byte[4096];
      String requestURI;

	   // Get the request path. If the request was included from
    	// another servlet, then we use the included uri to get the right path.
      if ((requestURI = (String)req.getAttribute
         ("javax.servlet.include.request_uri")) == null) {
         requestURI = req.getRequestURI();
      }

      // Is there a site prefix to prepend to the path?
      if (prefixPath == null) {
         // No, use the request URI as it is.
         if (req.getQueryString() != null) {
            fullURI = ""+requestURI+"?"+req.getQueryString();
         } else {
            fullURI = requestURI;
         }
      } else {	// Yes, prepend the configured site.
         if (req.getQueryString() != null) {
            fullURI = prefixPath+requestURI+"?"+req.getQueryString();
         } else {
            fullURI = prefixPath+requestURI;
         }
      }

      // make https://.... a http://...
      if (fullURI.startsWith("https")) {
         fullURI = "http"+fullURI.substring(5);
      }

      System.out.println("fullURI: " + fullURI);

      java.net.URL url = new java.net.URL(fullURI);
      String host = url.getHost();
      int port = url.getPort();
      if (port == -1) port = 80;
      Socket socket = new Socket(host, port);

      // Setup a streams to the proxed site (server).
      BufferedOutputStream bufferedOutput = new BufferedOutputStream(
            socket.getOutputStream());
      PrintStream printStream = new PrintStream(bufferedOutput);

      DataInputStream inputStream = new DataInputStream(
            new BufferedInputStream(socket.getInputStream(), 100));

      String httpMethod = req.getMethod();
      String urlFile = url.getFile();

      String httpProtocol = req.getProtocol();
      if (httpProtocol.equals("HTTP/1.1")) {
         httpProtocol = "HTTP/1.0";
      }

      // Construct and write the HTTP query to the server.
      String httpQuery = ""+httpMethod +" "+urlFile +" "+httpProtocol;
      System.out.println("httpQuery: " + httpQuery);
      printStream.print(httpQuery);
      eol(printStream);   // Stands for end-of-line and writes the end-of-line.

      // Add an authorization header unless the client already sent one.
      boolean addAuthorization = true;

      // Pass along the request headers, changing the host, and noting
      // whether the client sent its own authorization header.
      Enumeration headers = req.getHeaderNames();
      while (headers.hasMoreElements()) {
         String hField = (String)headers.nextElement();
         String hValue = req.getHeader(hField);

         // Stop at the first header without a value.
         if (hValue == null) {
            break;
         }
         if (hField.equalsIgnoreCase("host")) {
            hValue = host;
         } else if (hField.equalsIgnoreCase("authorization")) {
            addAuthorization = false;
         }
         // Do not print the "connection: keep-alive" Header!
         if (hField.equalsIgnoreCase("connection") &&
            hValue.equalsIgnoreCase("keep-alive")) {
            continue;
         }
         printStream.print(""+hField +": "+hValue);
         eol(printStream);
      }

      // Get the authorization token, if any.
      String credentials = credentials(req);
      if (addAuthorization && (credentials != null) ) {
         printStream.print("authorization: Basic "+credentials);
         eol(printStream);
      }

      // Write end-of-header.
      eol(printStream);

      // If this is POST, pass along the message content.
      if (httpMethod.equals("POST")) {
         ServletInputStream postInput = req.getInputStream();

         int contentLength = req.getContentLength();
         if (contentLength > 0) {
            int bytesRead;
            while (contentLength > 0) {
               bytesRead = postInput.read(buf);
               if (bytesRead < 0)
                  break;
               bufferedOutput.write(buf, 0, bytesRead);
               contentLength -= bytesRead;
            }
         }
      }

      bufferedOutput.flush();

      // Now we want to get the output from the proxied site so that we can sent
      // it all to the user.
      ServletOutputStream outputStream = res.getOutputStream();

      String line = inputStream.readLine();
      if (line != null) {
         // Get the return status and set it before writing to the response stream.
         String[] statuses = splitString(line, " ");
         try {
            int statusCode = Integer.parseInt(statuses[1]);
            String statusMsg = "";
            for (int i=2; i<statuses.length; i++) {
               statusMsg += (i > 2 ? " " : "") + statuses[i];
            }
            res.setStatus(statusCode, statusMsg);
         } catch (Exception exc) {
            res.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "server error");
         }
         // Get one header per line from the stream and write the appropriate header
         // to the output stream from the proxied site. Note that the connection header
         // is skipped because the connection is transient.
         while ((line=inputStream.readLine()) != null && line.length() > 0) {
            int colon = line.indexOf(':');
            if (colon < 0)
               continue;
            String[] header = { line.substring(0, colon), line.substring(colon + 1) };
            header[0] = header[0].trim();
            header[1] = header[1].trim();
            if (!header[0].equalsIgnoreCase("connection"))
               res.addHeader(header[0], header[1]);
         }
      }

      // Write all data returned from the proxied site to the output stream,
      // i.e. to the browser displaying it.
      int numRead;
      while (true) {
         try {
            if ((numRead = inputStream.read(buf, 0, buf.length)) < 0)
               break;
         } catch (IOException ioExc) {
            break;
         }
         outputStream.write(buf, 0, numRead);
      }

      try {
         inputStream.close();
      } catch (IOException ioExc) {}
   }

   protected String credentials(HttpServletRequest req) {
      return null;
   }

   private void eol(PrintStream ps) {
      ps.write(13);
      ps.write(10);
   }

   /**
    * This method uses a StringTokenizer to split a string by the parameter token.
    * The string is split and stored in an array, which the method returns.
    */
   private String[] splitString(String in, String token) {
      StringTokenizer st = new StringTokenizer (in, token);
      String [] as = new String[st.countTokens()];
      for (int i=0; i < as.length; i++) {
         as[i] = st.nextToken();
      }
      return as;
   }
}
