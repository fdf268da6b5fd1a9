/*
 * Filter params whose real result comes from a subclass's calculateImpl, run inside a transient
 * session, with that result held as source and each query delegated to it. The constructor
 * calculates at once when running on the report job processor's thread or when lazy is false;
 * otherwise calculate() queues the work as a job. Until a calculation succeeds, the getters return
 * empty or sentinel values.
 */
package jetbrains.charisma.smartui.filter;

import com.jetbrains.teamsys.core.execution.Job;
import com.jetbrains.teamsys.core.execution.JobProcessor;
import com.jetbrains.teamsys.core.execution.ThreadJobProcessorPool;
import com.jetbrains.teamsys.database.TransientEntityStore;
import com.jetbrains.teamsys.database.TransientStoreSession;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;

import java.util.HashSet;
import java.util.Set;

import jetbrains.charisma.smartui.report.ReportJobProcessor;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class LazyLoadFilterParams extends FilterParams {
  protected static Log log = LogFactory.getLog(LazyLoadFilterParams.class);
  /**
   * Set only after calculateImpl and the calculation callback finish without an exception;
   * calculate() checks it to skip repeated work.
   */
  private boolean calculated;
  private FilterParams source;

  public LazyLoadFilterParams() {
    this(true);
  }

  public LazyLoadFilterParams(boolean lazy) {
    if (ReportJobProcessor.getInstance().isCurrentThread() || !lazy) {
      transactionalCalculateImpl();
    }
  }

  @Override
  public boolean isCalculated() {
    return calculated;
  }

  @Override
  public void calculate() {
    if (isCalculated()) {
      return;
    }
    // The processor name joins this class's name with the persistent store location, so the
    // processor is picked per store.
    JobProcessor jobProcessor = ThreadJobProcessorPool.getOrCreateJobProcessor(LazyLoadFilterParams.class.getName() + ((TransientEntityStore) ServiceLocator.getBean("transientEntityStore")).getPersistentStore().getLocation());
    // calculate returns right after creating the job and does not wait for it, so isCalculated may
    // still be false when it returns.
    new Job(jobProcessor) {
      @Override
      protected void execute() throws Throwable {
        transactionalCalculateImpl();
      }
    };
  }

  private void transactionalCalculateImpl() {
    // The session is committed or aborted here only when none was open before; an outer session is
    // left to its owner.
    boolean ownsSession = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession session = DnqUtils.beginTransientSession("transactionalCalculateImpl_0");
    try {
      try {
        source = calculateImpl();
        if (filterParamsCalculation != null) {
          filterParamsCalculation.updateFilterParams(this);
        }
        calculated = true;
      } catch (Exception e) {
        if (log.isErrorEnabled()) {
          log.error("Error while calculate filter param", e);
        }
      }
    } catch (Throwable throwable) {
      if (ownsSession) {
        TransientStoreUtil.abort(throwable, session);
      }
      if (throwable instanceof RuntimeException) {
        throw (RuntimeException) throwable;
      } else {
        throw new RuntimeException(throwable);
      }
    } finally {
      if (ownsSession) {
        TransientStoreUtil.commit(session);
      }
    }
  }

  protected abstract FilterParams calculateImpl();

  @Override
  public Set<FilterParam> getFoundParams() {
    return source == null ? SetSequence.fromSet(new HashSet<FilterParam>()) : source.getFoundParams();
  }

  @Override
  public boolean getHasQueriedInFound() {
    return source == null ? false : source.getHasQueriedInFound();
  }

  @Override
  public int getTotal() {
    // -1 stands for a total that is not known yet.
    return source == null ? -1 : source.getTotal();
  }

  @Override
  public void loadMore() {
    if (source != null) {
      source.loadMore();
    }
  }

}
