/*
 * Renders one table cell holding the build status of the mapping entity in template parameter "m".
 * When the mapping reports a running build, the cell shows a running image followed by the
 * progress message; otherwise it shows the state message. The cell's id is derived from "msg" and
 * the entity, and it is also registered as the refresh element id, so this cell can be re-rendered
 * on its own. getTemplateComponent reuses the child from the previous render when there is one.
 */
package jetbrains.charisma.teamcity.ui;

import com.jetbrains.teamsys.database.Entity;

import java.util.Map;

import jetbrains.charisma.teamcity.persistence.TeamcityBuildConfMappingImpl;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class StateOrProgress_HtmlTemplateComponent extends TemplateComponent {

  public StateOrProgress_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public StateOrProgress_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public StateOrProgress_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public StateOrProgress_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Without a template name, the name is fixed to "StateOrProgress", matching the root component
   * that getTemplateComponent creates.
   */
  public StateOrProgress_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "StateOrProgress", templateParameters);
  }

  public StateOrProgress_HtmlTemplateComponent() {
    super(null, null, "StateOrProgress");
  }


  public void createExecutor() {
    executor = new InheritTransactionExecutor();
  }

  /**
   * Needs "m" to hold an Entity, and the mapping class instance is looked up from it through
   * DnqUtils each time it is used.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The refresh id and the td id below are both built from "msg" and entity m, so a refresh
    // targets exactly this cell.
    String id = ParameterUtil.getParameterString("msg", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("m"));
    setRefreshElementId(id);
    // When tryRenderHidden returns true, the cell is not written, although its id has already been
    // set as the refresh element id.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<td id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("msg", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("m"))));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // isRunning decides between the two branches: true gives image plus progress message, and
    // false gives only the state message.
    if (((TeamcityBuildConfMappingImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("m"), "TeamcityBuildConfMapping")).isRunning((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("m"))) {
      builderContext.appendIndent();
      builderContext.append("<img");
      builderContext.append(" src=\"");
      // The running image is served from the classpath resource img/running.gif through UrlUtil.
      builderContext.append(HtmlStringUtil.html(UrlUtil.getClasspathResourceUri("img/running.gif", true)));
      builderContext.append("\"/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append(((TeamcityBuildConfMappingImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("m"), "TeamcityBuildConfMapping")).getProgressMessage((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("m")));
      builderContext.appendNewLine();
    } else {
      builderContext.appendIndent();
      builderContext.append(((TeamcityBuildConfMappingImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("m"), "TeamcityBuildConfMapping")).getStateMessage((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("m")));
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
  }

  protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters populateParameters) {
  }

  /**
   * With a current component, the old child of the same templateName is reused or a new child is
   * created; otherwise a root is created. The parameter map is replaced on every call.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent templateComponent;
    if (currentTemplateComponent != null) {
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent == null) {
        templateComponent = new StateOrProgress_HtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    } else {
      templateComponent = new StateOrProgress_HtmlTemplateComponent();
    }
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }
}
