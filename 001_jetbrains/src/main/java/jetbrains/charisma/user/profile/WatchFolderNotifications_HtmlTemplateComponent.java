/*
 * Renders the watch-folder notification settings as HTML table rows and handles clicks on their
 * checkboxes. The template parameters "user", "watchFolders", "ruleTypes", "name" and "disabled"
 * are shared by renderTemplate and both click handlers. The header row has one column per rule
 * type, each with an optional select-all checkbox, and each folder row has one checkbox per rule
 * type whose checked state comes from isWatched. onEnter stores a default for "disabled" because
 * both the rendering and the handler guards unbox it. The "notify" handler toggles one folder's
 * rule, while the "all" handler sets the rule on every folder and sends script that updates each
 * row checkbox in the page.
 */
package jetbrains.charisma.user.profile;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.charisma.smartui.persistent.IssueTagImpl;
import jetbrains.charisma.smartui.watchFolder.RuleType;
import jetbrains.charisma.smartui.watchFolder.WatchFolderImpl;
import jetbrains.charisma.smartui.watchFolder.WatchRuleImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.InputUtil;
import jetbrains.mps.webr.runtime.templateComponent.InputValue;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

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
   * With no name supplied, the template name is fixed as "WatchFolderNotifications"; these last
   * two constructors also pass no controller and no parent.
   */
  public WatchFolderNotifications_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "WatchFolderNotifications", templateParameters);
  }

  public WatchFolderNotifications_HtmlTemplateComponent() {
    super(null, null, "WatchFolderNotifications");
  }

  /**
   * Boxed flag that stays null until the before-render handler sets it to false, so isOdd depends
   * on that handler having run first.
   */
  private Boolean odd;

  protected void initEventHandlers() {
    // Resets the alternation before every render, so the first isOdd call of each render returns
    // true.
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      @Override
      public void invoke(TBuilderContext templateBuilderContext) {
        WatchFolderNotifications_HtmlTemplateComponent.this.odd = false;
      }
    };
    // Click on one folder's checkbox: parameter 0 is the folder entity and parameter 1 is the
    // RuleType, matching the p0 and p1 attributes written in renderTemplate. The user's watch rule
    // for that folder is looked up once as the receiver and once again as the argument to toggle.
    this.addEventHandler(new TemplateEventHandler(this.getWidget("notify").getEventName("click"),
    new _FunctionTypes._void_P0_E0() {
      @Override
      public void invoke() {
        ((WatchRuleImpl) DnqUtils.getPersistentClassInstance(((WatchFolderImpl) DnqUtils.getPersistentClassInstance((Entity) HtmlComponentUtil.getParameter(0, Entity.class), "WatchFolder")).getWatchRule(((Entity) WatchFolderNotifications_HtmlTemplateComponent.this.getTemplateParameters().get("user")), (Entity) HtmlComponentUtil.getParameter(0, Entity.class)), "WatchRule")).toggle(((RuleType) HtmlComponentUtil.getParameter(1, RuleType.class)), ((WatchFolderImpl) DnqUtils.getPersistentClassInstance((Entity) HtmlComponentUtil.getParameter(0, Entity.class), "WatchFolder")).getWatchRule(((Entity) WatchFolderNotifications_HtmlTemplateComponent.this.getTemplateParameters().get("user")), (Entity) HtmlComponentUtil.getParameter(0, Entity.class)));
      }
    }
    ,
    new _FunctionTypes._return_P0_E0<Boolean>() {
      @Override
      public Boolean invoke() {
        // The handler is active only while "disabled" is false, and onEnter guarantees the value
        // is non-null so the cast and unboxing succeed.
        return !(((Boolean) WatchFolderNotifications_HtmlTemplateComponent.this.getTemplateParameters().get("disabled")));
      }
    }
    ));
    this.addEventHandler(new TemplateEventHandler(this.getWidget("all").getEventName("click"),
    new _FunctionTypes._void_P0_E0() {
      @Override
      public void invoke() {
        // Reads the submitted state of the select-all checkbox whose widget name is built from
        // "all" and this RuleType, the same value written into that input's p0 attribute.
        final boolean value = (Boolean) ControllerOperations.getLabeledInputValue(WatchFolderNotifications_HtmlTemplateComponent.this.getWidget(ParameterUtil.getParameterString("all", new Object[]{HtmlComponentUtil.getParameter(0, RuleType.class)})).getWidgetId(), Boolean.class);
        // Applies the same value to the user's rule of this type in every watched folder, so one
        // click changes the whole column.
        for (final Entity watchFolder : Sequence.fromIterable(((Iterable<Entity>) WatchFolderNotifications_HtmlTemplateComponent.this.getTemplateParameters().get("watchFolders"))).toListSequence()) {
          ((WatchRuleImpl) DnqUtils.getPersistentClassInstance(((WatchFolderImpl) DnqUtils.getPersistentClassInstance(watchFolder, "WatchFolder")).getWatchRule(((Entity) WatchFolderNotifications_HtmlTemplateComponent.this.getTemplateParameters().get("user")), watchFolder), "WatchRule")).set(((RuleType) HtmlComponentUtil.getParameter(0, RuleType.class)), value, ((WatchFolderImpl) DnqUtils.getPersistentClassInstance(watchFolder, "WatchFolder")).getWatchRule(((Entity) WatchFolderNotifications_HtmlTemplateComponent.this.getTemplateParameters().get("user")), watchFolder));
          // Builds the DOM id of this folder's checkbox for the rule type by prefixing "id_" to
          // the widget id, so the script can locate it.
          final String id = "id_" + WatchFolderNotifications_HtmlTemplateComponent.this.getWidget(ParameterUtil.getParameterString("notify", new Object[]{watchFolder, HtmlComponentUtil.getParameter(0, RuleType.class)})).getWidgetId();
          // Adds one script response per folder to the command result, which sets that checkbox's
          // checked state to the new value; three folders yield three separate script snippets.
          WatchFolderNotifications_HtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            @Override
            public void invoke(TBuilderContext templateBuilderContext) {
              templateBuilderContext.appendIndent();
              templateBuilderContext.appendIndent();
              templateBuilderContext.append("document.getElementById(\"");
              // The id is emitted as an escaped JavaScript string literal so that it cannot break
              // the generated statement.
              templateBuilderContext.append(JsStringUtil.stringLiteral(id));
              templateBuilderContext.append("\").checked = ");
              templateBuilderContext.append(Boolean.toString(value));
              templateBuilderContext.append(";");
              templateBuilderContext.appendNewLine();
              templateBuilderContext.appendNewLine();
            }
          }, false, WatchFolderNotifications_HtmlTemplateComponent.this)));
        }
      }
    }
    ,
    new _FunctionTypes._return_P0_E0<Boolean>() {
      @Override
      public Boolean invoke() {
        return !(((Boolean) WatchFolderNotifications_HtmlTemplateComponent.this.getTemplateParameters().get("disabled")));
      }
    }
    ));
  }

  /**
   * Defaults "disabled" to false when absent, because later code casts it to Boolean and unboxes
   * it, and a null value would throw a NullPointerException.
   */
  protected void onEnter() {
    if (this.getTemplateParameters().get("disabled") == null) {
      this.getTemplateParameters().put("disabled", false);
    }
  }

  /**
   * Writes the header row first and then one row per folder, raising and lowering the indent
   * around each nested element so that the markup lines up.
   */
  protected void renderTemplate(Map<String, Object> parameters, final TBuilderContext templateBuilderContext) {
    templateBuilderContext.appendIndent();
    templateBuilderContext.append("<tr>");
    templateBuilderContext.appendNewLine();
    templateBuilderContext.increaseIndent();
    templateBuilderContext.appendIndent();
    templateBuilderContext.append("<th>");
    // The caller-supplied name heads the first column and is HTML-escaped.
    templateBuilderContext.append(HtmlStringUtil.html(((String) templateBuilderContext.getCurrentTemplateComponent().getTemplateParameters().get("name"))));
    templateBuilderContext.append("</th>");
    templateBuilderContext.appendNewLine();
    // Iterates "ruleTypes" in order; the body rows loop over it again, so the header columns line
    // up with the folder cells.
    for (final RuleType ruleType : ((Iterable<RuleType>) templateBuilderContext.getCurrentTemplateComponent().getTemplateParameters().get("ruleTypes"))) {
      templateBuilderContext.appendIndent();
      templateBuilderContext.append("<th>");
      templateBuilderContext.appendNewLine();
      templateBuilderContext.increaseIndent();
      templateBuilderContext.appendIndent();
      templateBuilderContext.append(HtmlStringUtil.html(ruleType.getName()));
      templateBuilderContext.appendNewLine();
      // The select-all checkbox is written only when editing is enabled, so disabled tables show
      // plain column titles.
      if (!((Boolean) templateBuilderContext.getCurrentTemplateComponent().getTemplateParameters().get("disabled"))) {
        templateBuilderContext.appendIndent();
        templateBuilderContext.append("<div class=\"notifications__title-checkbox\">");
        templateBuilderContext.appendNewLine();
        templateBuilderContext.increaseIndent();
        templateBuilderContext.appendIndent();
        templateBuilderContext.append("<input");
        templateBuilderContext.append(" name=\"");
        // The input name combines the labeled "all" input with the rule type, cn carries the
        // widget reference path and p0 carries the rule type converted to a string; together these
        // let the click handler recover its parameter.
        templateBuilderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(templateBuilderContext.getCurrentTemplateComponent().getFullLabeledInputName("all"), new Object[]{ruleType})));
        templateBuilderContext.append("\"");
        templateBuilderContext.append(" cn=\"");
        templateBuilderContext.append(templateBuilderContext.getCurrentTemplateComponent().getRefPath("all"));
        templateBuilderContext.append("\"");
        templateBuilderContext.append(" p0=\"");
        templateBuilderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(ruleType)));
        templateBuilderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(templateBuilderContext);
        templateBuilderContext.append(" id=\"");
        templateBuilderContext.append(HtmlStringUtil.html(templateBuilderContext.checkId("id", new Object[]{templateBuilderContext.getCurrentTemplateComponent().getFullLabeledInputName("all"), ruleType})));
        templateBuilderContext.append("\"");
        templateBuilderContext.append(" class=\"jt-input\"");
        templateBuilderContext.append(" type=\"checkbox\"");
        // Checked when no folder is left unwatched for this rule type; with an empty folder list
        // the filter is empty, so the box renders checked. The computed value is registered under
        // the input's posted name, and the Boolean that comes back decides the checked attribute.
        if (InputUtil.toBoolean(templateBuilderContext.getCurrentTemplateComponent().registerInputValue(new InputValue(QueryOperations.isEmpty(Sequence.fromIterable(((Iterable<Entity>) templateBuilderContext.getCurrentTemplateComponent().getTemplateParameters().get("watchFolders"))).where(new IWhereFilter<Entity>() {
          @Override
          public boolean accept(Entity it) {
            return !((WatchFolderImpl) DnqUtils.getPersistentClassInstance(it, "WatchFolder")).isWatched(((Entity) templateBuilderContext.getCurrentTemplateComponent().getTemplateParameters().get("user")), ruleType, it);
          }
        }))), ParameterUtil.getParameterStringWithPost(templateBuilderContext.getCurrentTemplateComponent().getFullLabeledInputName("all"), true, new Object[]{ruleType}), false))) {
          templateBuilderContext.append(" checked=\"checked\"");
        }

        templateBuilderContext.append("/>");
        templateBuilderContext.appendNewLine();
        templateBuilderContext.decreaseIndent();
        templateBuilderContext.appendIndent();
        templateBuilderContext.append("</div>");
        templateBuilderContext.appendNewLine();
      }
      templateBuilderContext.decreaseIndent();
      templateBuilderContext.appendIndent();
      templateBuilderContext.append("</th>");
      templateBuilderContext.appendNewLine();
    }
    templateBuilderContext.decreaseIndent();
    templateBuilderContext.appendIndent();
    templateBuilderContext.append("</tr>");
    templateBuilderContext.appendNewLine();
    // One body row per folder, iterating the same "watchFolders" collection that the select-all
    // handler updates.
    for (final Entity watchFolder : ((Iterable<Entity>) templateBuilderContext.getCurrentTemplateComponent().getTemplateParameters().get("watchFolders"))) {
      templateBuilderContext.appendIndent();
      templateBuilderContext.append("<tr>");
      templateBuilderContext.appendNewLine();
      templateBuilderContext.increaseIndent();
      templateBuilderContext.appendIndent();
      templateBuilderContext.append("<td title=\"");
      // The cell tooltip is the folder's title, while the visible text below is its stored name,
      // which falls back to IssueFolderImpl.getNullName() when unset.
      templateBuilderContext.append(HtmlStringUtil.html(((IssueFolderImpl) DnqUtils.getPersistentClassInstance(watchFolder, "IssueFolder")).getTitle(watchFolder)));
      templateBuilderContext.append("\">");
      templateBuilderContext.appendNewLine();
      templateBuilderContext.increaseIndent();
      templateBuilderContext.appendIndent();
      // A folder whose name equals the star tag's name gets a star icon before its name; the
      // null-safe comparison avoids failing when either side is null.
      if (objectsEqual(PrimitiveAssociationSemantics.get(watchFolder, "name", String.class, IssueFolderImpl.getNullName()), IssueTagImpl.getStar())) {
        templateBuilderContext.append("<span");
        templateBuilderContext.append(" class=\"floatLeft star-ico_inline font-icon icon-star-2 active\"");
        templateBuilderContext.append("></span>&nbsp;");
      }
      templateBuilderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(watchFolder, "name", String.class, IssueFolderImpl.getNullName())));
      templateBuilderContext.appendNewLine();
      templateBuilderContext.decreaseIndent();
      templateBuilderContext.appendIndent();
      templateBuilderContext.append("</td>");
      templateBuilderContext.appendNewLine();
      // One cell per rule type, in the same order as the header columns.
      for (final RuleType ruleType : ((Iterable<RuleType>) templateBuilderContext.getCurrentTemplateComponent().getTemplateParameters().get("ruleTypes"))) {
        templateBuilderContext.appendIndent();
        templateBuilderContext.append("<td>");
        templateBuilderContext.appendNewLine();
        templateBuilderContext.increaseIndent();
        templateBuilderContext.appendIndent();
        templateBuilderContext.append("<input");
        templateBuilderContext.append(" name=\"");
        templateBuilderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(templateBuilderContext.getCurrentTemplateComponent().getFullLabeledInputName("notify"), new Object[]{watchFolder, ruleType})));
        templateBuilderContext.append("\"");
        templateBuilderContext.append(" cn=\"");
        templateBuilderContext.append(templateBuilderContext.getCurrentTemplateComponent().getRefPath("notify"));
        templateBuilderContext.append("\"");
        templateBuilderContext.append(" p0=\"");
        // p0 and p1 carry the folder and rule type as converted strings, read back by the "notify"
        // handler as parameters 0 and 1.
        templateBuilderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(watchFolder)));
        templateBuilderContext.append("\"");
        templateBuilderContext.append(" p1=\"");
        templateBuilderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(ruleType)));
        templateBuilderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(templateBuilderContext);
        templateBuilderContext.append(" id=\"");
        templateBuilderContext.append(HtmlStringUtil.html(templateBuilderContext.checkId("id", new Object[]{templateBuilderContext.getCurrentTemplateComponent().getFullLabeledInputName("notify"), watchFolder, ruleType})));
        templateBuilderContext.append("\"");
        // Disabled tables still render the current states, but the inputs are marked disabled and
        // the handler guards also reject clicks.
        if (((Boolean) templateBuilderContext.getCurrentTemplateComponent().getTemplateParameters().get("disabled"))) {
          templateBuilderContext.append(" disabled=\"true\"");
        }
        templateBuilderContext.append(" class=\"jt-input\"");
        templateBuilderContext.append(" type=\"checkbox\"");
        // The checked state comes from whether the user watches this folder for this rule type,
        // registered under the input's posted name in the same way as the select-all box.
        if (InputUtil.toBoolean(templateBuilderContext.getCurrentTemplateComponent().registerInputValue(new InputValue(((WatchFolderImpl) DnqUtils.getPersistentClassInstance(watchFolder, "WatchFolder")).isWatched(((Entity) templateBuilderContext.getCurrentTemplateComponent().getTemplateParameters().get("user")), ruleType, watchFolder)), ParameterUtil.getParameterStringWithPost(templateBuilderContext.getCurrentTemplateComponent().getFullLabeledInputName("notify"), true, new Object[]{watchFolder, ruleType}), false))) {
          templateBuilderContext.append(" checked=\"checked\"");
        }

        templateBuilderContext.append("/>");
        templateBuilderContext.appendNewLine();
        templateBuilderContext.decreaseIndent();
        templateBuilderContext.appendIndent();
        templateBuilderContext.append("</td>");
        templateBuilderContext.appendNewLine();
      }
      templateBuilderContext.decreaseIndent();
      templateBuilderContext.appendIndent();
      templateBuilderContext.append("</tr>");
      templateBuilderContext.appendNewLine();
    }
  }

  /**
   * Flips the flag and returns the new value, giving true, false, true and so on after each render
   * reset; this relies on the before-render handler having set odd first.
   */
  public Boolean isOdd() {
    return odd = !odd;
  }

  /**
   * Two nulls count as equal, and a null against a non-null value counts as unequal.
   */
  private static boolean objectsEqual(Object value1, Object value2) {
    return (value1 != null ? value1.equals(value2) : value1 == value2);
  }
}
