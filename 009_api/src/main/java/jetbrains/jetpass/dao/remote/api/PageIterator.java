/*
 * Iterates lazily over a remote collection that is served in pages of 100 items, fetching each
 * page only when the previous one is used up. Subclasses supply fetch. The iterator pulls page 0
 * on the first hasNext call and stops once a page arrives whose next marker is null or empty.
 */
package jetbrains.jetpass.dao.remote.api;

import java.util.Iterator;
import java.util.NoSuchElementException;

import jetbrains.jetpass.sequence.iter.ImmutableIterator;
import jetbrains.mps.webr.rpc.rest.json.common.runtime.Page;

public abstract class PageIterator<J> extends ImmutableIterator<J> {
    private static final int DEFAULT_PAGE_SIZE = 100;

    private int page = 0;
    /**
     * Iterator over the current page's items, or null until the first page has been fetched.
     */
    private Iterator<J> pageIterator;
    /**
     * Taken from the last fetched page's next marker and checked only when the current page runs
     * out.
     */
    private boolean hasNextPage = true;

    @Override
    public boolean hasNext() {
        if (pageIterator == null) {
            move();
        }

        boolean hasNext = pageIterator.hasNext();
        if (!hasNext) {
            if (hasNextPage) {
                move();
                hasNext = pageIterator.hasNext();
            } else {
                hasNext = false;
            }
        }
        return hasNext;
    }

    @Override
    public J next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return pageIterator.next();
    }

    protected abstract Page<J> fetch(int skip, int top);

    private void move() {
        // The page counter turns into an offset: the third call (page 2) asks for skip 200 and top
        // 100.
        Page<J> remotePage = fetch(page * DEFAULT_PAGE_SIZE, DEFAULT_PAGE_SIZE);
        page++;
        hasNextPage = isNotEmpty_vrzfvi_a0a2a3(remotePage.getNext());
        pageIterator = remotePage.getItems().iterator();
    }

    public static boolean isNotEmpty_vrzfvi_a0a2a3(String value) {
        return value != null && value.length() > 0;
    }
}
