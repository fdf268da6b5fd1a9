/*
 * Renders an HTML table of backup files, one row per File in the backupFiles template parameter.
 * Each row has a download link, a delete icon, the last-modified time and a readable size.
 * initEventHandlers installs a before-render hook that resets the odd flag, and renderTemplate
 * then writes the markup into the TBuilderContext, pairing each increaseIndent with a later
 * decreaseIndent so output nesting follows the tags. Download links point at the action registered
 * as BackupFile, which BackupFile_DispatchAction serves, and file names and localized text pass
 * through HtmlStringUtil.html before they are written.
 */
package jetbrains.charisma.maintenance;

import java.io.File;
import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.main.DateFormats;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class BackupFileList_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Row-striping flag shared by all rows of one render: the before-render hook sets it to true and
   * every isOdd call flips it.
   */
  private Boolean odd;
  public BackupFileList_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }
  public BackupFileList_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }
  public BackupFileList_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }
  public BackupFileList_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }
  public BackupFileList_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "BackupFileList", templateParameters);
  }
  public BackupFileList_HtmlTemplateComponent() {
    super(null, null, "BackupFileList");
  }
  protected void initEventHandlers() {
    // Runs before renderTemplate, so each render starts with odd set to true and the first isOdd
    // call returns false.
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        BackupFileList_HtmlTemplateComponent.this.odd = true;
      }
    };
  }
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The element id comes from the backupFileList parameter and is recorded as the refresh target
    // before any markup is written.
    String id = ParameterUtil.getParameterString("backupFileList");
    this.setRefreshElementId(id);
    // If tryRenderHidden handles this id, nothing else is written and the whole table is skipped.
    if (this.tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<table class=\"table\" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("backupFileList")));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<thead>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<tr>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<th>");
    // Header cells are filled by the localizer, which writes the localized text straight into
    // builderContext rather than returning it.
    ServiceLocator.<Localizer>getBean("localizer").localizedMsgForTemplateContent("BackupFileList.Backup", builderContext);
    builderContext.append("</th>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<th>");
    ServiceLocator.<Localizer>getBean("localizer").localizedMsgForTemplateContent("BackupFileList.Date", builderContext);
    builderContext.append("</th>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<th>");
    ServiceLocator.<Localizer>getBean("localizer").localizedMsgForTemplateContent("BackupFileList.Size", builderContext);
    builderContext.append("</th>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</thead>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<tbody>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    {
      // The backupFiles parameter must be present and be an Iterable of File. A missing entry
      // yields null and the enhanced for loop then throws NullPointerException. An empty iterable
      // leaves an empty tbody under the headers.
      Iterable<File> backupFiles = (Iterable<File>) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("backupFiles");
      for (File file : backupFiles) {
        builderContext.appendIndent();
        builderContext.append("<tr>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<td><a");
        {
          // Builds the single fileName query parameter through the shared typeConvertManager, so
          // the link reaches the BackupFile dispatch action, which reads that same parameter.
          QueryParameter[] queryParams = new QueryParameter[1];
          queryParams[0] = new QueryParameter("fileName", file.getName(), ServiceLocator.<TypeConvertManager>getBean("typeConvertManager"));
          builderContext.append(" href=\"");
          builderContext.append(HtmlStringUtil.html(UrlUtil.getDispatchActionUrl("BackupFile", "fileName", queryParams)));
          builderContext.append("\"");
        }
        builderContext.append(">");
        builderContext.append(HtmlStringUtil.html(file.getName()));
        // The second anchor is the delete control. cn carries the ref path of the remove handler
        // and p0 carries the file name converted to a string. Its href is javascript:void(0), so
        // clicking it does not navigate.
        builderContext.append("</a><a");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("remove"));
        builderContext.append("\"");
        builderContext.append(" p0=\"");
        builderContext.append(HtmlStringUtil.html(ServiceLocator.<TypeConvertManager>getBean("typeConvertManager").toString(file.getName())));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        // The id comes from checkId applied to the remove input name plus the file name, so each
        // row's delete link gets an id tied to its own file.
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("remove"), file.getName())));
        builderContext.append("\"");
        builderContext.append(" title=\"");
        builderContext.append(HtmlStringUtil.html(ServiceLocator.<Localizer>getBean("localizer").localizedMsg("BackupFileList.Delete_backup_file", builderContext)));
        builderContext.append("\"");
        builderContext.append(" class=\"table__actions_icon\"");
        builderContext.append(" href=\"");
        builderContext.append(HtmlStringUtil.html("javascript:void(0)"));
        builderContext.append("\"><span class=\"ring-font-icon ring-font-icon_trash\"></span></a></td>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<td>");
        // Shows lastModified in the current user's time zone, printed with the humanDateTime
        // formatter in the localizer's locale. File.lastModified returns 0 for a file that no
        // longer exists, which would print as the epoch.
        builderContext.append(HtmlStringUtil.html(DateTimeOperations.print(DateTimeOperations.convert(Long.valueOf(file.lastModified()), ((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getTimeZone(CurrentUserResidence.getResident())), DateFormats.INSTANCE.getFormatter("humanDateTime"), ServiceLocator.<Localizer>getBean("localizer").getLocale())));
        builderContext.append("</td>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<td>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        // Sizes use truncating integer division into whole units. 512 bytes prints as 512 b and
        // 1536 bytes as 1 kB. 5000000 bytes prints as 4 MB, since 5000000 / 1048576 is about 4.77.
        if (file.length() < 1024) {
          ServiceLocator.<Localizer>getBean("localizer").localizedMsgForTemplateContent("BackupFileList.{0}_b", builderContext, (file.length()));
        } else {
          // The outer else already ensures at least 1024 bytes, so sizes from 1024 to 1048575 land
          // here. Anything larger is shown in megabytes, the largest unit used.
          if (1024 <= file.length() && file.length() < 1024 * 1024) {
            builderContext.appendIndent();
            ServiceLocator.<Localizer>getBean("localizer").localizedMsgForTemplateContent("BackupFileList.{0}_kB", builderContext, (file.length() / 1024));
            builderContext.appendNewLine();
          } else {
            builderContext.appendIndent();
            ServiceLocator.<Localizer>getBean("localizer").localizedMsgForTemplateContent("BackupFileList.{0}_MB", builderContext, (file.length() / (1024 * 1024)));
            builderContext.appendNewLine();
          }
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</td>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</tr>");
        builderContext.appendNewLine();
      }
    }
    // Closes tbody and then table, undoing the increaseIndent calls made after those two opening
    // tags.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tbody>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</table>");
    builderContext.appendNewLine();
  }
  /**
   * Flips the shared flag and returns the new value, so successive calls within one render give
   * false, true, false and so on. The result therefore depends on how many calls have happened
   * since the before-render reset.
   */
  public boolean isOdd() {
    odd = !odd;
    return odd;
  }
}
