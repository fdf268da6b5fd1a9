/*
 * Builds a JAXB "searchResult" element that holds the search text and an "issues" wrapper with one
 * "issue" child per matching entity. The constructor takes the search string, the issue entities
 * and a predicate on field names. It turns each entity into an Issue, passing the predicate along
 * so each Issue can decide which fields to include.
 */
package jetbrains.charisma.rest;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;

@XmlRootElement(
  name = "searchResult"
)
@XmlType(
  name = "SearchResult"
)
public class SearchResult {
  @XmlElement(
    name = "search"
  )
  private String search;
  @XmlElementWrapper(
    name = "issues"
  )
  @XmlElement(
    name = "issue"
  )
  private List<Issue> issue;

  public SearchResult() {
  }

  /**
   * The issues are converted now, while the entities can still be read, and not later when JAXB
   * writes the result.
   */
  public SearchResult(String search, final Iterable<Entity> issues, final _FunctionTypes._return_P1_E0<? extends Boolean, ? super String> shouldIncludeField) {
    this.search = evalSearch(search, issues, shouldIncludeField);
    // The mapped sequence is copied into a new ArrayList, so every Issue is built during
    // construction.
    this.issue = ListSequence.fromListWithValues(new ArrayList<Issue>(), evalIssue(search, issues, shouldIncludeField));

  }

  public String getSearch() {
    return this.search;
  }

  public List<Issue> getIssue() {
    return this.issue;
  }

  private String evalSearch(String search, final Iterable<Entity> issues, final _FunctionTypes._return_P1_E0<? extends Boolean, ? super String> shouldIncludeField) {
    // The search string is stored as given; the other arguments are not used here.
    return search;
  }

  private Iterable<Issue> evalIssue(final String search, final Iterable<Entity> issues, final _FunctionTypes._return_P1_E0<? extends Boolean, ? super String> shouldIncludeField) {
    return Sequence.fromIterable(issues).select(new ISelector<Entity, Issue>() {
      public Issue select(Entity it) {
        // Every issue is built with both boolean flags false and the same shouldIncludeField
        // predicate.
        return new Issue(it, false, false, shouldIncludeField);
      }
    });
  }
}
