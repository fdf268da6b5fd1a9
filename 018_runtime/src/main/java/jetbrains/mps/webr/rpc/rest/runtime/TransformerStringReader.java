/*
 * Base for string readers that carry a name; TransformerStringReaderProvider uses that name as its
 * lookup key.
 */
package jetbrains.mps.webr.rpc.rest.runtime;

import com.sun.jersey.spi.StringReader;

public abstract class TransformerStringReader<T> implements StringReader<T> {
  private String name;

  public TransformerStringReader(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }
}
