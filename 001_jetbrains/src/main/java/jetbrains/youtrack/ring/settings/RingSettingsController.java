/*
 * Drives a settings page for connecting to an external authorization service and exporting data to
 * it. Every UI event handler and most action guards first call refreshStateAndUpdateUI, which
 * re-polls three values inside a transaction: the connection test result, the persistent exporting
 * flag and the newest export message. It compares each with the value cached in the controller's
 * fields from the previous poll. It then queues refresh commands only for the child template
 * components whose data changed. The can* guards use the refreshed state to allow an action, and
 * most of them queue an error message when they refuse it.
 */
package jetbrains.youtrack.ring.settings;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.ring.login.AuthClientWrapper;
import jetbrains.youtrack.ring.login.ConnectionTestResult;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RingSettingsController {
  /**
   * Owning page component; its named children "status", "rp" and "ep" are the targets of the
   * refresh commands.
   */
  private RingSettings_HtmlTemplateComponent t;
  /**
   * Null until the first refresh, so isRegistered and isVerified return false and isErrorStatus
   * returns true before then.
   */
  private ConnectionTestResult connectionTestResult;
  /**
   * Newest export message seen at the last refresh; a different entity on the next poll means new
   * log entries.
   */
  private Entity lastExportMessage;
  private Boolean isExporting;

  public RingSettingsController(RingSettings_HtmlTemplateComponent t) {
    this.t = t;
    // Seeded from the persistent settings, so the first updateState marks isExportingChanged only
    // if the flag differs from this value.
    isExporting = ((RingSettingsImpl) DnqUtils.getPersistentClassInstance(DnqUtils.cast((Entity) ServiceLocator.getBean("ringSettings"), "RingSettings"), "RingSettings")).isExporting(DnqUtils.cast((Entity) ServiceLocator.getBean("ringSettings"), "RingSettings"));
  }

  public void onConnectionStatusRequest() {
    refreshStateAndUpdateUI(false);
  }

  public void onConnectionSettingsChange() {
    refreshStateAndUpdateUI(false);
  }

  public void onServiceRegister() {
    refreshStateAndUpdateUI(false);
  }

  public void onServiceUnregister() {
    refreshStateAndUpdateUI(false);
  }

  /**
   * Events that alter exported data pass true, forcing the status and export status panels to
   * refresh even when the polled state is unchanged.
   */
  public void onDataClean() {
    refreshStateAndUpdateUI(true);
  }

  public void onExportUpdate() {
    refreshStateAndUpdateUI(true);
  }

  public void onExportStart() {
    refreshStateAndUpdateUI(true);
  }

  public void onExportStop() {
    refreshStateAndUpdateUI(true);
  }

  public void onExportFinished() {
    refreshStateAndUpdateUI(true);
  }

  public boolean canRegister() {
    refreshStateAndUpdateUI(false);
    // Only an explicit not-registered result permits registration; any other registered result,
    // such as a wrong secret, yields the "already registered" message.
    if (connectionTestResult == ConnectionTestResult.SERVICE_NOT_REGISTERED) {
      return true;
    } else if (isRegistered()) {
      Widget.addCommandResponseSafe(t, BaseHtmlTemplate.showErrorMessage(t, "Can't register service because it is already registered"));
    } else {
      Widget.addCommandResponseSafe(t, BaseHtmlTemplate.showErrorMessage(t, "Can't register service"));
    }
    return false;
  }

  public boolean canReRegister() {
    refreshStateAndUpdateUI(false);
    // Re-registration is allowed when the secret is rejected or the service is missing, so a
    // broken registration can be replaced.
    if (connectionTestResult == ConnectionTestResult.SERVICE_WRONG_SECRET || connectionTestResult == ConnectionTestResult.SERVICE_NOT_REGISTERED) {
      return true;
    } else {
      Widget.addCommandResponseSafe(t, BaseHtmlTemplate.showErrorMessage(t, "Can't re-register service"));
    }
    return false;
  }

  public boolean canDeregister() {
    // Unlike the other guards this one does not refresh first, so it decides on the result cached
    // by the previous refresh.
    if (isRegistered() && isVerified()) {
      return true;
    } else {
      Widget.addCommandResponseSafe(t, BaseHtmlTemplate.showErrorMessage(t, "Can't deregister service"));
    }
    return false;
  }

  public boolean canRedirectToVerify() {
    refreshStateAndUpdateUI(false);
    if (isRegistered() && !isVerified()) {
      return true;
    } else {
      Widget.addCommandResponseSafe(t, BaseHtmlTemplate.showErrorMessage(t, "Can't redirect to the service verification"));
    }
    return false;
  }

  public boolean canCleanData() {
    refreshStateAndUpdateUI(false);
    // Refuses silently: no error message is queued, unlike canStartExport.
    return !isExporting;
  }

  public boolean canStopExport() {
    refreshStateAndUpdateUI(false);
    return isExporting;
  }

  public boolean canStartExport() {
    refreshStateAndUpdateUI(false);
    if (!isExporting && isVerified()) {
      return true;
    } else {
      Widget.addCommandResponseSafe(t, BaseHtmlTemplate.showErrorMessage(t, "Can't start export"));
    }
    return false;
  }

  public boolean isRegistered() {
    return connectionTestResult != null && connectionTestResult.isRegistered();
  }

  public boolean isVerified() {
    return connectionTestResult != null && connectionTestResult.isVerified();
  }

  /**
   * Export and clearing of user and group links are offered only with a separate (not embedded)
   * Hub.
   */
  public boolean canModifyLinksInRuntime() {
    return !(RingSettingsImpl.isEmbeddedHub());
  }

  public boolean isExporting() {
    return isExporting;
  }

  public String getStatusMessage() {
    if (connectionTestResult != null) {
      // Returns null before the first refresh.
      return connectionTestResult.getMessage();
    }
    return null;
  }

  public boolean isErrorStatus() {
    // A missing result counts as an error, so the page shows an error state until a connection
    // test has run.
    return connectionTestResult == null || !(connectionTestResult.isSuccessful());
  }

  public ConnectionTestResult getConnectionTestResult() {
    return connectionTestResult;
  }

  /**
   * Refreshes four children: "status" on a message or data change, "rp" on a status change, and
   * two children reached through "ep". Its "exportStatus" refreshes on a verified, exporting or
   * data change, and its "epp" log refreshes when the newest message differs.
   */
  private void refreshStateAndUpdateUI(boolean exportedDataChanged) {
    UpdateInfo updateState = updateState();
    if (updateState.messageChanged || exportedDataChanged) {
      Widget.addCommandResponseSafe((RingConnectionStatus_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(t).get("status"), HtmlTemplate.<RingConnectionStatus_HtmlTemplateComponent>refresh((RingConnectionStatus_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(t).get("status")));
    }
    if (updateState.statusChanged) {
      Widget.addCommandResponseSafe((RegisterPanel_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(t).get("rp"), HtmlTemplate.<RegisterPanel_HtmlTemplateComponent>refresh((RegisterPanel_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(t).get("rp")));
    }
    if (updateState.verifiedChanged || updateState.isExportingChanged || exportedDataChanged) {
      Widget.addCommandResponseSafe((ExportStatus_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((ExportPanel_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(t).get("ep")).get("exportStatus"), HtmlTemplate.<ExportStatus_HtmlTemplateComponent>refresh((ExportStatus_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((ExportPanel_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(t).get("ep")).get("exportStatus")));
    }
    if (updateState.exportLogsChanged) {
      Widget.addCommandResponseSafe((ExportLog_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((ExportPanel_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(t).get("ep")).get("epp"), HtmlTemplate.<ExportLog_HtmlTemplateComponent>refresh((ExportLog_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((ExportPanel_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(t).get("ep")).get("epp")));
    }
  }

  private UpdateInfo updateState() {
    // Runs in one transaction so the settings entity and the message query are read consistently.
    // Each compare runs before its field is overwritten, so it sees the previous value.
    return _Txn.<UpdateInfo>eval(new _FunctionTypes._return_P0_E0<UpdateInfo>() {
      public UpdateInfo invoke() {
        final UpdateInfo info = new UpdateInfo();

        final ConnectionTestResult newResult = ((AuthClientWrapper) ServiceLocator.getBean("ringAuthClient")).testConnection(true);
        info.compareConnectionTestResult(connectionTestResult, newResult);
        connectionTestResult = newResult;

        Boolean newExporting = ((RingSettingsImpl) DnqUtils.getPersistentClassInstance(DnqUtils.cast((Entity) ServiceLocator.getBean("ringSettings"), "RingSettings"), "RingSettings")).isExporting(DnqUtils.cast((Entity) ServiceLocator.getBean("ringSettings"), "RingSettings"));
        info.compareIsExporting(isExporting, newExporting);
        isExporting = newExporting;

        // Messages of the settings' profile are sorted by ordinal with ascending set to false, so
        // getFirst returns the highest-ordinal message, or null when there are none.
        Entity newLastExportMessage = QueryOperations.getFirst(QueryOperations.query(AssociationSemantics.getToMany(AssociationSemantics.getToOne(DnqUtils.cast((Entity) ServiceLocator.getBean("ringSettings"), "RingSettings"), "profile"), "messages"), "ExportMessage", new SortByProperty(null, "ordinal", false)));
        info.compareLogs(lastExportMessage, newLastExportMessage);
        lastExportMessage = newLastExportMessage;

        return info;
      }
    });
  }

  /**
   * Change flags from one poll; each starts false and is set by the matching compare method.
   */
  private static class UpdateInfo {
    private boolean messageChanged;
    private boolean statusChanged;
    private boolean verifiedChanged;
    private boolean isExportingChanged;
    private boolean exportLogsChanged;

    public UpdateInfo() {
    }

    public void compareConnectionTestResult(@Nullable ConnectionTestResult oldResult, @NotNull ConnectionTestResult newResult) {
      // On the first poll nothing is cached, so every panel that depends on the result is marked
      // for refresh.
      if (oldResult == null) {
        messageChanged = true;
        statusChanged = true;
        verifiedChanged = true;
      } else {
        messageChanged = notEqual(oldResult.getMessage(), newResult.getMessage());
        // Compares by reference. When the new result is the same constant as the old one (for
        // example, two polls both return SERVICE_NOT_REGISTERED), statusChanged is false and the
        // register panel is not refreshed.
        statusChanged = oldResult != newResult;
        verifiedChanged = oldResult.isVerified() != newResult.isVerified();
      }
    }

    public void compareIsExporting(@Nullable Boolean oldIsExporting, @NotNull Boolean newIsExporting) {
      // A null old value counts as a change. Otherwise equals compares the boxed values, so true
      // followed by true gives false.
      isExportingChanged = oldIsExporting == null || !(newIsExporting.equals(oldIsExporting));
    }

    public void compareLogs(Entity oldMessage, Entity newMessage) {
      // If an export appends a message with a higher ordinal, the newest entity differs and the
      // log panel is refreshed.
      exportLogsChanged = !(EntityOperations.equals(oldMessage, newMessage));
    }

    private static boolean notEqual(Object first, Object second) {
      // Null-aware inequality: two nulls are equal, one null against a non-null value is unequal,
      // and otherwise equals decides.
      return first != null ? !first.equals(second) : first != second;
    }
  }
}
