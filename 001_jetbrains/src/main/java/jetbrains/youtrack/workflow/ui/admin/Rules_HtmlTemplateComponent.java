/*
 * Renders a link that shows how many workflow rules there are, together with a popup panel that
 * lists each rule by name. If the list is empty, it shows a "no rules" message instead. The rules,
 * an optional "isActive" function and an optional "edit" callback all come from the template
 * parameters. When "isActive" is present, the link also shows how many rules are enabled, and each
 * listed name is styled by the function's result. Clicking the link runs "edit" if it is supplied,
 * then sends back JavaScript that hides the popup that was rendered under the "rulesPopup" widget.
 */
package jetbrains.youtrack.workflow.ui.admin;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Iterator;
import java.util.Map;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.workflow.persistent.WorkflowRuleImpl;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class Rules_HtmlTemplateComponent extends TemplateComponent {

  public Rules_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public Rules_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public Rules_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public Rules_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * With no name given, the template name defaults to "Rules", with no parent component and no
   * action controller.
   */
  public Rules_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "Rules", templateParameters);
  }

  public Rules_HtmlTemplateComponent() {
    super(null, null, "Rules");
  }

  /**
   * Binds the click event of the "rules" link widget; if there is no "edit" parameter, the click
   * does nothing and the popup stays as it is.
   */
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(getWidget("rules").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // "edit" must be a no-argument function; any other type fails the cast with a
        // ClassCastException before the hide script is queued.
        if (getTemplateParameters().get("edit") != null) {
          ((_FunctionTypes._void_P0_E0) getTemplateParameters().get("edit")).invoke();
          // hide the rules popup on the client after editing
          addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            // The script looks up the global object by the popup's widget id, escaped as a
            // JavaScript string literal, and calls hide() on it; the indents and newlines only
            // format the script text.
            public void invoke(TBuilderContext builderContext) {
              builderContext.appendIndent();
              builderContext.appendIndent();
              builderContext.append("cr.findGlobal(\"");
              builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "rulesPopup"))));
              builderContext.append("\", []).hide();");
              builderContext.appendNewLine();
              builderContext.appendNewLine();
            }
          }, false, Rules_HtmlTemplateComponent.this)));
        }
      }
    }));
  }

  protected void renderTemplate(final Map<String, Object> rootMap, TBuilderContext builderContext) {
    // Everything except the fallback message depends on the "rules" iterable having at least one
    // element; if its size is zero, only the localized "Rules.No_rules" text is written.
    if ((QueryOperations.getSize(((Iterable) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("rules"))) > 0)) {
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("rules"));
      builderContext.append("\"");
      jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil.addTemplateParamAttributes(builderContext);

      builderContext.append(" id=\"");
      // The link's id comes from checkId applied to the full labeled input name of "rules", and is
      // HTML-escaped because it sits inside an attribute.
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("rules")})));
      builderContext.append("\"");
      builderContext.append(" href=\"javascript:void(0)\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // The enabled count and its separator appear only when an "isActive" function was passed;
      // otherwise the link shows just the localized total.
      if (((_FunctionTypes._return_P1_E0) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("isActive")) != null) {
        // number of rules that are enabled for the project
        builderContext.append(HtmlStringUtil.html(QueryOperations.getSize(Sequence.<Entity>fromIterable(((Iterable) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("rules"))).where(new IWhereFilter<Entity>() {

          // Any non-null result counts as enabled, so rules that return true and rules that return
          // false are both counted; for results true, false and null over three rules, this writes
          // "2 / " before the total of 3.
          public boolean accept(Entity it) {
            return ((_FunctionTypes._return_P1_E0) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("isActive")).invoke(it) != null;
          }
        }))));
        builderContext.append(" / ");
      }
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Rules.{0}rules", builderContext, new Object[]{QueryOperations.getSize(((Iterable) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("rules")))});
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</a>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" cn=\"");
      // This popup is the "rulesPopup" widget that the click handler hides through its widget id.
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("rulesPopup"));
      builderContext.append("\"");
      jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil.addTemplateParamAttributes(builderContext);

      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("rulesPopup")})));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-panel popupComponent align-left\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-panel-content\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // Queries the rules as "WorkflowRule" entities sorted by the "name" property with the
      // ascending flag set, so popup rows are ordered by name regardless of the input order.
      for (Iterator i = QueryOperations.query(((Iterable) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("rules")), "WorkflowRule", new SortByProperty(null, "name", true)).iterator(); i.hasNext();) {
        Entity rule = (Entity) i.next();
        builderContext.appendIndent();
        builderContext.append("<div");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        // icon class depends on the kind of rule
        builderContext.append("<span class=\"");
        // The four kind checks are independent, so a rule may get several icon classes or none; a
        // rule that is only stateless produces the class value " sl-rule  ", with separators kept
        // around empty slots.
        if ((((WorkflowRuleImpl) DnqUtils.getPersistentClassInstance(rule, "WorkflowRule")).isStatemachineRule(rule))) {
          builderContext.append("sm-rule");
        }
        builderContext.append(" ");
        if ((((WorkflowRuleImpl) DnqUtils.getPersistentClassInstance(rule, "WorkflowRule")).isStatelessRule(rule))) {
          builderContext.append("sl-rule");
        }
        builderContext.append(" ");
        if ((((WorkflowRuleImpl) DnqUtils.getPersistentClassInstance(rule, "WorkflowRule")).isActionRule(rule))) {
          builderContext.append("a-rule");
        }
        builderContext.append(" ");
        if ((((WorkflowRuleImpl) DnqUtils.getPersistentClassInstance(rule, "WorkflowRule")).isScheduledRule(rule))) {
          builderContext.append("sc-rule");
        }
        builderContext.append("\"></span>");
        builderContext.appendNewLine();
        // Chooses one of three renderings of the name: plain when there is no "isActive" function,
        // a dimmed "disabled" style when it returns null, and a result that depends on its Boolean
        // value otherwise.
        if (((_FunctionTypes._return_P1_E0) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("isActive")) != null) {
          // The null check must come first, because unboxing a null result in the next condition
          // would throw a NullPointerException.
          if (((_FunctionTypes._return_P1_E0) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("isActive")).invoke(rule) != null) {
            // True means the rule applies, so its name is shown plainly; false means it is enabled
            // but not applicable, so it gets the error highlight.
            if (((Boolean) ((_FunctionTypes._return_P1_E0) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("isActive")).invoke(rule))) {
              builderContext.appendIndent();
              builderContext.append("<span>");
              builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(rule, "name", String.class, null)));
              builderContext.append("</span>");
              builderContext.appendNewLine();
            } else {
              builderContext.appendIndent();
              builderContext.append("<span class=\"workflow-error-highlight\" title=\"");
              // The tooltip text is localized with the builder context as its argument, then
              // HTML-escaped because it is placed inside the title attribute.
              builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Rules.Rule_is_not_applicable_for_the_project", new Object[]{builderContext})));
              builderContext.append("\">");
              builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(rule, "name", String.class, null)));
              builderContext.append("</span>");
              builderContext.appendNewLine();
            }
          } else {
            // A null result from "isActive" marks the rule as disabled for the project, shown as
            // light text with an explanatory tooltip.
            builderContext.appendIndent();
            builderContext.append("<span class=\"lightText\" title=\"");
            builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Rules.Rule_is_disabled_for_the_project", new Object[]{builderContext})));
            builderContext.append("\">");
            builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(rule, "name", String.class, null)));
            builderContext.append("</span>");
            builderContext.appendNewLine();
          }
        } else {
          // Without an "isActive" function, every rule is listed plainly, with no enabled or
          // applicable distinction.
          builderContext.appendIndent();
          builderContext.append("<span>");
          builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(rule, "name", String.class, null)));
          builderContext.append("</span>");
          builderContext.appendNewLine();
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
      }
      // Closes the content div and then the popup div, in the reverse order they were opened,
      // restoring the indent level that was raised for each.
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    } else {
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Rules.No_rules", builderContext, new Object[]{});
    }
  }
}
