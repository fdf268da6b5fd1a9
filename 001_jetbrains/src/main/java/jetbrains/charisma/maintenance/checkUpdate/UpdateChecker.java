/*
 * Asks a remote update service for a newer build and publishes the outcome to listeners. The job
 * container, product code, job name and UpdateRest client arrive through setters. jobContainer
 * must be set before checkForUpdate or isChecking runs, or a NullPointerException follows.
 * checkForUpdate hands a Runnable to the job container under the job name. That job sends the
 * product code, channel, build and license figures, turns the reply into an UpdateCheckResult and
 * stores it through setRecentResult, which then notifies the listeners. Until the first check
 * finishes, getRecentResult returns the not-available result.
 */
package jetbrains.charisma.maintenance.checkUpdate;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import jetbrains.charisma.license.runtime.CharismaLicenseUtil;
import jetbrains.charisma.main.CharismaLicenseChecker;
import jetbrains.charisma.main.ConfigurationParameter;
import jetbrains.charisma.main.ConfigurationUtil;
import jetbrains.charisma.persistent.UserActionJobContainer;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.checkUpdate.Channel;
import jetbrains.youtrack.checkUpdate.ChannelStatus;
import jetbrains.youtrack.checkUpdate.UpdateRest;

public class UpdateChecker {
  private static final String APPLICATION_BUILD = "7561";

  private UserActionJobContainer jobContainer;
  private UpdateCheckResult recentResult;
  private ReadWriteLock resultLock = new ReentrantReadWriteLock();
  private List<_FunctionTypes._void_P1_E0<? super UpdateCheckResult>> listeners = ListSequence.fromList(new ArrayList<_FunctionTypes._void_P1_E0<? super UpdateCheckResult>>());
  private ReadWriteLock listenersLock = new ReentrantReadWriteLock();
  private String myProductCode;
  private String myJobName;
  private UpdateRest myUpdateRest;

  public UpdateChecker() {
    recentResult = UpdateCheckResult.notAvailable();
  }

  public boolean isUpdateCheckRequired() {
    // Checks run unless the instance is hosted or the parameter is exactly "true"; a missing
    // value, or a value such as "TRUE", leaves checking on.
    return !(ConfigurationUtil.isYoutrackHosted()) && !("true".equals(ConfigurationParameter.getParameter("jetbrains.youtrack.disableCheckForUpdate")));
  }

  public void checkForUpdate() {
    jobContainer.getOrCreateJob(new Runnable() {
      public void run() {
        UpdateCheckResult result;
        // Any Exception from the service call or from building the result becomes the shared FAIL
        // result, so setRecentResult is still reached and listeners hear the outcome.
        try {
          Channel channel = getUpdateRest().getNewerBuild(getProductCode(), getChannelStatus(), APPLICATION_BUILD, createParams());
          if (channel != null) {
            result = UpdateCheckResult.available(channel.getBuild().getMessage(), channel.getBuild().getDate(), channel.getUrl());
          } else {
            result = UpdateCheckResult.nothingFoundToUpdate();
          }
        } catch (Exception e) {
          result = UpdateCheckResult.fail(e);
        }
        setRecentResult(result);
      }
    }, getJobName());
  }

  private Map<String, String> createParams() {
    // Insertion order is kept because access order is off, so the parameters go out in the order
    // u, r, p, i, exp, upd, lang.
    Map<String, String> params = MapSequence.fromMap(new LinkedHashMap<String, String>(16, (float)0.75, false));
    // Each license figure is sent only when it differs from its own undefined marker. For example,
    // 25 users gives u=25, while a user count equal to Integer.MAX_VALUE is left out. The reporter
    // count is compared with MAX_REPORTER_PACK_SIZE instead.
    addParameter(params, "u", CharismaLicenseChecker.getUserCount(), Integer.MAX_VALUE);
    addParameter(params, "r", CharismaLicenseChecker.getReporterCount(), CharismaLicenseUtil.MAX_REPORTER_PACK_SIZE);
    addParameter(params, "p", CharismaLicenseChecker.getProjectCount(), Integer.MAX_VALUE);
    addParameter(params, "i", CharismaLicenseChecker.getIssueCount(), Long.MAX_VALUE);
    addParameter(params, "exp", CharismaLicenseChecker.getLicenseExpirationTime(), Long.MAX_VALUE);
    addParameter(params, "upd", CharismaLicenseChecker.getLicenseFreeUpdateEnd(), Long.MAX_VALUE);
    // The locale is added in every case, in its toString form such as en_US.
    MapSequence.fromMap(params).put("lang", ((Localizer)ServiceLocator.getBean("localizer")).getLocale().toString());
    return params;
  }

  private void addParameter(Map<String, String> params, String key, long value, long undefinedValue) {
    if (value != undefinedValue) {
      MapSequence.fromMap(params).put(key, String.valueOf(value));
    }
  }

  public boolean isChecking() {
    // True while the job container holds a global job under the job name; the status template
    // reads this to show its progress note.
    return jobContainer.hasGlobalJob(getJobName());
  }

  public ChannelStatus getChannelStatus() {
    ChannelStatus status;
    // EAP is tested first, so when both checks hold the channel is EAP and not BETA; everything
    // else maps to RELEASE.
    if (ConfigurationUtil.isEap()) {
      status = ChannelStatus.EAP;
    } else if (ConfigurationUtil.isEapOrBetaOrRC()) {
      status = ChannelStatus.BETA;
    } else {
      status = ChannelStatus.RELEASE;
    }
    return status;
  }

  public void setJobContainer(UserActionJobContainer jobContainer) {
    this.jobContainer = jobContainer;
  }

  public UpdateCheckResult getRecentResult() {
    Lock r = resultLock.readLock();
    r.lock();
    try {
      return recentResult;
    } finally {
      r.unlock();
    }
  }

  /**
   * The write lock covers only the assignment. Listeners are notified after the lock is released,
   * on the calling thread, which for checkForUpdate is the job's thread.
   */
  public void setRecentResult(UpdateCheckResult recentResult) {
    Lock w = resultLock.writeLock();
    w.lock();
    try {
      this.recentResult = recentResult;
    } finally {
      w.unlock();
    }
    fire(recentResult);
  }

  /**
   * Adding and removing take the write side of resultLock, which fire holds for reading while it
   * walks the list, so the list can't change during a notification.
   */
  public void addListener(_FunctionTypes._void_P1_E0<? super UpdateCheckResult> listener) {
    Lock w = resultLock.writeLock();
    w.lock();
    try {
      ListSequence.fromList(listeners).addElement(listener);
    } finally {
      w.unlock();
    }
  }

  public void removeListener(_FunctionTypes._void_P1_E0<? super UpdateCheckResult> listener) {
    Lock w = resultLock.writeLock();
    w.lock();
    try {
      ListSequence.fromList(listeners).removeElement(listener);
    } finally {
      w.unlock();
    }
  }

  /**
   * Listeners run in the order they were added, with the read lock held. A listener that calls
   * addListener, removeListener or setRecentResult would block, because ReentrantReadWriteLock
   * doesn't upgrade a held read lock to a write lock.
   */
  protected void fire(final UpdateCheckResult result) {
    Lock r = resultLock.readLock();
    r.lock();
    try {
      ListSequence.fromList(listeners).visitAll(new IVisitor<_FunctionTypes._void_P1_E0<? super UpdateCheckResult>>() {
        public void visit(_FunctionTypes._void_P1_E0<? super UpdateCheckResult> it) {
          it.invoke(result);
        }
      });
    } finally {
      r.unlock();
    }
  }

  public String getProductCode() {
    return myProductCode;
  }

  public void setProductCode(String value) {
    myProductCode = value;
  }

  public String getJobName() {
    return myJobName;
  }

  public void setJobName(String value) {
    myJobName = value;
  }

  public UpdateRest getUpdateRest() {
    return myUpdateRest;
  }

  public void setUpdateRest(UpdateRest value) {
    myUpdateRest = value;
  }
}
