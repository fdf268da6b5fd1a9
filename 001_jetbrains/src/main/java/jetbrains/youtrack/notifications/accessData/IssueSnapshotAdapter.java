/*
 * Copies the issue's fields once, at construction, into a list in the parent's order and into an
 * index by name. Field lists, values and template presentations are then served from those copies.
 */
package jetbrains.youtrack.notifications.accessData;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jetbrains.exodus.entitystore.Entity;

/**
 * An issue with its custom fields read once, when the adapter is made, so that later changes do
 * not show in a notification about an earlier one.
 */
public class IssueSnapshotAdapter extends IssueAdapter {
  private final List<FieldAdapter> fields = new ArrayList<FieldAdapter>();
  /**
   * When two fields share a name, the later one wins in this map, while the list keeps both.
   */
  private final Map<String, FieldAdapter> fieldsByName = new LinkedHashMap<String, FieldAdapter>();

  public IssueSnapshotAdapter(Entity issue) {
    super(issue);
    // Calls the parent's getFields explicitly, because this class overrides getFields to return
    // the copy, which is still empty at this point.
    for (FieldAdapter field : super.getFields()) {
      fields.add(field);
      fieldsByName.put(field.getName(), field);
    }
  }

  public Iterable<FieldAdapter> getFields() {
    return fields;
  }

  /**
   * The value the named custom field had, or null.
   */
  public Object getFieldValue(String fieldName) {
    FieldAdapter field = fieldsByName.get(fieldName);
    return (field == null ? null : field.getValue());
  }

  /**
   * The presentation of the named field for templates: a custom field's value text, else the
   * issue's own property of that name.
   */
  public Object get(String name) {
    FieldAdapter field = fieldsByName.get(name);
    // A name that is no custom field falls back to the issue entity's property, read at call time,
    // so those values are not snapshotted.
    return (field != null ? field.getPresentation() : issue.getProperty(name));
  }
}
