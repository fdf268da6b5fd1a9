/*
 * Builds the HTML reply telling a sender that their email became a comment. It writes a Hello
 * child for the user's fullName, a paragraph linking to the comment's issue with its summary, an
 * optional NewAccountInformation child, NotificationInformation, a Footer for ruleMaintainer, and
 * an optional QuotedMessageText. Values are set through the chained append$ setters. Both passes
 * run buildChildren, so the same children in the same order are built whether the component is
 * rendering or only building its tree.
 */
package jetbrains.youtrack.mailbox.notifications;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import java.util.List;
import java.util.Map;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * Answer to an email that was added as a comment to an issue.
 */
public class CommentFromEmailSubmitted_HtmlTemplateComponent extends TemplateComponent {
  /**
   * The issue shown is reached through this comment's issue association.
   */
  private Entity issueComment;
  private Entity user;
  /**
   * This defaults to false, so the account section is built only when a caller sets it.
   */
  private boolean newUserCreated;
  /**
   * The password is passed on to NewAccountInformation only, and only when newUserCreated is true.
   */
  private String password;
  /**
   * A null list means there is nothing to quote and skips the quote child. An empty list still
   * builds it.
   */
  private List<String> inReplyToMessageText;
  /**
   * Passed unchanged to Footer as its ruleMaintainer parameter.
   */
  private Entity ruleMaintainer;

  /**
   * The child form, attached under the parent's chosen name; the root forms use
   * CommentFromEmailSubmitted.
   */
  public CommentFromEmailSubmitted_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super((TemplateActionController) null, parentTemplateComponent, templateName, templateParameters);
  }

  public CommentFromEmailSubmitted_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super((TemplateActionController) null, (TemplateComponent) null, "CommentFromEmailSubmitted", templateParameters);
  }

  public CommentFromEmailSubmitted_HtmlTemplateComponent() {
    super((TemplateActionController) null, (TemplateComponent) null, "CommentFromEmailSubmitted");
  }

  /**
   * Setters store the value and return this so they can be chained.
   */
  public CommentFromEmailSubmitted_HtmlTemplateComponent append$IssueComment(Entity value) {
    this.issueComment = value;
    return this;
  }

  public CommentFromEmailSubmitted_HtmlTemplateComponent append$User(Entity value) {
    this.user = value;
    return this;
  }

  public CommentFromEmailSubmitted_HtmlTemplateComponent append$NewUserCreated(boolean value) {
    this.newUserCreated = value;
    return this;
  }

  public CommentFromEmailSubmitted_HtmlTemplateComponent append$Password(String value) {
    this.password = value;
    return this;
  }

  public CommentFromEmailSubmitted_HtmlTemplateComponent append$InReplyToMessageText(List<String> value) {
    this.inReplyToMessageText = value;
    return this;
  }

  public CommentFromEmailSubmitted_HtmlTemplateComponent append$RuleMaintainer(Entity value) {
    this.ruleMaintainer = value;
    return this;
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    buildChildren(builderContext, true);
  }

  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    buildChildren(builderContext, false);
  }

  /**
   * Renders (or, when render is false, only builds) the parts in output order.
   */
  private void buildChildren(TBuilderContext builderContext, boolean render) {
    // All values come from the context's current component, not from this.
    CommentFromEmailSubmitted_HtmlTemplateComponent self = (CommentFromEmailSubmitted_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent();
    // The user's fullName property becomes Hello's fullName parameter.
    child(builderContext, "Hello", params("fullName", PrimitiveAssociationSemantics.get(self.user, "fullName", String.class, null)), render);
    // The issue is looked up in both passes, although only the render pass uses it.
    Entity issue = AssociationSemantics.getToOne(self.issueComment, "issue");
    // The paragraph is literal markup, written only while rendering.
    if (render) {
      builderContext.appendIndent();
      builderContext.append("<p");
      builderContext.append(">");
      builderContext.append("Your email was added as a comment to issue ");
      builderContext.append("<a href=\"");
      // The href is the Issue template URI with an issueId query parameter holding getId(issue),
      // converted by the typeConvertManager bean. The link label below shows the same id, escaped
      // on its own.
      builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Issue", "issueId", new QueryParameter("issueId", ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")))));
      builderContext.append("\">");
      builderContext.append(HtmlStringUtil.html(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue)));
      builderContext.append("</a> ");
      // The summary is read as a String property and escaped before output.
      builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(issue, "summary", String.class, null)));
      builderContext.append("</p>");
      builderContext.appendNewLine();
    }
    // The condition is checked in both passes, so a child is only built when its input is present.
    if (self.newUserCreated) {
      child(builderContext, "NewAccountInformation", params("user", self.user, "password", self.password), render);
    }
    child(builderContext, "NotificationInformation", params(), render);
    child(builderContext, "Footer", params("ruleMaintainer", self.ruleMaintainer), render);
    // Quoting comes last, after the footer, so any quoted text ends the message.
    if (self.inReplyToMessageText != null) {
      child(builderContext, "QuotedMessageText", params("messageText", self.inReplyToMessageText), render);
    }
  }

  /**
   * A child left from the previous pass is reused with the new parameters; otherwise one is made.
   */
  private static void child(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters, boolean render) {
    // Without a current component there is no parent: nothing is reused and the new child is
    // neither given a parent nor attached.
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent child = (currentTemplateComponent != null ?
      builderContext.getOldChildTemplateComponent(templateName) :
      null
    );
    // A child from the previous pass is kept, and only its parameter map is replaced.
    if (child != null) {
      child.setTemplateParameters(templateParameters);
    } else if ("Hello".equals(templateName)) {
      child = (currentTemplateComponent != null ? new Hello_HtmlTemplateComponent(currentTemplateComponent, templateName, templateParameters) : new Hello_HtmlTemplateComponent(templateParameters));
    } else if ("FailureHeader".equals(templateName)) {
      child = (currentTemplateComponent != null ? new FailureHeader_HtmlTemplateComponent(currentTemplateComponent, templateName, templateParameters) : new FailureHeader_HtmlTemplateComponent(templateParameters));
    } else if ("FailureFooter".equals(templateName)) {
      child = (currentTemplateComponent != null ? new FailureFooter_HtmlTemplateComponent(currentTemplateComponent, templateName, templateParameters) : new FailureFooter_HtmlTemplateComponent(templateParameters));
    } else if ("Footer".equals(templateName)) {
      child = (currentTemplateComponent != null ? new Footer_HtmlTemplateComponent(currentTemplateComponent, templateName, templateParameters) : new Footer_HtmlTemplateComponent(templateParameters));
    } else if ("NewAccountInformation".equals(templateName)) {
      child = (currentTemplateComponent != null ? new NewAccountInformation_HtmlTemplateComponent(currentTemplateComponent, templateName, templateParameters) : new NewAccountInformation_HtmlTemplateComponent(templateParameters));
    } else if ("NotificationInformation".equals(templateName)) {
      child = (currentTemplateComponent != null ? new NotificationInformation_HtmlTemplateComponent(currentTemplateComponent, templateName, templateParameters) : new NotificationInformation_HtmlTemplateComponent(templateParameters));
    } else {
      child = (currentTemplateComponent != null ? new QuotedMessageText_HtmlTemplateComponent(currentTemplateComponent, templateName, templateParameters) : new QuotedMessageText_HtmlTemplateComponent(templateParameters));
    }
    // The ref name is set whether the child was reused or just made.
    child.setRefName(templateName);
    if (currentTemplateComponent != null) {
      currentTemplateComponent.addChildTemplateComponent(child.getTemplateName(), child);
    }
    // The caller's pass decides whether the child produces output or only builds its subtree.
    if (render) {
      buildTemplateComponent(child, builderContext);
    } else {
      buildComponentTree(child, builderContext);
    }
  }

  /**
   * Arguments must be key and value pairs with String keys; params("user", u, "password", p) gives
   * a two-entry map. An odd count throws ArrayIndexOutOfBoundsException.
   */
  private static Map<String, Object> params(Object... keysAndValues) {
    Map<String, Object> templateParameters = new StringHashMap<Object>();
    for (int i = 0; i < keysAndValues.length; i += 2) {
      templateParameters.put((String) keysAndValues[i], keysAndValues[i + 1]);
    }
    return templateParameters;
  }
}
