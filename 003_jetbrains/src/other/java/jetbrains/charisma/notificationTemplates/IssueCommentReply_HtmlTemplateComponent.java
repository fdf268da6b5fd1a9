/*
 * Renders an HTML notification about a new or edited reply to the reader's comment by composing
 * four child templates inside one TBuilderContext. The title paragraph opens with a style from
 * Const.TITLE_P_STYLE and writes wording picked by the comment's updatedBy. The nested "Title"
 * template fills in the issue, and the paragraph closes with the sender's possessive name. After
 * it come the "comment", "reason_footer" and "footer" templates in that order. renderTemplate and
 * doBuildComponentTree create the same children under the same names in the same order, and each
 * tries getOldChildTemplateComponent before constructing a child, so a component made by one pass
 * can be found and reused by the other. Each child gets a fresh map holding only the keys copied
 * to it from this component's parameters.
 */
package jetbrains.charisma.notificationTemplates;

import jetbrains.exodus.util.StringHashMap;
import jetbrains.exodus.entitystore.Entity;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;

public class IssueCommentReply_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Attaches the component under a parent with no action controller; the following constructors
   * vary which of controller, parent and parameters are passed on.
   */
  public IssueCommentReply_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public IssueCommentReply_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public IssueCommentReply_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public IssueCommentReply_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Root component with no parent or controller, registered under the fixed name
   * "IssueCommentReply".
   */
  public IssueCommentReply_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "IssueCommentReply", templateParameters);
  }

  public IssueCommentReply_HtmlTemplateComponent() {
    super(null, null, "IssueCommentReply");
  }

  @Override
  public void createExecutor() {
    // Both render and tree-build passes run through an InheritTransactionExecutor installed here.
    executor = new InheritTransactionExecutor();
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // <p style="${Const.TITLE_P_STYLE}">
    builderContext.appendIndent();
    // The style value is spliced inside the quotes, and the paragraph stays open until the
    // possessive name has been written after the Title child.
    builderContext.append("<p style=\"");
    builderContext.append(Const.TITLE_P_STYLE);
    builderContext.append("\">");
    // ......${comment.updatedBy} == null
    if (EntityOperations.equals(AssociationSemantics.getToOne((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment"), "updatedBy"), null)) {
      
      // New reply to your comment for issue 
      builderContext.appendIndent();
      // A comment whose updatedBy resolves to null gets the "New" wording, and any other value
      // gets the "Edited" wording.
      builderContext.append("New reply to your comment for issue ");
      builderContext.appendNewLine();
    } 
    // ......else
    else {
      
      // Edited reply to your comment for issue 
      builderContext.appendIndent();
      builderContext.append("Edited reply to your comment for issue ");
      builderContext.appendNewLine();
    }
    // ......end if
    
    // <@tpl.require 'Title'>
    Map<String, Object> childTemplateParameters = new StringHashMap<>();
    // Only "issue" and "user" are copied down, so the Title child cannot see "comment", "from" or
    // "reason".
    childTemplateParameters.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
    childTemplateParameters.put("user", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"));
    
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if(currentTemplateComponent != null) {
      String templateName = "Title";
      // Reusing the old child named "Title" keeps the same component across renders. A reused
      // child has its parameters replaced, and a new child gets them through its constructor.
      childTemplateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if(childTemplateComponent == null) {
        childTemplateComponent = new Title_HtmlTemplateComponent(currentTemplateComponent, templateName, childTemplateParameters);
      }
      else {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    }
    else {
      // With no current component, the child becomes a standalone Title root and gets its
      // parameters set afterward.
      childTemplateComponent = new Title_HtmlTemplateComponent();
      childTemplateComponent.setTemplateParameters(childTemplateParameters);
    }
    childTemplateComponent.setRefName("Title");
    
    currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if(currentTemplateComponent != null) {
      // The current component is fetched again and registers the child under the child's own
      // template name, which equals the reuse name when one exists.
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    // The child renders into this builderContext, so its output lands inside the still-open title
    // paragraph between the wording and " <em> by </em>".
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    
    // <em> by </em>
    builderContext.append(" <em> by </em>");
    // ${getPossessiveName(from, user)}</p>
    builderContext.append(HtmlStringUtil.html(NotificationNameUtil.getPossessiveName((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("from"), (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"))));
    // Closes the title paragraph after the HTML-escaped result of getPossessiveName for the "from"
    // and "user" entities.
    builderContext.append("</p>");
    builderContext.appendNewLine();
    
    // <@tpl.require 'comment'>
    Map<String, Object> childTemplateParameters1 = new StringHashMap<>();
    // The comment child receives "user" and "comment"; the issue is not passed to it.
    childTemplateParameters1.put("user", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"));
    childTemplateParameters1.put("comment", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment"));
    
    TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent1;
    if(currentTemplateComponent1 != null) {
      String templateName = "comment";
      // The same reuse-or-create rule as for Title applies, looked up under the name "comment".
      childTemplateComponent1 = builderContext.getOldChildTemplateComponent(templateName);
      if(childTemplateComponent1 == null) {
        childTemplateComponent1 = new comment_HtmlTemplateComponent(currentTemplateComponent1, templateName, childTemplateParameters1);
      }
      else {
        childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
      }
    }
    else {
      childTemplateComponent1 = new comment_HtmlTemplateComponent();
      childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
    }
    childTemplateComponent1.setRefName("comment");
    
    currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
    if(currentTemplateComponent1 != null) {
      currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
    }
    // The comment child writes its output right after the closed title paragraph.
    TemplateComponent.buildTemplateComponent(childTemplateComponent1, builderContext);
    
    // <@tpl.require 'reason_footer'>
    Map<String, Object> childTemplateParameters2 = new StringHashMap<>();
    // Only "reason" is passed on, cast to String; a missing key gives null in the child map.
    childTemplateParameters2.put("reason", (String)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("reason"));
    
    TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent2;
    if(currentTemplateComponent2 != null) {
      String templateName = "reason_footer";
      // Looked up under "reason_footer", which matches the name doBuildComponentTree uses, so
      // either pass can pick up the other's child.
      childTemplateComponent2 = builderContext.getOldChildTemplateComponent(templateName);
      if(childTemplateComponent2 == null) {
        childTemplateComponent2 = new reason_footer_HtmlTemplateComponent(currentTemplateComponent2, templateName, childTemplateParameters2);
      }
      else {
        childTemplateComponent2.setTemplateParameters(childTemplateParameters2);
      }
    }
    else {
      childTemplateComponent2 = new reason_footer_HtmlTemplateComponent();
      childTemplateComponent2.setTemplateParameters(childTemplateParameters2);
    }
    childTemplateComponent2.setRefName("reason_footer");
    
    currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
    if(currentTemplateComponent2 != null) {
      currentTemplateComponent2.addChildTemplateComponent(childTemplateComponent2.getTemplateName(), childTemplateComponent2);
    }
    // The reason footer is written after the comment child.
    TemplateComponent.buildTemplateComponent(childTemplateComponent2, builderContext);
    
    // <@tpl.require 'footer'>
    Map<String, Object> childTemplateParameters3 = new StringHashMap<>();
    
    // The footer receives an empty but non-null parameter map, which still replaces any parameters
    // left on a reused footer.
    TemplateComponent currentTemplateComponent3 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent3;
    if(currentTemplateComponent3 != null) {
      String templateName = "footer";
      childTemplateComponent3 = builderContext.getOldChildTemplateComponent(templateName);
      if(childTemplateComponent3 == null) {
        childTemplateComponent3 = new footer_HtmlTemplateComponent(currentTemplateComponent3, templateName, childTemplateParameters3);
      }
      else {
        childTemplateComponent3.setTemplateParameters(childTemplateParameters3);
      }
    }
    else {
      childTemplateComponent3 = new footer_HtmlTemplateComponent();
      childTemplateComponent3.setTemplateParameters(childTemplateParameters3);
    }
    childTemplateComponent3.setRefName("footer");
    
    currentTemplateComponent3 = builderContext.getCurrentTemplateComponent();
    if(currentTemplateComponent3 != null) {
      currentTemplateComponent3.addChildTemplateComponent(childTemplateComponent3.getTemplateName(), childTemplateComponent3);
    }
    // The footer is the last output of this template; nothing follows it.
    TemplateComponent.buildTemplateComponent(childTemplateComponent3, builderContext);
  }

  /**
   * Builds the same four children without writing output, running buildComponentTree on each in
   * the order Title, comment, reason_footer, footer. Unlike the render pass, it registers a child
   * only inside the branch where a current component exists, sets no ref names, and passes
   * parameters through the constructor when there is no current component.
   */
  @Override
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // <@tpl.require 'Title'>
    Map<String, Object> childTemplateParameters = new StringHashMap<>();
    // The keys copied here must match the render pass, or a child reused during rendering would
    // start from different parameters.
    childTemplateParameters.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
    childTemplateParameters.put("user", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"));
    
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if(currentTemplateComponent != null) {
      String templateName = "Title";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if(childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
      else {
        childTemplateComponent = new Title_HtmlTemplateComponent(currentTemplateComponent, templateName, childTemplateParameters);
      }
      // Registration happens only when a current component exists, so a child built without a
      // parent is not attached to anything.
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    else {
      // The parameter constructor creates a root named "Title" that already holds the copied keys.
      childTemplateComponent = new Title_HtmlTemplateComponent(childTemplateParameters);
    }
    // buildComponentTree recurses into the Title child so its own children exist before any
    // render.
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    
    // <@tpl.require 'comment'>
    Map<String, Object> childTemplateParameters1 = new StringHashMap<>();
    childTemplateParameters1.put("user", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"));
    // Same two keys as in the render pass: "user" and "comment".
    childTemplateParameters1.put("comment", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment"));
    
    TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent1;
    if(currentTemplateComponent1 != null) {
      String templateName = "comment";
      childTemplateComponent1 = builderContext.getOldChildTemplateComponent(templateName);
      if(childTemplateComponent1 != null) {
        childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
      }
      else {
        childTemplateComponent1 = new comment_HtmlTemplateComponent(currentTemplateComponent1, templateName, childTemplateParameters1);
      }
      // The child is added under its template name, which matches the "comment" name looked up
      // above.
      currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
    }
    else {
      childTemplateComponent1 = new comment_HtmlTemplateComponent(childTemplateParameters1);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent1, builderContext);
    
    // <@tpl.require 'reason_footer'>
    Map<String, Object> childTemplateParameters2 = new StringHashMap<>();
    // The reason is read as a String, as in the render pass.
    childTemplateParameters2.put("reason", (String)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("reason"));
    
    TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent2;
    if(currentTemplateComponent2 != null) {
      String templateName = "reason_footer";
      childTemplateComponent2 = builderContext.getOldChildTemplateComponent(templateName);
      if(childTemplateComponent2 != null) {
        childTemplateComponent2.setTemplateParameters(childTemplateParameters2);
      }
      else {
        childTemplateComponent2 = new reason_footer_HtmlTemplateComponent(currentTemplateComponent2, templateName, childTemplateParameters2);
      }
      currentTemplateComponent2.addChildTemplateComponent(childTemplateComponent2.getTemplateName(), childTemplateComponent2);
    }
    else {
      childTemplateComponent2 = new reason_footer_HtmlTemplateComponent(childTemplateParameters2);
    }
    // Builds the reason_footer subtree before the footer, keeping the same child order as
    // rendering.
    TemplateComponent.buildComponentTree(childTemplateComponent2, builderContext);
    
    // <@tpl.require 'footer'>
    Map<String, Object> childTemplateParameters3 = new StringHashMap<>();
    
    TemplateComponent currentTemplateComponent3 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent3;
    // The footer child is still looked up and reused by name even though its parameter map is
    // empty.
    if(currentTemplateComponent3 != null) {
      String templateName = "footer";
      childTemplateComponent3 = builderContext.getOldChildTemplateComponent(templateName);
      if(childTemplateComponent3 != null) {
        childTemplateComponent3.setTemplateParameters(childTemplateParameters3);
      }
      else {
        childTemplateComponent3 = new footer_HtmlTemplateComponent(currentTemplateComponent3, templateName, childTemplateParameters3);
      }
      currentTemplateComponent3.addChildTemplateComponent(childTemplateComponent3.getTemplateName(), childTemplateComponent3);
    }
    else {
      childTemplateComponent3 = new footer_HtmlTemplateComponent(childTemplateParameters3);
    }
    // The tree is complete once the footer's subtree is built.
    TemplateComponent.buildComponentTree(childTemplateComponent3, builderContext);
  }

  /**
   * No bindings are populated for this template; the body is empty.
   */
  @Override
  protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters populateParameters) {
  }

  /**
   * When a current component exists, an old child named templateName is reused before a new child
   * is made, and without one a root named "IssueCommentReply" is created. The given parameters
   * then overwrite whatever the component held.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent templateComponent;
    if(parentTemplateComponent != null) {
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if(templateComponent == null) {
        templateComponent = new IssueCommentReply_HtmlTemplateComponent(parentTemplateComponent, templateName);
      }
    }
    else {
      templateComponent = new IssueCommentReply_HtmlTemplateComponent();
    }
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }
}
