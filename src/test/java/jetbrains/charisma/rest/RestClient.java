/*
 * HTTP client the tests use to call the running program through connections from
 * ProgramServer.get. An instance keeps the cookies the server sets and an optional Authorization
 * value, sends both on every call and leaves the last status code in a public field. signIn, basic
 * and anonymous build the three kinds of client. The static call, read and ok methods use none of
 * that state: they always send root's basic credentials and return either the connection or the
 * answer's text.
 */
package jetbrains.charisma.rest;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import jetbrains.charisma.standalone.ProgramServer;

import org.junit.Assert;

/**
 * A REST client of the started program: signed in through /rest/user/login and its cookie, or with
 * basic credentials. Test helper.
 */
public class RestClient {
  /**
   * Insertion order keeps the Cookie header stable; a later Set-Cookie with the same name replaces
   * the stored value.
   */
  private final Map<String, String> cookies = new LinkedHashMap<String, String>();
  /**
   * Sent as the Authorization header exactly as given; it stays null for cookie clients and
   * anonymous ones.
   */
  private String authorization;
  /**
   * Overwritten by every call, so it must be read right after the call it belongs to.
   */
  public int status;

  /**
   * Signs in through POST /rest/user/login; later calls carry the session cookie it sets.
   */
  public static RestClient signIn(String login, String password) throws Exception {
    RestClient client = new RestClient();
    // The answer must be exactly the login element with ok, and the session cookie must have been
    // set; otherwise the test fails at sign-in.
    Assert.assertEquals("<login>ok</login>", client.call("POST", "/rest/user/login?login=" + enc(login) + "&password=" + enc(password), null, null));
    Assert.assertTrue(client.cookies.containsKey("JSESSIONID"));
    return client;
  }

  /**
   * Calls made with basic credentials.
   */
  public static RestClient basic(String authorization) {
    RestClient client = new RestClient();
    client.authorization = authorization;
    return client;
  }

  public static RestClient anonymous() {
    return new RestClient();
  }

  /**
   * GET answered with 200 in the given type (application/xml unless named).
   */
  public String get(String path, String... accept) throws Exception {
    String body = call("GET", path, null, null, accept);
    // The failure message carries the path and the body, so a refused GET shows the server's error
    // text.
    Assert.assertEquals(path + ": " + body, 200, status);
    return body;
  }

  /**
   * A call with an optional body (its content type first); returns the answer's text, its status
   * in {@link #status}.
   */
  public String call(String method, String path, String contentType, byte[] body, String... accept) throws Exception {
    HttpURLConnection connection = ProgramServer.get(path);
    connection.setRequestMethod(method);
    // Only the first accept value is used; with none given, XML is asked for.
    connection.setRequestProperty("Accept", accept.length > 0 ? accept[0] : "application/xml");
    StringBuilder cookie = new StringBuilder();
    for (Map.Entry<String, String> each : cookies.entrySet()) {
      // Joins the stored cookies as name=value pairs separated by "; ", with no separator before
      // the first pair.
      cookie.append(cookie.length() == 0 ? "" : "; ").append(each.getKey()).append('=').append(each.getValue());
    }
    if (cookie.length() > 0) {
      connection.setRequestProperty("Cookie", cookie.toString());
    }
    if (authorization != null) {
      connection.setRequestProperty("Authorization", authorization);
    }
    // The body has to be written before getResponseCode, which sends the request.
    if (body != null) {
      connection.setDoOutput(true);
      connection.setRequestProperty("Content-Type", contentType);
      connection.getOutputStream().write(body);
    }
    // getResponseCode sends the request and reads the status; the headers and the body are read
    // after it.
    status = connection.getResponseCode();
    List<String> set = connection.getHeaderFields().get("Set-Cookie");
    if (set != null) {
      for (String each : set) {
        // Keeps only the name=value part before the first ';' and drops attributes such as Path.
        // The split limit of 2 keeps any '=' inside the value.
        String[] pair = each.split(";")[0].split("=", 2);
        cookies.put(pair[0], pair[1]);
      }
    }
    // For a status of 400 or above the body is read from the error stream, because getInputStream
    // throws for such codes.
    InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
    if (in == null) {
      return "";
    }
    // The \A delimiter makes the whole stream one token, so next() returns the full text. An empty
    // stream has no token, hence the hasNext check.
    Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
    return scanner.hasNext() ? scanner.next() : "";
  }

  /**
   * POST of one file as multipart/form-data, as a browser's upload form sends it.
   */
  public String upload(String path, String fileName, byte[] content, String... accept) throws Exception {
    // The boundary is built from nanoTime, so it changes from call to call.
    String boundary = "----rest" + System.nanoTime();
    java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
    // A single part named file, carrying the file name and a text/plain type; its headers end with
    // a blank line before the content.
    body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName + "\"\r\nContent-Type: text/plain\r\n\r\n").getBytes("UTF-8"));
    body.write(content);
    // The closing delimiter is the boundary followed by "--" after a line break.
    body.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
    return call("POST", path, "multipart/form-data; boundary=" + boundary, body.toByteArray(), accept);
  }

  /**
   * A call of root's with basic credentials and an optional XML body.
   */
  public static HttpURLConnection call(String method, String path, String xml) throws Exception {
    HttpURLConnection connection = ProgramServer.get(path, ProgramServer.ROOT);
    connection.setRequestMethod(method);
    if (xml != null) {
      connection.setRequestProperty("Content-Type", "application/xml");
      connection.setDoOutput(true);
      connection.getOutputStream().write(xml.getBytes("UTF-8"));
    }
    // Forces the request to be sent, so the caller gets a connection whose status and streams can
    // be read.
    connection.getResponseCode();
    return connection;
  }

  public static String read(HttpURLConnection connection) throws Exception {
    // Chooses the stream the same way as the instance call; a null stream or an empty body both
    // give "".
    InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
    Scanner scanner = in == null ? null : new Scanner(in, "UTF-8").useDelimiter("\\A");
    return scanner == null || !scanner.hasNext() ? "" : scanner.next();
  }

  /**
   * Root's call that must succeed; returns the answer's text.
   */
  public static String ok(String method, String path, String xml) throws Exception {
    HttpURLConnection connection = call(method, path, xml);
    String body = read(connection);
    // Any status below 300 counts as success; the message holds the method, path, code and body.
    Assert.assertTrue(method + " " + path + " " + connection.getResponseCode() + " " + body, connection.getResponseCode() < 300);
    return body;
  }

  public static String enc(String value) throws Exception {
    // Encodes a value for a query string: spaces become '+', and characters such as '#' and ':'
    // are percent-encoded.
    return URLEncoder.encode(value, "UTF-8");
  }
}
