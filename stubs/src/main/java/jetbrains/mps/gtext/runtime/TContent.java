// Stand-in for the code generator's runtime (not the original library): a named content block of a
// text builder and its buffer.
package jetbrains.mps.gtext.runtime;

public class TContent {
  private final String name;
  private final TBuffer buf;

  public TContent(String name, TBuffer buf) {
    this.name = name;
    this.buf = buf;
  }

  public String getName() {
    return name;
  }

  public TBuffer getBuf() {
    return buf;
  }
}
