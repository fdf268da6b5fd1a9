/*
 * Runs report calculations in the background and keeps at most one registered calculator per
 * report entity in CALCULATORS. calculate registers a calculator and, if it got a slot, builds a
 * Job on the reportJobProcessor bean that runs start inside a _Txn transaction. start computes the
 * data as the report's owner while recording its start time in a thread-local that the cancelling
 * policy reads. It saves the data only if it is still the registered calculator, and on failure it
 * sets the report error and notifies the report class. It removes only its own registration at the
 * end.
 */
package jetbrains.charisma.smartui.report;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;

import java.util.concurrent.ConcurrentHashMap;

import jetbrains.exodus.core.execution.Job;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.QueryCancellingPolicy;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.userManagement.runtime.PrincipalManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import webr.framework.controller.BeanContainerAwareSingleThreadDelegatingJobProcessor;

public class ReportCalculator {

  /**
   * Maps each report to the calculator whose result may be saved; a forced recalculation replaces
   * the entry, which invalidates the older run.
   */
  private static final ConcurrentHashMap<Entity, ReportCalculator> CALCULATORS = new ConcurrentHashMap<Entity, ReportCalculator>();

  protected static Log log = LogFactory.getLog(ReportCalculator.class);

  private Entity report;
  /**
   * Percent done, set by the report class while it calculates.
   */
  public volatile int progress;
  /**
   * A calculation running longer than this (ms) is cancelled and the report gets TOO_LONG.
   */
  private static final long TIMEOUT = Long.getLong("jetbrains.charisma.reportCalculationTimeout", 3600000L);
  /**
   * Holds the start time only while getData runs on this thread, so the cancelling policy never
   * fires for queries outside a calculation.
   */
  private static final ThreadLocal<Long> STARTED = new ThreadLocal<Long>();

  public ReportCalculator(Entity report) {
    this.report = report;
  }

  private void start() {
    Object items = null;
    try {
      try {
        ((PrincipalManager) ServiceLocator.getBean("principalManager")).setTemporaryServerPrincipal(AssociationSemantics.getToOne(report, "owner"));
        STARTED.set(System.currentTimeMillis());
        items = ((ReportImpl) DnqUtils.getPersistentClassInstance(report, "Report")).getData(this, report);
      } finally {
        STARTED.remove();
        ((PrincipalManager) ServiceLocator.getBean("principalManager")).unsetTemporaryServerPrincipal();
      }

      // If calculator A is still running when a forced calculation registers B, then A finds B in
      // the map when it finishes and discards its items, while B saves later.
      if (nullSafeEquals(CALCULATORS.get(report), this)) {
        ((ReportImpl) DnqUtils.getPersistentClassInstance(report, "Report")).saveData(items, report);
      }
    } catch (Exception e) {
      if (log.isErrorEnabled()) {
        log.error("Error when calculating a report", e);
      }
      // A failure marks the report with the INTERNAL error (TOO_LONG when cancelled) before
      // notifying the report class.
      DirectedAssociationSemantics.setToOne(report, "error", (e instanceof TooLongException ? ReportErrorImpl.TOO_LONG : ReportErrorImpl.INTERNAL).get());
      ((ReportImpl) DnqUtils.getPersistentClassInstance(report, "Report")).exception(report);
    } finally {
      // The two-argument remove deletes the entry only while it still maps to this calculator, so
      // a finishing A leaves B registered.
      CALCULATORS.remove(report, this);
    }
    
  }

  public static void calculate(final Entity report, boolean force) {
    ReportCalculator newCalc = new ReportCalculator(report);
    if (force) {
      // Force replaces any registered calculator without stopping it, so two runs can overlap; the
      // check in start lets only the newest one save.
      CALCULATORS.put(report, newCalc);
    } else {
      // putIfAbsent returns the calculator that is already registered, and in that case no job is
      // created.
      ReportCalculator oldCalc = CALCULATORS.putIfAbsent(report, newCalc);
      if (oldCalc != null) {
        newCalc = null;
      }
    }
    final ReportCalculator calc = newCalc;
    if (calc != null) {
      new Job((BeanContainerAwareSingleThreadDelegatingJobProcessor) ServiceLocator.getBean("reportJobProcessor")) {
        protected void execute() throws Throwable {
          _Txn.run(new _FunctionTypes._void_P0_E0() {
            public void invoke() {
              calc.start();
            }
          });
        }
      };
    }
  }

  /**
   * Cancels the queries of a report calculation that runs longer than the timeout.
   */
  public static QueryCancellingPolicy createCancellingPolicy() {
    return new QueryCancellingPolicy() {
      public boolean needToCancel() {
        Long started = STARTED.get();
        // TIMEOUT defaults to 3600000 ms; a run that started at time t is cancelled at any check
        // after t + 3600000, and a thread with no start time is never cancelled.
        return started != null && System.currentTimeMillis() - started > TIMEOUT;
      }

      public void doCancel() {
        // The exception propagates into start's catch, which maps it to the TOO_LONG error instead
        // of INTERNAL.
        throw new TooLongException();
      }
    };
  }

  private static class TooLongException extends RuntimeException {
    private TooLongException() {
      super("Report calculation took too long");
    }
  }

  private static boolean nullSafeEquals(Object a, Object b) {
    // Returns true for a null first argument only when the second is null too; in start the first
    // argument is the map entry, so a missing entry never matches this calculator.
    return a == null ? a == b : a.equals(b);
  }
}
