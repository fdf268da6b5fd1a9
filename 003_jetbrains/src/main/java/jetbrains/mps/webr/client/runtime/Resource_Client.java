/*
 * Sends GET and POST requests to the current thread's base URL plus a path, using the client set
 * up through HttpClientHandler. Each reply becomes either a body stream or a RuntimeException.
 * Posts that carry files go out as multipart parts, and other posts as form parameters;
 * null-valued arguments are skipped in both. For a non-200 reply, the body is parsed as XML and
 * its root's first text child becomes the exception message, with the HTTP reason phrase as
 * fallback. toMap builds the argument map from name-value pairs.
 */
package jetbrains.mps.webr.client.runtime;

import eu.medsea.mimeutil.MimeUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.jdom.JDOMException;
import org.jdom.Text;
import org.jdom.input.SAXBuilder;

public class Resource_Client {
  /**
   * Socket read timeout in milliseconds (30000 = 30 seconds), set on the thread's shared client
   * before every request.
   */
  private static final int TIMEOUT = 30000;

  public static InputStream doGet(String path, Map<String, Object> args, List<FileValue> files) {
    // getCurrent returns null unless HttpClientHandler.create ran on this thread, so that call is
    // a precondition here.
    String url = HttpClientHandler.getCurrent().url;
    HttpClient client = HttpClientHandler.getCurrent().client;

    client.getParams().setSoTimeout(TIMEOUT);

    GetMethod method = new GetMethod(url + path);
    int code;
    try {
      code = client.executeMethod(method);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }

    return handleRespone(code, method);
  }

  public static InputStream doPost(String path, Map<String, Object> args, List<FileValue> files) {
    String url = HttpClientHandler.getCurrent().url;
    HttpClient client = HttpClientHandler.getCurrent().client;

    client.getParams().setSoTimeout(TIMEOUT);

    PostMethod method = new PostMethod(url + path);
    int code;

    // args must be non-null on both branches below, since its keys are iterated either way.
    try {
      if (files != null && !files.isEmpty()) {
        List<Part> part = new ArrayList<Part>();

        for (String name : args.keySet()) {
          Object value = args.get(name);
          if (value == null) continue;
          part.add(new StringPart(name, value == null ? null : value.toString(), "UTF-8"));
        }

        // Every file goes under the same field name, uploadedFile, with its MIME type guessed from
        // the file name and a null charset.
        for (FileValue fileValue : files) {
          part.add(new FilePart(
            "uploadedFile",
            fileValue.name,
            fileValue.file,
            MimeUtil.getMostSpecificMimeType(MimeUtil.getMimeTypes(fileValue.name)).toString(),
            null));
        }

        method.setRequestEntity(new MultipartRequestEntity(part.toArray(new Part[part.size()]), method.getParams()));
      } else {
        for (String name : args.keySet()) {
          if (name == null || args.get(name) == null) continue;
          method.addParameter(name, args.get(name) == null ? null : args.get(name).toString());
        }
      }

      // Any failure while building or executing the request, including checked IOException, is
      // rethrown wrapped in RuntimeException.
      code = client.executeMethod(method);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }

    return handleRespone(code, method);
  }

  /**
   * Only status 200 counts as success, so other 2xx codes also end in an exception. On success the
   * live response body stream is handed to the caller to read.
   */
  public static InputStream handleRespone(int code, HttpMethod method) {
    if (code == 200) {
      try {
        return method.getResponseBodyAsStream();
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    } else {
      try {
        SAXBuilder builder = new SAXBuilder();
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        // Expects an XML error body whose root's first child is text; for example, <error>Not
        // found</error> gives the message "Not found". A non-text first child ends in
        // ClassCastException instead.
        throw new RuntimeException(((Text)builder.build(method.getResponseBodyAsStream()).getRootElement().getContent(0)).getText());
      } catch (IOException leave) {
        // If the error body cannot be read or parsed, the status line's reason phrase becomes the
        // message.
        throw new RuntimeException(method.getStatusLine().getReasonPhrase());
      } catch (JDOMException leave) {
        throw new RuntimeException(method.getStatusLine().getReasonPhrase());
      }
    }
  }


  /**
   * A null array maps to null; when a name repeats, the last value wins.
   */
  public static Map<String, Object> toMap(NameValue[] nameValues) {
    if (nameValues == null) {
      return null;
    }

    Map<String, Object> res = new HashMap<String, Object>();
    for (NameValue nv : nameValues) {
      res.put(nv.name, nv.value);
    }

    return res;
  }
}
