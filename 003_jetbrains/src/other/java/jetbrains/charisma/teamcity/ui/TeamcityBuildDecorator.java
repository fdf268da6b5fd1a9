/*
 * Turns a build entity into an HTML link that opens the build on its TeamCity server, or into an
 * empty string. It first looks for the TeamcityProjectBuild tied to the build, and only builds
 * with both that record and a buildId get a link. The link's href comes from the server linked to
 * the project build, and its content is a TeamCity icon loaded from the classpath.
 */
package jetbrains.charisma.teamcity.ui;

import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.plugins.BuildDecorator;
import jetbrains.charisma.teamcity.persistence.TeamcityProjectBuildImpl;
import jetbrains.charisma.teamcity.persistence.TeamcityServerImpl;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class TeamcityBuildDecorator extends BuildDecorator {
  public TeamcityBuildDecorator() {
  }

  public String decorate(Entity build) {
    // find may give null when the build has no TeamCity project build, which leads to the empty
    // string at the end.
    Entity tpb = TeamcityProjectBuildImpl.find(build);
    if (!(EntityOperations.equals(tpb, null))) {
      // Even with a project build, a null buildId yields "" rather than a link without a target.
      return (String) PrimitiveAssociationSemantics.get(build, "buildId", String.class, null) == null ? "" : ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {

          builderContext.append("<a");
          builderContext.append(" title=\"");
          builderContext.append(HtmlStringUtil.html("Open TeamCity"));
          builderContext.append("\"");
          builderContext.append(" class=\"buildDecorator\"");
          builderContext.append(" href=\"");
          // The href is the server's getBuildHref for this buildId, where the server is the
          // "server" link of the project build, not of the build itself.
          builderContext.append(HtmlStringUtil.html(((TeamcityServerImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(tpb, "server"), "TeamcityServer")).getBuildHref((String) PrimitiveAssociationSemantics.get(build, "buildId", String.class, null), AssociationSemantics.getToOne(tpb, "server"))));
          builderContext.append("\">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          builderContext.appendIndent();
          builderContext.append("<img");
          builderContext.append(" src=\"");
          builderContext.append(HtmlStringUtil.html(UrlUtil.getClasspathResourceUri("img/TeamCity16.png", true)));
          builderContext.append("\"/>");
          builderContext.appendNewLine();
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</a>");
        }
      }, false);
    }
    // Reached only when no project build was found.
    return "";
  }
}
