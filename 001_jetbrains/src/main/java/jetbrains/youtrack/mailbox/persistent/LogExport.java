/*
 * Response action that sends a file from disk as a UTF-8 attachment named mailbox.log, with
 * caching turned off. Subclasses must implement process, but doAction streams the file bytes
 * directly and does not call it.
 */
package jetbrains.youtrack.mailbox.persistent;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletResponse;

import jetbrains.mps.webr.runtime.cache.CacheControlUtil;

import org.apache.commons.io.IOUtils;

import webr.framework.runtime.response.ResponseAction;

public class LogExport {

  static public abstract class ResponseAxion implements ResponseAction {

    private String fileName;

    public ResponseAxion(String fileName) {
      this.fileName = fileName;
    }

    public void doAction(HttpServletResponse res) throws IOException {
      res.setContentType("plain/text");
      res.setCharacterEncoding("UTF-8");
      CacheControlUtil.setNonCacheableHeaders(res);
      res.setHeader("Content-Disposition", "attachment;filename=\"mailbox.log\"");

      // Try-with-resources closes the file stream even if the copy fails, and a missing file
      // surfaces as FileNotFoundException to the caller.
      try (FileInputStream in = new FileInputStream(fileName)) {
        IOUtils.copy(in, res.getOutputStream());
      }
    }

    protected abstract void process(final PrintWriter pw) throws IOException;

  }

}
