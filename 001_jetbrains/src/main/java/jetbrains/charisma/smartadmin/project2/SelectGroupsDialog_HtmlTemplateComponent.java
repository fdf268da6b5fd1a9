/*
 * Renders and drives a modal dialog for picking user groups from a multi-select combobox. The
 * combobox lists every UserGroup whose allUsersGroup flag is not true, sorted by name. showDlg
 * stores the preselected groups in the "selected" template parameter, then refreshes, loads and
 * opens the dialog and focuses the combobox search input. Both renderTemplate and the combobox
 * load handler read "selected" through a bound input value whose populator writes posted choices
 * back into that same parameter. Saving passes the chosen entities to the "onGroupSelected"
 * callback and closes the dialog; cancelling reverts the current transient session and closes it.
 */
package jetbrains.charisma.smartadmin.project2;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.exodus.query.UnaryNot;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.bl.HtmlDialog;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.BoundValue;
import jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider;
import jetbrains.mps.webr.runtime.templateComponent.InputUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.ValuePopulator;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Template component whose widgets are named selectGroupsDlg, selectGroupMulti, selectGroupOk,
 * selectGroupCancel, getFocus and closeSelectGroupsDlg; the event handlers and methods below look
 * widgets up by these names, so renaming one in the markup means renaming it everywhere here.
 */
public class SelectGroupsDialog_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Embedded form: attached to a parent component under the given slot name, with no action
   * controller of its own.
   */
  public SelectGroupsDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String embeddedSlotName, Map<String, Object> initialTemplateParameters) {
    super(null, parentTemplateComponent, embeddedSlotName, initialTemplateParameters);
  }
  public SelectGroupsDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String embeddedSlotName) {
    super(null, parentTemplateComponent, embeddedSlotName);
  }
  /**
   * Top-level form built with an action controller and an explicit template name, but no parent.
   */
  public SelectGroupsDialog_HtmlTemplateComponent(TemplateActionController actionController, String templateName, Map<String, Object> initialTemplateParameters) {
    super(actionController, null, templateName, initialTemplateParameters);
  }
  public SelectGroupsDialog_HtmlTemplateComponent(TemplateActionController actionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> initialTemplateParameters) {
    super(actionController, parentTemplateComponent, templateName, initialTemplateParameters);
  }
  /**
   * Both constructors without a parent or controller use the fixed template name
   * "SelectGroupsDialog"; the factory's create() relies on the no-argument one.
   */
  public SelectGroupsDialog_HtmlTemplateComponent(Map<String, Object> initialTemplateParameters) {
    super(null, null, "SelectGroupsDialog", initialTemplateParameters);
  }
  public SelectGroupsDialog_HtmlTemplateComponent() {
    super(null, null, "SelectGroupsDialog");
  }
  /**
   * Registers four handlers: a click on selectGroupOk and the "methodCall_save" event both run
   * save(), "methodCall_cancel" runs cancel(), and the combobox load event sends the option data
   * to the client.
   */
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(getWidget("selectGroupOk").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        SelectGroupsDialog_HtmlTemplateComponent.this.save();
      }
    }));
    // When the client combobox loads, answers with a script that calls update on the global
    // combobox object with two arrays: all selectable groups as {name, id} objects, then the ids
    // of the currently selected groups.
    addEventHandler(new TemplateEventHandler(getWidget("selectGroupMulti").getEventName("load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        SelectGroupsDialog_HtmlTemplateComponent.this.addCommandResponse(jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext p) {
            p.appendIndent();
            p.appendIndent();
            p.append("cr.findGlobal(\"");
            // Values placed inside quoted JavaScript strings go through
            // JsStringUtil.stringLiteral, as values placed in HTML go through HtmlStringUtil.html
            // in renderTemplate.
            p.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(p.getCurrentTemplateComponent(), "selectGroupMulti"))));
            p.append("\", []).update([");
            // first suppresses the separator before the first element, so groups A, B, C yield
            // "{...},{...},{...}" with commas only between entries; an empty query leaves the
            // array as "[]".
            boolean first = true;
            // A group's label comes from its "name" property read through
            // PrimitiveAssociationSemantics; renderTemplate builds labels the same way.
            _FunctionTypes._return_P1_E0<? extends String, ? super Entity> valueToString = new _FunctionTypes._return_P1_E0<String, Entity>() {
              public String invoke(Entity g) {
                return (String) PrimitiveAssociationSemantics.get(g, "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale());
              }
            };
            // Same query as the HTML list in renderTemplate (UserGroup entities without
            // allUsersGroup equal to true, sorted by name), so the client-side options and the
            // server-rendered items come out in the same order.
            for (final Entity g : Sequence.fromIterable(QueryOperations.query(QueryOperations.query(null, "UserGroup", new UnaryNot(new PropertyEqual("allUsersGroup", true))), "UserGroup", new SortByProperty(null, "name", true)))) {
              String v = valueToString.invoke(g);
              if (!(first)) {
                p.append(",");
              } else {
                first = false;
              }
              p.append("{name: \"");
              p.append(JsStringUtil.stringLiteral(v));
              p.append("\", id: \"");
              // The id is the group converted by the "typeConvertManager" bean; the selected-ids
              // array below uses the same conversion, so selections can be matched against option
              // ids.
              p.append(JsStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(g)));
              p.append("\"}");
            }
            p.append("], [");
            boolean firstItem = true;
            // Registers the "selected" template parameter as the bound value of this combobox's
            // labeled input; the populator stores posted values back into "selected" as Entity
            // objects, and whatever registerInputValue returns is iterated as the list of
            // preselected items.
            for (Object item : Sequence.fromIterable(InputUtil.toSequence((Iterable) p.getCurrentTemplateComponent().registerInputValue(BoundValue.create((Iterable) p.getCurrentTemplateComponent().getTemplateParameters().get("selected"), new ValuePopulator() {
              public void populate(BoundValue bv, ITemplateComponentProvider tc) {
                BoundValue<Iterable<Entity>> boundValue = bv;
                tc.getCurrentTemplateComponent().getTemplateParameters().put("selected", boundValue.getParameterValues(Entity.class));
              }
            }), ParameterUtil.getParameterStringWithPost(p.getCurrentTemplateComponent().getFullLabeledInputName("selectGroupMulti"), true), true)))) {
              if (!(firstItem)) {
                p.append(",");
              } else {
                firstItem = false;
              }
              p.append("\"");
              p.append(JsStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(item)));
              p.append("\"");
            }
            // Closes the selected-ids array and the update call; with no selection the script ends
            // in "], []);".
            p.append("]);");
            p.appendNewLine();
            p.appendNewLine();
          }
        }, false, SelectGroupsDialog_HtmlTemplateComponent.this)));
      }
    }));
    // Server-side method-call routes addressed by event path rather than by a widget event.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_save")) {
      @Override()
      public void handle() {
        SelectGroupsDialog_HtmlTemplateComponent.this.save();
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_cancel")) {
      @Override()
      public void handle() {
        SelectGroupsDialog_HtmlTemplateComponent.this.cancel();
      }
    });
  }
  /**
   * Writes the dialog markup; each increaseIndent is paired with a later decreaseIndent, so adding
   * or removing an element must keep the pairs balanced or the lines after it come out
   * mis-indented.
   */
  protected void renderTemplate(Map<String, Object> rootTemplateContext, TBuilderContext p) {
    // setRefreshElementId receives the id built from the selectGroupsDlg input name, the same name
    // the outer div's id is checked against below.
    String __Id__ = ParameterUtil.getParameterString("id", p.getCurrentTemplateComponent().getFullLabeledInputName("selectGroupsDlg"));
    setRefreshElementId(__Id__);
    // When tryRenderHidden reports that it handled the render, none of the markup below is
    // written.
    if (tryRenderHidden(rootTemplateContext, p, __Id__)) {
      return;
    }
    // 0 // <div id="selectGroupsDlg" class="jt-panel user-select-group-dlg jt-dialog" > 
    p.appendIndent();
    p.append("<div");
    p.append(" cn=\"");
    // Every named widget gets its component reference path in cn plus the template-parameter
    // attributes from addTemplateParamAttributes; the same pattern repeats for each widget below.
    p.append(p.getCurrentTemplateComponent().getRefPath("selectGroupsDlg"));
    p.append("\"");
    jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil.addTemplateParamAttributes(p);
    p.append(" id=\"");
    // Ids pass through p.checkId and are HTML-escaped before being written, for this div and for
    // each widget below.
    p.append(HtmlStringUtil.html(p.checkId("id", p.getCurrentTemplateComponent().getFullLabeledInputName("selectGroupsDlg"))));
    p.append("\"");
    p.append(" class=\"jt-panel user-select-group-dlg jt-dialog\"");
    p.append(">");
    p.appendNewLine();
    p.increaseIndent();
    // 1 // <div class="jt-tools"> 
    p.appendIndent();
    p.append("<div class=\"jt-tools\">");
    p.appendNewLine();
    p.increaseIndent();
    // 2 // <a id="getFocus" class="jt-dialod-focus" href="javascript:void(0)"></a> 
    p.appendIndent();
    p.append("<a");
    p.append(" cn=\"");
    p.append(p.getCurrentTemplateComponent().getRefPath("getFocus"));
    p.append("\"");
    jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil.addTemplateParamAttributes(p);
    p.append(" id=\"");
    p.append(HtmlStringUtil.html(p.checkId("id", p.getCurrentTemplateComponent().getFullLabeledInputName("getFocus"))));
    p.append("\"");
    p.append(" class=\"jt-dialod-focus\"");
    // The javascript:void(0) href keeps both anchors from navigating; getFocus has no text and the
    // close anchor shows only a non-breaking space.
    p.append(" href=\"javascript:void(0)\"></a>");
    p.appendNewLine();
    // 2 // <a id="closeSelectGroupsDlg" class="jt-dialog-close" href="javascript:void(0)">&nbsp;</a> 
    p.appendIndent();
    p.append("<a");
    p.append(" cn=\"");
    p.append(p.getCurrentTemplateComponent().getRefPath("closeSelectGroupsDlg"));
    p.append("\"");
    jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil.addTemplateParamAttributes(p);
    p.append(" id=\"");
    p.append(HtmlStringUtil.html(p.checkId("id", p.getCurrentTemplateComponent().getFullLabeledInputName("closeSelectGroupsDlg"))));
    p.append("\"");
    p.append(" class=\"jt-dialog-close\"");
    p.append(" href=\"javascript:void(0)\">&nbsp;</a>");
    p.appendNewLine();
    p.decreaseIndent();
    // 1 // </div> 
    p.appendIndent();
    p.append("</div>");
    p.appendNewLine();
    // 1 // <div class="jt-panel-title"> 
    p.appendIndent();
    p.append("<div class=\"jt-panel-title\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("SelectGroupsDialog.Select_Groups", p);
    p.append("</div>");
    p.appendNewLine();
    // 1 // <div class="jt-bl-wrapper"> 
    p.appendIndent();
    p.append("<div class=\"jt-bl-wrapper\">");
    p.appendNewLine();
    p.increaseIndent();
    // 2 // <div class="jt-bl-center" style="width: 100%"> 
    p.appendIndent();
    // The center region spans the full width and holds only the combobox.
    p.append("<div class=\"jt-bl-center\" style=\"width: 100%\">");
    p.appendNewLine();
    p.increaseIndent();
    {
      {
        p.appendIndent();
        p.appendIndent();
        // Server-rendered combobox: an input with the selectGroupMulti id, followed by a ul
        // holding one li per selectable group.
        p.append("<div class=\"combobox multi user-select-group-dlg-combo\"><div class=\"inputWrapper\"><input");
        p.append(" cn=\"");
        p.append(p.getCurrentTemplateComponent().getRefPath("selectGroupMulti"));
        p.append("\"");
        jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil.addTemplateParamAttributes(p);
        p.append(" id=\"");
        p.append(HtmlStringUtil.html(p.checkId("id", p.getCurrentTemplateComponent().getFullLabeledInputName("selectGroupMulti"))));
        p.append("\"");
        p.append("/></div><div class=\"contentWrapper\"><ul class=\"comboboxList\">");
        // hasOptions stays false only when the query returns no groups, which triggers the
        // "nomatch" placeholder item after the loop.
        boolean hasOptions = false;
        for (final Entity g : Sequence.fromIterable(QueryOperations.query(QueryOperations.query(null, "UserGroup", new UnaryNot(new PropertyEqual("allUsersGroup", true))), "UserGroup", new SortByProperty(null, "name", true)))) {
          hasOptions = true;
          String v = new _FunctionTypes._return_P1_E0<String, Entity>() {
            public String invoke(Entity g) {
              return (String) PrimitiveAssociationSemantics.get(g, "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale());
            }
          }.invoke(g);
          {
            // Each item's checkbox class is "checked" when the group is contained in the bound
            // "selected" value, and "unchecked" otherwise; for example, if "selected" holds only
            // group B, then among A, B and C only B's span gets "checked".
            String checked = QueryOperations.contains(InputUtil.toSequence((Iterable) p.getCurrentTemplateComponent().registerInputValue(BoundValue.create((Iterable) p.getCurrentTemplateComponent().getTemplateParameters().get("selected"), new ValuePopulator() {
              public void populate(BoundValue bv, ITemplateComponentProvider tc) {
                BoundValue<Iterable<Entity>> boundValue = bv;
                tc.getCurrentTemplateComponent().getTemplateParameters().put("selected", boundValue.getParameterValues(Entity.class));
              }
            }), ParameterUtil.getParameterStringWithPost(p.getCurrentTemplateComponent().getFullLabeledInputName("selectGroupMulti"), true), true)), g) ?
              "checked" :
              "unchecked";
            p.appendIndent();
            p.append("<li _id=\"");
            // _id holds the typeConvertManager string of the group, the same id the load handler
            // sends in its option objects.
            p.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(g)));
            p.append("\"><span class=\"checkbox ");
            p.append(checked);
            p.append("\">&nbsp;</span><span>");
            p.append(HtmlStringUtil.html(v));
            p.append("</span></li>");
            p.appendNewLine();
          }
        }
        // With no groups, a single placeholder item with the literal _id "nomatch" is written, so
        // the list never renders empty.
        if (!(hasOptions)) {
          // 3 // <li _id="nomatch">&lt;empty list&gt;</li> 
          p.appendIndent();
          p.append("<li _id=\"nomatch\">&lt;empty list&gt;</li>");
          p.appendNewLine();
        }
        p.append("</ul></div></div>");
        p.appendNewLine();
        p.appendNewLine();
      }
    }
    p.decreaseIndent();
    // 2 // </div> 
    p.appendIndent();
    p.append("</div>");
    p.appendNewLine();
    p.decreaseIndent();
    // 1 // </div> 
    p.appendIndent();
    p.append("</div>");
    p.appendNewLine();
    // 1 // <div class="jt-bl-south" style="text-align: right"> 
    p.appendIndent();
    p.append("<div class=\"jt-bl-south\" style=\"text-align: right\">");
    p.appendNewLine();
    p.increaseIndent();
    // 2 // <div class="jt-panel"> 
    p.appendIndent();
    p.append("<div");
    p.append(" class=\"jt-panel\"");
    p.append(">");
    p.appendNewLine();
    p.increaseIndent();
    // 3 // <div class="jt-panel-content"> 
    p.appendIndent();
    p.append("<div class=\"jt-panel-content\">");
    p.appendNewLine();
    p.increaseIndent();
    // 4 // <button id="selectGroupOk" class="jt-button ring-btn ring-btn_blue">&lt;$General.Save$&gt;</button> 
    p.appendIndent();
    p.append("<button");
    p.append(" cn=\"");
    p.append(p.getCurrentTemplateComponent().getRefPath("selectGroupOk"));
    p.append("\"");
    jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil.addTemplateParamAttributes(p);
    p.append(" id=\"");
    p.append(HtmlStringUtil.html(p.checkId("id", p.getCurrentTemplateComponent().getFullLabeledInputName("selectGroupOk"))));
    p.append("\"");
    p.append(" class=\"jt-button ring-btn ring-btn_blue\"");
    p.append(">");
    // Button captions come from the "localizer" bean keys General.Save and General.Cancel and are
    // HTML-escaped.
    p.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("General.Save")));
    p.append("</button>");
    p.appendNewLine();
    // 4 // <button id="selectGroupCancel" class="jt-button ring-btn">&lt;$General.Cancel$&gt;</button> 
    p.appendIndent();
    p.append("<button");
    p.append(" cn=\"");
    p.append(p.getCurrentTemplateComponent().getRefPath("selectGroupCancel"));
    p.append("\"");
    jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil.addTemplateParamAttributes(p);
    p.append(" id=\"");
    p.append(HtmlStringUtil.html(p.checkId("id", p.getCurrentTemplateComponent().getFullLabeledInputName("selectGroupCancel"))));
    p.append("\"");
    p.append(" class=\"jt-button ring-btn\"");
    p.append(">");
    p.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("General.Cancel")));
    p.append("</button>");
    p.appendNewLine();
    p.decreaseIndent();
    // 3 // </div> 
    p.appendIndent();
    p.append("</div>");
    p.appendNewLine();
    p.decreaseIndent();
    // 2 // </div> 
    p.appendIndent();
    p.append("</div>");
    p.appendNewLine();
    p.decreaseIndent();
    // 1 // </div> 
    p.appendIndent();
    p.append("</div>");
    p.appendNewLine();
    p.decreaseIndent();
    // 0 // </div> 
    p.appendIndent();
    p.append("</div>");
    p.appendNewLine();
  }
  /**
   * Opens the dialog with a preselection. "selected" is written before the refresh and load
   * responses are added, so the re-rendered list and the combobox load handler both see the new
   * selection.
   */
  public void showDlg(final Iterable<Entity> selected) {
    // For an empty input, "selected" is set to QueryOperations.empty("UserGroup") instead of the
    // caller's iterable; either way, any previous selection is overwritten.
    if (!(QueryOperations.isEmpty(selected))) {
      // 2 // $wa-addDataToHiddenTemplate(SelectGroupsDialog){selectGroupMulti} selected: $ selected { 
      this.getTemplateParameters().put("selected", selected);
    } else {
      this.getTemplateParameters().put("selected", QueryOperations.empty("UserGroup"));
    }
    // 1 // $wa-refreshTemplate(SelectGroupsDialog) {} 
    Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
    // 1 // $wa-loadTemplatesForComponent(SelectGroupsDialog) {} 
    Widget.addCommandResponseSafe(this, HtmlTemplate.load(this));
    // 1 // $wa-openDialog(context)(selectGroupsDlg) {} 
    Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("selectGroupsDlg")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("selectGroupsDlg")).getWidgetId(), true));
    // 1 // $wa-focusOnElement(context)(selectGroupMulti){} 
    this.addCommandResponse(jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      // The last response is a script that focuses the combobox's searchInput, added after the
      // response that makes the dialog visible.
      public void invoke(TBuilderContext p) {
        p.appendIndent();
        p.appendIndent();
        p.append("cr.findGlobal(\"");
        p.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(p.getCurrentTemplateComponent(), "selectGroupMulti"))));
        p.append("\", []).searchInput.focus();");
        p.appendNewLine();
        p.appendNewLine();
      }
    }, false, this)));
  }
  /**
   * Precondition: "onGroupSelected" must hold a one-argument function in the template parameters.
   * If it is absent, get returns null and invoke throws NullPointerException before the dialog is
   * closed. The argument is the labeled input values posted for selectGroupMulti, converted to
   * Entity.
   */
  public void save() {
    // 1 // $invoke( $ onGroupSelected ){(selectGroupMulti).labeledInputValues} 
    ((_FunctionTypes._void_P1_E0) getTemplateParameters().get("onGroupSelected")).invoke(ControllerOperations.getLabeledInputValues(getWidget(ParameterUtil.getParameterString("selectGroupMulti")).getWidgetId(), Entity.class, true));
    // 1 // $wa-closeDialog(context)(selectGroupsDlg) {} 
    Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("selectGroupsDlg")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("selectGroupsDlg")).getWidgetId(), false));
  }
  /**
   * Reverts the current transient session obtained from DnqUtils before hiding the dialog; unlike
   * save, no callback runs.
   */
  public void cancel() {
    // 1 // $wa-revertTransientChanges() 
    DnqUtils.getCurrentTransientSession().revert();
    // 1 // $wa-closeDialog(context)(selectGroupsDlg) {} 
    Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("selectGroupsDlg")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("selectGroupsDlg")).getWidgetId(), false));
  }
}
