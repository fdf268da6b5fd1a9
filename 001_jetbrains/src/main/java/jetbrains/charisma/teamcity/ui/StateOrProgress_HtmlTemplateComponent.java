/*
 * Renders one table cell showing the status of a build configuration mapping. The mapping entity
 * comes from template parameter m. The teamcityBuildConfMappingAux bean decides whether it is
 * running and supplies the text, so the cell shows either a running image followed by a progress
 * message or a state message alone.
 */
package jetbrains.charisma.teamcity.ui;

import java.util.Map;

import jetbrains.charisma.teamcity.persistence.TeamcityBuildConfMappingAux;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.function.HtmlStringUtil;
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

  public StateOrProgress_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "StateOrProgress", templateParameters);
  }

  public StateOrProgress_HtmlTemplateComponent() {
    super(null, null, "StateOrProgress");
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The cell id comes from the msg parameter, with the m parameter as its argument, and is
    // registered as the component's refresh element.
    final String id = ParameterUtil.getParameterString("msg", new Object[]{builderContext.getCurrentTemplateComponent().getTemplateParameters().get("m")});
    setRefreshElementId(id);

    // When tryRenderHidden handles the component, the cell is not written at all.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }

    builderContext.appendIndent();
    builderContext.append("<td id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("msg", new Object[]{builderContext.getCurrentTemplateComponent().getTemplateParameters().get("m")})));
    builderContext.append("\">");
    builderContext.appendNewLine();

    builderContext.increaseIndent();

    // m must be an Entity, or the cast fails. The aux bean is looked up from the ServiceLocator
    // for each call, and its isRunning answer decides between the two branches.
    if (((TeamcityBuildConfMappingAux)ServiceLocator.getBean("teamcityBuildConfMappingAux")).isRunning((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("m"))) {
      builderContext.appendIndent();
      builderContext.append("<img src=\"");
      // The running image is a classpath resource, turned into a URI and HTML-escaped for the src
      // attribute.
      builderContext.append(HtmlStringUtil.html(UrlUtil.getClasspathResourceUri("img/running.gif", true)));
      builderContext.append("\"");
      builderContext.append("/>");
      builderContext.appendNewLine();

      builderContext.appendIndent();
      builderContext.append(((TeamcityBuildConfMappingAux)ServiceLocator.getBean("teamcityBuildConfMappingAux")).getProgressMessage((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("m")));
      builderContext.appendNewLine();
    } else {
      // The state message is written with no indent or line break of its own, unlike the progress
      // branch above.
      builderContext.append(((TeamcityBuildConfMappingAux)ServiceLocator.getBean("teamcityBuildConfMappingAux")).getStateMessage((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("m")));
    }

    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
  }
}
