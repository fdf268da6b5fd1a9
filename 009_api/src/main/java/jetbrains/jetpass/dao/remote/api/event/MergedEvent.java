/*
 * Combines two events about the same target into one event, so that several raw events can be
 * reported as one. Target and author data always come from the base event. The changes are the
 * base event's changes followed by the merged event's changes. The timestamp is the later of the
 * two, and the type follows a small merge table in getType. JoinIterator joins the two change
 * lists lazily, and it does not ask for either iterator until it is first needed.
 */
package jetbrains.jetpass.dao.remote.api.event;

import java.util.Calendar;
import java.util.Iterator;

import jetbrains.jetpass.api.event.Change;
import jetbrains.jetpass.api.event.Event;

public class MergedEvent implements Event {

    private final Event base;

    private final Event merged;

    public MergedEvent(Event base, Event merged) {
        this.base = base;
        this.merged = merged;
    }

    @Override
    public String getTargetId() {
        return base.getTargetId();
    }

    @Override
    public String getTargetType() {
        return base.getTargetType();
    }

    @Override
    public String getTargetPresentation() {
        return base.getTargetPresentation();
    }

    /**
     * Each call to iterator() builds a new JoinIterator, so the result can be walked more than
     * once as long as both underlying Iterables allow it. The casts to Iterable<Change> are
     * unchecked.
     */
    @Override
    public Iterable<? extends Change> getChanges() {
        return new Iterable<Change>() {
            @Override
            public Iterator<Change> iterator() {
                return new JoinIterator<Change>((Iterable<Change>) base.getChanges(), (Iterable<Change>) merged.getChanges());
            }
        };
    }

    @Override
    public String getType() {
        // Merge table, traced: UPDATE then REMOVE gives REMOVE, and UPDATE then CREATE gives
        // CREATE. REMOVE then anything gives REMOVE. CREATE then REMOVE gives REMOVE, and CREATE
        // then UPDATE falls out of the switch and gives CREATE.
        Type baseType = Type.fromString(base.getType());
        Type mergedType = Type.fromString(merged.getType());
        switch (baseType) {
            case UPDATE:
                return mergedType.getName();
            case REMOVE:
                return baseType.getName();
            case CREATE:
                if (mergedType == Type.REMOVE) {
                    return mergedType.getName();
                }
        }
        return baseType.getName();
    }

    public Calendar getTimestamp() {
        final Calendar baseDate = base.getTimestamp();
        final Calendar mergedDate = merged.getTimestamp();
        // If the two timestamps are equal, before() is false, so the merged event's timestamp is
        // returned.
        return mergedDate.before(baseDate) ? baseDate : mergedDate;
    }

    @Override
    public String getAuthor() {
        return base.getAuthor();
    }

    @Override
    public String getAuthorPresentation() {
        return base.getAuthorPresentation();
    }

    @Override
    public String getAuthorType() {
        return base.getAuthorType();
    }

    @Override
    public String getId() {
        // A merged event has no single id of its own, so this returns null.
        return null;
    }

    /**
     * Reads all elements of the first Iterable and then all of the second. Each underlying
     * iterator is created only on first access.
     */
    private static class JoinIterator<T> implements Iterator<T> {

        private final Iterable<T> first;
        private final Iterable<T> second;
        private Iterator<T> firstIterator;
        private Iterator<T> secondIterator;

        private JoinIterator(Iterable<T> first, Iterable<T> second) {
            this.first = first;
            this.second = second;
        }

        @Override
        public boolean hasNext() {
            return iter1().hasNext() || iter2().hasNext();
        }

        @Override
        public T next() {
            // Once both iterators are exhausted, this falls through to the second iterator's
            // next(), so the exception comes from that iterator.
            return iter1().hasNext() ? iter1().next() : iter2().next();
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }

        private Iterator<T> iter1() {
            if (firstIterator == null) {
                firstIterator = first.iterator();
            }
            return firstIterator;
        }

        private Iterator<T> iter2() {
            if (secondIterator == null) {
                secondIterator = second.iterator();
            }
            return secondIterator;
        }
    }
}
