/*
 * Groups parsed filter conditions by field, keeping one Filter per BaseField in insertion order.
 * Parser code calls ensureFilterExistsAndAdd with a field node and a value. The field is taken
 * from the node, or else from the value's alone field, its Filter is created on first use, and the
 * value node is appended. Values that yield no field are dropped. Emptiness checks, searched-value
 * collection and text output each walk the per-field filters in that same order.
 */
package jetbrains.charisma.smartui.filter;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.parser.filterCreator.IFieldValue;
import jetbrains.charisma.smartui.parser.parseTreeNode.FieldNode;
import jetbrains.charisma.smartui.parser.parseTreeNode.KeyWordProviderNodeFactory;
import jetbrains.charisma.smartui.parser.parseTreeNode.TextNode;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;

public class IssueFieldsFilter extends AbstractFilter<Entity> {
  /**
   * With accessOrder false, the LinkedHashMap keeps insertion order, so output follows the order
   * in which each field was first mentioned.
   */
  private Map<BaseField, Filter> filters = MapSequence.fromMap(new LinkedHashMap<BaseField, Filter>(16, (float) 0.75, false));

  private TextNode nextOrNode;

  public void setNextOrNode(TextNode nextOrNode) {
    this.nextOrNode = nextOrNode;
  }

  /**
   * With create false, an unknown field returns null. With create true, a failing Filter
   * constructor is rethrown as a RuntimeException, and the map is updated only after construction
   * succeeds.
   */
  private Filter getFilter(BaseField filterGroup, boolean create) {
    Filter filter = MapSequence.fromMap(filters).get(filterGroup);
    if (filter == null && create) {
      try {
        filter = new Filter(filterGroup);
        MapSequence.fromMap(filters).put(filterGroup, filter);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }
    return filter;
  }

  /**
   * Returns true when there are no groups at all or when every group is empty, so a group created
   * but never filled does not count.
   */
  public boolean isEmpty() {
    for (BaseField filterGroup : SetSequence.fromSet(MapSequence.fromMap(filters).keySet())) {
      Filter filter = MapSequence.fromMap(filters).get(filterGroup);
      if (!filter.isEmpty()) {
        return false;
      }
    }
    return true;
  }

  /**
   * The filterGroup argument is passed to every Filter rather than used to select one; each Filter
   * applies it to its own values.
   */
  public void collectSearchedValues(BaseField filterGroup, Set<IFieldValue> searchedFields) {
    for (BaseField fg : SetSequence.fromSet(MapSequence.fromMap(filters).keySet())) {
      Filter filter = MapSequence.fromMap(filters).get(fg);
      filter.collectSearchedValues(filterGroup, searchedFields);
    }
  }

  @Override
  public void append(StringBuilder builder) {
    // Produces the literal "Filter is Empty" when nothing is set; otherwise the non-empty filters'
    // texts are appended back to back, with no separator added here.
    if (isEmpty()) {
      builder.append("Filter is Empty");
    } else {
      for (BaseField filterGroup : SetSequence.fromSet(MapSequence.fromMap(filters).keySet())) {
        Filter filter = MapSequence.fromMap(filters).get(filterGroup);
        if (!(filter.isEmpty())) {
          filter.append(builder);
        }
      }
    }
  }

  public <T> void ensureFilterExistsAndAdd(FieldNode categoryNode, TextNode commaNode, KeyWordProviderNodeFactory<IFieldValue<T>> keyWordProviderNode, IFieldValue<T> filterCreator) {
    // A null result means no field could be determined, and the value is then silently ignored.
    Filter filter = ensureFilterExists(categoryNode, filterCreator);
    if (!(filter == null)) {
      filter.add(categoryNode, commaNode, keyWordProviderNode.toFilterFieldNode(filterCreator));
    }
  }

  private Filter ensureFilterExists(FieldNode categoryNode, IFieldValue value) {
    // The category node's field wins; the value's alone field is used only when the node is null
    // or carries no field.
    BaseField field = (categoryNode != null ? categoryNode.getField() : null);
    if (field == null) {
      field = value.getAloneField();
    }
    return ensureFilterExists(field);
  }

  private Filter ensureFilterExists(BaseField filterGroup) {
    // A null group yields null instead of creating an entry, which keeps null keys out of the map.
    return (filterGroup != null ? getFilter(filterGroup, true) : null);
  }

  public Map<BaseField, Filter> getFilters() {
    // Returns the live map, so changes made by the caller alter this filter.
    return filters;
  }
}
