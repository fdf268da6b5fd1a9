/*
 * Lists the two sprint views, board and chart, each overriding getUrl to build the REST path
 * agile/{agileId}/sprint/{versionName}, with chart adding a "chart" segment, plus a "q" query
 * parameter holding query, then passing it through UrlUtilExt.toContextPath.
 */
package jetbrains.youtrack.agile.sprint.ui;

import jetbrains.charisma.rest.UrlUtilExt;
import jetbrains.mps.webr.runtime.uri.QueryParameter;

import webr.framework.url.UrlUtil;

public enum SprintTab {

  BOARD {
    @Override
    public String getUrl(String agileId, String versionName, String query) {
      return UrlUtilExt.toContextPath(UrlUtil.getRestPathUri("agile").addPathElementsEncoded(agileId).addPathElementsEncoded("sprint").addPathElementsEncoded(versionName).addPathElements()
        .addQueryParameters(new QueryParameter("q", query))).toString();
    }
  },
  CHART {
    @Override
    public String getUrl(String agileId, String versionName, String query) {
      return UrlUtilExt.toContextPath(UrlUtil.getRestPathUri("agile").addPathElementsEncoded(agileId).addPathElementsEncoded("sprint").addPathElementsEncoded(versionName).addPathElementsEncoded("chart").addPathElements()
          .addQueryParameters(new QueryParameter("q", query))).toString();
    }
  };

  /**
   * Both constants override this, so the exception is reached only for a constant that supplies no
   * override of its own.
   */
  public String getUrl(String agileId, String versionName, String query) {
    throw new UnsupportedOperationException();
  }
}
