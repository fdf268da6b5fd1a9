/*
 * Collects the values given for one field in a parsed query, together with the parse-tree nodes
 * they came from. add records a value node with its optional field-name node and comma node. The
 * values are then read back as IFieldValue objects for searching and for rendering the query text.
 */
package jetbrains.charisma.smartui.filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.parser.filterCreator.IFieldValue;
import jetbrains.charisma.smartui.parser.parseTreeNode.FieldNode;
import jetbrains.charisma.smartui.parser.parseTreeNode.FieldValueNode;
import jetbrains.charisma.smartui.parser.parseTreeNode.TextNode;
import jetbrains.exodus.entitystore.Entity;

/**
 * The values of one field in a parsed legacy query, e.g. "State: Open, Fixed", with the nodes they
 * were parsed from.
 */
public class Filter extends AbstractFilter<Entity> {
  /**
   * The field the values belong to. It may be null, and append then renders an empty field name.
   */
  private final BaseField filterGroup;
  private final List<FieldValueNode> valueNodes = new ArrayList<FieldValueNode>();
  /**
   * Field-name nodes are kept without duplicates, because the same field name node can introduce
   * several values.
   */
  private final List<FieldNode> categoryNodes = new ArrayList<FieldNode>();
  private final List<TextNode> commaNodes = new ArrayList<TextNode>();

  public Filter(BaseField filterGroup) {
    this.filterGroup = filterGroup;
  }

  public BaseField getFilterGroup() {
    return filterGroup;
  }

  /**
   * The category and comma nodes are optional and skipped when null. The value node is always
   * added, even if null, and then counts toward isEmpty and getFilterFields.
   */
  public void add(FieldNode categoryNode, TextNode commaNode, FieldValueNode valueNode) {
    if (categoryNode != null && !(categoryNodes.contains(categoryNode))) {
      categoryNodes.add(categoryNode);
    }
    if (commaNode != null) {
      commaNodes.add(commaNode);
    }
    valueNodes.add(valueNode);
  }

  /**
   * Builds a new list on each call in the order the values were added, so callers may change it
   * freely.
   */
  public Iterable<IFieldValue> getFilterFields() {
    List<IFieldValue> result = new ArrayList<IFieldValue>();
    for (FieldValueNode node : valueNodes) {
      result.add(node.getFieldValue());
    }
    return result;
  }

  /**
   * Adds this filter's values only when the field equals its group. A null field, or a filter with
   * a different group, leaves the set unchanged. Duplicate values collapse according to the set's
   * equality.
   */
  public void collectSearchedValues(BaseField field, Set<IFieldValue> searchedValues) {
    if (field != null && field.equals(filterGroup)) {
      for (IFieldValue value : getFilterFields()) {
        searchedValues.add(value);
      }
    }
  }

  /**
   * Empty means no value nodes at all. Field-name and comma nodes alone do not count.
   */
  public boolean isEmpty() {
    return valueNodes.isEmpty();
  }

  /**
   * Writes the presentation, a colon, then the values separated by commas, with a single space
   * before the first. For example, group "State" with Open and Fixed gives "State: Open, Fixed".
   * With no values it gives "State:", and with a null group it gives ": Open".
   */
  public void append(StringBuilder builder) {
    builder.append(filterGroup == null ? "" : filterGroup.getPresentation()).append(":");
    boolean first = true;
    for (IFieldValue value : getFilterFields()) {
      builder.append(first ? " " : ", ").append(value.getName());
      first = false;
    }
  }
}
