/*
 * Renders the issue command toolbar as HTML and registers the JavaScript tooltips that go with it.
 * Template parameter "asLinks" picks between a full button layout, with an assign menu and an
 * add-comment button, and a compact link layout that has only the command menu. Before each
 * render, the beforeRenderHandler works out whether the current user can use tags. The result is
 * stored in hasTags and handed with "asLinks" and "tagsChanged" to the nested "ctms" subpart.
 * renderTemplate writes markup for the assign menu, the subpart, the command menu with optional
 * issue actions and the script block, and doBuildComponentTree rebuilds the same child so the
 * component tree matches the rendered output.
 */
package jetbrains.charisma.smartui.content;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import java.util.Map;

import jetbrains.charisma.customfields.complex.user.SingleUserFieldType;
import jetbrains.charisma.customfields.predefined.IssueAssigneeSuppliedField;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.plugins.IssueAction;
import jetbrains.charisma.smartui.commands.PredefinedCommandType;
import jetbrains.charisma.smartui.keyword.PredefinedField;
import jetbrains.charisma.smartui.keyword.PredefinedFieldAliasesHolder;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.htmlComponent.runtime.IKeyContainer;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Keeps hasTags across the render cycle, so the value computed in the before-render handler is the
 * one passed to the child subpart by both renderTemplate and doBuildComponentTree.
 */
public class CommandsToolbarPart_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Java default is false, so it stays false until the beforeRenderHandler has run at least once
   * for this component instance.
   */
  private boolean hasTags;
  private int counter;

  public CommandsToolbarPart_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public CommandsToolbarPart_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public CommandsToolbarPart_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public CommandsToolbarPart_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }


  /**
   * The constructors without a template name register the component under the fixed name
   * "CommandsToolbarPart", with no action controller and no parent.
   */
  public CommandsToolbarPart_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "CommandsToolbarPart", templateParameters);
  }

  public CommandsToolbarPart_HtmlTemplateComponent() {
    super(null, null, "CommandsToolbarPart");
  }

  /**
   * Installs the hook run before rendering; its only job is to recompute hasTags for whoever the
   * current user is at that moment.
   */
  protected void initEventHandlers() {
    this.beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        Entity usr = CurrentUserResidence.getResident();
        // All three checks must pass, and && short-circuits left to right: a guest stops at the
        // first test, so permission and the tags association are not read. A registered user with
        // CREATE_WATCH_FOLDER but an empty "tags" collection also gets false.
        hasTags = !((UserImpl) DnqUtils.getPersistentClassInstance(usr, "User")).isGuest(usr) && ((UserImpl) DnqUtils.getPersistentClassInstance(usr, "User")).hasPermission(Permission.CREATE_WATCH_FOLDER, usr) && !QueryOperations.isEmpty(AssociationSemantics.getToMany(usr, "tags"));
      }
    };
  }

  /**
   * Runs on entering the component and fills in a default so that every later read of "asLinks"
   * finds a value.
   */
  protected void onEnter() {
    // renderTemplate casts "asLinks" to Boolean and unboxes it in several places, so a missing
    // parameter would fail there; forcing false here makes the button layout the default.
    if(this.getTemplateParameters().get("asLinks") == null) {
      this.getTemplateParameters().put("asLinks", false);
    }
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // Only the button layout (asLinks false) renders the assign menu group and the standalone
    // add-comment button; in link mode this whole block is skipped.
    if(!((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("asLinks"))) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"ring-btn-group btn-group_first\">");
      builderContext.appendNewLine();

      builderContext.increaseIndent();

      builderContext.appendIndent();
      builderContext.append("<button");
      builderContext.append(" cn=\"");
      // The ref name "assignMenu" written here is the same name the script block later passes to
      // TemplateComponent.getWidget to attach the assign tooltip, so the two must be renamed
      // together.
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("assignMenu"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("assignMenu"))));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-menu-button ring-btn btn_wide\"");
      builderContext.append(" data-toggle-onclick=\"true\">");
      builderContext.appendNewLine();

      builderContext.increaseIndent();

      builderContext.appendIndent();
      builderContext.append("<span class=\"sb-toolbar-ico sb-assign-ico font-icon icon-user\"></span>");
      builderContext.appendNewLine();

      builderContext.appendIndent();
      builderContext.append("<span class=\"ring-font-icon ring-font-icon_caret-down yt-icon_caret-down\"></span>");
      builderContext.appendNewLine();

      builderContext.decreaseIndent();

      builderContext.appendIndent();
      builderContext.append("</button>");
      builderContext.appendNewLine();

      builderContext.appendIndent();
      builderContext.append("<ul class=\"jt-menu\">");
      builderContext.appendNewLine();

      builderContext.increaseIndent();

      builderContext.appendIndent();
      builderContext.append("<li>");
      builderContext.appendNewLine();

      builderContext.increaseIndent();

      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("commandItemInstant"));
      builderContext.append("\"");
      builderContext.append(" p0=\"");
      // p0 carries the full assign-to-me command text, converted by the typeConvertManager and
      // HTML-escaped because it ends up inside a double-quoted attribute.
      builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(((CommandsToolbarPart_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getAssignToMeCommand())));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      // The command text is given to checkId with the input name. The "commandItemInstant" ref is
      // reused by every action link further down, and each use passes different extra arguments.
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("commandItemInstant"), ((CommandsToolbarPart_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getAssignToMeCommand())));
      builderContext.append("\"");
      builderContext.append(" href=\"javascript:void(0)\">");
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("CommandsToolbarPart.Assign_to_me", builderContext);
      builderContext.append("</a>");
      builderContext.appendNewLine();

      builderContext.decreaseIndent();

      builderContext.appendIndent();
      builderContext.append("</li>");
      builderContext.appendNewLine();

      builderContext.appendIndent();
      builderContext.append("<li>");
      builderContext.appendNewLine();

      builderContext.increaseIndent();

      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("commandItem"));
      builderContext.append("\"");
      builderContext.append(" p0=\"");
      // Unlike the assign-to-me link, this command text is only the assignee alias plus a trailing
      // space, with no user value after it, and it goes to the "commandItem" ref, not
      // "commandItemInstant".
      builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(((CommandsToolbarPart_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getAssignToCommand())));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("commandItem"), ((CommandsToolbarPart_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getAssignToCommand())));
      builderContext.append("\"");
      builderContext.append(" href=\"javascript:void(0)\">");
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("CommandsToolbarPart.Assign_to", builderContext);
      builderContext.append("</a>");
      builderContext.appendNewLine();

      builderContext.decreaseIndent();

      builderContext.appendIndent();
      builderContext.append("</li>");
      builderContext.appendNewLine();

      builderContext.decreaseIndent();

      builderContext.appendIndent();
      builderContext.append("</ul>");
      builderContext.appendNewLine();

      builderContext.appendIndent();
      builderContext.append("<button");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("addCommentCommandItem"));
      builderContext.append("\"");
      builderContext.append(" p0=\"");
      // The comment command's name is both this button's p0 and an extra checkId argument. The
      // script block passes the same name in the array given to cr.findGlobal when it looks the
      // button up.
      builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(PredefinedCommandType.comment.getName())));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("addCommentCommandItem"), PredefinedCommandType.comment.getName())));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-button ring-btn btn_wide\"");
      builderContext.append(">");
      builderContext.appendNewLine();

      builderContext.increaseIndent();

      builderContext.appendIndent();
      builderContext.append("<span class=\"sb-toolbar-ico sb-comment-ico font-icon icon-comment\"></span>");
      builderContext.appendNewLine();

      builderContext.decreaseIndent();

      builderContext.appendIndent();
      builderContext.append("</button>");
      builderContext.appendNewLine();

      builderContext.decreaseIndent();

      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();

    }
    // The child receives the current "asLinks" value, the freshly computed hasTags and the
    // caller's "tagsChanged" callback; doBuildComponentTree builds an identical map so both paths
    // configure the child the same way.
    Map<String, Object> childTemplateParameters = new StringHashMap();
    childTemplateParameters.put("asLinks", (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("asLinks"));
    childTemplateParameters.put("hasTags", this.hasTags);
    // The callback is only cast and forwarded, not called here; if the parent supplied no
    // "tagsChanged", null is passed on.
    childTemplateParameters.put("tagsChanged", (_FunctionTypes._void_P0_E0) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("tagsChanged"));
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "ctms";
      // An existing "ctms" child from the previous render is reused and just gets the new
      // parameter map, which keeps the child instance across re-renders. A new one is created only
      // when none exists.
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent == null) {
        childTemplateComponent = new CommandsToolbarMiddleSubpart_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      } else {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    } else {
      // Without a current component there is no parent to attach to, so a detached child is made
      // with null controller, parent and template name.
      childTemplateComponent = new CommandsToolbarMiddleSubpart_HtmlTemplateComponent(null, null, null, childTemplateParameters);
    }

    // Fixes the child's ref name to "ctms" before it is registered, whichever branch created it.
    childTemplateComponent.setRefName("ctms");
    TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent1 != null) {
      // Registration happens only when a current component exists, matching the detached case
      // above where there is no parent.
      currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    // The child's markup is written inline at this point, so the subpart always appears between
    // the assign group and the command menu.
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);

    builderContext.appendIndent();
    // With asLinks false the class comes out as "btn-group " (trailing space); with asLinks true
    // it is " btn-group_first" (leading space), so in link mode this group is first.
    builderContext.append("<div class=\"");
    if (!((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("asLinks"))) {
      builderContext.append("btn-group");
    }
    builderContext.append(" ");
    if (((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("asLinks"))) {
      builderContext.append("btn-group_first");
    }
    builderContext.append("\">");
    builderContext.appendNewLine();

    builderContext.increaseIndent();

    builderContext.appendIndent();
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("commandMenu"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("commandMenu"))));
    builderContext.append("\"");
    // Traced: asLinks false gives "jt-menu-button ring-btn  btn_wide" and asLinks true gives
    // "jt-menu-button ring-btn yt-btn_as-link ", the two conditions each adding one class.
    builderContext.append(" class=\"jt-menu-button ring-btn ");
    if (((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("asLinks"))) {
      builderContext.append("yt-btn_as-link");
    }
    builderContext.append(" ");
    if (!((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("asLinks"))) {
      builderContext.append("btn_wide");
    }
    builderContext.append("\"");
    builderContext.append(" data-toggle-onclick=\"true\">");
    builderContext.appendNewLine();

    builderContext.increaseIndent();

    builderContext.appendIndent();
    builderContext.append("<span class=\"sb-toolbar-ico sb-cmd-ico font-icon icon-command-window\"></span>");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    builderContext.append("<span class=\"ring-font-icon ring-font-icon_caret-down yt-icon_caret-down\"></span>");
    builderContext.appendNewLine();

    builderContext.decreaseIndent();

    builderContext.appendIndent();
    builderContext.append("</button>");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    builderContext.append("<ul class=\"jt-menu\">");
    builderContext.appendNewLine();

    builderContext.increaseIndent();
    // The "Actions" header, the action items and the "Command Dialog" header are written only when
    // the "actions" iterable has elements; otherwise the menu starts straight at the
    // command-dialog item.
    if (Sequence.fromIterable((Iterable) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("actions")).isNotEmpty()) {

      builderContext.appendIndent();
      builderContext.append("<li class=\"jt-menu-separator\">");
      builderContext.appendNewLine();

      builderContext.increaseIndent();

      builderContext.appendIndent();
      builderContext.append("<span");
      builderContext.append(">");
      builderContext.appendNewLine();

      builderContext.increaseIndent();

      builderContext.appendIndent();
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("CommandsToolbarPart.Actions", builderContext);
      builderContext.appendNewLine();

      builderContext.decreaseIndent();

      builderContext.appendIndent();
      builderContext.append("</span>");
      builderContext.appendNewLine();

      builderContext.decreaseIndent();

      builderContext.appendIndent();
      builderContext.append("</li>");
      builderContext.appendNewLine();

      // One menu item per issue action, in iteration order; each reuses the "commandItemInstant"
      // ref and differs only by its parameters.
      for (IssueAction action : (Iterable<IssueAction>) (Iterable) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("actions")) {

        builderContext.appendIndent();
        builderContext.append("<li>");
        builderContext.appendNewLine();

        builderContext.increaseIndent();

        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("commandItemInstant"));
        builderContext.append("\"");
        builderContext.append(" p0=\"");
        // p0 is the ACTION field's presentation string, a single space, then the action name; for
        // presentation P and action name N the attribute holds "P N", escaped.
        builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(((PredefinedFieldAliasesHolder) ServiceLocator.getBean("predefinedFieldAliasesHolder")).getPresentation(PredefinedField.ACTION) + ' ' + action.getName())));
        builderContext.append("\"");
        builderContext.append(" p1=\"");
        // p1 is the constant 3 converted to a string; the same 3 is passed to checkId below
        // alongside the action command text.
        builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(3)));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("commandItemInstant"), ((PredefinedFieldAliasesHolder) ServiceLocator.getBean("predefinedFieldAliasesHolder")).getPresentation(PredefinedField.ACTION) + ' ' + action.getName(), 3)));
        builderContext.append("\"");
        builderContext.append(" href=\"javascript:void(0)\">");
        builderContext.appendNewLine();

        builderContext.increaseIndent();

        builderContext.appendIndent();
        // The action description is user-visible text and is HTML-escaped before being written as
        // the link body.
        builderContext.append(HtmlStringUtil.html(action.getDescription()));
        builderContext.appendNewLine();

        builderContext.decreaseIndent();

        builderContext.appendIndent();
        builderContext.append("</a>");
        builderContext.appendNewLine();

        builderContext.decreaseIndent();

        builderContext.appendIndent();
        builderContext.append("</li>");
        builderContext.appendNewLine();
      }

      builderContext.appendIndent();
      builderContext.append("<li class=\"jt-menu-separator\">");
      builderContext.appendNewLine();

      builderContext.increaseIndent();

      builderContext.appendIndent();
      builderContext.append("<span");
      builderContext.append(">");
      builderContext.appendNewLine();

      builderContext.increaseIndent();

      builderContext.appendIndent();
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("CommandsToolbarPart.Command_Dialog", builderContext);
      builderContext.appendNewLine();

      builderContext.decreaseIndent();

      builderContext.appendIndent();
      builderContext.append("</span>");
      builderContext.appendNewLine();

      builderContext.decreaseIndent();

      builderContext.appendIndent();
      builderContext.append("</li>");
      builderContext.appendNewLine();
    }
    builderContext.appendIndent();
    builderContext.append("<li>");
    builderContext.appendNewLine();

    builderContext.increaseIndent();

    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("commandItem"));
    builderContext.append("\"");
    builderContext.append(" p0=\"");
    // This item sends an empty command string as p0, so the "commandItem" ref is given no
    // prefilled text, unlike the assign-to item that passes the alias.
    builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString("")));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("commandItem"), "")));
    builderContext.append("\"");
    builderContext.append(" href=\"javascript:void(0)\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("CommandsToolbarPart.Open_Command_Dialog{shortcut}", builderContext, new Object[]{new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.append("<span class=\"lightText\">");
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("CommandsToolbarPart._{command_dialog}", builderContext, new Object[]{HtmlStringUtil.html(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("CommandDialog").getPresentation())});
        builderContext.append("</span>");
      }
    }});
    builderContext.append("</a>");
    builderContext.appendNewLine();

    builderContext.decreaseIndent();

    builderContext.appendIndent();
    builderContext.append("</li>");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    builderContext.append("<li>");
    builderContext.appendNewLine();

    builderContext.increaseIndent();

    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    // The repeat item has no p0 or other parameters, so checkId is called with the input name
    // alone.
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("repeatLastCommand"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("repeatLastCommand"))));
    builderContext.append("\"");
    builderContext.append(" href=\"javascript:void(0)\">");
    builderContext.appendNewLine();

    builderContext.increaseIndent();

    builderContext.appendIndent();
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("CommandsToolbarPart.Repeat_Last_Command_{shortcut}", builderContext, new Object[]{new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.append("<span class=\"lightText\">");
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("CommandsToolbarPart._{last_command}", builderContext, new Object[]{HtmlStringUtil.html(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("RepeatLastCommand").getPresentation())});
        builderContext.append("</span>");
      }
    }});
    builderContext.appendNewLine();

    builderContext.decreaseIndent();

    builderContext.appendIndent();
    builderContext.append("</a>");
    builderContext.appendNewLine();

    builderContext.decreaseIndent();

    builderContext.appendIndent();
    builderContext.append("</li>");
    builderContext.appendNewLine();

    builderContext.decreaseIndent();

    builderContext.appendIndent();
    builderContext.append("</ul>");
    builderContext.appendNewLine();

    builderContext.decreaseIndent();

    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // The assign tooltip script is emitted only in button mode, because only then was the
    // "assignMenu" element rendered for getWidget to find.
    if (!((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("asLinks"))) {
      builderContext.appendIndent();

      builderContext.appendNewLine();
      builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
      builderContext.appendIndent();
      builderContext.append("new charisma.smartui.Tooltip(Webr.component.Menu.getMenu(cr.findGlobal(\"");
      // The widget id is escaped with JsStringUtil.stringLiteral because it is placed between
      // double quotes inside generated JavaScript.
      builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "assignMenu"))));
      builderContext.append("\", []), true).anchor, \"");
      builderContext.append(JsStringUtil.stringLiteral(((CommandsToolbarPart_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getAssignTooltip()));
      builderContext.append("\");");
      builderContext.appendNewLine();
      builderContext.endContentBlock();
    }
    builderContext.appendIndent();

    builderContext.appendNewLine();
    // Content between startContentBlock and endContentBlock goes to the "__JAVASCRIPT_CONTENT__"
    // block rather than inline HTML; the command-menu and comment tooltips are emitted in both
    // layouts.
    builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
    builderContext.appendIndent();
    builderContext.append("new charisma.smartui.Tooltip(Webr.component.Menu.getMenu(cr.findGlobal(\"");
    builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "commandMenu"))));
    builderContext.append("\", []), true).anchor, \"");
    builderContext.append(JsStringUtil.stringLiteral(((CommandsToolbarPart_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getCommandDialogTooltip()));
    builderContext.append("\");");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    // The comment button is wrapped with $() directly instead of going through the menu's anchor,
    // since it is a plain button and not a menu.
    builderContext.append("new charisma.smartui.Tooltip($(cr.findGlobal(\"");
    builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "addCommentCommandItem"))));
    builderContext.append("\", [\"");
    builderContext.append(JsStringUtil.stringLiteral(PredefinedCommandType.comment.getName()));
    builderContext.append("\"]), true), \"");
    builderContext.append(JsStringUtil.stringLiteral(((CommandsToolbarPart_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getAddCommentTooltip()));
    builderContext.append("\");");
    builderContext.appendNewLine();

    builderContext.endContentBlock();
  }

  /**
   * Builds the component tree without writing markup, creating or reusing the same "ctms" child
   * with the same parameters as renderTemplate, so both paths end with an equivalent child.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    Map<String, Object> childTemplateParameters = new StringHashMap();
    childTemplateParameters.put("asLinks", (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("asLinks"));
    childTemplateParameters.put("hasTags", this.hasTags);
    childTemplateParameters.put("tagsChanged", (_FunctionTypes._void_P0_E0) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("tagsChanged"));
    TemplateComponent childTemplateComponent;
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      String childTemplateName = "ctms";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new CommandsToolbarMiddleSubpart_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      // Here the child is always registered when a current component exists, after its parameters
      // are set or it is created.
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      // With no current component, the one-argument constructor of the child is used rather than
      // the four-argument form used in renderTemplate.
      childTemplateComponent = new CommandsToolbarMiddleSubpart_HtmlTemplateComponent(childTemplateParameters);
    }
    // Recurses into the child so its own subtree is built as part of this component's tree.
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
  }

  /**
   * For a first alias abc the result is "abc " with one trailing space, leaving room for the user
   * to type the assignee after the alias.
   */
  private String getAssignToCommand() {
    return ((IssueAssigneeSuppliedField) ServiceLocator.getBean("issueAssignee")).getFirstAlias().append(" ").toString();
  }

  /**
   * The alias is followed by a single space and the "me" value from SingleUserFieldType.
   */
  private String getAssignToMeCommand() {
    // Both beans are looked up on every call, and the value is computed again each time the
    // assign-to-me link is rendered, once for p0 and once for checkId.
    return ((IssueAssigneeSuppliedField) ServiceLocator.getBean("issueAssignee")).getFirstAlias().append(" ").append(((SingleUserFieldType) ServiceLocator.getBean("singleUserFieldType")).getMe()).toString();
  }

  /**
   * Public so the script block can call it through a cast of the current template component; the
   * CommandDialog keystroke presentation fills the {shortcut} argument of the localized message.
   */
  public String getCommandDialogTooltip() {
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CommandsToolbarPart.Command_Dialog_{shortcut}", ((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("CommandDialog").getPresentation());
  }

  /**
   * Plain localized text with no shortcut argument; it is read only in button mode, where the
   * assign menu exists.
   */
  public String getAssignTooltip() {
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CommandsToolbarPart.Assign");
  }

  /**
   * Same pattern as the command-dialog tooltip but with the AddComment keystroke. The result is
   * escaped as a JavaScript string literal where it is used.
   */
  public String getAddCommentTooltip() {
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CommandsToolbarPart.Add_comment_{shortcut}", ((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("AddComment").getPresentation());
  }

}
