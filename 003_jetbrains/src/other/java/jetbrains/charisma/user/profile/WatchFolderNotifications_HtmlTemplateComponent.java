/*
 * Renders a notification table with one column per rule type and one row per watch folder, holding
 * a checkbox for each folder and rule-type pair that is checked when the user watches that folder
 * for that rule. Clicking a cell toggles that one rule, and clicking a column's "all" box sets the
 * rule on every folder and sends JavaScript back to update each cell in the page. Rendering and
 * both handlers read the template parameters "user", "watchFolders", "ruleTypes", "name" and
 * "disabled". onEnter must default "disabled" before anything unboxes it. Row striping relies on
 * the "odd" template variable, which initTemplateVariables resets and isOdd flips once per row.
 */
package jetbrains.charisma.user.profile;

import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.database.TransientStoreSession;
import com.jetbrains.teamsys.database.exceptions.EntityRemovedException;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.smartui.watchFolder.RuleType;
import jetbrains.charisma.smartui.watchFolder.WatchFolderImpl;
import jetbrains.charisma.smartui.watchFolder.WatchRuleImpl;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InputUtil;
import jetbrains.mps.webr.runtime.templateComponent.InputValue;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;

/**
 * A template component whose click handlers take their arguments from the p0 and p1 attributes
 * written into each input by renderTemplate, so both sides must agree on the parameter order.
 */
public class WatchFolderNotifications_HtmlTemplateComponent extends TemplateComponent {

  public WatchFolderNotifications_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public WatchFolderNotifications_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public WatchFolderNotifications_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public WatchFolderNotifications_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Standalone construction, with no controller and no parent, always uses the template name
   * "WatchFolderNotifications".
   */
  public WatchFolderNotifications_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "WatchFolderNotifications", templateParameters);
  }

  public WatchFolderNotifications_HtmlTemplateComponent() {
    super(null, null, "WatchFolderNotifications");
  }

  /**
   * Registers two click handlers and one method-call path; both click handlers carry a condition
   * that is false while "disabled" is true, so a disabled table ignores clicks.
   */
  protected void initEventHandlers() {
    // For a cell click, request parameter 0 is the watch folder entity and parameter 1 is the rule
    // type, matching the p0 and p1 attributes of the cell's input.
    addEventHandler(new TemplateEventHandler(getWidget("notify").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Resolves the user's watch rule for the folder twice, once as the WatchRuleImpl receiver
        // and once as the argument, then toggles the clicked rule type on it.
        try {
          ((WatchRuleImpl) DnqUtils.getPersistentClassInstance(((WatchFolderImpl) DnqUtils.getPersistentClassInstance(((Entity) HtmlComponentUtil.getParameter(0, Entity.class)), "WatchFolder")).getWatchRule((Entity) getTemplateParameters().get("user"), (Entity) HtmlComponentUtil.getParameter(0, Entity.class)), "WatchRule")).toggle((RuleType) HtmlComponentUtil.getParameter(1, RuleType.class), ((WatchFolderImpl) DnqUtils.getPersistentClassInstance(((Entity) HtmlComponentUtil.getParameter(0, Entity.class)), "WatchFolder")).getWatchRule((Entity) getTemplateParameters().get("user"), (Entity) HtmlComponentUtil.getParameter(0, Entity.class)));
        } catch (EntityRemovedException e) {
          // When the folder has been removed, the page shows an error naming the folder, read from
          // its "name" property, instead of failing the request.
          Widget.addCommandResponseSafe(WatchFolderNotifications_HtmlTemplateComponent.this, BaseHtmlTemplate.showErrorMessage(WatchFolderNotifications_HtmlTemplateComponent.this, (String) PrimitiveAssociationSemantics.get(((Entity) HtmlComponentUtil.getParameter(0, Entity.class)), "name", String.class, null) + " was deleted"));
        }
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        // Unboxing would throw NullPointerException if "disabled" were missing, which is why
        // onEnter sets it first.
        return !((Boolean) getTemplateParameters().get("disabled"));
      }
    }));

    // For a column click, request parameter 0 is the rule type, matching the p0 attribute of the
    // header input.
    addEventHandler(new TemplateEventHandler(getWidget("all").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Reads the submitted checked state of this column's "all" checkbox, whose widget name is
        // built from "all" and the rule type exactly as renderTemplate built the input name.
        final boolean value = ((Boolean) ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("all", new Object[]{HtmlComponentUtil.getParameter(0, RuleType.class)})).getWidgetId(), Boolean.class));
        // Iterates a list sequence of the "watchFolders" parameter; a removed folder is reported
        // and skipped without stopping the rest of the loop.
        for (Entity watchFolder : Sequence.fromIterable((Iterable<Entity>) getTemplateParameters().get("watchFolders")).toListSequence()) {
          try {
            ((WatchRuleImpl) DnqUtils.getPersistentClassInstance(((WatchFolderImpl) DnqUtils.getPersistentClassInstance(watchFolder, "WatchFolder")).getWatchRule((Entity) getTemplateParameters().get("user"), watchFolder), "WatchRule")).set((RuleType) HtmlComponentUtil.getParameter(0, RuleType.class), value, ((WatchFolderImpl) DnqUtils.getPersistentClassInstance(watchFolder, "WatchFolder")).getWatchRule((Entity) getTemplateParameters().get("user"), watchFolder));
            // The target element id is "id_" followed by the widget id of the "notify" widget that
            // is parameterized by this folder and this rule type.
            final String id = "id_" + (getWidget(ParameterUtil.getParameterString("notify", new Object[]{watchFolder, HtmlComponentUtil.getParameter(0, RuleType.class)})).getWidgetId());
            // Queues a script eval response so the visible cells follow the column without a
            // re-render; with value false and an id X, the script is
            // document.getElementById("X").checked = false;
            addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
              public void invoke(TBuilderContext builderContext) {
                builderContext.appendIndent();
                builderContext.appendIndent();
                builderContext.append("document.getElementById(\"");
                // stringLiteral escapes the id so it is safe to embed between the JavaScript
                // double quotes.
                builderContext.append(BaseHtmlStringUtil.stringLiteral(id));
                builderContext.append("\").checked = ");
                builderContext.append(Boolean.toString(value));
                builderContext.append(";");
                builderContext.appendNewLine();
                builderContext.appendNewLine();
              }
            }, false, WatchFolderNotifications_HtmlTemplateComponent.this)));
          } catch (EntityRemovedException e) {
            // The error is reported for this folder only, and the loop goes on to the next one.
            Widget.addCommandResponseSafe(WatchFolderNotifications_HtmlTemplateComponent.this, BaseHtmlTemplate.showErrorMessage(WatchFolderNotifications_HtmlTemplateComponent.this, (String) PrimitiveAssociationSemantics.get(watchFolder, "name", String.class, null) + " was deleted"));
          }
        }
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return !((Boolean) getTemplateParameters().get("disabled"));
      }
    }));

    // Exposes isOdd as a callable event path; the handler discards the returned value.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_isOdd")) {
      public void handle() {
        WatchFolderNotifications_HtmlTemplateComponent.this.isOdd();
      }
    });

  }

  /**
   * isOdd checks this executor's session to decide whether it must open a transaction of its own.
   */
  protected void createExecutor() {
    executor = new InheritTransactionExecutor();
  }

  protected void doBeforeRender(TBuilderContext builderContext) {
  }

  protected void initTemplateVariables(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // Resetting to false on each render makes the first data row flip it to true, so rows 1, 3, 5
    // and so on get class "odd".
    getTemplateVariables().put("odd", false);

  }

  protected void onEnter() {
    // Fills in a default only when the key is absent, so an explicit true or false passed by the
    // caller is kept.
    if (getTemplateParameters().get("disabled") == null) {
      getTemplateParameters().put("disabled", false);
    }

  }

  /**
   * Writes a header row first, then one data row per folder; both loops walk the same "ruleTypes"
   * iterable, so the columns line up.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<tr>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<th class=\"name\">");
    // The header's first cell shows the "name" parameter, HTML-escaped.
    builderContext.append(HtmlStringUtil.html(((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("name"))));
    builderContext.append("</th>");
    builderContext.appendNewLine();
    for (final RuleType ruleType : ((Iterable<RuleType>) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("ruleTypes"))) {
      builderContext.appendIndent();
      builderContext.append("<th>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append(HtmlStringUtil.html(ruleType.getName()));
      builderContext.appendNewLine();
      // While disabled, the header leaves out the "all" checkbox entirely, whereas the cell
      // checkboxes are still written but marked disabled.
      if (!(((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("disabled")))) {
        builderContext.appendIndent();
        builderContext.append("<br/>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<input");
        builderContext.append(" name=\"");
        // The input name joins the full labeled name of "all" with the rule type;
        // registerInputValue and the click handler rebuild this same string.
        builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("all"), new Object[]{ruleType})));
        builderContext.append("\"");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("all"));
        builderContext.append("\"");
        builderContext.append(" p0=\"");
        // The rule type is written as a string through the typeConvertManager bean, and the
        // handler reads it back as parameter 0.
        builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(ruleType)));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("all"), ruleType)));
        builderContext.append("\"");
        builderContext.append(" class=\"jt-input\"");
        builderContext.append(" type=\"checkbox\"");
        // The filter keeps the folders the user does not watch for this rule type, so the box is
        // checked only when none are left. Example: with three folders, two of them watched, one
        // folder remains, so the box is unchecked. With no folders at all, the box is checked.
        if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue<Boolean>(Boolean.valueOf(QueryOperations.isEmpty(Sequence.fromIterable((Iterable<Entity>) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("watchFolders")).where(new IWhereFilter<Entity>() {
          public boolean accept(Entity it) {
            return !(((WatchFolderImpl) DnqUtils.getPersistentClassInstance(it, "WatchFolder")).isWatched((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"), ruleType, it));
          }
        }))), ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("all"), new Object[]{ruleType}), false)))) {
          builderContext.append(" checked=\"checked\"");
        }
        builderContext.append("/>");
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</th>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    builderContext.appendNewLine();
    // Writes one row per folder, and each row holds one cell per rule type.
    for (final Entity watchFolder : ((Iterable<Entity>) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("watchFolders"))) {
      builderContext.appendIndent();
      builderContext.append("<tr");
      // Each call flips "odd", so successive rows alternate whether they get the stripe class.
      if (((WatchFolderNotifications_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).isOdd()) {
        builderContext.append(" class=\"odd\"");
      }
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<td class=\"name\" title=\"");
      // The title attribute comes from the folder's getTitle and the cell text from its "name"
      // property; both are HTML-escaped.
      builderContext.append(HtmlStringUtil.html(((WatchFolderImpl) DnqUtils.getPersistentClassInstance(watchFolder, "WatchFolder")).getTitle(watchFolder)));
      builderContext.append("\">");
      builderContext.append(HtmlStringUtil.html(((String) PrimitiveAssociationSemantics.get(watchFolder, "name", String.class, null))));
      builderContext.append("</td>");
      builderContext.appendNewLine();
      for (final RuleType ruleType : ((Iterable<RuleType>) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("ruleTypes"))) {
        builderContext.appendIndent();
        builderContext.append("<td>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<input");
        builderContext.append(" name=\"");
        // The cell name is parameterized by both the folder and the rule type, which keeps it
        // unique across the grid.
        builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("notify"), new Object[]{watchFolder, ruleType})));
        builderContext.append("\"");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("notify"));
        builderContext.append("\"");
        builderContext.append(" p0=\"");
        // p0 carries the folder and p1 the rule type, converted to strings; the notify handler
        // reads them back as parameters 0 and 1.
        builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(watchFolder)));
        builderContext.append("\"");
        builderContext.append(" p1=\"");
        builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(ruleType)));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("notify"), watchFolder, ruleType)));
        builderContext.append("\"");
        // A disabled table still shows each cell's state, but the browser blocks any change to it.
        if (((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("disabled"))) {
          builderContext.append(" disabled=\"true\"");
        }
        builderContext.append(" class=\"jt-input\"");
        builderContext.append(" type=\"checkbox\"");
        // The cell is checked when the folder's isWatched reports that the user watches this rule
        // type; the registered input defaults to false.
        if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue<Boolean>(Boolean.valueOf(((WatchFolderImpl) DnqUtils.getPersistentClassInstance(watchFolder, "WatchFolder")).isWatched((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"), ruleType, watchFolder)), ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("notify"), new Object[]{watchFolder, ruleType}), false)))) {
          builderContext.append(" checked=\"checked\"");
        }
        builderContext.append("/>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</td>");
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</tr>");
      builderContext.appendNewLine();
    }

  }

  /**
   * The template has no bindings to populate.
   */
  protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters populateParameters) {
  }

  // Flips the "odd" template variable and returns its new value, used for row striping.
  public Boolean isOdd() {
    // When the thread has no session, or its session is not this executor's session, a new one is
    // opened with prolog and useExec is set; otherwise the current session is reused.
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran == null || tran != exec.getSession()) {
      tran = exec.prolog();
      useExec = true;
    } else {
      useExec = false;
    }

    try {
      if (useExec) {
        exec.start();
      }
      getTemplateVariables().put("odd", !((Boolean) getTemplateVariables().get("odd")));
      return ((Boolean) getTemplateVariables().get("odd"));
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw ((RuntimeException) ex);
      }
      throw new RuntimeException(ex);
    } finally {
      // epilog runs only for a transaction this call opened, so a transaction inherited from the
      // caller is left open.
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Reuses an existing child of the same name from the current component when one exists, creates
   * a new child otherwise, and falls back to a standalone component when there is no current
   * component. The parameters are replaced in every case.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent templateComponent;
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent == null) {
        templateComponent = new WatchFolderNotifications_HtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    } else {
      templateComponent = new WatchFolderNotifications_HtmlTemplateComponent();
    }
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }


}
