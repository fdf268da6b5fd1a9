/*
 * Per-table view state kept in the HTTP session: a prioritized list of sorted columns and paging
 * values. Sort changes go through setFirstSortColumn, appendSortColumn or prependSortColumn, each
 * of which keeps every column at most once in the list and flips a column's direction only when it
 * is clicked again in the same position. Paging keeps the current page at least 1 and no larger
 * than the page count derived from the rows count and page size, and getFromRow and getToRow turn
 * that into a half-open row range for the current page.
 */
package webr.framework.component.table;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpSession;

import webr.framework.controller.BaseApplication;

public class TableViewModel {

  /**
   * Sentinel returned for an order outside the list, so lookups report column -1 and ascending
   * instead of throwing.
   */
  private static final SortState NO_COLUMN = new SortState(-1, true);
  public static final int UNDEFINED_SORT_ORDER = -1;

  /**
   * Index is sort priority, 0 being the primary column; a column never appears twice because every
   * mutator first removes or reuses an existing entry.
   */
  private List<SortState> mySortStates = new ArrayList<SortState>();
  private int myCurrentPage = 1;
  private int myPageSize = 10;
  private int myRowsCount = 0;

  public int getSortColumn() {
    return this.getSortColumn(0);
  }

  public boolean isSortAsc() {
    return getSortState(0).mySortAsc;
  }

  public void setSortColumn(int sortColumn) {
    setFirstSortColumn(sortColumn, true);
  }

  public int getSortColumn(int order) {
    SortState sortState = getSortState(order);
    return sortState.mySortColumn;
  }

  public boolean isSortAsc(int column) {
    boolean sortAsc = true;
    int order = getSortOrder(column);
    if (order != UNDEFINED_SORT_ORDER)
      sortAsc = getSortState(order).mySortAsc;
    return sortAsc;
  }

  public int getSortOrder(int column) {
    int order = UNDEFINED_SORT_ORDER;
    for (int i = 0; i < mySortStates.size(); i++) {
      if (mySortStates.get(i).mySortColumn == column) {
        order = i;
        break;
      }
    }
    return order;
  }

  public boolean isSortInited() {
    return !mySortStates.isEmpty();
  }

  public int countSortColumns() {
    return mySortStates.size();
  }

  private SortState getSortState(int order) {
    SortState sortState = NO_COLUMN;
    if (0 <= order && order < mySortStates.size())
      sortState = mySortStates.get(order);
    return sortState;
  }

  /**
   * Clicking the current primary column again flips its direction; clicking any other column,
   * sorted or not, makes it the only sort column, keeping its old direction if it had one.
   */
  public void setFirstSortColumn(int sortColumn, boolean defaultSortAsc) {
    SortState sortState;
    int currentOrder = getSortOrder(sortColumn);
    if (currentOrder != UNDEFINED_SORT_ORDER) {
      sortState = getSortState(currentOrder);
      sortState.toggleSortDirection(currentOrder == 0);
    } else {
      sortState = new SortState(sortColumn, defaultSortAsc);
    }
    mySortStates.clear();
    mySortStates.add(sortState);
  }

  public void appendSortColumn(int sortColumn, boolean defaultSortAsc) {
    SortState sortState;
    int currentOrder = getSortOrder(sortColumn);
    if (currentOrder != UNDEFINED_SORT_ORDER) {
      sortState = mySortStates.get(currentOrder);
      // The direction flips only when the column is already last; e.g. with [A, B] appending A
      // keeps A's direction and yields [B, A], while appending B again flips B.
      sortState.toggleSortDirection(currentOrder == mySortStates.size() - 1);
      mySortStates.remove(sortState);
    } else {
      sortState = new SortState(sortColumn, defaultSortAsc);
    }
    mySortStates.add(sortState);
  }

  public void prependSortColumn(int sortColumn, boolean defaultSortAsc) {
    SortState sortState;
    int currentOrder = getSortOrder(sortColumn);
    if (currentOrder != UNDEFINED_SORT_ORDER) {
      sortState = mySortStates.get(currentOrder);
      // The direction flips only when the column is already first; otherwise it just moves to the
      // front unchanged.
      sortState.toggleSortDirection(currentOrder == 0);
      mySortStates.remove(sortState);
    } else {
      sortState = new SortState(sortColumn, defaultSortAsc);
    }
    mySortStates.add(0, sortState);
  }

  public int getCurrentPage() {
    return myCurrentPage;
  }

  public void setCurrentPage(int currentPage) {
    myCurrentPage = Math.max(1, currentPage);
  }

  public int getPageSize() {
    return myPageSize;
  }

  public void setPageSize(int pageSize) {
    myPageSize = Math.max(1, pageSize);
  }

  public int getRowsCount() {
    return myRowsCount;
  }

  public void setRowsCount(int rowsCount) {
    myRowsCount = Math.max(0, rowsCount);
    // Shrinking the row set pulls the current page back; countPages is at least 1, so the page
    // never drops below 1.
    myCurrentPage = Math.min(myCurrentPage, countPages());
  }

  public int countPages() {
    // Ceiling division with a minimum of one page: 25 rows at size 10 give 2 + 1 = 3 pages, and 0
    // rows give 1.
    return Math.max(1, myRowsCount / myPageSize + (myRowsCount % myPageSize > 0 ? 1 : 0));
  }

  public int getFromRow() {
    // For page 3 at size 10 with 25 rows the range is 20 to 25; with no rows it is 0 to 0.
    return Math.max((myCurrentPage - 1) * myPageSize, 0);
  }

  public int getToRow() {
    return Math.min(myCurrentPage * myPageSize, myRowsCount);
  }

  /**
   * One model per name in the current request's HTTP session, created and stored on first access;
   * this needs a request bound to the thread.
   */
  public static TableViewModel get(String tableViewModelName) {
    HttpSession session = BaseApplication.getRequest().getSession();
    TableViewModel tableViewModel = (TableViewModel) session.getAttribute(tableViewModelName);
    if (tableViewModel == null) {
      tableViewModel = new TableViewModel();
      session.setAttribute(tableViewModelName, tableViewModel);
    }
    return tableViewModel;
  }

  private static class SortState {
    public int mySortColumn;
    public boolean mySortAsc;

    public SortState(int sortColumn, boolean sortAsc) {
      mySortColumn = sortColumn;
      mySortAsc = sortAsc;
    }

    public void toggleSortDirection(boolean toggelCondition) {
      if (toggelCondition)
        mySortAsc = !mySortAsc;
    }
  }

}
