/*
 * Loads one page of issues for a filter and records the paging numbers used to render it. The
 * constructor takes a rough total from the unsorted query when the engine can give one, then sorts
 * the query, skips, filters out removed issues and materialises the page. When not on the first
 * page, the first fetched issue is split off as the previous page's last issue. getSize prefers
 * the stored rough count and otherwise asks the filter again.
 */
package jetbrains.charisma.smartui.dto;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.List;

import jetbrains.charisma.smartui.filter.FilterData;
import jetbrains.charisma.smartui.parser.search.SortPropertiesUtil;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityIterable;
import jetbrains.exodus.query.QueryEngine;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class IssuesDTO {
  protected static Log log = LogFactory.getLog(IssuesDTO.class);

  /**
   * Page issues, possibly more than pageSize because up to max(from + pageSize, atLeast) are
   * fetched.
   */
  public final List<Entity> issuesAtLeast;
  public final int size;
  public final int roughCount;
  public final Entity lastIssueOnPrevPage;
  public final int offset;
  public final int orderedIssues;
  public final int pageSize;
  public final FilterData filterData;

  /**
   * Example: from=20, pageSize=10, atLeast=0 skips 19 issues and takes up to 30 non-removed ones.
   * The first becomes lastIssueOnPrevPage and up to 29 remain, giving size = 20 + 29 = 49. Removed
   * issues are filtered only after skipping, so they still count toward the skip.
   */
  public IssuesDTO(FilterData filterData, int from, int pageSize, int atLeast, boolean hierarchyMode) {
    this.pageSize = pageSize;
    this.filterData = filterData;
    Iterable<Entity> source = filterData.getIssues(true, false);

    Iterable<Entity> iterable = ((QueryEngine) ServiceLocator.getBean("queryEngine")).toEntityIterable(source);
    // Only an engine-backed iterable gives a rough count. An in-memory sequence stores -1, which
    // makes getSize count again.
    if (iterable instanceof EntityIterable) {
      roughCount = (int) ((EntityIterable) iterable).getRoughCount();
    } else {
      if (log.isWarnEnabled()) {
        log.warn("In-memory sequence detected for query: " + filterData.getFilter().getInputQuery());
      }
      roughCount = -1;
    }

    source = SortPropertiesUtil.sort(source, filterData.getFilter().getAST(), filterData.getContext());

    // when not on the first page, one extra issue is fetched: the last issue of the previous page
    Iterable<Entity> pageData = Sequence.fromIterable(QueryOperations.take(Sequence.fromIterable(QueryOperations.skip(source, (from > 0 ? from - 1 : from))).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return !EntityOperations.isRemoved(it);
      }
    }), Math.max(from + pageSize, atLeast))).toListSequence();

    if (from > 0) {
      lastIssueOnPrevPage = QueryOperations.getFirst(pageData);
      pageData = QueryOperations.skip(pageData, 1);
    } else {
      lastIssueOnPrevPage = null;
    }

    if (!QueryOperations.isEmpty(pageData)) {
      filterData.setHasResults(true);
    }
    offset = from;
    orderedIssues = (int) filterData.getNumberOfOrderedIssues();
    List<Entity> pageDataList = Sequence.fromIterable(pageData).toListSequence();
    size = from + QueryOperations.getSize(pageDataList);

    this.issuesAtLeast = pageDataList;
  }

  /**
   * The -1 sentinel from the constructor sends this to a fresh rough size of the filter's issues.
   */
  public int getSize() {
    if (roughCount >= 0) {
      return roughCount;
    }
    return QueryOperations.roughSize(filterData.getIssues(true, false));
  }
}
