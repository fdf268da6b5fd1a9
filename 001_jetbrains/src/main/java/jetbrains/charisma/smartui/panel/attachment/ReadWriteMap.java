/*
 * A TreeMap guarded by one ReentrantReadWriteLock: get calls hold the read lock and can overlap,
 * while put holds the write lock and excludes readers and other writers. No comparator is given,
 * so keys use natural ordering and must be mutually comparable.
 */
package jetbrains.charisma.smartui.panel.attachment;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import jetbrains.mps.internal.collections.runtime.MapSequence;

public class ReadWriteMap<Param, Obj> {

    private final Map<Param, Obj> map;
    private final ReentrantReadWriteLock readWriteLock;
    private final Lock readLock;
    private final Lock writeLock;

    public ReadWriteMap() {
        map = new TreeMap<Param, Obj>();
        readWriteLock = new ReentrantReadWriteLock();
        readLock = readWriteLock.readLock();
        writeLock = readWriteLock.writeLock();
    }

    /**
     * Replaces any value already stored under an equal key.
     */
    public void put(Param param, Obj obj) {
        try {
            writeLock.lock();
            MapSequence.fromMap(map).put(param, obj);
        } finally {
            writeLock.unlock();
        }
    }

    public Obj get(Param param) {
        try {
            readLock.lock();
            return MapSequence.fromMap(map).get(param);
        } finally {
            readLock.unlock();
        }
    }
}
