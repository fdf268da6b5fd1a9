/*
 * Web template component that renders a heading and a list with one toggle link per notify rule
 * type, and handles the toggle event each link fires. renderTemplate writes the HTML and, per
 * item, a script that binds a class toggler to the link and, on click, calls the toggleRule event
 * with the rule type as a string. initEventHandlers registers the handler under the same event
 * path; it converts the parameter back and toggles that type on the "rule" template parameter.
 * Element ids come from the "watchFolder" parameter instead.
 */
package jetbrains.charisma.smartui.watchFolder;

import java.util.Map;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class NotificationRules_HtmlTemplateComponent extends TemplateComponent {
  /**
   * The constructors differ only in whether they pass an action controller, a parent component or
   * both, using null for the missing one; those without a name use "NotificationRules".
   */
  public NotificationRules_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public NotificationRules_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public NotificationRules_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public NotificationRules_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public NotificationRules_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "NotificationRules", templateParameters);
  }

  public NotificationRules_HtmlTemplateComponent() {
    super(null, null, "NotificationRules");
  }

  protected void initEventHandlers() {
    {
      // The event name and the parameter key must stay equal to those written into the script in
      // renderTemplate, where the rule type is sent as its converted string and read back here as
      // a RuleType.
      addEventHandler(new TemplateEventHandler(getEventPath("methodCall_toggleRule")) {
        @Override
        public void handle() {
          toggleRule((RuleType) ControllerOperations.getEventParameter("__param__ruleType", RuleType.class));
        }
      });
    }
  }

  protected void renderTemplate(final Map<String, Object> rootMap, TBuilderContext builderContext) {
    // element openTag
    builderContext.appendIndent();
    builderContext.append("<h4>");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("NotificationRules.Notify", builderContext);
    builderContext.append("</h4>");
    builderContext.appendNewLine();
    // element openTag
    builderContext.appendIndent();
    builderContext.append("<ul>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    {
      // Only rule types whose isNotify is true get an item, in the order RuleType.getRuleTypes
      // yields them.
      for (final RuleType ruleType : Sequence.fromIterable(RuleType.getRuleTypes()).where(new IWhereFilter<RuleType>() {
        public boolean accept(RuleType it) {
          return it.isNotify();
        }
      })) {
        // element openTag
        builderContext.appendIndent();
        builderContext.append("<li id=\"");
        // The id is built from the name, the watch folder and the rule type, so each folder and
        // rule gets its own item; the script below passes the same name, folder and type to
        // ParameterUtil.getParameterString when naming the toggler and its target.
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("notifyRuleLi", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("watchFolder")), ruleType)));
        builderContext.append("\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        // element openTag
        builderContext.appendIndent();
        builderContext.append("<a id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("notifyRuleLi_toggler", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("watchFolder")), ruleType)));
        builderContext.append("\" title=\"");
        // Description and name are HTML-escaped, once as an attribute value and once as link text.
        builderContext.append(HtmlStringUtil.html(ruleType.getDescription()));
        builderContext.append("\" href=\"javascript:void(0)\">");
        builderContext.append(HtmlStringUtil.html(ruleType.getName()));
        builderContext.append("</a>");
        builderContext.appendNewLine();
        // contentBlock
        builderContext.appendIndent();
        builderContext.appendNewLine();
        // The script goes into the separate JavaScript content block, not into the HTML stream,
        // until endContentBlock.
        builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
        builderContext.appendIndent();
        builderContext.append("Webr.component.ClassToggler.bind(\"");
        builderContext.append(ParameterUtil.getParameterString("notifyRuleLi_toggler", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("watchFolder")), ruleType));
        builderContext.append("\", \"");
        builderContext.append(ParameterUtil.getParameterString("notifyRuleLi", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("watchFolder")), ruleType));
        builderContext.append("\", \"");
        builderContext.saveBuffer();
        builderContext.restoreBuffer(HtmlStringUtil.EscapeKind.ESCAPE_STRING_LITERAL);
        builderContext.append("\", false, function () {");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        {
          // statement
          builderContext.appendIndent();
          builderContext.append("Webr.Event.callMethod(\"");
          // Values inside the script are escaped as JavaScript string literals rather than as
          // HTML.
          builderContext.append(JsStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getEventPath("methodCall_toggleRule")));
          builderContext.append("\", {__param__ruleType: \"");
          builderContext.append(JsStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(ruleType)));
          builderContext.append("\"});");
          builderContext.appendNewLine();
        }
        // Each increaseIndent has a matching decreaseIndent, here for the function body and below
        // for the list item and the list, so the indentation returns to its starting level.
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("}, null);");
        builderContext.appendNewLine();
        builderContext.endContentBlock();
        builderContext.decreaseIndent();
        // element closeTag
        builderContext.appendIndent();
        builderContext.append("</li>");
        builderContext.appendNewLine();
      }
    }
    builderContext.decreaseIndent();
    // element closeTag
    builderContext.appendIndent();
    builderContext.append("</ul>");
    builderContext.appendNewLine();
  }

  /**
   * Toggles the given type on the entity in the "rule" parameter through the WatchRule persistent
   * class; the "watchFolder" parameter plays no part here.
   */
  public void toggleRule(RuleType ruleType) {
    ((WatchRuleImpl) DnqUtils.getPersistentClassInstance(((Entity) this.getTemplateParameters().get("rule")), "WatchRule")).toggle(ruleType, ((Entity) this.getTemplateParameters().get("rule")));
  }
}
