/*
 * Re-emits a folder's issue sequence with one "moved" issue placed directly after a "leading"
 * issue, or first when there is no leading issue. The iteration also enforces a size limit and
 * saves the ordered count. The inner iterator keeps one look-ahead element in a buffer and drops
 * the moved issue wherever it occurs in the wrapped sequence. Once iteration finishes, hasNext
 * writes the number of emitted issues back to the folder's "numberOfOrdered" property. Each
 * iterator() call starts a fresh pass over the wrapped iterable.
 */
package jetbrains.charisma.smartui.watchFolder;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Iterator;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internationalization.runtime.LocalizationObject;
import jetbrains.mps.webr.runtime.templateComponent.LocalizedLogicException;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.localization.exceptions.LocalizedIllegalStateException;

public class WatchFolderOrderedIssuesIterable implements Iterable<Entity> {
    private Iterable<Entity> wrappedIterable;
    private Entity watchFolder;
    private Entity moved;
    private Entity leading;

    public WatchFolderOrderedIssuesIterable(Iterable wrappedIterable, Entity watchFolder, Entity moved, Entity leading) {
        this.wrappedIterable = wrappedIterable;
        this.watchFolder = watchFolder;
        this.moved = moved;
        this.leading = leading;
    }

    @Override
    public Iterator<Entity> iterator() {
        return new Iter(wrappedIterable.iterator());
    }

    private class Iter implements Iterator<Entity> {
        private Iterator<Entity> wrappedIterator;
        private Entity buffer;
        private int counter = 0;
        /**
         * The stored count plus one reserves room for the moved issue; fillBuffer takes it back
         * off if the moved issue was already among the wrapped issues.
         */
        private int numberOfOrdered = (Integer) PrimitiveAssociationSemantics.get(watchFolder, "numberOfOrdered", Integer.class, null) + 1;
        private boolean done = false;
        private int maxAllowed = (Integer) PrimitiveAssociationSemantics.get((Entity) ServiceLocator.getBean("applicationMetaData"), "maxOrderedIssues", Integer.class, null);

        public Iter(Iterator<Entity> wrappedIterator) {
            this.wrappedIterator = wrappedIterator;
            // With no leading issue the moved one is emitted first; otherwise the buffer is primed
            // with the first wrapped issue.
            if (EntityOperations.equals(leading, null)) {
                buffer = moved;
            } else {
                fillBuffer();
            }
        }


        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }

        @Override
        public Entity next() {
            if (!hasNext()) {
                throw new LocalizedIllegalStateException(new LocalizationObject("WatchFolderOrderedIssuesIterable.No_next_element_is_available", new Object[0]));
            } else if (++counter > maxAllowed) {
                throw new LocalizedLogicException(
                        new LocalizationObject("WatchFolderOrderedIssuesIterable.It_s_only_possible_to_save_order_on_{0}_entities", new Object[]{maxAllowed})
                );
            } else {
                // Reaching the moved issue sets done. Returning the leading issue swaps in the
                // moved one as the next buffered element, so it follows immediately.
                if (EntityOperations.equals(buffer, moved)) {
                    done = true;
                }
                if (EntityOperations.equals(buffer, leading)) {
                    Entity ret = buffer;
                    buffer = moved;
                    return ret;
                } else {
                    Entity ret = buffer;
                    fillBuffer();
                    return ret;
                }
            }
        }

        @Override
        public boolean hasNext() {
            // An empty buffer before the moved issue was emitted means the wrapped issues ran out
            // without meeting the leading issue.
            if (EntityOperations.equals(buffer, null) && !done) {
                throw new LocalizedLogicException(new LocalizationObject("WatchFolderOrderedIssuesIterable.Could_not_find_an_entity_that_moved_one_should_trail_You_ve_either_exceeded_max_ordered_entities_limit_or_work_on_an_outdated_snapshot", new Object[0]));
            }
            // Trace with stored count 3 (start 4), wrapped A,B,C, leading A, moved C: A and C are
            // emitted, then B. Skipping C drops the count to 3, the buffer empties, and 3 is
            // saved.
            boolean finish = done && counter >= numberOfOrdered || EntityOperations.equals(buffer, null);
            if (!finish) {
                return true;
            } else {
                PrimitiveAssociationSemantics.set(watchFolder, "numberOfOrdered", counter, Integer.class);
                return false;
            }
        }

        /**
         * Recurses past the moved issue, so consecutive duplicates of it are all skipped, each
         * lowering numberOfOrdered by one.
         */
        private void fillBuffer() {
            buffer = (wrappedIterator.hasNext() ? wrappedIterator.next() : null);
            if (EntityOperations.equals(buffer, moved)) {
                numberOfOrdered--;
                fillBuffer();
            }
        }
    }
}
