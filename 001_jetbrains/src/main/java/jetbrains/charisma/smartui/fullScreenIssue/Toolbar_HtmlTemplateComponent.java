/*
 * Renders the full-screen issue toolbar as HTML into a TBuilderContext: an outer "jt-toolbar" div
 * holding a right-hand group of Edit, Delete and Print links, then a div that holds a nested
 * commands toolbar component. Edit and Delete depend on permission checks against the "issue"
 * template parameter, while Print is always emitted. Each link also writes a tooltip-creating
 * JavaScript statement into the "__JAVASCRIPT_CONTENT__" block rather than inline. renderTemplate
 * and doBuildComponentTree apply the same commands-access check and both reuse a child named "c"
 * from the previous pass, so the component tree and the markup list the same child.
 */
package jetbrains.charisma.smartui.fullScreenIssue;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.OperationImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.content.CommandsToolbarPart_HtmlTemplateComponent;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.htmlComponent.runtime.IKeyContainer;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Template component for the toolbar; everything it shows is read from its template parameters
 * ("issue", "addFileAction", optional "id") and from the current user.
 */
public class Toolbar_HtmlTemplateComponent extends TemplateComponent {

public Toolbar_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
  super(null, parentTemplateComponent, templateName, templateParameters);
}
public Toolbar_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
  super(null, parentTemplateComponent, templateName);
}
public Toolbar_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
  super(templateActionController, null, templateName, templateParameters);
}
public Toolbar_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
  super(templateActionController, parentTemplateComponent, templateName, templateParameters);
}
/**
 * Standalone forms have no parent or action controller and use the template name "Toolbar".
 */
public Toolbar_HtmlTemplateComponent(Map<String, Object> templateParameters) {
  super(null, null, "Toolbar", templateParameters);
}
public Toolbar_HtmlTemplateComponent() {
  super(null, null, "Toolbar");
}

@Override
protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
  // The element id is resolved by ParameterUtil from the "id" key, with the full labeled input
  // name of "topToolbar" as the second argument.
  String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("topToolbar"));
  // The refresh id is registered before the hidden check, so a hidden render can still be targeted
  // later by a refresh.
  setRefreshElementId(id);
  // When tryRenderHidden reports that it handled the output, no toolbar markup is written at all.
  if (tryRenderHidden(rootMap, builderContext, id)) {
    return;
  }
  builderContext.appendIndent();
  builderContext.append("<div");
  builderContext.append(" cn=\"");
  // The cn attribute carries the ref path of "topToolbar", and the template parameter attributes
  // follow it on the same tag.
  builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("topToolbar"));
  builderContext.append("\"");
  HtmlComponentUtil.addTemplateParamAttributes(builderContext);
  builderContext.append(" id=\"");
  // checkId validates the id under the "id" key and HtmlStringUtil.html escapes it before it goes
  // into the attribute value.
  builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("topToolbar"))));
  builderContext.append("\"");
  builderContext.append(" class=\"jt-toolbar\"");
  builderContext.append(">");
  builderContext.appendNewLine();
  builderContext.increaseIndent();
  builderContext.appendIndent();
  builderContext.append("<div class=\"jt-toolbar-d-right\">");
  builderContext.appendNewLine();
  builderContext.increaseIndent();
  builderContext.appendIndent();
  // edit button, shown only when the issue may be updated
  if (((IssueImpl)DnqUtils.getPersistentClassInstance((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).isAccessible(OperationImpl.UPDATE.get(), (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))) {
    builderContext.append("<div class=\"jt-toolbar-item-d ");
    builderContext.append("command-item");
    builderContext.append("\">");
    builderContext.append("<");
    builderContext.append("a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("editIssueLink"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editIssueLink"))));
    builderContext.append("\"");
    builderContext.append(" class=\"");
    builderContext.append("sb-btn");
    builderContext.append(" ");
    builderContext.append("sb-btn-wide");
    builderContext.append(" ");
    builderContext.append("sb-toolbar-btn-gr-first");
    builderContext.append(" ");
    // The border class depends on whether Delete follows: with update and delete access Edit gets
    // "sb-border-left3" and Delete closes the group on the right; with update only Edit gets the
    // full "sb-border3".
    builderContext.append(((IssueImpl)DnqUtils.getPersistentClassInstance((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).isAccessible(OperationImpl.DELETE.get(), (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")) ? "sb-border-left3" : "sb-border3");
    builderContext.append("\"");
    builderContext.append(" href=\"");
    builderContext.append("javascript:void(0)");
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.append("Edit");
    builderContext.append("</");
    builderContext.append("a");
    builderContext.append(">");
    builderContext.append("</div>");
    builderContext.appendIndent();
    builderContext.appendNewLine();
    // Tooltip scripts go into a separate content block; every startContentBlock here is paired
    // with endContentBlock, so the markup stream continues unchanged after it.
    builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
    builderContext.appendIndent();
    // This tooltip is attached to the parent of the link, which is the wrapping "command-item"
    // div, not to the link itself.
    builderContext.append("new charisma.smartui.Tooltip($(cr.findGlobal(\"");
    // The widget id is written through JsStringUtil.stringLiteral so it is safe inside the
    // JavaScript string quotes.
    builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "editIssueLink"))));
    builderContext.append("\", [])).parent(), \"Edit issue (\" + \"");
    // The tooltip text is built in the browser, for example "Edit issue (" + presentation + ")",
    // where presentation is the EditIssue keystroke taken from the "keyContainer" bean.
    builderContext.append(JsStringUtil.stringLiteral(((IKeyContainer)ServiceLocator.getBean("keyContainer")).getKeyStroke("EditIssue").getPresentation()));
    builderContext.append("\" + \")\", charisma.smartui.TooltipDirection.TOP);");
    builderContext.appendNewLine();
    builderContext.endContentBlock();
  }
  // delete button, shown only when the issue may be deleted
  if (((IssueImpl)DnqUtils.getPersistentClassInstance((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).isAccessible(OperationImpl.DELETE.get(), (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))) {
    builderContext.append("<div class=\"jt-toolbar-item-d ");
    builderContext.append("command-item");
    builderContext.append("\">");
    builderContext.append("<");
    builderContext.append("a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("deleteIssueLink"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("deleteIssueLink"))));
    builderContext.append("\"");
    builderContext.append(" class=\"");
    builderContext.append("sb-btn");
    builderContext.append(" ");
    builderContext.append("sb-btn-wide");
    builderContext.append(" ");
    // Delete always carries the right-hand border and the "last" class, because it is the final
    // button of the Edit/Delete group.
    builderContext.append("sb-border-right3");
    builderContext.append(" ");
    builderContext.append("sb-toolbar-btn-last");
    builderContext.append("\"");
    builderContext.append(" href=\"");
    builderContext.append("javascript:void(0)");
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.append("Delete");
    builderContext.append("</");
    builderContext.append("a");
    builderContext.append(">");
    builderContext.append("</div>");
    builderContext.appendIndent();
    builderContext.appendNewLine();
    builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
    builderContext.appendIndent();
    // Unlike Edit and Print, the Delete tooltip is bound to the link element directly, with no
    // .parent() call.
    builderContext.append("new charisma.smartui.Tooltip($(cr.findGlobal(\"");
    builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "deleteIssueLink"))));
    builderContext.append("\", [])), \"Delete issue\", charisma.smartui.TooltipDirection.TOP);");
    builderContext.appendNewLine();
    builderContext.endContentBlock();
  }
  // Print has no permission check and starts its own button group with a full border; its label is
  // only an empty span with class "print".
  builderContext.append("<div class=\"jt-toolbar-item-d ");
  builderContext.append("command-item");
  builderContext.append("\">");
  builderContext.append("<");
  builderContext.append("a");
  builderContext.append(" cn=\"");
  builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("printIssue"));
  builderContext.append("\"");
  HtmlComponentUtil.addTemplateParamAttributes(builderContext);
  builderContext.append(" id=\"");
  builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("printIssue"))));
  builderContext.append("\"");
  builderContext.append(" class=\"");
  builderContext.append("sb-btn");
  builderContext.append(" ");
  builderContext.append("sb-btn-wide");
  builderContext.append(" ");
  builderContext.append("sb-border3");
  builderContext.append(" ");
  builderContext.append("sb-toolbar-btn-gr-first");
  builderContext.append("\"");
  builderContext.append(" href=\"");
  builderContext.append("javascript:void(0)");
  builderContext.append("\"");
  builderContext.append(">");
  builderContext.append("<");
  builderContext.append("span");
  builderContext.append(" class=\"");
  builderContext.append("print");
  builderContext.append("\"");
  builderContext.append("></");
  builderContext.append("span");
  builderContext.append(">");
  builderContext.append("</");
  builderContext.append("a");
  builderContext.append(">");
  builderContext.append("</div>");
  builderContext.appendIndent();
  builderContext.appendNewLine();
  builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
  builderContext.appendIndent();
  builderContext.append("new charisma.smartui.Tooltip($(cr.findGlobal(\"");
  builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "printIssue"))));
  builderContext.append("\", [])).parent(), \"Print issue\", charisma.smartui.TooltipDirection.TOP);");
  builderContext.appendNewLine();
  builderContext.endContentBlock();
  // Closes the right-hand group; the decreaseIndent pairs with the increaseIndent after the group
  // was opened.
  builderContext.appendNewLine();
  builderContext.decreaseIndent();
  builderContext.appendIndent();
  builderContext.append("</div>");
  builderContext.appendNewLine();
  builderContext.appendIndent();
  // This plain div is always written, so a user without commands access gets an empty div here.
  builderContext.append("<div>");
  builderContext.appendNewLine();
  builderContext.increaseIndent();
  // commands toolbar part, only for users allowed to apply commands
  if (((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasAccessToCommands(CurrentUserResidence.getResident())) {
    // The child receives its own parameter map holding only "addFileAction", which is passed
    // through unchanged from this component's parameters.
    Map<String, Object> childTemplateParameters = new StringHashMap();
    childTemplateParameters.put("addFileAction", (_FunctionTypes._void_P3_E0)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("addFileAction"));
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "c";
      // A child named "c" from the previous render is reused with fresh parameters instead of
      // being rebuilt, so it keeps its state across re-renders.
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent == null) {
        childTemplateComponent = new CommandsToolbarPart_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      } else {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    } else {
      // Without a current component the child is created standalone and gets its parameters
      // afterwards.
      childTemplateComponent = new CommandsToolbarPart_HtmlTemplateComponent();
      childTemplateComponent.setTemplateParameters(childTemplateParameters);
    }
    // The ref name "c" is set on every path, whether the child is new, reused or standalone.
    childTemplateComponent.setRefName("c");
    TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent1 != null) {
      // The child is registered under its template name only when there is a current component to
      // hold it.
      currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    // The child renders into the same builderContext, so its markup lands inside the open div
    // before the closing tags below.
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
  }
  // The two decreaseIndent calls unwind the two remaining increaseIndent calls, closing the
  // commands div and then the outer toolbar div.
  builderContext.decreaseIndent();
  builderContext.appendIndent();
  builderContext.append("</div>");
  builderContext.appendNewLine();
  builderContext.decreaseIndent();
  builderContext.appendIndent();
  builderContext.append("</div>");
  builderContext.appendNewLine();
}

/**
 * Builds the component tree without writing any HTML, using the same access check and child name
 * as renderTemplate so that both passes see the same child; the standalone case here uses the
 * parameter constructor and sets no ref name.
 */
@Override
protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
  if (((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasAccessToCommands(CurrentUserResidence.getResident())) {
    Map<String, Object> childTemplateParameters = new StringHashMap();
    childTemplateParameters.put("addFileAction", (_FunctionTypes._void_P3_E0)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("addFileAction"));
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "c";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new CommandsToolbarPart_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      // Reused or new, the child is attached to the current component before the recursive build.
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      childTemplateComponent = new CommandsToolbarPart_HtmlTemplateComponent(childTemplateParameters);
    }
    // Descends into the child so that its own children are built as well.
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
  }
}

}
