/*
 * Decorates a user's display with their linked JIRA login, taken from the first JiraUserData
 * entity whose "user" link points at that user. decorate returns a fixed placeholder when no such
 * record exists. When the integration settings have no JIRA URL, it returns only the HTML-escaped
 * login; otherwise it returns an HTML link to the JIRA profile page. show follows the settings'
 * "enabled" flag, and no popup text is offered.
 */
package jetbrains.charisma.authentication;

import jetbrains.exodus.entitystore.Entity;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.admin.JiraIntegrationSettingsImpl;
import jetbrains.charisma.plugins.UserLoginDecorator;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.QueryTree;
import jetbrains.exodus.query.TreeKeepingEntityIterable;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class JiraLoginDecorator extends UserLoginDecorator {

  @Override
  public boolean shouldDecorate(Entity user) {
    return !QueryOperations.isEmpty(new TreeKeepingEntityIterable(null, "JiraUserData", new QueryTree.LinkEqual("user", user)));
  }

  @Override
  public String decorate(final Entity user) {
    // Looks up the record again instead of relying on shouldDecorate having been called first, so
    // a missing record is handled here as well.
    Entity userData = QueryOperations.getFirst(new TreeKeepingEntityIterable(null, "JiraUserData", new QueryTree.LinkEqual("user", user)));
    if (EntityOperations.equals(userData, null)) {
      return "\u2014";
    }
    final String login = (String) PrimitiveAssociationSemantics.get(userData, "login", String.class, null);
    String url = (String) PrimitiveAssociationSemantics.get(JiraIntegrationSettingsImpl.getInstanceDontCreate(), "jiraUrl", String.class, null);
    // Without a configured URL no link can be built, so only the escaped login text is produced.
    if (url == null) {
      return ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.append(HtmlStringUtil.html(login));
        }
      }, false);
    }
    final String jiraUrl = (url.endsWith("/") ? url : url + "/");

    return ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.append("<a");
        builderContext.append(" href=\"");
        // The whole href value is HTML-escaped once, after the URL has been assembled.
        builderContext.append(HtmlStringUtil.html(jiraUrl + "secure/ViewProfile.jspa?name=" + login));
        builderContext.append("\">");
        builderContext.append(HtmlStringUtil.html(login));
        builderContext.append("</a>");
      }
    }, false);
  }

  @Override
  public boolean show() {
    return (Boolean) PrimitiveAssociationSemantics.get(JiraIntegrationSettingsImpl.getInstanceDontCreate(), "enabled", Boolean.class, null);
  }

  @Override
  public String getPopupText(Entity user) {
    return null;
  }

}
