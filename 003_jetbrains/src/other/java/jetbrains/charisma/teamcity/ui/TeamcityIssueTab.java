/*
 * Adds a TeamCity tab to an issue page. `showTab` decides whether the tab appears by going from
 * the issue to its project's build-configuration mapping. `getName` builds the tab's HTML label
 * from the issue's TeamCity record: an icon plus a count of linked changes.
 */
package jetbrains.charisma.teamcity.ui;

import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.plugins.IssueTab;
import jetbrains.charisma.teamcity.persistence.TeamcityBuildConfMappingImpl;
import jetbrains.charisma.teamcity.persistence.TeamcityIssueImpl;
import jetbrains.charisma.teamcity.persistence.TeamcityServerSettingsImpl;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class TeamcityIssueTab extends IssueTab {
  public TeamcityIssueTab() {
  }

  @Override
  public boolean showTab(final Entity issue) {
    Entity tc = TeamcityBuildConfMappingImpl.find(AssociationSemantics.getToOne(issue, "project"));
    // The tab is shown only when the global settings have "enabled" set, the project has a
    // mapping, and that mapping says the issue is accessible. The `&&` chain stops early, so
    // `isAccessible` is never called with a null mapping.
    return (Boolean) PrimitiveAssociationSemantics.get(TeamcityServerSettingsImpl.getGlobal(), "enabled", Boolean.class, null) && !(EntityOperations.equals(tc, null)) && ((TeamcityBuildConfMappingImpl) DnqUtils.getPersistentClassInstance(tc, "TeamcityBuildConfMapping")).isAccessible(issue, tc);
  }

  @Override
  public String getName(final Entity issue) {
    final Entity teamcityIssue = TeamcityIssueImpl.find(issue, false);
    return ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(final TBuilderContext builderContext) {
        builderContext.append("<img");
        builderContext.append(" class=\"TeamCity-icon\"");
        builderContext.append(" src=\"");
        builderContext.append(HtmlStringUtil.html(UrlUtil.getClasspathResourceUri("img/TeamCity16.png", true)));
        builderContext.append("\"/> TeamCity Changes <span class=\"light\">(");
        // An issue with no TeamCity record shows "0" without querying changes. Otherwise the label
        // shows the size of `getChanges`, for example "(3)" for three changes.
        builderContext.append(HtmlStringUtil.html((EntityOperations.equals(teamcityIssue, null) ? "0" : QueryOperations.getSize(((TeamcityIssueImpl) DnqUtils.getPersistentClassInstance(teamcityIssue, "TeamcityIssue")).getChanges(teamcityIssue)))));
        builderContext.append(")</span>");
      }
    }, false);
  }
}
