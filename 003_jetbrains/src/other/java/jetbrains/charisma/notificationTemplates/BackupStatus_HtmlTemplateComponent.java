/*
 * Builds the body of a database backup status notification: a header naming the base URL, followed
 * by either failure details or a success line. The choice rests on the t parameter, a Throwable.
 * When t is set, renderTemplate writes its message and nests an ExceptionDump child given the same
 * Throwable. doBuildComponentTree creates that child under the same condition without producing
 * output. The base URL is not a parameter; it is read at render time from
 * NotificationsConfigImpl.getInstance().
 */
package jetbrains.charisma.notificationTemplates;

import jetbrains.exodus.util.StringHashMap;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.errors.ExceptionDump_HtmlTemplateComponent;
import jetbrains.charisma.persistent.NotificationsConfigImpl;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;

public class BackupStatus_HtmlTemplateComponent extends TemplateComponent {

  public BackupStatus_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public BackupStatus_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public BackupStatus_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public BackupStatus_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Without a controller or parent, the template name is fixed to BackupStatus; the other
   * constructors take the name from the caller.
   */
  public BackupStatus_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "BackupStatus", templateParameters);
  }

  public BackupStatus_HtmlTemplateComponent() {
    super(null, null, "BackupStatus");
  }

  @Override
  public void createExecutor() {
    // Each call installs a new InheritTransactionExecutor in the inherited executor field.
    executor = new InheritTransactionExecutor();
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("Database backup status report from ");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The header ends with the notifications config's baseUrl property, escaped; the null argument
    // is the default used when that property is unset.
    builderContext.append(HtmlStringUtil.html((String)PrimitiveAssociationSemantics.get(NotificationsConfigImpl.getInstance(), "baseUrl", String.class, null)));
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<br/>");
    builderContext.appendNewLine();
    // A non-null t marks a failed backup and selects the exception branch; when t is null, only
    // the success line follows the header.
    if (((Throwable)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("t")) != null) {
      builderContext.appendIndent();
      builderContext.append("Exception while performing database backup:");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<br/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      // Only the Throwable's message goes into the text at this point; the whole Throwable is
      // handed to the ExceptionDump child below.
      builderContext.append(HtmlStringUtil.html(((Throwable)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("t")).getMessage()));
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<br/>");
      builderContext.appendNewLine();
      // The child's own parameter map carries the same Throwable under the key t.
      Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
      childTemplateParameters.put("t", (Throwable)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("t"));
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "ExceptionDump";
        // An ExceptionDump child from the previous build is reused and given the new parameters;
        // otherwise a new one is created under this component.
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new ExceptionDump_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        // With no current component, a standalone ExceptionDump is made and then given the
        // parameters.
        childTemplateComponent = new ExceptionDump_HtmlTemplateComponent();
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
      childTemplateComponent.setRefName("ExceptionDump");
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent1 != null) {
        // The child is registered on the current component under its template name and then built
        // into the same context. Its output therefore follows the message and the line break
        // written above.
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    } else {
      builderContext.appendIndent();
      // This success line is written only when t is null.
      builderContext.append("Database backup completed successfuly.");
      builderContext.appendNewLine();
    }
  }

  @Override
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // Applies the same null test on t as renderTemplate. An ExceptionDump child therefore exists
    // in the component tree exactly when the failure branch renders one.
    if (((Throwable)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("t")) != null) {
      Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
      childTemplateParameters.put("t", (Throwable)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("t"));
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "ExceptionDump";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        // A previous child keeps its identity and only its parameters change; either way it is
        // added to the current component before its own tree is built.
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new ExceptionDump_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        // With no current component, the child is built standalone from the parameter map and is
        // not attached to any parent.
        childTemplateComponent = new ExceptionDump_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
  }

  @Override
  protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters populateParameters) {
    // this function is empty
  }

  /**
   * Returns the previous child with this name when a current component exists, or creates a new
   * one under it, or a standalone one otherwise. The given parameters always replace the old ones
   * before the component is returned.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent templateComponent;
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent == null) {
        templateComponent = new BackupStatus_HtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    } else {
      templateComponent = new BackupStatus_HtmlTemplateComponent();
    }
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }

}
