/*
 * Renders the HTML body of a notification about an issue comment. It writes a styled title
 * paragraph that reads "New" or "Edited" depending on whether the comment entity has an updatedBy
 * link, then builds the nested Title, comment, reason_footer and footer child templates in that
 * order. The issue, user, comment, from and reason values are read from the current template
 * component's parameters and copied into a separate map for each child. Both renderTemplate and
 * doBuildComponentTree reuse a child that the builder context still holds under the same name, and
 * otherwise create a new one. getTemplateComponent applies the same reuse rule to this component
 * itself.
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

public class IssueComment_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Child constructor: takes no action controller and keeps the caller's template name and
   * parameters.
   */
  public IssueComment_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public IssueComment_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  /**
   * Top-level constructor driven by an action controller; it has no parent component.
   */
  public IssueComment_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public IssueComment_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Standalone constructor with no controller or parent, and the template name fixed to
   * "IssueComment".
   */
  public IssueComment_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "IssueComment", templateParameters);
  }

  /**
   * Bare root constructor; parameters must be supplied afterwards through setTemplateParameters,
   * as getTemplateComponent does.
   */
  public IssueComment_HtmlTemplateComponent() {
    super(null, null, "IssueComment");
  }

  /**
   * Assigns the inherited executor field a new InheritTransactionExecutor on every call, replacing
   * any earlier executor.
   */
  public void createExecutor() {
    executor = new InheritTransactionExecutor();
  }

  /**
   * Output order is fixed by the sequence of calls here: each child is built in place, so its text
   * lands exactly between the surrounding appends.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {

    builderContext.appendIndent();
    builderContext.append("<p style=\"");
    builderContext.append(Const.TITLE_P_STYLE);
    builderContext.append("\">");
    // Only a null updatedBy link selects "New". For example, a comment saved once has no updatedBy
    // and prints "New comment for issue ", while any non-null updatedBy prints "Edited comment for
    // issue ".
    if (EntityOperations.equals(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment"), "updatedBy"), null)) {
      builderContext.appendIndent();
      builderContext.append("New comment for issue ");
      builderContext.appendNewLine();
    } else {
      builderContext.appendIndent();
      builderContext.append("Edited comment for issue ");
      builderContext.appendNewLine();
    }
    // A fresh map is built on every render, so Title only ever sees issue and user, never comment,
    // from or reason.
    Map<String, Object> titleParameters = new StringHashMap<Object>();
    titleParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
    titleParameters.put("user", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"));

    TemplateComponent titleTemplate;
    TemplateComponent titleParent = builderContext.getCurrentTemplateComponent();
    // With a current component, the child left from an earlier build under "Title" is reused and
    // its parameters replaced; otherwise a new child is attached to this parent. Without a current
    // component, a detached Title is created and given the parameters afterwards.
    if (titleParent != null) {
      String title = "Title";
      titleTemplate = builderContext.getOldChildTemplateComponent(title);
      if (titleTemplate == null) {
        titleTemplate = new Title_HtmlTemplateComponent(titleParent, title, titleParameters);
      } else {
        titleTemplate.setTemplateParameters(titleParameters);
      }
    } else {
      titleTemplate = new Title_HtmlTemplateComponent();
      titleTemplate.setTemplateParameters(titleParameters);
    }
    // The ref name is set in both branches, but registration as a child happens only when a
    // current component exists, so a detached Title is never added to any parent.
    titleTemplate.setRefName("Title");
    TemplateComponent cur = builderContext.getCurrentTemplateComponent();
    if (cur != null)
      cur.addChildTemplateComponent(titleTemplate.getTemplateName(), titleTemplate);
    // Emits the Title output at this point, between "... comment for issue " and the " by " marker
    // that follows.
    TemplateComponent.buildTemplateComponent(titleTemplate, builderContext);


    builderContext.append(" <em> by </em>");
    // The possessive name is computed from the "from" and "user" entities. It is passed through
    // HtmlStringUtil.html before being appended, because it is inserted directly into the HTML
    // paragraph.
    builderContext.append(HtmlStringUtil.html(NotificationNameUtil.getPossessiveName((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("from"), (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"))));
    builderContext.append("</p>");
    builderContext.appendNewLine();
    // The comment child receives user and comment only; the issue is not passed to it.
    Map<String, Object> commentParameters = new StringHashMap<Object>();
    commentParameters.put("user", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"));
    commentParameters.put("comment", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment"));

    // This uses the same reuse-or-create rule as Title, keyed by the name "comment", so a rebuild
    // updates the existing child's parameters instead of adding a second one.
    TemplateComponent commentTemplate;
    TemplateComponent commentParent = builderContext.getCurrentTemplateComponent();
    if (commentParent != null) {
      String comment = "comment";
      commentTemplate = builderContext.getOldChildTemplateComponent(comment);
      if (commentTemplate == null) {
        commentTemplate = new comment_HtmlTemplateComponent(commentParent, comment, commentParameters);
      } else {
        commentTemplate.setTemplateParameters(commentParameters);
      }
    } else {
      commentTemplate = new comment_HtmlTemplateComponent();
      commentTemplate.setTemplateParameters(commentParameters);
    }
    commentTemplate.setRefName("comment");
    TemplateComponent cur1 = builderContext.getCurrentTemplateComponent();
    if (cur1 != null)
      cur1.addChildTemplateComponent(commentTemplate.getTemplateName(), commentTemplate);
    TemplateComponent.buildTemplateComponent(commentTemplate, builderContext);

    // The reason value is cast to String. A missing reason passes through as null, while a
    // non-String value under "reason" fails here with ClassCastException.
    Map<String, Object> reasonFooterParameters = new StringHashMap<Object>();
    reasonFooterParameters.put("reason", (String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("reason"));

    TemplateComponent reason_footerTemplate;
    TemplateComponent reason_footerParent = builderContext.getCurrentTemplateComponent();
    if (reason_footerParent != null) {
      String reason_footer = "reason_footer";
      reason_footerTemplate = builderContext.getOldChildTemplateComponent(reason_footer);
      if (reason_footerTemplate == null) {
        reason_footerTemplate = new reason_footer_HtmlTemplateComponent(reason_footerParent, reason_footer, reasonFooterParameters);
      } else {
        reason_footerTemplate.setTemplateParameters(reasonFooterParameters);
      }
    } else {
      reason_footerTemplate = new reason_footer_HtmlTemplateComponent();
      reason_footerTemplate.setTemplateParameters(reasonFooterParameters);
    }
    // The ref name and the registered child name are both "reason_footer" when the child is
    // created here with that template name.
    reason_footerTemplate.setRefName("reason_footer");
    TemplateComponent cur2 = builderContext.getCurrentTemplateComponent();
    if (cur2 != null)
      cur2.addChildTemplateComponent(reason_footerTemplate.getTemplateName(), reason_footerTemplate);
    TemplateComponent.buildTemplateComponent(reason_footerTemplate, builderContext);

    // The footer gets an empty map and therefore depends on nothing from this template's
    // parameters.
    Map<String, Object> footerParameters = new StringHashMap<Object>();

    TemplateComponent footerTemplate;
    TemplateComponent footerParent = builderContext.getCurrentTemplateComponent();
    if (footerParent != null) {
      String footer = "footer";
      footerTemplate = builderContext.getOldChildTemplateComponent(footer);
      if (footerTemplate == null) {
        footerTemplate = new footer_HtmlTemplateComponent(footerParent, footer, footerParameters);
      } else {
        footerTemplate.setTemplateParameters(footerParameters);
      }
    } else {
      footerTemplate = new footer_HtmlTemplateComponent();
      footerTemplate.setTemplateParameters(footerParameters);
    }
    footerTemplate.setRefName("footer");
    TemplateComponent cur3 = builderContext.getCurrentTemplateComponent();
    if (cur3 != null)
      cur3.addChildTemplateComponent(footerTemplate.getTemplateName(), footerTemplate);
    // The footer is built last, so its output always follows the reason footer.
    TemplateComponent.buildTemplateComponent(footerTemplate, builderContext);

  }

  /**
   * Builds the same four children in the same order as renderTemplate but writes no text. Unlike
   * renderTemplate, it sets no ref names and, without a current component, passes the parameters
   * straight to the child constructor.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    Map<String, Object> titleParameters = new StringHashMap<Object>();
    titleParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
    titleParameters.put("user", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"));

    TemplateComponent titleTemplate;
    TemplateComponent titleParent = builderContext.getCurrentTemplateComponent();
    if (titleParent != null) {
      String title = "Title";
      titleTemplate = builderContext.getOldChildTemplateComponent(title);
      // The reuse test is written the other way round from renderTemplate, but the result is the
      // same: an old child gets new parameters, and a missing one is constructed under this
      // parent.
      if (titleTemplate != null) {
        titleTemplate.setTemplateParameters(titleParameters);
      } else {
        titleTemplate = new Title_HtmlTemplateComponent(titleParent, title, titleParameters);
      }
      // Registration happens for both reused and new children, so the parent's child map is
      // refilled on each tree build.
      titleParent.addChildTemplateComponent(titleTemplate.getTemplateName(), titleTemplate);
    } else {
      titleTemplate = new Title_HtmlTemplateComponent(titleParameters);
    }
    // Recurses into Title's own subtree before the next sibling is created, so the tree is built
    // depth-first in output order.
    TemplateComponent.buildComponentTree(titleTemplate, builderContext);

    Map<String, Object> commentParameters = new StringHashMap<Object>();
    commentParameters.put("user", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"));
    commentParameters.put("comment", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment"));

    TemplateComponent commentTemplate;
    TemplateComponent commentParent = builderContext.getCurrentTemplateComponent();
    if (commentParent != null) {
      String comment = "comment";
      commentTemplate = builderContext.getOldChildTemplateComponent(comment);
      if (commentTemplate != null) {
        commentTemplate.setTemplateParameters(commentParameters);
      } else {
        commentTemplate = new comment_HtmlTemplateComponent(commentParent, comment, commentParameters);
      }
      commentParent.addChildTemplateComponent(commentTemplate.getTemplateName(), commentTemplate);
    } else {
      commentTemplate = new comment_HtmlTemplateComponent(commentParameters);
    }
    TemplateComponent.buildComponentTree(commentTemplate, builderContext);

    Map<String, Object> reasonFooterParameters = new StringHashMap<Object>();
    // The String cast is the same as in renderTemplate; any non-String reason value fails during
    // tree building as well.
    reasonFooterParameters.put("reason", (String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("reason"));

    TemplateComponent reason_footerTemplate;
    TemplateComponent reason_footerParent = builderContext.getCurrentTemplateComponent();
    if (reason_footerParent != null) {
      String reason_footer = "reason_footer";
      reason_footerTemplate = builderContext.getOldChildTemplateComponent(reason_footer);
      if (reason_footerTemplate != null) {
        reason_footerTemplate.setTemplateParameters(reasonFooterParameters);
      } else {
        reason_footerTemplate = new reason_footer_HtmlTemplateComponent(reason_footerParent, reason_footer, reasonFooterParameters);
      }
      reason_footerParent.addChildTemplateComponent(reason_footerTemplate.getTemplateName(), reason_footerTemplate);
    } else {
      reason_footerTemplate = new reason_footer_HtmlTemplateComponent(reasonFooterParameters);
    }
    TemplateComponent.buildComponentTree(reason_footerTemplate, builderContext);

    // An empty map keeps the footer's parameters identical between tree building and rendering.
    Map<String, Object> footerParameters = new StringHashMap<Object>();

    TemplateComponent footerTemplate;
    TemplateComponent footerParent = builderContext.getCurrentTemplateComponent();
    if (footerParent != null) {
      String footer = "footer";
      footerTemplate = builderContext.getOldChildTemplateComponent(footer);
      if (footerTemplate != null) {
        footerTemplate.setTemplateParameters(footerParameters);
      } else {
        footerTemplate = new footer_HtmlTemplateComponent(footerParent, footer, footerParameters);
      }
      footerParent.addChildTemplateComponent(footerTemplate.getTemplateName(), footerTemplate);
    } else {
      footerTemplate = new footer_HtmlTemplateComponent(footerParameters);
    }
    TemplateComponent.buildComponentTree(footerTemplate, builderContext);

  }

  /**
   * Left empty because this template declares no bindings to populate.
   */
  protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters populateParameters) {

  }


  /**
   * Resolves this template for a caller. Under a current component, it reuses the old child named
   * textbuilderName or creates one with that name; otherwise it creates a root named
   * "IssueComment". The given parameters replace the component's map in every case. Unlike the
   * child handling above, the result is not registered with the current component here.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String textbuilderName, Map<String, Object> templateParameters) {
    TemplateComponent templateComponent;
    TemplateComponent Current_BuilderComponent = builderContext.getCurrentTemplateComponent();
    if (Current_BuilderComponent != null) {
      templateComponent = builderContext.getOldChildTemplateComponent(textbuilderName);
      if (templateComponent == null) {
        templateComponent = new IssueComment_HtmlTemplateComponent(Current_BuilderComponent, textbuilderName);
      }
    } else {
      templateComponent = new IssueComment_HtmlTemplateComponent();
    }
    templateComponent.setTemplateParameters(templateParameters);

    return templateComponent;
  }

}
