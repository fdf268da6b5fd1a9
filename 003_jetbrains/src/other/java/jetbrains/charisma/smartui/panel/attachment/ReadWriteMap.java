/*
 * Map guarded by a read-write lock. put takes the exclusive write lock and get the shared read
 * lock, so readers run concurrently while a writer excludes everyone else.
 */
package jetbrains.charisma.smartui.panel.attachment;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import jetbrains.mps.internal.collections.runtime.MapSequence;

public class ReadWriteMap<Param, Obj> {
  /**
   * The TreeMap has no comparator, so keys must be mutually Comparable, and a null key makes put
   * and get throw.
   */
  private final Map<Param, Obj> map = new TreeMap<Param, Obj>();
  private final ReentrantReadWriteLock readWriteLock = new ReentrantReadWriteLock();
  private final Lock readLock = readWriteLock.readLock();
  private final Lock writeLock = readWriteLock.writeLock();

  public void put(Param key, Obj value) {
    try {
      writeLock.lock();
      MapSequence.fromMap(map).put(key, value);
    } finally {
      writeLock.unlock();
    }
  }

  public Obj get(Param key) {
    try {
      readLock.lock();
      return MapSequence.fromMap(map).get(key);
    } finally {
      readLock.unlock();
    }
  }
}
