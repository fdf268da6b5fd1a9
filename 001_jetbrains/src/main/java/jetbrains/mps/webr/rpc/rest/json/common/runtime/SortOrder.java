/*
 * Sort directions, each with the keyword that OrderBy appends after a property name.
 */
package jetbrains.mps.webr.rpc.rest.json.common.runtime;

/**
 * Direction of an orderBy entry; DEFAULT leaves the direction to the server.
 */
public enum SortOrder {
  ASC("asc"),
  DESC("desc"),
  DEFAULT("");

  /**
   * OrderBy never appends DEFAULT's keyword.
   */
  private final String keyword;

  SortOrder(String keyword) {
    this.keyword = keyword;
  }

  public String getKeyword() {
    return keyword;
  }
}
