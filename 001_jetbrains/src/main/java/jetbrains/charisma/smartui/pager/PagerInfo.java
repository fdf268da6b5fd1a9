/*
 * Computes pager navigation from three numbers: the first row shown, the total row count and the
 * page size, with pages counted from 0 internally. Every derived value (current page, page count,
 * neighbouring rows, button window) is recomputed on each call from the fields, so a call to init
 * takes effect at once. update() hands this pager to the callback and stores the IssuesDTO it
 * returns.
 */
package jetbrains.charisma.smartui.pager;

import java.util.ArrayList;
import java.util.List;
import jetbrains.charisma.smartui.dto.IssuesDTO;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ListSequence;

/**
 * Pages of a list: the page shown (by its first row), the total, the page size, and a window of
 * numbered page buttons around the current page. Button indexes count from the first visible
 * button. The total may be a lower bound (not exact) when the list was not counted to its end.
 */
public class PagerInfo {
  /**
   * These are the offered page sizes; init accepts any size of 1 or more, not only these.
   */
  public static final Iterable<Integer> PAGE_SIZES = ListSequence.fromListAndArray(new ArrayList<Integer>(), 10, 25, 50, 100);
  private int firstRow;
  private int totalSize;
  /**
   * Starting at 1 means a pager made with the default constructor never divides by zero in the
   * page math.
   */
  private int pageSize = 1;
  private int buttonsCount = 1;
  private boolean exactTotalSize = true;
  private _FunctionTypes._return_P1_E0<? extends IssuesDTO, ? super PagerInfo> update;
  private IssuesDTO issuesDTO;

  public PagerInfo() {
  }

  public PagerInfo(int firstRow, int totalSize, int pageSize, int buttonsCount) {
    init(firstRow, totalSize, pageSize, buttonsCount);
  }

  public void init(int firstRow, int totalSize, int pageSize, int buttonsCount) {
    // Negative inputs are clamped: the total and first row to 0, the page size and button count to
    // 1.
    this.totalSize = Math.max(0, totalSize);
    this.pageSize = Math.max(1, pageSize);
    this.buttonsCount = Math.max(1, buttonsCount);
    this.firstRow = Math.max(0, firstRow);
  }

  public void setUpdate(_FunctionTypes._return_P1_E0<? extends IssuesDTO, ? super PagerInfo> update) {
    this.update = update;
  }

  /**
   * Reloads the page through the update callback, which also re-initializes this pager.
   */
  public void update() {
    if (update != null) {
      issuesDTO = update.invoke(this);
    }
  }

  public IssuesDTO getIssuesDTO() {
    return issuesDTO;
  }

  public boolean isExactTotalSize() {
    return exactTotalSize;
  }

  public void setExactTotalSize(boolean exactTotalSize) {
    this.exactTotalSize = exactTotalSize;
  }

  public int getTotalSize() {
    return totalSize;
  }

  public int getPageSize() {
    return pageSize;
  }

  public int getCurrentFirstRow() {
    return firstRow;
  }

  public int getPagesCount() {
    // Ceiling division: 101 rows of 25 give 5 pages, and 0 rows give 0 pages.
    return (totalSize + pageSize - 1) / pageSize;
  }

  public int getCurrentPage() {
    // Rounds down, so firstRow 60 with size 25 is page 2 (0-based) even though 60 isn't the start
    // of a page.
    return firstRow / pageSize;
  }

  public boolean hasPrevPage() {
    return getCurrentPage() > 0;
  }

  public boolean hasNextPage() {
    // With 0 pages this compares 0 < -1, so there is no next page.
    return getCurrentPage() < getPagesCount() - 1;
  }

  public int getPrevPageFirstRow() {
    return Math.max(0, (getCurrentPage() - 1) * pageSize);
  }

  public int getNextPageFirstRow() {
    // Not clamped; callers check hasNextPage first.
    return (getCurrentPage() + 1) * pageSize;
  }

  public int getLastPageFirstRow() {
    // For 101 rows of 25 this is 100; for no rows the max keeps it at 0.
    return Math.max(0, (getPagesCount() - 1) * pageSize);
  }

  private int getFirstButtonPage() {
    // Centers the window on the current page, then shifts it left so it doesn't run past the last
    // page. With 20 pages and 5 buttons, page 9 starts the window at 7 (buttons 8–12) and page 18
    // starts it at 15 (buttons 16–20). With fewer pages than buttons it starts at 0.
    int first = getCurrentPage() - buttonsCount / 2;
    return Math.max(0, Math.min(first, getPagesCount() - buttonsCount));
  }

  private int getVisibleButtonsCount() {
    // There are fewer buttons when pages run out: 3 pages with 5 buttons show 3, and 0 pages show
    // none.
    return Math.max(0, Math.min(buttonsCount, getPagesCount() - getFirstButtonPage()));
  }

  public int getPageButtonsCount() {
    return getVisibleButtonsCount();
  }

  public Iterable<Integer> getPageButtonsIndexes() {
    List<Integer> indexes = new ArrayList<Integer>();
    for (int i = 0; i < getVisibleButtonsCount(); i++) {
      indexes.add(i);
    }
    return indexes;
  }

  /**
   * The page number the button shows, counting from 1.
   */
  public int getPageButtonPage(int index) {
    return getFirstButtonPage() + index + 1;
  }

  public int getPageButtonFirstRow(int index) {
    // Index 0 in a window starting at page 7 gives row 7 × pageSize.
    return (getFirstButtonPage() + index) * pageSize;
  }

  public boolean isCurrentPageButton(int index) {
    return getFirstButtonPage() + index == getCurrentPage();
  }

  public boolean hasInvisibleLeadingPageButtons() {
    return getFirstButtonPage() > 0;
  }

  public boolean hasInvisibleTrailingPageButtons() {
    return getFirstButtonPage() + getVisibleButtonsCount() < getPagesCount();
  }

  /**
   * The total in one of four formats: for none, for one, for more, and for a total that is only a
   * lower bound.
   */
  public String getSizeString(String none, String one, String many, String atLeast) {
    // atLeast is used whenever the total is not exact, whatever its value. The chosen format gets
    // the total as its argument, so "%d issues" with 42 gives "42 issues".
    String format = (!(exactTotalSize) ? atLeast : (totalSize == 0 ? none : (totalSize == 1 ? one : many)));
    return String.format(format, totalSize);
  }
}
