/*
 * Renders an HTML message about a vote change on an issue. It shows the issue id and escaped
 * summary, a "+1 by" or "-1 by" line for the voter "from", the vote total, the reason text, and
 * the issue URL built for the recipient "user". The "unvote" parameter chooses between the removal
 * branch and the addition branch, and onEnter must run first so that this flag defaults to false
 * before it is unboxed. Each vote line is printed only when IssueChangeUtil.checkCondition returns
 * true; it receives a test of whether "from" is among the issue's voters, together with the shared
 * "hasChanges" boolean array.
 */
package jetbrains.charisma.notificationTemplates;

import jetbrains.exodus.entitystore.Entity;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.exodus.query.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;

public class IssueVoteJabber_HtmlTemplateComponent extends TemplateComponent {
  public IssueVoteJabber_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> params) {
    super(null, parentTemplateComponent, templateName, params);
  }

  public IssueVoteJabber_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public IssueVoteJabber_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> params) {
    super(templateActionController, null, templateName, params);
  }

  public IssueVoteJabber_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> params) {
    super(templateActionController, parentTemplateComponent, templateName, params);
  }

  public IssueVoteJabber_HtmlTemplateComponent(Map<String, Object> params) {
    super(null, null, "IssueVoteJabber", params);
  }

  public IssueVoteJabber_HtmlTemplateComponent() {
    super(null, null, "IssueVoteJabber");
  }

  public void createExecutor() {
    executor = new InheritTransactionExecutor();
  }

  /**
   * Defaults "unvote" to false when it is absent, because renderTemplate casts it to Boolean and
   * branches on it, and a missing value would fail at unboxing.
   */
  protected void onEnter() {
    if (getTemplateParameters().get("unvote") == null) {
      getTemplateParameters().put("unvote", false);
    }
  }

  /**
   * Writes five paragraphs in a fixed order. Every value is read again from the current
   * component's template parameters each time it is used; issue data comes from the Issue
   * persistent class or from association reads on the entity.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<p>Votes change</p>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<p>");
    // The id comes from the Issue persistent class instance for this entity and is followed by a
    // space and then the summary.
    builderContext.append(((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).getId((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
    builderContext.append(" ");
    // The summary is read as the String property "summary", with null passed as the default, and
    // is HTML-escaped.
    builderContext.append(HtmlStringUtil.html(((String) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "summary", String.class, null))));
    builderContext.append("</p>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<p>");
    // When "unvote" is true, the vote line needs "from" to be absent from the voters; when it is
    // false, "from" must be present. For example, a removal notice where "from" is still a voter
    // fails the check, and the paragraph holds only whitespace and newlines.
    if (((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("unvote"))) {
      builderContext.appendIndent();
      // Wraps the "voters" association as a User-typed iterable so that QueryOperations.contains
      // can test whether "from" is in it; the negated result and the "hasChanges" array both go to
      // checkCondition.
      if (IssueChangeUtil.checkCondition(!QueryOperations.<Object>contains(new StaticTypedIterableDecorator("User", AssociationSemantics.getToMany((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "voters")), (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("from")), (boolean[]) (boolean[]) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("hasChanges"))) {
        builderContext.appendIndent();
        builderContext.append("-1 by ");
        // The voter's visible name comes from the User persistent class instance for "from" and is
        // HTML-escaped.
        builderContext.append(HtmlStringUtil.html(((UserImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("from"), "User")).getVisibleName((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("from"))));
        builderContext.appendNewLine();
      }
      builderContext.appendNewLine();
    } else {
      builderContext.appendIndent();
      // Same membership test as the removal branch, without the negation.
      if (IssueChangeUtil.checkCondition(QueryOperations.<Object>contains(new StaticTypedIterableDecorator("User", AssociationSemantics.getToMany((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "voters")), (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("from")), (boolean[]) (boolean[]) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("hasChanges"))) {
        builderContext.appendIndent();
        builderContext.append("+1 by ");
        builderContext.append(HtmlStringUtil.html(((UserImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("from"), "User")).getVisibleName((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("from"))));
        builderContext.appendNewLine();
      }
      builderContext.appendNewLine();
    }
    
    builderContext.append("</p>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<p>");
    // The stored "votes" property is shown as the total; a value of 5, for example, produces "5
    // total".
    builderContext.append(HtmlStringUtil.html(((Integer) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "votes", Integer.class, null))));
    builderContext.append(" total</p>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<p>");
    // The reason string is appended as given, without the HTML escaping that is applied to the
    // other values.
    builderContext.append((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("reason"));
    builderContext.append("</p>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<p>");
    // The URL is built from the recipient "user" and the issue, then HTML-escaped.
    builderContext.append(HtmlStringUtil.html(((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).getUrl((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"), (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))));
    builderContext.append("</p>");
    builderContext.appendNewLine();
  }

  protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters populateParameters) {
    
  }

  /**
   * Returns this template for use as a child. When a current component exists, it reuses the
   * builder context's child named templateName or creates one with that parent; otherwise it
   * creates a standalone "IssueVoteJabber". In every branch params are set afterwards, so a reused
   * instance has its old parameters replaced.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> params) {
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent results;
    if (currentTemplateComponent != null) {
      results = builderContext.getOldChildTemplateComponent(templateName);
      if (results == null) {
        results = new IssueVoteJabber_HtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    } else {
      results = new IssueVoteJabber_HtmlTemplateComponent();
    }
    
    results.setTemplateParameters(params);
    return results;
  }
}
