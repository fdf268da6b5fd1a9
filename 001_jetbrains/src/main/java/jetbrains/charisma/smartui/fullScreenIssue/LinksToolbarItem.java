/*
 * Holds a query and its label, and counts the matching issues lazily for the current user. The
 * count is cached as text, so the query runs at most once per instance.
 */
package jetbrains.charisma.smartui.fullScreenIssue;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.smartui.parser.search.RequestBuilder;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

/**
 * A link of the issue links toolbar: a search for the linked issues, its text and the number of
 * issues the current user finds with it, counted when first asked for.
 */
public class LinksToolbarItem {
  private final String query;
  private final String text;
  /**
   * Null until isReady first runs; after that it keeps the count.
   */
  private String size;

  public LinksToolbarItem(String query, String text) {
    this.query = query;
    this.text = text;
  }

  public String getQuery() {
    return query;
  }

  public String getText() {
    return text;
  }

  /**
   * Counts the issues on the first call.
   */
  public boolean isReady() {
    if (size == null) {
      // The count goes through RequestBuilder with the current resident and secure() applied.
      size = String.valueOf(QueryOperations.getSize(new RequestBuilder(query, null).me(CurrentUserResidence.getResident()).secure().issues()));
    }
    return true;
  }

  /**
   * The count, or an empty text before it is counted.
   */
  public String getSize() {
    return (size == null ? "" : size);
  }
}
