/*
 * Renders an HTML notification about a reply to the reader's comment from the template parameters
 * "comment", "issue", "user" and "reason", writing everything straight into the shared
 * TBuilderContext. The heading says "Reply" or "Edited reply" depending on whether the comment has
 * an updatedBy entity. It then writes the issue id and summary, the comment author's visible name,
 * and the comment text with wiki markup removed between two dashed separator lines. It ends with
 * the reason and the issue URL. The component builds no child components, and getTemplateComponent
 * is the static entry point that reuses or creates an instance.
 */
package jetbrains.charisma.notificationTemplates;

import jetbrains.exodus.entitystore.Entity;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.persistent.IssueCommentImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.wiki.CharismaWikiProcessor;
import jetbrains.charisma.wiki.CharismaWikiProcessorRemoveMarkup;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;

public class IssueCommentReplyJabber_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Attaches the component under a parent with no action controller; this and the next three
   * constructors differ only in which of controller, parent and parameters they pass on.
   */
  public IssueCommentReplyJabber_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public IssueCommentReplyJabber_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public IssueCommentReplyJabber_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public IssueCommentReplyJabber_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Root component with no parent or controller, registered under the fixed name
   * "IssueCommentReplyJabber".
   */
  public IssueCommentReplyJabber_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "IssueCommentReplyJabber", templateParameters);
  }

  public IssueCommentReplyJabber_HtmlTemplateComponent() {
    super(null, null, "IssueCommentReplyJabber");
  }

  @Override
  public void createExecutor() {
    // Each render runs through an InheritTransactionExecutor, which every constructor gets through
    // this override.
    executor = new InheritTransactionExecutor();
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // <p>
    builderContext.appendIndent();
    builderContext.append("<p>");
    builderContext.appendNewLine();
    // The heading text sits one indent step deeper than its <p> tags, and the indent is restored
    // before the closing tag.
    builderContext.increaseIndent();
    // ......${comment.updatedBy} == null
    if (EntityOperations.equals(AssociationSemantics.getToOne((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment"), "updatedBy"), null)) {
      
      // Reply to your comment on
      builderContext.appendIndent();
      // Taken when the comment's updatedBy association resolves to null, so a comment no one has
      // updated gets the plain wording.
      builderContext.append("Reply to your comment on");
      builderContext.appendNewLine();
    } 
    // ......else
    else {
      
      // Edited reply to your comment on
      builderContext.appendIndent();
      // Any non-null updatedBy entity switches the heading to the edited wording.
      builderContext.append("Edited reply to your comment on");
      builderContext.appendNewLine();
    }
    // ......end if
    builderContext.decreaseIndent();
    
    // </p>
    builderContext.appendIndent();
    builderContext.append("</p>");
    builderContext.appendNewLine();
    
    // <p>
    builderContext.appendIndent();
    // No newline follows this tag, so the id, a space and the summary share one line with both <p>
    // tags.
    builderContext.append("<p>");
    
    // ${issue.getId()} ${issue.summary}</p>
    builderContext.append(((IssueImpl)DnqUtils.getPersistentClassInstance((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).getId((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
    builderContext.append(" ");
    builderContext.append(HtmlStringUtil.html((String)PrimitiveAssociationSemantics.get((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "summary", String.class, null)));
    builderContext.append("</p>");
    builderContext.appendNewLine();
    
    // <p>by ${comment.author.getVisibleName()}</p>
    builderContext.appendIndent();
    builderContext.append("<p>by ");
    // The "author" to-one link is resolved twice, once to get the UserImpl instance and once as
    // the argument to getVisibleName, and the name is HTML-escaped.
    builderContext.append(HtmlStringUtil.html(((UserImpl)DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment"), "author"), "User")).getVisibleName(AssociationSemantics.getToOne((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment"), "author"))));
    builderContext.append("</p>");
    builderContext.appendNewLine();
    
    // <p>--------------------</p>
    builderContext.appendIndent();
    builderContext.append("<p>");
    builderContext.append("--------------------");
    builderContext.append("</p>");
    builderContext.appendNewLine();
    
    // <p>
    builderContext.appendIndent();
    builderContext.append("<p>");
    builderContext.appendNewLine();
    // The comment body is indented one step inside its paragraph.
    builderContext.increaseIndent();
    
    // comment text with wiki markup removed
    builderContext.appendIndent();
    // The comment's text goes into a remove-markup processor with setJavaStacktraceCustomnoJS and
    // setIssueLinkuseGlobalLinks set to true and the "issue" entity set as its issue, and
    // processSafe's result is appended.
    builderContext.append(((CharismaWikiProcessorRemoveMarkup)CharismaWikiProcessor.getInstance().createRemoveMarkupProcessor(((IssueCommentImpl)DnqUtils.getPersistentClassInstance((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment"), "IssueComment")).getText((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment")))).setJavaStacktraceCustomnoJS(true).setIssueLinkuseGlobalLinks(true).setIssueLinkissue((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")).processSafe(builderContext));
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    
    // </p>
    builderContext.appendIndent();
    builderContext.append("</p>");
    builderContext.appendNewLine();
    
    // <p>--------------------</p>
    builderContext.appendIndent();
    builderContext.append("<p>");
    builderContext.append("--------------------");
    builderContext.append("</p>");
    builderContext.appendNewLine();
    
    // <p>${reason}</p>
    builderContext.appendIndent();
    builderContext.append("<p>");
    // The "reason" parameter is cast to String and appended without passing through
    // HtmlStringUtil.html.
    builderContext.append((String)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("reason"));
    builderContext.append("</p>");
    builderContext.appendNewLine();
    
    // <p>${issue.getUrl(user, issue)}</p>
    builderContext.appendIndent();
    builderContext.append("<p>");
    // The URL is built from both the "user" and "issue" entities and then HTML-escaped.
    builderContext.append(HtmlStringUtil.html(((IssueImpl)DnqUtils.getPersistentClassInstance((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).getUrl((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"), (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))));
    builderContext.append("</p>");
    builderContext.appendNewLine();
  }

  @Override
  protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters populateParameters) {
  }

  /**
   * When a current component exists, an old child with the same templateName is reused before a
   * new child is made. With no current component a fresh root is created. Either way the given
   * parameters replace the component's parameters before it is returned.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent templateComponent;
    if(parentTemplateComponent != null) {
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if(templateComponent == null) {
        templateComponent = new IssueCommentReplyJabber_HtmlTemplateComponent(parentTemplateComponent, templateName);
      }
    }
    else {
      templateComponent = new IssueCommentReplyJabber_HtmlTemplateComponent();
    }
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }
}
