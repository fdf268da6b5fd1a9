/*
 * Holds the position of one issue within a search result list, its neighbouring issues and the
 * list size, and builds URLs from them. PageDataCalculator fills it in. getBackUrl returns to the
 * result page that contains the issue, and Sibling.getUrl links to a neighbouring issue.
 */
package jetbrains.charisma.smartui.fullScreenIssue;

import jetbrains.charisma.smartui.watchFolder.SpecialFolders;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.runtime.builderContext.BuilderThreadContext;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.url.UrlUtil;

public class PageData {

  /**
   * CALCULATING and NO_PAGER hold identical empty values, so callers can tell them apart only by
   * reference.
   */
  public static final PageData CALCULATING = new PageData(null, null, null, 0);
  public static final PageData NO_PAGER = new PageData(null, null, null, 0);
  private Integer myIndexOfIssue;
  private Sibling myPrev;
  private Sibling myNext;
  private int mySize;

  public PageData(Integer indexOfIssue, Sibling prev, Sibling next, int size) {
    setIndexOfIssue(indexOfIssue);
    setPrev(prev);
    setNext(next);
    setSize(size);
  }

  /**
   * Without an index, the page number passed to SpecialFolders.getUrl stays null. The issue id is
   * added as a "#issueid=" fragment only when it is non-empty.
   */
  public String getBackUrl(Entity folder, String query, String issueId, int resultsPerPage) {
    Integer issuePageNumber = null;
    if (getIndexOfIssue() != null) {
      // Integer division rounds down to a multiple of resultsPerPage, which must not be zero.
      // Index 24 with 10 per page gives 24 / 10 * 10 = 20.
      issuePageNumber = (getIndexOfIssue() / resultsPerPage) * resultsPerPage;
    }
    return SpecialFolders.getUrl(folder, query, issuePageNumber) + (((issueId == null || issueId.length() == 0) ? "" : ("#issueid=" + issueId)));
  }

  public Integer getIndexOfIssue() {
    return myIndexOfIssue;
  }

  private void setIndexOfIssue(Integer value) {
    myIndexOfIssue = value;
  }

  public Sibling getPrev() {
    return myPrev;
  }

  private void setPrev(Sibling value) {
    myPrev = value;
  }

  public Sibling getNext() {
    return myNext;
  }

  private void setNext(Sibling value) {
    myNext = value;
  }

  public int getSize() {
    return mySize;
  }

  private void setSize(int value) {
    mySize = value;
  }

  /**
   * A neighbouring issue in the result list, given by its issue id and its zero-based position.
   */
  public static class Sibling {

    private String myIssueId;
    private int myIndex;

    public Sibling(String issueId, int index) {
      setIssueId(issueId);
      setIndex(index);
    }

    public String getIssueId() {
      return myIssueId;
    }

    private void setIssueId(String value) {
      myIssueId = value;
    }

    public String getUrl() {
      // Sets up a builder thread context for the URL call and closes it in finally, even when
      // building the URL throws.
      BuilderThreadContext.initNonLocalBuilderThreadContext();
      try {
        return UrlUtil.getHtmlTemplateUri("Issue", "issueId", new QueryParameter("issueId", getIssueId(), (TypeConvertManager)ServiceLocator.getBean("typeConvertManager")));
      } finally {
        BuilderThreadContext.close();
      }
    }

    public int getIndex() {
      return myIndex;
    }

    private void setIndex(int value) {
      myIndex = value;
    }
  }
}
