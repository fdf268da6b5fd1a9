/*
 * Caches how many issues each filter parameter matches and refreshes those counts in short,
 * time-boxed passes. getCount fills the map on first request under the instance lock. update
 * recounts every cached parameter, pushes changed counts to the page through FilterParam's JS
 * update, and tells the caller whether another pass is needed. A count of -1 means the size is not
 * known yet.
 */
package jetbrains.charisma.smartui.filter;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jetbrains.charisma.cache.SizeUtil;
import jetbrains.mps.internal.collections.runtime.ListSequence;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FilterCounts {
  protected static Log log = LogFactory.getLog(FilterCounts.class);
  /**
   * Keyed by FilterParam, whose equality goes by its id. A stored -1 marks a count that is not
   * known yet, and update retries it.
   */
  private Map<FilterParam, Integer> filterToCount = new HashMap<FilterParam, Integer>();

  public int getCount(FilterParam filterParam) {
    synchronized (this) {
      final Integer r = filterToCount.get(filterParam);
      if (r != null) return r;

      // The result may be -1 when SizeUtil cannot tell the size yet. It is cached anyway, and a
      // later update replaces it.
      final Integer newCount = SizeUtil.count(filterParam.getIntersectedIssues());
      filterToCount.put(filterParam, newCount);
      return newCount;
    }
  }

  /**
   * Guards update against overlapping runs: a second call made while one is in progress returns
   * false at once instead of waiting on the lock.
   */
  private boolean isCounting = false;

  /**
   * @param tpl - container to submit JS updates
   * @return true if everything is loaded
   */
  public boolean update(final FiltersSideBar_HtmlTemplateComponent tpl) {
    if(isCounting)
      return false;

    isCounting = true;
    try {
    boolean complete = true;
    final long start = System.currentTimeMillis();
    synchronized (this) {
      Set<FilterParam> keySet = filterToCount.keySet();
      List<FilterParam> filters = ListSequence.fromList(new ArrayList<FilterParam>());

      // Unknown counts are queued first so they get refreshed before the time budget runs out;
      // known counts follow.
      for (FilterParam fp : keySet) {
        Integer count = filterToCount.get(fp);
        if (count == null || count == -1)
          ListSequence.fromList(filters).addElement(fp);
      }

      for (FilterParam fp : keySet) {
        Integer count = filterToCount.get(fp);
        if (count != null && count != -1)
          ListSequence.fromList(filters).addElement(fp);
      }

      for (FilterParam fp : ListSequence.fromList(filters)) {
        Integer count = filterToCount.get(fp);
        int oldCount = count == null ? -1 : count;
        int newCount = SizeUtil.count(fp.getIntersectedIssues());
        if (newCount == -1) try {
          if (log.isTraceEnabled())
            log.trace("Count is -1 for query [" + fp.getParseResult().getInputQuery() + "] group [" + fp.getGroupName() + "] param [" + fp.getFilterField() + "] owner [" + PrimitiveAssociationSemantics.get(fp.getOwner(), "login", String.class, "<no user>") + "]");
        } catch (Exception e) {
        }

        if (newCount != -1) { // -1 means "not known yet", no point of storing it
          if (newCount != oldCount) {
            filterToCount.put(fp, newCount);
            fp.evalUpdateCountJs(tpl, newCount);
          }
        }
        if (newCount == -1)
          complete = false;

        // Budget of 100 ms per pass: if the first recount takes 120 ms, the loop stops after it
        // and returns false, leaving the rest for the next call.
        if (System.currentTimeMillis() - start > 100) {
          complete = false;
          break;
        }
      }
      return complete;
    }
    } finally {
      isCounting = false;
    }
  }
}
