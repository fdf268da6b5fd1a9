/*
 * Renders one RSS item element for a single issue comment into the builder context. The comment
 * must be supplied through set$Comment before rendering. doGenerateText then writes a localized
 * title naming the author, issue id and issue summary, and uses the comment's URL as the link. It
 * wraps the HTML produced by the IssueSingleRssComment child template in CDATA as the description
 * and writes the creation time as pubDate. A placeholder template component is pushed at the start
 * so the child has a parent, and popped at the end.
 */
package jetbrains.charisma.rss;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueCommentImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.baseLanguage.dates.runtime.PredefinedFormats;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.joda.time.DateTimeZone;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.textBuilder.TextBuilder;

public class IssueComment_RssItemTemplate extends TextBuilder {
  private Entity comment;

  public void doGenerateText(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The pushed component only serves as the parent for the child template; rendering it directly
    // throws.
    builderContext.pushCurrentTemplateComponent(new TemplateComponent(null, null, null, rootMap) {
      protected void renderTemplate(Map<String, Object> templateParameters, TBuilderContext builderContext) {
        throw new UnsupportedOperationException();
      }
    });
    builderContext.appendIndent();
    builderContext.append("<item>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<title>");
    // The author's visible name with login, the issue id and the issue summary fill the message
    // placeholders in that order; the summary is null when the issue has none.
    builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("IssueComment.{author}_commented_{issue}_{issue_summary}", new Object[]{((UserImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(comment, "author"), "User")).getVisibleNameWithLogin(AssociationSemantics.getToOne(comment, "author")), ((IssueImpl) DnqUtils.getPersistentClassInstance(((IssueCommentImpl) DnqUtils.getPersistentClassInstance(comment, "IssueComment")).getIssue(comment), "Issue")).getId(((IssueCommentImpl) DnqUtils.getPersistentClassInstance(comment, "IssueComment")).getIssue(comment)), PrimitiveAssociationSemantics.get(((IssueCommentImpl) DnqUtils.getPersistentClassInstance(comment, "IssueComment")).getIssue(comment), "summary", String.class, null)})));
    builderContext.append("</title>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<link>");
    builderContext.append(HtmlStringUtil.html(((IssueCommentImpl) DnqUtils.getPersistentClassInstance(comment, "IssueComment")).getUrl(comment)));
    builderContext.append("</link>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The child template emits HTML, so CDATA keeps its markup from being parsed as feed XML.
    builderContext.append("<description><![CDATA[");
    builderContext.appendNewLine();
    Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
    childTemplateParameters.put("comment", comment);
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    // When a current component exists, a child named IssueSingleRssComment obtained from
    // getOldChildTemplateComponent is reused with fresh parameters, and a new one is created only
    // if none is returned.
    if (currentTemplateComponent != null) {
      String childTemplateName = "IssueSingleRssComment";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent == null) {
        childTemplateComponent = new IssueSingleRssComment_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      } else {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    } else {
      childTemplateComponent = new IssueSingleRssComment_HtmlTemplateComponent(null, null, null, childTemplateParameters);
    }
    childTemplateComponent.setRefName("IssueSingleRssComment");
    TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
    // Registers the child with the current component under its template name before it is built.
    if (currentTemplateComponent1 != null) {
      currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    builderContext.appendNewLine();
    builderContext.append("]]></description>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<pubDate>");
    // The created timestamp is converted to UTC and printed in the RSS date format. Any "UTC" in
    // the result becomes "UT", the zone name RFC 822 dates accept, so "… 12:00:00 UTC" becomes "…
    // 12:00:00 UT".
    builderContext.append(HtmlStringUtil.html(DateTimeOperations.print(DateTimeOperations.convert((Long) PrimitiveAssociationSemantics.get(comment, "created", (Long) null), DateTimeZone.UTC), PredefinedFormats.rssDate(), null).replaceAll("UTC", "UT")));
    builderContext.append("</pubDate>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</item>");
    builderContext.appendNewLine();
    // Pops the placeholder pushed at the start, restoring the context's previous current
    // component.
    builderContext.popCurrentTemplateComponent();
  }

  /**
   * Null-safe read of the comment field; returns null for a null instance.
   */
  public static Entity get$Comment(IssueComment_RssItemTemplate instance) {
    if (instance != null) {
      return instance.comment;
    }
    return null;
  }

  /**
   * Returns the stored value, or null without storing anything when the instance is null.
   */
  public static Entity set$Comment(IssueComment_RssItemTemplate instance, Entity value) {
    if (instance != null) {
      instance.comment = value;
      return value;
    }
    return null;
  }
}
