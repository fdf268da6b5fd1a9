/*
 * Static helper that maps a table of report-cell queries to issues-page URLs over the projects of
 * the report.
 */
package jetbrains.charisma.smartui.report;

import jetbrains.charisma.smartui.watchFolder.SpecialFolders;
import jetbrains.exodus.entitystore.Entity;

/**
 * Turns the queries of report cells into links to the issues they count.
 */
public class ReportDataPresentationUtils {
  private ReportDataPresentationUtils() {
  }

  /**
   * The issues-page URL of each query over the report's projects; a null query stays null.
   */
  public static String[][] toQueriesUrls(String[][] queries, Iterable<Entity> projects) {
    if (queries == null) {
      return null;
    }
    // The result keeps the shape of queries: a null row or entry stays null, so {{"a", null},
    // null} becomes {{URL for "a", null}, null}, and each URL comes from
    // SpecialFolders.getUrl(projects, query).
    String[][] urls = new String[queries.length][];
    for (int i = 0; i < queries.length; i++) {
      if (queries[i] != null) {
        urls[i] = new String[queries[i].length];
        for (int j = 0; j < queries[i].length; j++) {
          urls[i][j] = (queries[i][j] == null ? null : SpecialFolders.getUrl(projects, queries[i][j]));
        }
      }
    }
    return urls;
  }
}
