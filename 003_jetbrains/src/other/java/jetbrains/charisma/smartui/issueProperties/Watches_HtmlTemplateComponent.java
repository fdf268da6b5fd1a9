/*
 * Renders the same watch indicator div as the Watches2 component for the issue in the "issue"
 * template parameter. Its title and "active" class follow whether the issue has the "Watched
 * Issues" tag, and its id is registered with setRefreshElementId. It defines no event handlers of
 * its own, so it only renders and does not toggle the tag. getTemplateComponent creates or reuses
 * instances and installs their parameters. The issue is typed here with
 * com.jetbrains.teamsys.database.Entity.
 */
package jetbrains.charisma.smartui.issueProperties;

import com.jetbrains.teamsys.database.Entity;

import java.util.Map;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;

public class Watches_HtmlTemplateComponent extends TemplateComponent {
  public Watches_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Missing controller or parent arguments are passed to the base class as null. The two
   * constructors without a name use the fixed template name "Watches".
   */
  public Watches_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public Watches_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public Watches_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public Watches_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "Watches", templateParameters);
  }

  public Watches_HtmlTemplateComponent() {
    super(null, null, "Watches");
  }

  public void createExecutor() {
    executor = new InheritTransactionExecutor();
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The id is built from the labeled input name of "watch" and the issue, and the same pair is
    // later checked by checkId for the id attribute.
    String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("watch"), ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))});

    setRefreshElementId(id);
    // The refresh id is recorded before this early return, so it is set even when tryRenderHidden
    // handles the rendering.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }


    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("watch"));
    builderContext.append("\"");
    builderContext.append(" p0=\"");
    // p0 holds the issue converted to text by the typeConvertManager bean and HTML-escaped. cn
    // holds the ref path of the "watch" widget.
    builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("watch"), ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))));
    builderContext.append("\"");
    builderContext.append(" title=\"");
    // Tagged issues get the title "Stop watching issue" and class "watchers active". Untagged ones
    // get "Watch issue" and "watchers " with a trailing space.
    builderContext.append(HtmlStringUtil.html((((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).hasTag("Watched Issues", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))) ? "Stop watching issue" : "Watch issue"));
    builderContext.append("\"");
    builderContext.append(" class=\"watchers ");
    if (((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).hasTag("Watched Issues", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))) {
      builderContext.append("active");
    }
    builderContext.append("\"");
    builderContext.append(">&nbsp;</div>");
    builderContext.appendNewLine();
  }

  protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters populateParameters) {
  }

  /**
   * Reuses the builder context's existing child of this templateName when a parent exists,
   * otherwise creates a new component. A parentless call builds a root named "Watches". The given
   * parameters always replace the component's current ones.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent templateComponent;
    if (parentTemplateComponent != null) {
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent == null) {
        templateComponent = new Watches_HtmlTemplateComponent(parentTemplateComponent, templateName);
      }
    } else {
      templateComponent = new Watches_HtmlTemplateComponent();
    }
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }
}
