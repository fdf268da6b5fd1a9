/*
 * Renders an HTML notice saying that the project lead or the assignee has looked at an issue. The
 * notice is followed by the issue title, a divider, a reason footer and a general footer. Template
 * parameters "leader", "who", "user", "issue" and "reason" are read from the current component,
 * and onEnter must run before rendering so that "leader" has a value when it is unboxed. Both
 * renderTemplate and doBuildComponentTree resolve the same three children, "Title",
 * "reason_footer" and "footer", in the same order and with the same parameter maps. For each name
 * they reuse the child the builder context returns, or create a new one when it returns none.
 */
package jetbrains.charisma.notificationTemplates;

import jetbrains.exodus.util.StringHashMap;
import jetbrains.exodus.entitystore.Entity;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;

public class IssueNotice_HtmlTemplateComponent extends TemplateComponent {
  public IssueNotice_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> params) {
    super(null, parentTemplateComponent, templateName, params);
  }

  public IssueNotice_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public IssueNotice_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> params) {
    super(templateActionController, null, templateName, params);
  }

  public IssueNotice_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> params) {
    super(templateActionController, parentTemplateComponent, templateName, params);
  }

  /**
   * The standalone constructors have no controller and no parent and always use the fixed template
   * name "IssueNotice"; the no-argument form leaves parameters to be set later, as
   * getTemplateComponent does.
   */
  public IssueNotice_HtmlTemplateComponent(Map<String, Object> params) {
    super(null, null, "IssueNotice", params);
  }

  public IssueNotice_HtmlTemplateComponent() {
    super(null, null, "IssueNotice");
  }

  public void createExecutor() {
    executor = new InheritTransactionExecutor();
  }

  /**
   * Defaults "leader" to false when it is absent, because renderTemplate casts it to Boolean and
   * branches on it, and a missing value would fail at unboxing; an explicit true or false is kept.
   */
  protected void onEnter() {
    if (getTemplateParameters().get("leader") == null) {
      getTemplateParameters().put("leader", false);
    }
  }

  /**
   * Writes the notice in a fixed order: the title paragraph, a paragraph wrapping the Title child,
   * a horizontal rule, then the reason_footer and footer children. Each child is resolved, given
   * its ref name, attached to the current component when one exists, and built into this same
   * builderContext, so its output lands at exactly that point in the stream.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<p style=\"");
    builderContext.append(Const.TITLE_P_STYLE);
    builderContext.append("\">");
    // A "leader" of true gives "Project lead (" and false gives "The assignee ("; the chosen text
    // goes through HtmlStringUtil.html before it is appended.
    builderContext.append(HtmlStringUtil.html(((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("leader")) ? "Project lead (" : "The assignee ("));
    // The name inside the parentheses comes from NotificationNameUtil.getPossessiveName, given
    // "who" and the recipient "user", and is HTML-escaped, so the sentence reads "The assignee
    // (name) has looked at the issue".
    builderContext.append(HtmlStringUtil.html(NotificationNameUtil.getPossessiveName((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("who"), (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"))));
    builderContext.append(") has looked at the issue</p>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<p style=\"");
    builderContext.append(Const.TITLE_P_STYLE);
    builderContext.append("\">");
    // Title receives only "issue" and "user"; a fresh map is built on every render, so the child
    // never sees the parent's other parameters such as "leader" or "reason".
    Map<String, Object> params = new StringHashMap<Object>();
    params.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
    params.put("user", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"));
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "Title";
      // If the builder context already holds a child under this name, that child is reused and its
      // parameters are replaced; only when the lookup returns null is a new Title created with the
      // current component as its parent.
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent == null) {
        childTemplateComponent = new Title_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, params);
      } else {
        childTemplateComponent.setTemplateParameters(params);
      }
    } else {
      // With no current component there is nothing to attach to, so a standalone Title is created
      // and then given the parameters separately.
      childTemplateComponent = new Title_HtmlTemplateComponent();
      childTemplateComponent.setTemplateParameters(params);
    }
    
    // The ref name is set after either branch, so the child carries "Title" whether it was reused
    // or newly made.
    childTemplateComponent.setRefName("Title");
    TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent1 != null) {
      currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    // Building here, between the opening and closing paragraph tags, places the Title output
    // inside this paragraph.
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    builderContext.append("</p>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<hr style=\"height: 1px;border: 0;color: #D7DCDE;background-color: #D7DCDE\"/>");
    builderContext.appendNewLine();
    // reason_footer gets only the "reason" string; if the parent has no reason, the value is
    // passed on as null.
    Map<String, Object> params_ref = new StringHashMap<Object>();
    params_ref.put("reason", (String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("reason"));
    TemplateComponent currentTemplateComponent_ref = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent_ref;
    if (currentTemplateComponent_ref != null) {
      String childTemplateName = "reason_footer";
      childTemplateComponent_ref = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent_ref == null) {
        childTemplateComponent_ref = new reason_footer_HtmlTemplateComponent(currentTemplateComponent_ref, childTemplateName, params_ref);
      } else {
        childTemplateComponent_ref.setTemplateParameters(params_ref);
      }
    } else {
      childTemplateComponent_ref = new reason_footer_HtmlTemplateComponent();
      childTemplateComponent_ref.setTemplateParameters(params_ref);
    }
    
    childTemplateComponent_ref.setRefName("reason_footer");
    TemplateComponent currentTemplateComponent1_ref = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent1_ref != null) {
      currentTemplateComponent1_ref.addChildTemplateComponent(childTemplateComponent_ref.getTemplateName(), childTemplateComponent_ref);
    }
    TemplateComponent.buildTemplateComponent(childTemplateComponent_ref, builderContext);
    // footer takes no parameters, so an empty map is passed, and a reused footer has its
    // parameters reset to this empty map.
    Map<String, Object> params_ref1 = new StringHashMap<Object>();
    TemplateComponent currentTemplateComponent_ref1 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent_ref1;
    if (currentTemplateComponent_ref1 != null) {
      String childTemplateName = "footer";
      childTemplateComponent_ref1 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent_ref1 == null) {
        childTemplateComponent_ref1 = new footer_HtmlTemplateComponent(currentTemplateComponent_ref1, childTemplateName, params_ref1);
      } else {
        childTemplateComponent_ref1.setTemplateParameters(params_ref1);
      }
    } else {
      childTemplateComponent_ref1 = new footer_HtmlTemplateComponent();
      childTemplateComponent_ref1.setTemplateParameters(params_ref1);
    }
    
    childTemplateComponent_ref1.setRefName("footer");
    TemplateComponent currentTemplateComponent1_ref1 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent1_ref1 != null) {
      currentTemplateComponent1_ref1.addChildTemplateComponent(childTemplateComponent_ref1.getTemplateName(), childTemplateComponent_ref1);
    }
    TemplateComponent.buildTemplateComponent(childTemplateComponent_ref1, builderContext);
  }

  /**
   * Builds the child tree without writing any output, using the same children and parameter maps
   * as renderTemplate so that both passes agree. Here the child is attached inside the branch that
   * has a parent, the standalone case uses the constructors that take parameters, and no ref name
   * is set.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    Map<String, Object> params = new StringHashMap<Object>();
    params.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
    params.put("user", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"));
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "Title";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(params);
      } else {
        childTemplateComponent = new Title_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, params);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      childTemplateComponent = new Title_HtmlTemplateComponent(params);
    }
    
    // Recurses into the child's own tree only after the child has been attached to this component.
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    Map<String, Object> params_ref = new StringHashMap<Object>();
    params_ref.put("reason", (String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("reason"));
    TemplateComponent currentTemplateComponent_ref = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent_ref;
    if (currentTemplateComponent_ref != null) {
      String childTemplateName = "reason_footer";
      childTemplateComponent_ref = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent_ref != null) {
        childTemplateComponent_ref.setTemplateParameters(params_ref);
      } else {
        childTemplateComponent_ref = new reason_footer_HtmlTemplateComponent(currentTemplateComponent_ref, childTemplateName, params_ref);
      }
      currentTemplateComponent_ref.addChildTemplateComponent(childTemplateComponent_ref.getTemplateName(), childTemplateComponent_ref);
    } else {
      childTemplateComponent_ref = new reason_footer_HtmlTemplateComponent(params_ref);
    }
    
    TemplateComponent.buildComponentTree(childTemplateComponent_ref, builderContext);
    Map<String, Object> params_ref1 = new StringHashMap<Object>();
    TemplateComponent currentTemplateComponent_ref1 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent_ref1;
    if (currentTemplateComponent_ref1 != null) {
      String childTemplateName = "footer";
      childTemplateComponent_ref1 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent_ref1 != null) {
        childTemplateComponent_ref1.setTemplateParameters(params_ref1);
      } else {
        childTemplateComponent_ref1 = new footer_HtmlTemplateComponent(currentTemplateComponent_ref1, childTemplateName, params_ref1);
      }
      currentTemplateComponent_ref1.addChildTemplateComponent(childTemplateComponent_ref1.getTemplateName(), childTemplateComponent_ref1);
    } else {
      childTemplateComponent_ref1 = new footer_HtmlTemplateComponent(params_ref1);
    }
    
    TemplateComponent.buildComponentTree(childTemplateComponent_ref1, builderContext);
  }

  /**
   * The template binds nothing, so this override does nothing.
   */
  protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters populateParameters) {
    
  }

  /**
   * Returns this template for use as a child. When a current component exists, it reuses the
   * builder context's child named templateName or, if there is none, creates one with that parent.
   * Without a current component it creates a standalone "IssueNotice". In every branch params are
   * set afterwards, so a reused instance has its old parameters replaced.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> params) {
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent results;
    if (currentTemplateComponent != null) {
      results = builderContext.getOldChildTemplateComponent(templateName);
      if (results == null) {
        results = new IssueNotice_HtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    } else {
      results = new IssueNotice_HtmlTemplateComponent();
    }
    
    results.setTemplateParameters(params);
    return results;
  }
}
