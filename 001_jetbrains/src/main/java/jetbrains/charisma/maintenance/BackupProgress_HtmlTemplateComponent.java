/*
 * Renders a progress indicator for a running database backup: a div holding a spinner image and a
 * localized message saying how long ago the backup started. Before each render, the hook from
 * initEventHandlers copies the start ticks from the backupBean into backupElapsed. renderTemplate
 * then formats that value for the current user. A hosted-mode check switches the wording from a
 * backup to an export.
 */
package jetbrains.charisma.maintenance;

import java.util.Map;

import jetbrains.charisma.main.ConfigurationUtil;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.main.DateFormats;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.util.BackupBean;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class BackupProgress_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Holds the backup start ticks taken from backupBean just before rendering, not a duration.
   * renderTemplate reads it, so it is meaningful only after the before-render hook has run.
   */
  private Long backupElapsed;
  public BackupProgress_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }
  public BackupProgress_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }
  public BackupProgress_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }
  public BackupProgress_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }
  public BackupProgress_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "BackupProgress", templateParameters);
  }
  public BackupProgress_HtmlTemplateComponent() {
    super(null, null, "BackupProgress");
  }
  protected void initEventHandlers() {
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        // Read again on every render, so a refreshed component shows whatever start time the bean
        // reports at that moment.
        BackupProgress_HtmlTemplateComponent.this.backupElapsed = ServiceLocator.<BackupBean>getBean("backupBean").getBackupStartTicks();
      }
    };
  }
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The element id is derived from the component's full labeled input name for backupProgress
    // and recorded as the refresh target.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("backupProgress"));
    this.setRefreshElementId(id);
    // When tryRenderHidden handles the id, the render ends here and neither the div nor the
    // message is written.
    if (this.tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    // The cn attribute carries the ref path of backupProgress, followed by the template parameter
    // attributes that HtmlComponentUtil adds.
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("backupProgress"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("backupProgress"))));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // A 16 by 16 loader image loaded from the classpath, with localized alt and title text, each
    // value HTML-escaped before it goes into its attribute.
    builderContext.append("<img src=\"");
    builderContext.append(HtmlStringUtil.html(UrlUtil.getClasspathResourceUri("images/loader.gif", true)));
    builderContext.append("\"");
    builderContext.append(" width=\"");
    builderContext.append(HtmlStringUtil.html(16));
    builderContext.append("\"");
    builderContext.append(" height=\"");
    builderContext.append(HtmlStringUtil.html(16));
    builderContext.append("\"");
    builderContext.append(" alt=\"");
    builderContext.append(HtmlStringUtil.html(ServiceLocator.<Localizer>getBean("localizer").localizedMsg("BackupProgress.Loading", builderContext)));
    builderContext.append("\"");
    builderContext.append(" title=\"");
    builderContext.append(HtmlStringUtil.html(ServiceLocator.<Localizer>getBean("localizer").localizedMsg("BackupProgress.Database_backup_is_in_progress", builderContext)));
    builderContext.append("\"");
    builderContext.append("/>");
    builderContext.appendNewLine();
    // Both branches format backupElapsed the same way: in the current user's time zone, with the
    // secondsAgo formatter and the localizer's locale. Only the message key differs, and export
    // wording is chosen when the hosted check is true.
    if (ConfigurationUtil.isYoutrackHosted()) {
      // The formatted time is HTML-escaped before it becomes the {0} argument of the localized
      // message.
      ServiceLocator.<Localizer>getBean("localizer").localizedMsgForTemplateContent("BackupProgress.Database_export_started_{0}", builderContext, HtmlStringUtil.html(DateTimeOperations.print(DateTimeOperations.convert(backupElapsed, ((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getTimeZone(CurrentUserResidence.getResident())), DateFormats.INSTANCE.getFormatter("secondsAgo"), ServiceLocator.<Localizer>getBean("localizer").getLocale())));
    } else {
      ServiceLocator.<Localizer>getBean("localizer").localizedMsgForTemplateContent("BackupProgress.Database_backup_started_{0}", builderContext, HtmlStringUtil.html(DateTimeOperations.print(DateTimeOperations.convert(backupElapsed, ((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getTimeZone(CurrentUserResidence.getResident())), DateFormats.INSTANCE.getFormatter("secondsAgo"), ServiceLocator.<Localizer>getBean("localizer").getLocale())));
    }
    // Balances the increaseIndent made after the opening div tag.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }
}
