/*
 * Abstract base combining Jersey's StringReaderProvider contract with this package's Provider
 * type.
 */
package jetbrains.mps.webr.rpc.rest.runtime;

import com.sun.jersey.spi.StringReaderProvider;

public abstract class BaseStringReaderProvider<T> implements StringReaderProvider<T>, Provider {
  public BaseStringReaderProvider() {
  }
}
