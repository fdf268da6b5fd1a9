/*
 * Renders a TeamCity build as an HTML link for display next to a build value. The link is empty
 * when the build's server is disabled or the build has no TeamCity build id.
 */
package jetbrains.charisma.teamcity.ui;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.customfields.complex.build.BuildDecorator;
import jetbrains.charisma.teamcity.persistence.TeamcityBuild;
import jetbrains.charisma.teamcity.persistence.TeamcityServerImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class TeamcityBuildDecorator extends BuildDecorator {
  public TeamcityBuildDecorator() {
  }
  @Override
  public String decorate(Entity build) {
    final TeamcityBuild tb = TeamcityBuild.get(build);
    // A disabled server yields "" rather than a link, whatever build data is stored.
    if (!((Boolean) PrimitiveAssociationSemantics.get(tb.getServer(), "enabled", Boolean.class, null))) {
      return "";
    }
    String buildTypeName = tb.getBuildTypeName();
    // Builds the tooltip text, naming the configuration when a build type name is known, for
    // example "Open TeamCity configuration {0}" filled with that name, and otherwise using the
    // generic message.
    final String message = (buildTypeName != null ? ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("TeamcityBuildDecorator.Open_TeamCity_configuration_{0}", new Object[]{buildTypeName}) : ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("TeamcityBuildDecorator.Open_TeamCity", new Object[]{}));
    final String buildId = tb.getBuildId();
    // With no build id there is nothing to link to, so the result is "".
    return (buildId != null ? ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" title=\"");
        // The message and the server-built href are both HTML-escaped before being placed inside
        // attribute quotes.
        builderContext.append(HtmlStringUtil.html(message));
        builderContext.append("\"");
        builderContext.append(" class=\"buildDecorator\"");
        builderContext.append(" href=\"");
        builderContext.append(HtmlStringUtil.html(((TeamcityServerImpl) DnqUtils.getPersistentClassInstance(tb.getServer(), "TeamcityServer")).getBuildHref(buildId, tb.getServer())));
        builderContext.append("\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("&nbsp;");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</a>");
        builderContext.appendNewLine();
      }
    }, false) : "");
  }
}
