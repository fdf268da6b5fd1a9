/*
 * StringReader that carries the name under which TransformerStringReaderProvider registers it;
 * subclasses supply fromString.
 */
package jetbrains.mps.webr.rpc.rest.runtime;

import com.sun.jersey.spi.StringReader;

public abstract class TransformerStringReader implements StringReader {
  public TransformerStringReader(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  private String name;
}
