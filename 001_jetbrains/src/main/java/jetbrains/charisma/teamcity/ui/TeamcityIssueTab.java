/*
 * Decides whether an issue shows a TeamCity tab and builds that tab's HTML header. showTab looks
 * up the TeamCity build-configuration mapping for the issue's project and shows the tab only if
 * that mapping exists, is enabled and is accessible to the current user for this issue. getName
 * renders a localized, icon-prefixed title followed by the number of TeamCity changes linked to
 * the issue. The counter's markup depends on the "regularUiUpdate" feature flag.
 */
package jetbrains.charisma.teamcity.ui;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.main.PerGroupFeatureFlag;
import jetbrains.charisma.plugins.IssueTab;
import jetbrains.charisma.teamcity.persistence.TCIntegrationMethods;
import jetbrains.charisma.teamcity.persistence.TeamcityBuildConfMappingImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class TeamcityIssueTab extends IssueTab {
  public boolean showTab(Entity issue) {
    // The mapping is found through the issue's "project" link, so every issue of one project
    // shares one mapping entity.
    Entity tc = TeamcityBuildConfMappingImpl.find(AssociationSemantics.<Entity>getToOne(issue, "project"));
    // The conditions short-circuit left to right: the null check runs before the "enabled"
    // property and the accessibility check are read from the mapping.
    return !(EntityOperations.equals(tc, null)) && PrimitiveAssociationSemantics.<Boolean>get(tc, "enabled", Boolean.class, null) &&
      ((TeamcityBuildConfMappingImpl) DnqUtils.getPersistentClassInstance(tc, "TeamcityBuildConfMapping")).isAccessible(CurrentUserResidence.getResident(), issue, tc);
  }

  public String getName(final Entity issue) {
    // The closure writes into a builder context, and ContentBuilder returns everything written as
    // one string.
    return ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext it) {
        it.appendIndent();
        it.append("<div title=\"");
        // The same localized title is HTML-escaped and used twice: here as the hover tooltip and
        // again as the visible text after the icon.
        it.append(HtmlStringUtil.html(ServiceLocator.<Localizer>getBean("localizer").localizedMsg(getTitleKey())));
        it.append("\"><img src=\"");
        it.append(HtmlStringUtil.html(UrlUtil.getClasspathResourceUri("img/TeamCity16.png", true)));
        it.append("\"");
        it.append(" class=\"TeamCity-icon\"");
        it.append("/>");
        it.append(HtmlStringUtil.html(ServiceLocator.<Localizer>getBean("localizer").localizedMsg(getTitleKey())));
        // With the flag on, only the bare count goes into a styled counter span: 3 changes give
        // "3". With it off, the count is wrapped in parentheses: " (3)".
        if (ServiceLocator.<PerGroupFeatureFlag>getBean("regularUiUpdate").isEnabled()) {
          it.append("<span class=\"ring-tabs__btn__counter\">");
          it.append(HtmlStringUtil.html(QueryOperations.getSize(TCIntegrationMethods.getChanges(issue))));
          it.append("</span>");
        } else {
          it.append("<span>");
          it.append(HtmlStringUtil.html(" (" + QueryOperations.getSize(TCIntegrationMethods.getChanges(issue)) + ")"));
          it.append("</span>");
        }
        it.append("</div>");
        it.appendNewLine();
      }
    }, false);
  }
}
