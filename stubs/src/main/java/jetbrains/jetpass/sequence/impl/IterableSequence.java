// Stand-in for the sign-in server's client library: lazy sequences over item collections.
package jetbrains.jetpass.sequence.impl;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import jetbrains.jetpass.sequence.Sequence;
import jetbrains.jetpass.sequence.iter.ImmutableIterator;

/**
 * Sequence over any iterable; a null iterable is an empty sequence. Filters and transforms are lazy.
 */
public class IterableSequence<T> implements Sequence<T> {
    private final Iterable<T> source;

    public IterableSequence(Iterable<T> source) {
        this.source = source == null ? Collections.<T>emptyList() : source;
    }

    @Override
    public Iterator<T> iterator() {
        return source.iterator();
    }

    @Override
    public Sequence<T> where(final FilterFunction<? super T> filter) {
        return new IterableSequence<T>(new Iterable<T>() {
            public Iterator<T> iterator() {
                final Iterator<T> it = source.iterator();
                return new ImmutableIterator<T>() {
                    private T next;
                    private boolean ready;

                    public boolean hasNext() {
                        while (!ready && it.hasNext()) {
                            T candidate = it.next();
                            if (filter.matches(candidate)) {
                                next = candidate;
                                ready = true;
                            }
                        }
                        return ready;
                    }

                    public T next() {
                        if (!hasNext()) throw new NoSuchElementException();
                        ready = false;
                        return next;
                    }
                };
            }
        });
    }

    @Override
    public <R> Sequence<R> select(final TransformFunction<? super T, R> transform) {
        return new IterableSequence<R>(new Iterable<R>() {
            public Iterator<R> iterator() {
                final Iterator<T> it = source.iterator();
                return new ImmutableIterator<R>() {
                    public boolean hasNext() {
                        return it.hasNext();
                    }

                    public R next() {
                        return transform.transform(it.next());
                    }
                };
            }
        });
    }

    @Override
    public Sequence<T> skip(final int count) {
        return new IterableSequence<T>(new Iterable<T>() {
            public Iterator<T> iterator() {
                final Iterator<T> it = source.iterator();
                for (int i = 0; i < count && it.hasNext(); i++) it.next();
                return it;
            }
        });
    }

    @Override
    public Sequence<T> take(final int count) {
        return new IterableSequence<T>(new Iterable<T>() {
            public Iterator<T> iterator() {
                final Iterator<T> it = source.iterator();
                return new ImmutableIterator<T>() {
                    private int taken;

                    public boolean hasNext() {
                        return taken < count && it.hasNext();
                    }

                    public T next() {
                        if (!hasNext()) throw new NoSuchElementException();
                        taken++;
                        return it.next();
                    }
                };
            }
        });
    }

    @Override
    public T first() {
        Iterator<T> it = iterator();
        return it.hasNext() ? it.next() : null;
    }

    @Override
    public boolean isEmpty() {
        return !iterator().hasNext();
    }

    @Override
    public boolean isNotEmpty() {
        return !isEmpty();
    }

    @Override
    public Sequence<T> orderBy(final String property, final boolean ascending) {
        final List<T> list = toList();
        Collections.sort(list, new Comparator<T>() {
            public int compare(T left, T right) {
                Comparable l = comparable(read(left, property));
                Comparable r = comparable(read(right, property));
                if (l != null && r != null && l.getClass() != r.getClass()) {
                    l = l.toString();
                    r = r.toString();
                }
                int result = l == null ? (r == null ? 0 : -1) : (r == null ? 1 : l.compareTo(r));
                return ascending ? result : -result;
            }
        });
        return new IterableSequence<T>(list);
    }

    /**
     * Decimal strings (such as ids) compare as numbers, so "10" sorts after "9".
     */
    private static Comparable comparable(Object value) {
        if (value instanceof String && ((String) value).matches("-?\\d{1,18}")) {
            return Long.valueOf((String) value);
        }
        return (Comparable) value;
    }

    private static Object read(Object element, String property) {
        if (element == null) return null;
        String suffix = Character.toUpperCase(property.charAt(0)) + property.substring(1);
        for (String prefix : new String[]{"get", "is"}) {
            try {
                Method getter = element.getClass().getMethod(prefix + suffix);
                getter.setAccessible(true);
                return getter.invoke(element);
            } catch (NoSuchMethodException e) {
                // try the next prefix
            } catch (Exception e) {
                throw new IllegalStateException("Can't read " + property + " of " + element, e);
            }
        }
        throw new IllegalArgumentException("No property " + property + " in " + element.getClass().getName());
    }

    @Override
    public int size() {
        if (source instanceof Collection) return ((Collection) source).size();
        int size = 0;
        for (Iterator<T> it = iterator(); it.hasNext(); it.next()) size++;
        return size;
    }

    @Override
    public Sequence<T> toListSequence() {
        return new IterableSequence<T>(toList());
    }

    @Override
    public List<T> toList() {
        List<T> list = new ArrayList<T>();
        for (T it : this) list.add(it);
        return list;
    }
}
