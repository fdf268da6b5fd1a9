/*
 * Renders a status block shown while a database backup runs. initTemplateVariables takes the
 * persistent entity store bean, reads its backup start ticks and copies that value into
 * "backupElapsed". renderTemplate then writes a div with a loading image and the text "Database
 * backup is in progress since", followed by that value in the "secondsAgo" format. Rendering reads
 * those variables, so it depends on them being filled first. getTemplateComponent reuses or
 * creates the component in the same way as the backup list.
 */
package jetbrains.charisma.maintenance;

import com.jetbrains.teamsys.database.BerkeleyDbEntityStore;
import com.jetbrains.teamsys.database.EntityStore;

import java.util.Map;

import jetbrains.charisma.main._FormatTables;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * The constructors differ in whether a parent, an action controller, a name or parameters are
 * passed; the ones without a name use "BackupProgress".
 */
public class BackupProgress_HtmlTemplateComponent extends TemplateComponent {
  public BackupProgress_HtmlTemplateComponent(final TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public BackupProgress_HtmlTemplateComponent(final TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public BackupProgress_HtmlTemplateComponent(final TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, (TemplateComponent)null, templateName, templateParameters);
  }

  public BackupProgress_HtmlTemplateComponent(final TemplateActionController templateActionController, final TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public BackupProgress_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "BackupProgress", templateParameters);
  }

  public BackupProgress_HtmlTemplateComponent() {
    super(null, null, "BackupProgress");
  }

  @Override
  public void createExecutor() {
    // The executor is set here, but no method in this class consults it directly.
    executor = new InheritTransactionExecutor();
  }

  @Override
  protected void initTemplateVariables(Map<String, Object> __rootMap, final TBuilderContext __tBuilderContext) {
    // The "persistentEntityStore" bean must be a BerkeleyDbEntityStore, or the cast throws
    // ClassCastException. Each later line reads the previous variable back through the builder's
    // current template component, so the three puts must stay in this order.
    getTemplateVariables().put("store", (BerkeleyDbEntityStore)(EntityStore)ServiceLocator.getBean("persistentEntityStore"));
    getTemplateVariables().put("backupStartTicks", ((BerkeleyDbEntityStore)__tBuilderContext.getCurrentTemplateComponent().getTemplateVariables().get("store")).getBackupStartTicks());
    // backupElapsed receives the start ticks value unchanged; the "secondsAgo" format applied
    // during rendering produces the displayed text.
    getTemplateVariables().put("backupElapsed", (java.lang.Long)__tBuilderContext.getCurrentTemplateComponent().getTemplateVariables().get("backupStartTicks"));
  }

  @Override
  protected void renderTemplate(Map<String, Object> __rootMap, final TBuilderContext __tBuilderContext) {
    // The refresh id is derived from the labeled input name for "backupProgress". When
    // tryRenderHidden reports that it handled that id, nothing is written.
    String __id = ParameterUtil.getParameterString("id", new Object[]{__tBuilderContext.getCurrentTemplateComponent().getFullLabeledInputName("backupProgress")});
    setRefreshElementId(__id);
    if(tryRenderHidden(__rootMap, __tBuilderContext, __id)) {
      return ;
    }
    __tBuilderContext.appendIndent();
    __tBuilderContext.append("<div");
    
    // The div carries the reference path for "backupProgress" in cn plus the template parameter
    // attributes. Its id is checked from the same labeled input name that produced the refresh id.
    __tBuilderContext.append(" cn=\"");
    __tBuilderContext.append(__tBuilderContext.getCurrentTemplateComponent().getRefPath("backupProgress"));
    __tBuilderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(__tBuilderContext);
    
    __tBuilderContext.append(" id=\"");
    __tBuilderContext.append(HtmlStringUtil.html(__tBuilderContext.checkId("id", __tBuilderContext.getCurrentTemplateComponent().getFullLabeledInputName("backupProgress"))));
    __tBuilderContext.append("\"");
    __tBuilderContext.append(">");
    __tBuilderContext.appendNewLine();
    __tBuilderContext.increaseIndent();
    __tBuilderContext.appendIndent();
    __tBuilderContext.append("<img src=\"");
    // The loading image comes from the classpath resource images/loading.gif, and its alt and
    // title repeat the status text.
    __tBuilderContext.append(HtmlStringUtil.html(UrlUtil.getClasspathResourceUri("images/loading.gif", true)));
    __tBuilderContext.append("\" alt=\"");
    __tBuilderContext.append("Database backup is in progress");
    __tBuilderContext.append("\" title=\"");
    __tBuilderContext.append("Database backup is in progress");
    __tBuilderContext.append("\"/>");
    __tBuilderContext.appendNewLine();
    __tBuilderContext.appendIndent();
    __tBuilderContext.append(" Database backup is in progress");
    __tBuilderContext.append(" ");
    __tBuilderContext.append("since");
    __tBuilderContext.append(" ");
    // Prints backupElapsed with the "secondsAgo" format. The cast expects a Long, so a missing
    // variable passes null to print.
    __tBuilderContext.append(HtmlStringUtil.html(DateTimeOperations.print((java.lang.Long)__tBuilderContext.getCurrentTemplateComponent().getTemplateVariables().get("backupElapsed"), _FormatTables.DATE_FORMATS.getFormatter("secondsAgo"), null, null)));
    __tBuilderContext.appendNewLine();
    __tBuilderContext.decreaseIndent();
    __tBuilderContext.appendIndent();
    __tBuilderContext.append("</div>");
    __tBuilderContext.appendNewLine();
  }

  @Override
  protected void doPopulateBindings(Map<String, Object> __rootMap, final PopulateParameters __populateParameters) {
  }

  // 'Static' Builder Methods

  public static TemplateComponent getTemplateComponent(final TBuilderContext builderContext, final String templateName, final Map<String, Object> templateParameters) {
    // With a parent, this reuses the builder's previous child of the same template name or creates
    // one. Without a parent it creates a root "BackupProgress" component. In every case the given
    // parameters replace the old ones before the component is returned.
    TemplateComponent parentTemplate = builderContext.getCurrentTemplateComponent();
    TemplateComponent child;
    if(parentTemplate != null) {
      child = builderContext.getOldChildTemplateComponent(templateName);
      if (child == null) {
        child = new BackupProgress_HtmlTemplateComponent(parentTemplate, templateName);
      }
    } else {
      child = new BackupProgress_HtmlTemplateComponent();
    }
    child.setTemplateParameters(templateParameters);
    return child;
  }

}
