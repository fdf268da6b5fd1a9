/*
 * Counts the entities in an iterable as cheaply as it can, keeping counts of entity iterables in
 * one static cache keyed by each iterable's handle. count and getSize both convert their input
 * with QueryOperations.toEntityIterable, read the cache through tryKey and store results through
 * cacheObject, and both of those lock on the cache object. Plain collections are measured by
 * size(), and anything else is walked. Entries older than ten seconds are treated as absent, and
 * the attempts and hits counters feed hitRate.
 */
package jetbrains.charisma.cache;

import jetbrains.exodus.core.dataStructures.ObjectCache;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityIterable;

import java.util.Collection;

import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SizeUtil {
  /**
   * Capacity is the maximum heap shifted right by 18 bits, that is, divided by 262144; a 1 GiB
   * heap (1073741824 bytes) gives 4096 entries.
   */
  private static final ObjectCache<Object, SizeUtil.CacheEntry> cache = new ObjectCache<Object, CacheEntry>((int) (Runtime.getRuntime().maxMemory() >> 18));
  private static long attempts;
  private static long hits;

  public static int count() {
    return cache.count();
  }
  public static double hitRate() {
    // Gives 0.0 before any lookup has happened; attempts is raised in tryKey, hits in count and
    // getSize.
    return (double) (attempts > 0 ? hits / (double) attempts : 0.0);
  }
  /**
   * Returns the cheap count when the store can give one; otherwise returns -atLeast as a marker
   * when more than atLeast elements exist, else the exact size. For example, with atLeast 100, 150
   * elements and no cheap count, the result is -100.
   */
  public static int getSizeAtLeast(Iterable<Entity> it, int atLeast) {
    int result = count(it);
    if (result == -1) {
      // Skipping atLeast elements and testing for a remaining one checks for at least atLeast+1
      // elements without walking the whole sequence.
      if (Sequence.fromIterable(it).skip(atLeast).isNotEmpty()) {
        // more than at least 
        result = -atLeast;
      } else {
        result = getSize(it);
      }
    }
    return result;
  }
  /**
   * A null input counts as 0. For entity iterables, -1 means the store can't count cheaply; that
   * value is returned uncached, so callers such as getSizeAtLeast must handle it.
   */
  public static int count(Iterable<Entity> it) {
    if (it == null) {
      return 0;
    }
    it = QueryOperations.toEntityIterable(it);
    if (it instanceof EntityIterable) {
      EntityIterable entityIterable = (EntityIterable) it;
      Object identity = getIdentity(entityIterable);
      CacheEntry cached = tryKey(identity);
      // A null here covers both a missing entry and an outdated one.
      if (cached == null) {
        int result = (int) entityIterable.count();
        if (result != -1) {
          cacheObject(identity, result);
          hits++;
        }
        return result;
      } else {
        hits++;
        return cached.getValue();
      }
    } else if (it instanceof Collection) {
      return ((Collection) it).size();
    }
    if (log.isWarnEnabled()) {
      log.warn("Brute force calculation of count!", new Exception());
    }
    // The last resort walks the whole iterable, after logging a warning that carries a stack trace
    // of the caller.
    return Sequence.fromIterable(it).count();
  }
  /**
   * Always yields a real size. A cached value is used only when it is non-negative; otherwise
   * count() is tried, size() is used when count() reports a negative value, and the result is
   * cached either way.
   */
  public static int getSize(Iterable<Entity> it) {
    if (it == null) {
      return 0;
    }
    it = QueryOperations.toEntityIterable(it);
    if (it instanceof EntityIterable) {
      EntityIterable entityIterable = (EntityIterable) it;
      Object identity = getIdentity(entityIterable);
      CacheEntry cached = tryKey(identity);
      if ((cached != null) && cached.value >= 0) {
        hits++;
        return cached.getValue();
      } else {
        int result = (int) entityIterable.count();
        if (result < 0) {
          result = (int) entityIterable.size();
        } else {
          hits++;
        }
        cacheObject(identity, result);
        return result;
      }
    } else if (it instanceof Collection) {
      return ((Collection) it).size();
    }
    return Sequence.fromIterable(it).count();
  }
  private static Object getIdentity(EntityIterable it) {
    return it.getHandle();
  }
  private static SizeUtil.CacheEntry tryKey(Object identity) {
    synchronized (cache) {
      attempts++;
      CacheEntry result = cache.tryKey(identity);
      // An outdated entry stays in the cache until cacheObject overwrites it; it is just reported
      // as a miss.
      if ((result == null) || result.isOutdated()) {
        return null;
      }
      return result;
    }
  }
  /**
   * An existing entry is updated in place, which also resets its timestamp, instead of being
   * replaced.
   */
  private static void cacheObject(Object identity, int value) {
    synchronized (cache) {
      SizeUtil.CacheEntry prev = cache.tryKey(identity);
      if (prev == null) {
        cache.cacheObject(identity, new CacheEntry(value));
      } else {
        prev.update(value);
      }
    }
  }
  protected static Log log = LogFactory.getLog(SizeUtil.class);
  private static class CacheEntry {
    public CacheEntry(int value) {
      update(value);
    }
    public boolean isOutdated() {
      // An entry born at time t is still fresh at t+10000 ms and outdated from t+10001 ms.
      return System.currentTimeMillis() - born > MIN_LIFETIME;
    }
    public void update(int value) {
      this.value = value;
      this.born = System.currentTimeMillis();
    }
    private long born;
    private int value;
    private static final long MIN_LIFETIME = 10 * 1000;
    private int getValue() {
      return value;
    }
  }
}
