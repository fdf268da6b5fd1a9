/*
 * Builds a tree of fields for a partial-response request and writes it as text such as
 * "name(a,b(c))". setSubFields and union build the tree, and append walks it depth first, writing
 * names, parentheses and commas. toString starts that walk on a fresh builder. union depends on
 * each subclass's copy to get a node of the right class.
 */
package jetbrains.jetpass.client;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One field of a partial response request, with optional sub-fields: "name" or "name(a,b(c))".
 */
public abstract class BaseField {
    private final String name;
    /**
     * Null means no sub-fields. setSubFields never stores an empty array, so append never writes
     * "name()".
     */
    private BaseField[] subFields;

    protected BaseField(final String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public BaseField[] getSubFields() {
        return subFields;
    }

    public void setSubFields(final BaseField... subFields) {
        // Both a null and an empty varargs call clear the sub-fields, which makes the field ask
        // for its whole value again.
        this.subFields = subFields == null || subFields.length == 0 ? null : subFields;
    }

    /**
     * A new field of the same class and name.
     */
    public abstract BaseField copy();

    /**
     * A new field holding the sub-fields of both; same-named sub-fields are joined in turn.
     */
    public BaseField union(final BaseField that) {
        final BaseField result = copy();
        if (subFields == null || that.subFields == null) {
            // a field without sub-fields asks for the whole value
            return result;
        }
        // The LinkedHashMap keeps this field's sub-fields first, in their order, followed by names
        // found only in that. Example: a(x,y) union a(y(z),w) gives a(x,y,w). The y entries merge
        // to plain y, because one side has no sub-fields.
        final Map<String, BaseField> joined = new LinkedHashMap<>();
        for (BaseField field : subFields) {
            joined.put(field.getName(), field);
        }
        for (BaseField field : that.subFields) {
            final BaseField existing = joined.get(field.getName());
            // A name on both sides is merged recursively, so nested lists are joined at every
            // depth and never repeated.
            joined.put(field.getName(), existing == null ? field : existing.union(field));
        }
        result.subFields = joined.values().toArray(new BaseField[joined.size()]);
        return result;
    }

    public StringBuilder append(final StringBuilder builder) {
        builder.append(name);
        if (subFields != null) {
            builder.append('(');
            // A comma goes before every sub-field except the first: two leaves x and y give
            // "(x,y)".
            for (int i = 0; i < subFields.length; i++) {
                if (i > 0) {
                    builder.append(',');
                }
                subFields[i].append(builder);
            }
            builder.append(')');
        }
        return builder;
    }

    @Override
    public String toString() {
        return append(new StringBuilder()).toString();
    }
}
