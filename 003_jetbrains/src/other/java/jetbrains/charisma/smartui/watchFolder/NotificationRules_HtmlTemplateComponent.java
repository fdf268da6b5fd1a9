/*
 * Renders the "Notify" menu of a watch folder, with one list item for each notifying rule type. An
 * item is marked with the class "activ" when the watch rule in the template parameters has that
 * type set. Each item carries a script that flips the class in the browser and calls the
 * toggleRule event on the server, which updates the rule inside a transaction. The template
 * parameters "watchFolder" and "rule" must be set before rendering or handling the event, because
 * the element ids and the toggled rule come from them. getTemplateComponent reuses a child
 * component from the previous render when one exists.
 */
package jetbrains.charisma.smartui.watchFolder;

import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.database.TransientStoreSession;

import java.util.Map;

import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;

public class NotificationRules_HtmlTemplateComponent extends TemplateComponent {
  /**
   * The constructors differ only in whether a controller, a parent or both are given; the ones
   * without a template name use "NotificationRules".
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
    // The event parameter arrives as a string and is converted back to a RuleType. It is the same
    // value that the script below writes through the type convert manager.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_toggleRule")) {
      public void handle() {
        toggleRule(ControllerOperations.getEventParameter("__param__ruleType", RuleType.class));
      }
    });
  }

  protected void createExecutor() {
    // Joins the surrounding transaction when there is one; toggleRule opens its own only when the
    // thread's session is missing or differs.
    executor = new InheritTransactionExecutor();
  }

  protected void doBeforeRender(TBuilderContext builderContext) {
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<h4>Notify</h4>");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    builderContext.append("<ul class=\"dromMenu\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // This filter is the same one getNotificationRuleTypes applies, so the combined
    // update-or-resolve type and untag-on-resolve are left out of the menu.
    for (RuleType it : Sequence.fromIterable(RuleType.getRuleTypes()).where(new IWhereFilter<RuleType>() {
      public boolean accept(RuleType it) {
        return it.isNotify();
      }
    })) {
      {
        builderContext.appendIndent();
        builderContext.append("<li id=\"");
        // The id is built from the watch folder and the rule type, so each folder gets a distinct
        // id for each type.
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("notifyRuleLi", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("watchFolder"), it)));
        builderContext.append("\" class=\"");
        // Reads the stored mask of the current rule, so the initial highlight reflects the saved
        // rule.
        if (((WatchRuleImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("rule"), "WatchRule")).is(it, (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("rule"))) {
          builderContext.append("activ");
        }
        builderContext.append("\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<a id=\"");
        // Id of the toggler link, built the same way as the list item id but with its own prefix.
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("notifyRuleLi_toggler", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("watchFolder"), it)));
        builderContext.append("\" title=\"");
        builderContext.append(HtmlStringUtil.html(it.getDescription()));
        builderContext.append("\" href=\"javascript:void(0)\">");
        builderContext.append(HtmlStringUtil.html(it.getName()));
        builderContext.append("</a>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.appendNewLine();
        // The script goes into a separate JavaScript content block, not inline in the markup.
        builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
        builderContext.appendIndent();
        builderContext.append("Webr.component.ClassToggler.bind(\"");
        // These strings use the same names and arguments as the checkId calls above, so the script
        // binds to the link and list item just written.
        builderContext.append(ParameterUtil.getParameterString("notifyRuleLi_toggler", new Object[]{(Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("watchFolder"), it}));
        builderContext.append("\", \"");
        builderContext.append(ParameterUtil.getParameterString("notifyRuleLi", new Object[]{(Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("watchFolder"), it}));
        builderContext.append("\", \"");
        // Text written between saveBuffer and restoreBuffer is escaped as a JavaScript string
        // literal.
        builderContext.saveBuffer();
        builderContext.append("activ");
        builderContext.restoreBuffer(HtmlStringUtil.EscapeKind.ESCAPE_STRING_LITERAL);
        builderContext.append("\", false, function () {");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("Webr.Event.callMethod(\"");
        // This event path has to match the one registered in initEventHandlers, or the server call
        // reaches no handler.
        builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getEventPath("methodCall_toggleRule")));
        builderContext.append("\", {__param__ruleType: \"");
        // The rule type is serialised with the same converter that reads __param__ruleType back.
        builderContext.append(BaseHtmlStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(it)));
        builderContext.append("\"});");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("}, null);");
        builderContext.appendNewLine();
        builderContext.endContentBlock();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</li>");
        builderContext.appendNewLine();
      }
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</ul>");
    builderContext.appendNewLine();
  }

  protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters populateParameters) {
  }

  public void toggleRule(RuleType ruleType) {
    ITransactionExecutor txExecutor = this.executor;
    boolean didProlog = false;
    TransientStoreSession txSession = txExecutor.getThreadSession();
    // Opens a new session when the thread has none or holds a session other than this executor's;
    // otherwise the toggle runs in the existing session, and committing it is left to whoever
    // opened it.
    if ((txSession == null || txSession != txExecutor.getSession())) {
      txSession = txExecutor.prolog();
      didProlog = true;
    }
    try {
      // The transaction is started only for a session this call opened.
      if (didProlog) {
        txExecutor.start();
      }
      ((WatchRuleImpl) DnqUtils.getPersistentClassInstance((Entity) getTemplateParameters().get("rule"), "WatchRule")).toggle(ruleType, (Entity) getTemplateParameters().get("rule"));
    } catch (Throwable ex) {
      // With its own session, the executor handles the failure and DoNothingException is thrown in
      // its place.
      if (didProlog) {
        txExecutor.handleException(ex);
        throw new DoNothingException();
      } else {
        // Inside an inherited session the error propagates, with checked exceptions wrapped in
        // RuntimeException.
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        }
        throw new RuntimeException(ex);
      }
    } finally {
      // epilog runs only for a session this call opened, whether the toggle succeeded or failed.
      if (didProlog) {
        txExecutor.epilog(txSession);
      }
    }
  }

  /**
   * Reuses a child component kept from the previous render under the same template name. If there
   * is none, it creates one under the current component, or a root component when there is no
   * current component.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent templateComponent;
    if (currentTemplateComponent != null) {
      {
        templateComponent = builderContext.getOldChildTemplateComponent(templateName);
        if (templateComponent == null) {
          templateComponent = new NotificationRules_HtmlTemplateComponent(currentTemplateComponent, templateName);
        }
      }
    } else {
      templateComponent = new NotificationRules_HtmlTemplateComponent();
    }
    // Parameters are replaced on every call, including on a reused component.
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }
}
