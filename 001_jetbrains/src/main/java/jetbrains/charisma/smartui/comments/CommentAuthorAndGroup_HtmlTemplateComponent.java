/*
 * Emits the HTML for a comment's author line. It reads the "comment" entity from the template
 * parameters and follows its author and permittedGroup links. It always writes an author span,
 * escaping the user's visible name, and writes a group span only for restricted comments. The
 * constructors only vary which of controller, parent, name and parameters reach TemplateComponent.
 * The two shortest constructors fix the template name to "CommentAuthorAndGroup".
 */
package jetbrains.charisma.smartui.comments;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Renders the author of a comment and, when the comment is restricted, the group it is visible to.
 */
public class CommentAuthorAndGroup_HtmlTemplateComponent extends TemplateComponent {

  public CommentAuthorAndGroup_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public CommentAuthorAndGroup_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public CommentAuthorAndGroup_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public CommentAuthorAndGroup_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public CommentAuthorAndGroup_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "CommentAuthorAndGroup", templateParameters);
  }

  public CommentAuthorAndGroup_HtmlTemplateComponent() {
    super(null, null, "CommentAuthorAndGroup");
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // Both links are read from the same "comment" parameter, and either may be null. A null author
    // still yields an empty comment-author span, so the markup keeps its shape.
    Entity author = AssociationSemantics.getToOne(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment")), "author");
    Entity group = AssociationSemantics.getToOne(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment")), "permittedGroup");
    builderContext.appendIndent();
    builderContext.append("<span class=\"comment-author\">");
    if (author != null) {
      // The author entity is handled through its persistent User class to get the visible name.
      // That name is HTML-escaped before it is appended, because it is user-controlled text.
      builderContext.append(HtmlStringUtil.html(((UserImpl) DnqUtils.getPersistentClassInstance(author, "User")).getVisibleName(author)));
    }
    builderContext.append("</span>");
    // The group span, with its leading space, is written only when the comment has a permitted
    // group. A comment visible to everyone therefore ends right after the author span.
    if (group != null) {
      builderContext.append(" <span class=\"comment-group\">");
      // The group name is read as a String property with a null default, then escaped.
      builderContext.append(HtmlStringUtil.html(((String) PrimitiveAssociationSemantics.get(group, "name", String.class, null))));
      builderContext.append("</span>");
    }
    builderContext.appendNewLine();
  }
}
