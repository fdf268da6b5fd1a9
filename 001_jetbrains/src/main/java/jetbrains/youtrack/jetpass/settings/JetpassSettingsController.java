/*
 * Keeps the JetPass settings page in step with the accounts service. Each event handler asks the
 * service to validate this client's credentials and stores the answer in validationResult. It then
 * queues refreshes or direct updates on child components of the settings template. Those children
 * are found by the ids "status", "rp" and "ep", with "exportStatus" and "epp" nested under "ep".
 * Connection and registration events refresh the status, the register panel and the export button,
 * while export events drive the export status and the export log.
 */
package jetbrains.youtrack.jetpass.settings;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import jetbrains.jetpass.client.accounts.AccountsClient;
import jetbrains.jetpass.client.accounts.ServiceCredentialsValidationResult;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.jetpass.login.AuthClientWrapper;

public class JetpassSettingsController {
  /**
   * Root settings template that every child lookup starts from; the ids passed to get must match
   * the child ids this template holds, or the lookup yields null.
   */
  private JetpassSettings_HtmlTemplateComponent settingsComponent;
  /**
   * Last answer from the accounts service, replaced on every checkServiceCredentials call; a
   * failed request is stored as a CANT_CONNECT result rather than left null.
   */
  private ServiceCredentialsValidationResult validationResult;

  /**
   * Runs the credential check at once, so isRegistered and isVerified have a result to read before
   * any event arrives.
   */
  public JetpassSettingsController(JetpassSettings_HtmlTemplateComponent settingsComponent) {
    this.settingsComponent = settingsComponent;

    checkServiceCredentials();
  }

  /**
   * Full redraw: re-checks credentials, then queues refreshes of the status, the export status
   * nested in the export panel, and the register panel. Unlike the event handlers, it re-renders
   * the whole export status instead of only recomputing its button.
   */
  public void refreshAll() {
    // The check runs before any refresh is queued, so isRegistered and isVerified already reflect
    // the service's current answer when the parts are re-rendered.
    checkServiceCredentials();
    // addCommandResponseSafe attaches the refresh of the component to the current command
    // response; the same child is looked up twice, once as the target and once to build the
    // refresh.
    Widget.addCommandResponseSafe(
        (JetpassConnectionStatus_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(settingsComponent).get("status"), HtmlTemplate.refresh((JetpassConnectionStatus_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(settingsComponent).get("status")));
    Widget.addCommandResponseSafe(
        (ExportStatus_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((ExportPanel_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(settingsComponent).get(
            "ep")).get("exportStatus"), HtmlTemplate.refresh((ExportStatus_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((ExportPanel_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(
            settingsComponent).get(
            "ep")).get("exportStatus")));
    Widget.addCommandResponseSafe((RegisterPanel_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(settingsComponent).get("rp"), HtmlTemplate.refresh((RegisterPanel_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(settingsComponent).get(
        "rp")));
  }

  /**
   * After connection settings change, the status and register panel are re-rendered, while the
   * export status only recomputes its button's enabled state without a full refresh.
   */
  public void onConnectionSettingsChange() {
    checkServiceCredentials();
    Widget.addCommandResponseSafe(
        (JetpassConnectionStatus_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(settingsComponent).get("status"), HtmlTemplate.refresh((JetpassConnectionStatus_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(settingsComponent).get("status")));
    ((ExportStatus_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((ExportPanel_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(settingsComponent).get(
        "ep")).get("exportStatus")).updateExportButtonEnabled();
    Widget.addCommandResponseSafe((RegisterPanel_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(settingsComponent).get("rp"), HtmlTemplate.refresh((RegisterPanel_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(settingsComponent).get(
        "rp")));
  }

  /**
   * After stored data is cleared, the export log is given null in place of the profile entity and
   * only the status is refreshed. The register panel and export status are left as they are.
   */
  public void onDataClean() {
    checkServiceCredentials();
    ((ExportLog_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((ExportPanel_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(settingsComponent).get("ep")).get(
        "epp")).update(null);
    Widget.addCommandResponseSafe(
        (JetpassConnectionStatus_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(settingsComponent).get("status"), HtmlTemplate.refresh((JetpassConnectionStatus_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(settingsComponent).get("status")));
  }

  /**
   * Same steps, in the same order, as onConnectionSettingsChange; registering changes what the
   * service reports, so the check must come before the refreshes.
   */
  public void onServiceRegister() {
    checkServiceCredentials();
    Widget.addCommandResponseSafe(
        (JetpassConnectionStatus_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(settingsComponent).get("status"), HtmlTemplate.refresh((JetpassConnectionStatus_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(settingsComponent).get("status")));
    ((ExportStatus_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((ExportPanel_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(settingsComponent).get(
        "ep")).get("exportStatus")).updateExportButtonEnabled();
    Widget.addCommandResponseSafe((RegisterPanel_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(settingsComponent).get("rp"), HtmlTemplate.refresh((RegisterPanel_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(settingsComponent).get(
        "rp")));
  }

  /**
   * Identical steps to onServiceRegister, since unregistering changes the same three parts of the
   * page.
   */
  public void onServiceUnregister() {
    checkServiceCredentials();
    Widget.addCommandResponseSafe(
        (JetpassConnectionStatus_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(settingsComponent).get("status"), HtmlTemplate.refresh((JetpassConnectionStatus_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(settingsComponent).get("status")));
    ((ExportStatus_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((ExportPanel_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(settingsComponent).get(
        "ep")).get("exportStatus")).updateExportButtonEnabled();
    Widget.addCommandResponseSafe((RegisterPanel_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(settingsComponent).get("rp"), HtmlTemplate.refresh((RegisterPanel_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(settingsComponent).get(
        "rp")));
  }

  /**
   * Progress step during an export: re-checks credentials and hands the export log the settings'
   * current "profile" entity, which is the log entity startExport links. It then redraws the
   * export counters without refreshing the status or register panel.
   */
  public void onExportUpdate() {
    checkServiceCredentials();
    ((ExportLog_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((ExportPanel_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(settingsComponent).get("ep")).get(
        "epp")).update(AssociationSemantics.getToOne(JetpassSettings_HtmlTemplateComponent.get$Settings(settingsComponent), "profile"));
    ((ExportStatus_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((ExportPanel_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(settingsComponent).get("ep")).get(
        "exportStatus")).redrawCounters();
  }

  /**
   * Only switches the export button into its running state (true); no credential check runs here,
   * so validationResult keeps its previous value.
   */
  public void onExportStart() {
    ((ExportStatus_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((ExportPanel_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(settingsComponent).get("ep")).get(
        "exportStatus")).updateExportButtonState(true);
  }

  /**
   * End-of-export path: refreshes the status and the export status, returns the button to its idle
   * state (false), then reloads the log from the profile entity.
   */
  public void onExportStop() {
    checkServiceCredentials();
    Widget.addCommandResponseSafe(
        (JetpassConnectionStatus_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(settingsComponent).get("status"), HtmlTemplate.refresh((JetpassConnectionStatus_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(settingsComponent).get("status")));
    Widget.addCommandResponseSafe(
        (ExportStatus_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((ExportPanel_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(settingsComponent).get(
            "ep")).get("exportStatus"), HtmlTemplate.refresh((ExportStatus_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((ExportPanel_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(
            settingsComponent).get(
            "ep")).get("exportStatus")));
    ((ExportStatus_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((ExportPanel_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(settingsComponent).get(
        "ep")).get("exportStatus")).updateExportButtonState(false);
    ((ExportLog_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((ExportPanel_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(settingsComponent).get("ep")).get(
        "epp")).update(AssociationSemantics.getToOne(JetpassSettings_HtmlTemplateComponent.get$Settings(settingsComponent), "profile"));
  }

  /**
   * Performs the same steps as onExportStop, in the same order.
   */
  public void onExportFinished() {
    checkServiceCredentials();
    Widget.addCommandResponseSafe(
        (JetpassConnectionStatus_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(settingsComponent).get("status"), HtmlTemplate.refresh((JetpassConnectionStatus_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(settingsComponent).get("status")));
    Widget.addCommandResponseSafe(
        (ExportStatus_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((ExportPanel_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(settingsComponent).get(
            "ep")).get("exportStatus"), HtmlTemplate.refresh((ExportStatus_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((ExportPanel_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(
            settingsComponent).get(
            "ep")).get("exportStatus")));
    ((ExportStatus_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((ExportPanel_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(settingsComponent).get(
        "ep")).get("exportStatus")).updateExportButtonState(false);
    ((ExportLog_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((ExportPanel_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(settingsComponent).get("ep")).get(
        "epp")).update(AssociationSemantics.getToOne(JetpassSettings_HtmlTemplateComponent.get$Settings(settingsComponent), "profile"));
  }

  /**
   * Both flags must hold: the service must know this client and accept its secret. A registered
   * client whose secret is rejected counts as not registered.
   */
  public boolean isRegistered() {
    return validationResult.getRegistered() && validationResult.getSecretValid();
  }

  /**
   * Reads only the verified flag of the last check, independent of registration or secret
   * validity.
   */
  public boolean isVerified() {
    return validationResult.getVerified();
  }

  /**
   * Looks up the auth client bean on every call, then asks its accounts client to validate this
   * service's credentials. Any exception, from the lookup or the request, becomes a stored result
   * instead of propagating, so the calling handler still goes on to refresh the page.
   */
  private void checkServiceCredentials() {
    try {
      AccountsClient client = ((AuthClientWrapper) ServiceLocator.getBean("jetpassAuthClient")).getAccountsClient();
      validationResult = client.checkServiceCredentials();
    } catch (Exception ex) {
      // no connection to accounts service: treat credentials as not registered, not valid, not verified
      validationResult = new ServiceCredentialsValidationResult(ServiceCredentialsValidationResult.Status.CANT_CONNECT, ex.getMessage());
    }
  }
}
