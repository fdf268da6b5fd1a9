/*
 * Chooses a string reader by name. Readers passed to setTransformerStringReaders are stored under
 * their names, and a parameter's Transformer annotation value selects one of them.
 */
package jetbrains.mps.webr.rpc.rest.runtime;

import com.sun.jersey.spi.StringReader;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;

public class TransformerStringReaderProvider<T> extends BaseStringReaderProvider<T> {
  private Map<String, StringReader> stringReaders = MapSequence.fromMap(new HashMap<String, StringReader>());

  public void setTransformerStringReaders(List<TransformerStringReader> transformerStringReaders) {
    for (TransformerStringReader reader : ListSequence.fromList(transformerStringReaders)) {
      // A later reader with the same name replaces the earlier one.
      MapSequence.fromMap(stringReaders).put(reader.getName(), reader);
    }
  }

  public StringReader<T> getStringReader(Class<?> type, Type genericType, Annotation[] annotations) {
    String transformerName = null;
    for (Annotation annotation : annotations) {
      if (annotation instanceof Transformer) {
        // Two Transformer annotations on one parameter are rejected instead of silently picking
        // one.
        if (transformerName != null) {
          throw new RuntimeException("Duplicate Transformer annotation for " + type.toString());
        }
        transformerName = castAs(annotation, Transformer.class).value();
      }
    }
    // With no Transformer annotation the name stays null, so null is returned unless a reader was
    // registered under a null name.
    return MapSequence.fromMap(stringReaders).get(transformerName);
  }

  private static <T> T castAs(Object o, Class<T> type) {
    return (type.isInstance(o) ?
      (T) o :
      null
    );
  }
}
