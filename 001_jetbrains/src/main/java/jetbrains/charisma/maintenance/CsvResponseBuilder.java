/*
 * Turns a caller-supplied print callback into a ResponseAction that streams text to the client as
 * a downloadable attachment. Chained setters configure content type, encoding, file name and
 * buffer size.
 */
package jetbrains.charisma.maintenance;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletResponse;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.runtime.cache.CacheControlUtil;

import webr.framework.runtime.response.ResponseAction;

public class CsvResponseBuilder {
  private String contentType = "text/csv";
  private String characterEncoding = "UTF-8";
  private String fileName;
  private int bufferSize = 64 * 1024; // 64K


  /**
   * The action reads the fields only when doAction runs, so setter calls made after build still
   * change the response.
   */
  public ResponseAction build(final _FunctionTypes._void_P1_E0<? super PrintWriter> print) {
    return new ResponseAction() {
      @Override
      public void doAction(HttpServletResponse resp) throws IOException {
        resp.setContentType(contentType);
        resp.setCharacterEncoding(characterEncoding);
        CacheControlUtil.setNonCacheableHeaders(resp);
        // If fileName was never set, string concatenation writes filename="null".
        resp.setHeader("Content-Disposition", "attachment;filename=\"" + fileName + "\"");
        // write the body in the encoding announced to the client
        PrintWriter pw = new PrintWriter(new BufferedWriter(new OutputStreamWriter(resp.getOutputStream(), resp.getCharacterEncoding()), bufferSize), false);
        print.invoke(pw);
        // Closing flushes the buffer of up to bufferSize chars (65536 by default) to the client
        // and also closes the servlet output stream.
        pw.close();
      }
    };
  }

  /**
   * Each setter returns this so calls can be chained before build.
   */
  public CsvResponseBuilder contentType(String type) {
    contentType = type;
    return this;
  }

  public CsvResponseBuilder characterEncoding(String encoding) {
    characterEncoding = encoding;
    return this;
  }

  public CsvResponseBuilder fileName(String name) {
    fileName = name;
    return this;
  }

  public CsvResponseBuilder bufferSize(int size) {
    bufferSize = size;
    return this;
  }
}
