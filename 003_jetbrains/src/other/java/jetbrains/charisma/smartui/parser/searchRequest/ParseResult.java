/*
 * Contract for a parsed search query: it can be turned back into query text, narrowed or
 * re-sorted, run against issues or projects, and asked for its text searches and parse errors.
 */
package jetbrains.charisma.smartui.parser.searchRequest;

import jetbrains.exodus.entitystore.Entity;

import java.util.Set;

import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.parser.filterCreator.IFilterField;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;

import org.jetbrains.annotations.NotNull;

public interface ParseResult {
  String getInputQuery();

  void conjunct(BaseField filterGroup, Iterable<IFilterField> values);

  boolean hasExplicitSort();

  /**
   * Each pair holds a sort field and a Boolean.
   */
  Iterable<Tuples._2<BaseField, Boolean>> getSortProperties();

  void setSortProperties(Iterable<Tuples._2<BaseField, Boolean>> sortProperties);

  /**
   * Produces query text from the current parse tree nodes.
   */
  String build();

  Iterable<Entity> getIssues(@NotNull Context loggedInUser, @NotNull Entity me);

  boolean matchesIssue(Entity e, Context loggedInUser, Entity me);

  Iterable<Entity> getProjects();

  void collectSearchedValues(BaseField filterGroup, Set<IFilterField> values);

  Iterable<String> getTextSearch();

  Iterable<ParseError> getParseErrors();
}
