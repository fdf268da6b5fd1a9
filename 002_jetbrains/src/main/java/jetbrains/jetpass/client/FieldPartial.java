/*
 * Holds a non-empty, insertion-ordered set of fields to request, renders them comma-joined for the
 * `fields` query parameter, and can merge two partials by field name. The array and iterable
 * constructors first build a LinkedHashSet, which drops duplicates and keeps order, then pass it
 * to the set constructor.
 */
package jetbrains.jetpass.client;

import com.sun.jersey.api.client.WebResource;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * A possibility to request a portion of information about resource.
 * The selected fields are sent in the <code>fields</code> query parameter.
 */
public class FieldPartial<F extends BaseField> {
    private static final String FIELDS_KEYWORD = "fields";

    private final Set<F> fields;

    public FieldPartial(F ... fields) {
        this(convertArrayToSet(fields));
    }

    public FieldPartial(Iterable<F> fields) {
        this(convertIterableToSet(fields));
    }

    public FieldPartial(Set<F> fields) {
        if (fields.isEmpty()) {
            // Every constructor ends here, so an empty array or iterable also throws.
            throw new IllegalArgumentException("Fields can't be empty");
        }
        // The caller's set is kept by reference, so later changes to it show in this partial and
        // in `getFields()`.
        this.fields = fields;
    }

    public Set<F> getFields() {
        return fields;
    }

    public Set<String> getFieldNameSet() {
        final Set<String> set = new LinkedHashSet<>(fields.size());
        for (F field : fields) {
            set.add(field.getName());
        }
        return set;
    }

    public FieldPartial<F> union(final FieldPartial<F> that) {
        return new FieldPartial<>(unionFields(that));
    }

    protected Set<F> unionFields(final FieldPartial<F> that) {
        // Prepare other partial's fields.
        final Map<String, F> thatFields = new LinkedHashMap<>();

        for (F thatField : that.fields) {
            // Fields are keyed by name; if the other partial holds two fields with one name, the
            // later one wins.
            thatFields.put(thatField.getName(), thatField);
        }

        // Update this partial's fields with other's where they match.
        final Set<F> newFields = new LinkedHashSet<>();
        for (F thisField : fields) {
            // Removing matched names leaves only fields absent from this partial. For example,
            // this {a,b} and that {b,c} give a, b merged with that's b, then c.
            F thatField = thatFields.remove(thisField.getName());
            if (thatField != null) {
                ((Set) newFields).add(thisField.union(thatField));
            } else {
                newFields.add(thisField);
            }
        }

        // Add fields from other partial that are not in this one.
        for (F thatField : thatFields.values()) {
            newFields.add(thatField);
        }

        return newFields;
    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        boolean first = true;
        for (final F field : fields) {
            if (!first) {
                builder.append(',');
            }
            first = false;
            // Each field writes its own text, so the result reads like "a,b".
            field.append(builder);
        }
        return builder.toString();
    }

    private static <T> Set<T> convertArrayToSet(T[] arr) {
        final Set<T> set = new LinkedHashSet<>(arr.length);
        for (int i = 0; i < arr.length; i++) {
            set.add(arr[i]);
        }
        return set;
    }

    private static <T> Set<T> convertIterableToSet(Iterable<T> iterable) {
        final Set<T> set = new LinkedHashSet<>();
        for (T field : iterable) {
            set.add(field);
        }
        return set;
    }

    /**
     * Adds the fields query parameter if a partial is given.
     */
    public static WebResource apply(WebResource r, FieldPartial p) {
        // A null partial leaves the resource unchanged.
        if (p != null) {
            r = r.queryParam(FIELDS_KEYWORD, p.toString());
        }
        return r;
    }
}
