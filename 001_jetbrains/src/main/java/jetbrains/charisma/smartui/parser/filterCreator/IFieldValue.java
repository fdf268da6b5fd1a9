/*
 * Contract for a value a query keyword resolves to: it carries a typed value, may name a lone
 * field, can add itself to an issue-properties filter, checks whether it applies in a context, and
 * names a range end.
 */
package jetbrains.charisma.smartui.parser.filterCreator;

import jetbrains.charisma.smartui.filter.IssueFieldsFilter;
import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.parser.parseTreeNode.FieldNode;
import jetbrains.charisma.smartui.parser.parseTreeNode.KeyWordProviderNodeFactory;
import jetbrains.charisma.smartui.parser.parseTreeNode.TextNode;
import jetbrains.charisma.smartui.persistent.Context;

import org.jetbrains.annotations.Nullable;

public interface IFieldValue<V> extends Suggestable {
  @Nullable
  BaseField getAloneField();

  V getFieldValue();

  void addToIssuesPropertiesFilter(FieldNode categoryNode, TextNode commaNode, KeyWordProviderNodeFactory<IFieldValue<V>> keyWordProviderNode, IssueFieldsFilter filter);

  boolean matchesContext(Context context);

  String getRangeEndName();
}
