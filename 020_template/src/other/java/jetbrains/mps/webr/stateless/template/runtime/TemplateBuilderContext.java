/*
 * Writes template output straight to a writer instead of keeping it, and tracks indentation and
 * time since creation. It also carries separate JS and CSS DependencyCollections, so dependency
 * caches can skip names already emitted for this output.
 */
package jetbrains.mps.webr.stateless.template.runtime;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

import jetbrains.mps.webr.stateless.template.dependency.DependencyCollection;

import webr.framework.textBuilder.WebrBuffer;

public class TemplateBuilderContext extends WebrBuffer {
  private Writer out;
  private long created;
  private DependencyCollection jsDependencyCollection = new DependencyCollection();
  private DependencyCollection cssDependencyCollection = new DependencyCollection();

  /*package*/ TemplateBuilderContext(OutputStream outputStream) {
    try {
      // Buffered, so text reaches the stream only on flush or close.
      this.out = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
      this.created = System.nanoTime();
    } catch (UnsupportedEncodingException e) {
      // UTF-8 is a charset every JVM must support, so this branch is not expected to run.
      throw new RuntimeException(e);
    }
  }

  /*package*/ TemplateBuilderContext(Writer writer) {
    this.out = writer;
    this.created = System.nanoTime();
  }

  /*package*/ void close() throws IOException {
    this.out.close();
  }

  public long getTimeSpent() {
    return System.nanoTime() - created;
  }

  public void flush() throws IOException {
    out.flush();
  }

  public void append(String s) {
    write(s);
  }

  public void append(int i) {
    write(String.valueOf(i));
  }

  public void appendNewLine() {
    write("\n");
  }

  public void appendIndent() {
    // SPACES and indent come from WebrBuffer. Calls to increaseIndent and decreaseIndent must stay
    // balanced so that indent remains a valid index into SPACES.
    append(SPACES[indent]);
  }

  public void increaseIndent() {
    indent++;
  }

  public void decreaseIndent() {
    indent--;
  }

  /**
   * Output goes to the writer and is not retained, so it cannot be copied out or measured.
   */
  public void flushTo(Writer writer) {
    throw new UnsupportedOperationException();
  }

  public int getSize() {
    throw new UnsupportedOperationException();
  }

  public DependencyCollection getCssDependencyCollection() {
    return cssDependencyCollection;
  }

  public DependencyCollection getJsDependencyCollection() {
    return this.jsDependencyCollection;
  }

  private void write(String s) {
    try {
      this.out.write(s, 0, s.length());
    } catch (IOException e) {
      // Write failures surface as an unchecked RuntimeException that wraps the IOException.
      throw new RuntimeException(e);
    }
  }
}
