/*
 * Names one changed field of an event and that field's type.
 */
package jetbrains.jetpass.api.event;

public interface Change {
    String getFieldName();

    String getFieldType();
}
