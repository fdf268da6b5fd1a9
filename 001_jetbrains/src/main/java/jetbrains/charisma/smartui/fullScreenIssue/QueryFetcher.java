/*
 * put stores three session fields per target issue, and fetch reads and clears them, so the data
 * outlives one redirect and is gone after the first read. Each key joins PREFIX, the target issue
 * id and a suffix: issue id "42" gives "queryFetcher-42-query", "queryFetcher-42-folder" and
 * "queryFetcher-42-index".
 */
package jetbrains.charisma.smartui.fullScreenIssue;

import jetbrains.exodus.entitystore.Entity;
import webr.framework.controller.BaseApplication;

/**
 * Hands the query, folder and list position of the issue list over to the issue page a pager
 * button redirects to. The data is kept in the http session under the target issue id and is
 * fetched once.
 */
public class QueryFetcher {
  private static final String PREFIX = "queryFetcher-";

  public QueryFetcher() {
  }

  public static void put(String fromIssueId, String toIssueId, String query, Entity folder, int index) {
    String key = PREFIX + toIssueId;
    BaseApplication.setSessionField(key + "-query", query, true);
    BaseApplication.setSessionField(key + "-folder", folder, true);
    // fetch treats the index as the marker that data exists.
    BaseApplication.setSessionField(key + "-index", index, true);
  }

  /**
   * The data put for the issue, or null when there is none; it is cleared as it is read.
   */
  public static QueryFetcher.QueryInfo fetch(String issueId) {
    String key = PREFIX + issueId;
    Integer index = BaseApplication.<Integer>getSessionField(key + "-index", true);
    // A missing index means nothing was put for this issue, or it was already fetched; in that
    // case query and folder are not looked at.
    if (index == null) {
      return null;
    }
    QueryFetcher.QueryInfo info = new QueryFetcher.QueryInfo(BaseApplication.<String>getSessionField(key + "-query", true), BaseApplication.<Entity>getSessionField(key + "-folder", true), index);
    // Setting the fields to null is what makes a second fetch return null.
    BaseApplication.setSessionField(key + "-query", null, true);
    BaseApplication.setSessionField(key + "-folder", null, true);
    BaseApplication.setSessionField(key + "-index", null, true);
    return info;
  }

  public static class QueryInfo {
    private String query;
    private Entity folder;
    private int index;

    public QueryInfo(String query, Entity folder, int index) {
      this.query = query;
      this.folder = folder;
      this.index = index;
    }

    public String getQuery() {
      return query;
    }

    public Entity getFolder() {
      return folder;
    }

    public int getIndex() {
      return index;
    }
  }
}
