/*
 * Chooses the query-cancelling policy for the current thread. A request being processed gets a
 * time limit counted from the request's start, unless its output is streamed, in which case it
 * gets none. A report dispatcher thread gets the policy from ReportCalculator, and any other
 * thread gets none.
 */
package jetbrains.charisma.main;

import jetbrains.charisma.smartui.report.ReportCalculator;
import jetbrains.charisma.smartui.report.ReportJobProcessor;
import jetbrains.exodus.entitystore.QueryCancellingPolicy;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.TransientQueryCancellingPolicyProvider;

import webr.framework.controller.BaseApplication;

public class QueryCancellingPolicyProviderImpl implements TransientQueryCancellingPolicyProvider {

  public static final long DEFAULT_TIMEOUT = 300_000; // 5 minutes
  /**
   * Read once at class load; Long.getLong falls back to the default when the property is absent or
   * not a number.
   */
  private static final long TIMEOUT = Long.getLong("jetbains.webr.uiQueryCancellingPolicyTimeout", DEFAULT_TIMEOUT);

  private final QueryCancellingPolicy policy = new QueryCancellingPolicy() {
    @Override
    public boolean needToCancel() {
      Long startRequestProcessingTime = BaseApplication.getStartRequestProcessingTime();
      if (startRequestProcessingTime == null) {
        return false;
      }
      // Example: a request started 301,000 ms ago exceeds the 300,000 ms default, so doCancel
      // throws; a thread with no recorded start time is never cancelled.
      return System.currentTimeMillis() - startRequestProcessingTime > TIMEOUT;
    }

    @Override
    public void doCancel() {
      throw new ProcessingTookToLongException();
    }
  };
  private final QueryCancellingPolicy reportPolicy = ReportCalculator.createCancellingPolicy();

  public QueryCancellingPolicyProviderImpl() {
  }

  @Override
  public QueryCancellingPolicy getQueryCancellingPolicy() {
    // The request check comes first, so the report bean is looked up only outside request
    // processing.
    if (BaseApplication.isInsideRequestProcessing()) {
      if (BaseApplication.getStreamedOutput()) {
        return null;
      }
    }
    else if (((ReportJobProcessor) ServiceLocator.getBean("reportJobProcessor")).isDispatcherThread()) {
      return reportPolicy;
    }
    else {
      return null;
    }
    return policy;
  }
}
