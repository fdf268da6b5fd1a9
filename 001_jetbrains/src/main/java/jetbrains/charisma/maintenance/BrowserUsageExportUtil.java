/*
 * Streams user-agent entities to the HTTP response as a downloadable UTF-8 CSV, with one row per
 * entity whose content UserAgentImpl writes. It also supplies the quoting helpers for CSV fields.
 * The export runs inside a transient store session, which it finishes only if it opened that
 * session itself.
 */
package jetbrains.charisma.maintenance;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletResponse;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.cache.CacheControlUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.runtime.response.ResponseAction;

public class BrowserUsageExportUtil {

  public static ResponseAction export(Iterable<Entity> userAgents) {
    return new ResponseAction() {

      public void doAction(HttpServletResponse response) throws IOException {
        // Captured before the session begins, so the finally block commits or aborts only a
        // session this call opened and leaves an enclosing caller's session alone.
        boolean noTransientSession = DnqUtils.getCurrentTransientSession() == null;
        TransientStoreSession transientSession = DnqUtils.beginTransientSession();
        // Stays true unless every row is written and the writer is closed, so any exception ends
        // an owned session with abort.
        boolean wasException = true;
        try {
          response.setContentType("text/csv");
          response.setCharacterEncoding("UTF-8");
          CacheControlUtil.setNonCacheableHeaders(response);
          response.setHeader("Content-Disposition", "attachment;filename=\"browsers.csv\"");

          PrintWriter pw = new PrintWriter(new BufferedWriter(new OutputStreamWriter(response.getOutputStream(), "UTF-8"), 65536), false);

          for (Entity userAgent : Sequence.fromIterable(userAgents)) {
            UserAgentImpl userAgentImpl = (UserAgentImpl) DnqUtils.getPersistentClassInstance(userAgent, "UserAgent");
            userAgentImpl.append(pw, userAgent);
            pw.append("\r\n");

            // PrintWriter swallows IOExceptions, and checkError flushes and reports them, so a
            // failed write to the client stops the export with a localized error instead of
            // continuing silently.
            if (pw.checkError()) {
              throw new RuntimeException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("BrowserUsageExportUtil.Can_t_flush"));
            }
          }
          pw.close();

          // code executed normally, no exceptions

          wasException = false;
        } finally {
          if (noTransientSession && transientSession.isOpened()) {
            if (wasException) {
              transientSession.abort();
            } else {
              transientSession.commit();
            }
          }
        }
      }

    };
  }

  /**
   * Writes value as one CSV field between double quotes: a"b becomes "a""b", and null or empty
   * gives "".
   */
  public static PrintWriter appendQuoted(PrintWriter writer, String value) {
    writer.append('\"');
    writer.append(quote(value));
    return writer.append('\"');
  }

  private static String quote(String text) {
    if (isEmpty(text)) {
      return "";
    }
    String result = text;
    if (result.indexOf('\"') >= 0) {
      result = result.replaceAll("\"", "\"\"");
    }
    // CRLF pairs inside a value become LF, so they cannot be mistaken for the CRLF row separator
    // that export writes.
    result = result.replaceAll("\r\n", "\n");
    return result;
  }

  public static boolean isEmpty(String str) {
    return str == null || str.length() == 0;
  }

}
