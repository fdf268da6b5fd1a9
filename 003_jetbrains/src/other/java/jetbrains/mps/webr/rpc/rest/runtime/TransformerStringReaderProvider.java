/*
 * Chooses a string reader by the name in a parameter's Transformer annotation.
 * setTransformerStringReaders registers the readers by name, and getStringReader returns the one
 * matching the annotation, whatever the target type.
 */
package jetbrains.mps.webr.rpc.rest.runtime;

import com.sun.jersey.spi.StringReader;
import com.sun.jersey.spi.StringReaderProvider;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;

public class TransformerStringReaderProvider<T> implements StringReaderProvider<T> {
  private Map<String, StringReader> stringReaders = MapSequence.fromMap(new HashMap<String, StringReader>());

  public void setTransformerStringReaders(List<TransformerStringReader> transformerStringReaders) {
    for (TransformerStringReader reader : ListSequence.fromList(transformerStringReaders)) {
      // A later reader with the same name replaces the earlier one in the map.
      MapSequence.fromMap(stringReaders).put(reader.getName(), reader);
    }
  }

  public StringReader<T> getStringReader(Class<?> type, Type genericType, Annotation[] annotations) {
    String transformerName = null;
    // More than one Transformer annotation is rejected; with none, the lookup runs with a null
    // name.
    for (Annotation annotation : annotations) {
      if (annotation instanceof Transformer) {
        if (transformerName != null)
          throw new RuntimeException("Duplicate Transformer annotation for " + type.toString());
        transformerName = ((Transformer) annotation).value();
      }
    }
    return MapSequence.fromMap(stringReaders).get(transformerName);
  }
}
