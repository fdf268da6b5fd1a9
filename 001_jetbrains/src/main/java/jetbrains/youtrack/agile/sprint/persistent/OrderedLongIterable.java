/*
 * Exposes ids decoded lazily from a stream as an Iterable of Long, reading until the decoder
 * returns -1. All iterators share one stream, so a later iterator resumes where an earlier one
 * stopped.
 */
package jetbrains.youtrack.agile.sprint.persistent;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Iterator;

import jetbrains.charisma.misc.EntityIdsSerializer;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

public class OrderedLongIterable implements Iterable<Long> {

  private InputStream is;

  public OrderedLongIterable(InputStream order) {
    is = order;
  }

  @Override
  public Iterator<Long> iterator() {
    // A null stream yields an empty iterator.
    return is == null ? Collections.<Long>emptyList().iterator() : new Iterator<Long>() {
      private long next;
      @Override
      public boolean hasNext() {
        try {
          // Each call consumes and caches one id, so hasNext must precede every next, and calling
          // it twice skips an id.
          return (next = EntityIdsSerializer.deserializeId(is)) != -1;
        } catch (IOException e) {
          throw new RuntimeException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("OrderedLongIterable.Error_while_decoding_issues_order"), e);
        }
      }
      @Override
      public Long next() {
        // Returns the cached id without reading; before any hasNext it is 0.
        return next;
      }
      @Override
      public void remove() {
        throw new UnsupportedOperationException();
      }
    };
  }
}
