/*
 * Renders the HTML body of a vote-change notification for an issue. The output is a styled title
 * paragraph wrapping a Title child template, then a "+1" or "-1" line naming the voter, the
 * issue's total vote count, a horizontal rule, and the reason_footer and footer child templates.
 * Everything is read from this component's template parameters: issue, user, from, reason, unvote
 * and hasChanges. onEnter must run before renderTemplate so that unvote holds a Boolean.
 * renderTemplate and doBuildComponentTree attach the same three children under the same names, and
 * either reuses an old child of that name when the builder context returns one.
 */
package jetbrains.charisma.notificationTemplates;

import jetbrains.exodus.util.StringHashMap;
import jetbrains.exodus.entitystore.Entity;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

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

public class IssueVote_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Each constructor passes either a parent component or an action controller to the superclass,
   * with null for the other; the two that take no template name use "IssueVote".
   */
  public IssueVote_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public IssueVote_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public IssueVote_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public IssueVote_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public IssueVote_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "IssueVote", templateParameters);
  }

  public IssueVote_HtmlTemplateComponent() {
    super(null, null, "IssueVote");
  }

  /**
   * Installs the executor this component runs under; the choice of InheritTransactionExecutor is
   * fixed and independent of the parameters.
   */
  @Override
  public void createExecutor() {
    this.executor = new InheritTransactionExecutor();
  }

  /**
   * Defaults unvote to false when the key is missing or mapped to null, because renderTemplate
   * casts unvote to Boolean and unboxes it, which would throw NullPointerException on null; an
   * explicit true or false is left unchanged.
   */
  @Override
  protected void onEnter() {
    if (getTemplateParameters().get("unvote") == null) {
      getTemplateParameters().put("unvote", false);
    }
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // Opens the title paragraph with the shared Const.TITLE_P_STYLE and raises the indent, so the
    // heading text and the Title child's output sit one level deeper until the matching
    // decreaseIndent before the closing tag.
    builderContext.appendIndent();
    builderContext.append("<p style=\"");
    builderContext.append(Const.TITLE_P_STYLE);
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("Votes change for issue ");
    builderContext.appendNewLine();
    // The Title child gets a fresh map holding only issue and user, so it never sees from, reason,
    // unvote or hasChanges.
    Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
    {
      childTemplateParameters.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      childTemplateParameters.put("user", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"));
    }
    TemplateComponent childTemplateComponent;

    // With a current component, a child already known under "Title" is reused and only its
    // parameters are replaced; otherwise a new one is created with the current component as
    // parent. Without a current component, a parentless Title gets the parameters through a setter
    // instead of its constructor.
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {

      String childTemplateName = "Title";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent == null) {
        childTemplateComponent = new Title_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      } else {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);

      }
    } else {
      childTemplateComponent = new Title_HtmlTemplateComponent();
      childTemplateComponent.setTemplateParameters(childTemplateParameters);

    }
    // The ref name is set in every branch, and the child is attached to the current component only
    // when one exists; a newly created child's template name is "Title", the same key used for the
    // old-child lookup above.
    childTemplateComponent.setRefName("Title");
    TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent1 != null) {
      currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    // The child is built between the indent increase and decrease, so its output lands inside the
    // paragraph.
    buildTemplateComponent(childTemplateComponent, builderContext);
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</p>");
    builderContext.appendNewLine();
    // In unvote mode, the condition passed on is that from is no longer among the issue's voters;
    // for example, with unvote true and from absent from voters, the condition is true and "-1 by
    // <name>" is emitted if IssueChangeUtil.checkCondition also returns true. If from is still a
    // voter, false is passed instead. The hasChanges entry must be a boolean array or null, or the
    // cast fails.
    if (((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("unvote"))) {
      if (IssueChangeUtil.checkCondition(!(QueryOperations.contains(new StaticTypedIterableDecorator("User", AssociationSemantics.getToMany((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "voters")), ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("from")))), (boolean[])builderContext.getCurrentTemplateComponent().getTemplateParameters().get("hasChanges"))) {
        builderContext.appendIndent();
        builderContext.append("-1");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<em> by </em>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        // The voter's display name comes from the UserImpl view of the from entity and goes
        // through HtmlStringUtil.html before it is appended.
        builderContext.append(HtmlStringUtil.html(((UserImpl)DnqUtils.getPersistentClassInstance(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("from")), "User")).getVisibleName(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("from")))));
        builderContext.appendNewLine();
      }
    } else if (IssueChangeUtil.checkCondition((QueryOperations.contains(new StaticTypedIterableDecorator("User", AssociationSemantics.getToMany((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "voters")), ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("from")))), ((boolean[])builderContext.getCurrentTemplateComponent().getTemplateParameters().get("hasChanges")))) {
      builderContext.appendIndent();
      builderContext.append("+1");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<em> by </em>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append(HtmlStringUtil.html(((UserImpl)DnqUtils.getPersistentClassInstance(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("from")), "User")).getVisibleName(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("from")))));
      builderContext.appendNewLine();
    }
    // The total is printed whether or not a +1 or -1 line appeared above it.
    builderContext.appendIndent();
    builderContext.append("<br/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("Total votes: ");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<b>");
    // The total is read from the issue's "votes" property as an Integer and formatted by
    // HtmlStringUtil.html; it is a stored property, not a count of the voters association used
    // above.
    builderContext.append(HtmlStringUtil.html((Integer)PrimitiveAssociationSemantics.get((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "votes", Integer.class, null)));
    builderContext.append("</b>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<hr style=\"height: 1px;border: 0;color: #D7DCDE;background-color: #D7DCDE\"/>");
    builderContext.appendNewLine();
    // reason_footer receives only reason, cast to String, so that entry must be a String or null.
    Map<String, Object> childTemplateParameters1 = new StringHashMap<Object>();
    {
      childTemplateParameters1.put("reason", (String)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("reason"));
    }
    TemplateComponent childTemplateComponent1;

    TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent2 != null) {

      String childTemplateName = "reason_footer";
      childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent1 == null) {
        childTemplateComponent1 = new reason_footer_HtmlTemplateComponent(currentTemplateComponent2, childTemplateName, childTemplateParameters1);
      } else {
        childTemplateComponent1.setTemplateParameters(childTemplateParameters1);

      }
    } else {
      childTemplateComponent1 = new reason_footer_HtmlTemplateComponent();
      childTemplateComponent1.setTemplateParameters(childTemplateParameters1);

    }
    childTemplateComponent1.setRefName("reason_footer");
    TemplateComponent currentTemplateComponent3 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent3 != null) {
      currentTemplateComponent3.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
    }
    buildTemplateComponent(childTemplateComponent1, builderContext);
    // footer is given an empty map, so it gets no parameters from this template.
    Map<String, Object> childTemplateParameters2 = new StringHashMap<Object>();
    TemplateComponent childTemplateComponent2;

    TemplateComponent currentTemplateComponent4 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent4 != null) {

      String childTemplateName = "footer";
      childTemplateComponent2 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent2 == null) {
        childTemplateComponent2 = new footer_HtmlTemplateComponent(currentTemplateComponent4, childTemplateName, childTemplateParameters2);
      } else {
        childTemplateComponent2.setTemplateParameters(childTemplateParameters2);

      }
    } else {
      childTemplateComponent2 = new footer_HtmlTemplateComponent();
      childTemplateComponent2.setTemplateParameters(childTemplateParameters2);

    }
    childTemplateComponent2.setRefName("footer");
    TemplateComponent currentTemplateComponent5 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent5 != null) {
      currentTemplateComponent5.addChildTemplateComponent(childTemplateComponent2.getTemplateName(), childTemplateComponent2);
    }
    buildTemplateComponent(childTemplateComponent2, builderContext);
  }

  /**
   * Creates or reuses the same three children as renderTemplate, Title, reason_footer and footer,
   * in the same order with the same parameters, and recurses into each without writing any output.
   * Unlike renderTemplate, it sets no ref names. Without a current component it hands the
   * parameters to the child's constructor rather than a setter. Keep the child names and parameter
   * maps in step with renderTemplate when changing either.
   */
  @Override
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    TemplateComponent childTemplateComponent;
    Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
    {
      childTemplateParameters.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      childTemplateParameters.put("user", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"));
    }
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {

      String childTemplateName = "Title";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);

      } else {
        childTemplateComponent = new Title_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);

      }
      // This is reached only when the current component is non-null, so the child is attached
      // without a second null check.
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      childTemplateComponent = new Title_HtmlTemplateComponent(childTemplateParameters);

    }
    buildComponentTree(childTemplateComponent, builderContext);
    TemplateComponent childTemplateComponent1;
    Map<String, Object> childTemplateParameters1 = new StringHashMap<Object>();
    {
      childTemplateParameters1.put("reason", (String)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("reason"));
    }
    TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent1 != null) {

      String childTemplateName = "reason_footer";
      childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent1 != null) {
        childTemplateComponent1.setTemplateParameters(childTemplateParameters1);

      } else {
        childTemplateComponent1 = new reason_footer_HtmlTemplateComponent(currentTemplateComponent1, childTemplateName, childTemplateParameters1);

      }
      currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
    } else {
      childTemplateComponent1 = new reason_footer_HtmlTemplateComponent(childTemplateParameters1);

    }
    buildComponentTree(childTemplateComponent1, builderContext);
    TemplateComponent childTemplateComponent2;
    Map<String, Object> childTemplateParameters2 = new StringHashMap<Object>();
    TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent2 != null) {

      String childTemplateName = "footer";
      childTemplateComponent2 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent2 != null) {
        childTemplateComponent2.setTemplateParameters(childTemplateParameters2);

      } else {
        childTemplateComponent2 = new footer_HtmlTemplateComponent(currentTemplateComponent2, childTemplateName, childTemplateParameters2);

      }
      currentTemplateComponent2.addChildTemplateComponent(childTemplateComponent2.getTemplateName(), childTemplateComponent2);
    } else {
      childTemplateComponent2 = new footer_HtmlTemplateComponent(childTemplateParameters2);

    }
    buildComponentTree(childTemplateComponent2, builderContext);
  }

  /**
   * Nothing is bound here, so populating bindings on this template has no effect.
   */
  @Override
  protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters populateParameters) {

  }

  /**
   * Static factory for callers that embed this template. Under a current component it reuses the
   * old child registered under templateName, or creates one with that parent and name. Without one
   * it creates a parentless instance named "IssueVote". The given parameters are set in all three
   * cases and replace whatever a reused component held; the component is returned without being
   * attached to any parent.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent templateComponent;
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent == null) {
        templateComponent = new IssueVote_HtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    } else {
      templateComponent = new IssueVote_HtmlTemplateComponent();
    }
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }
}
