/*
 * Renders one table row for the work item type entity held in the "type" template parameter, and
 * handles edits made from that row. Before each render, canEdit is set from whether the user
 * action job container reports an unfinished job for that entity. renderTemplate then writes
 * either an editable name link with an inline editor, an auto-attach checkbox and a delete button,
 * or only a greyed name. Client events come back through the handlers registered in
 * initEventHandlers, and the final removal is delegated to the closure passed as the "delete"
 * template parameter.
 */
package jetbrains.youtrack.timetracking.ui;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.persistent.UserActionJobContainer;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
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
import jetbrains.youtrack.timetracking.persistence.WorkItemTypeImpl;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class WorkItemType_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Set only by the before-render handler, so during renderTemplate it reflects job state at the
   * start of that render. True means no unfinished job is tied to the entity. None of the event
   * handlers read it.
   */
  private boolean canEdit;

  public WorkItemType_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public WorkItemType_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  /**
   * Attached to an action controller and given no parent component.
   */
  public WorkItemType_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public WorkItemType_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Uses "WorkItemType" as the template name. The parameters must contain "type" before rendering,
   * because the before-render handler and every render branch read it.
   */
  public WorkItemType_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "WorkItemType", templateParameters);
  }

  public WorkItemType_HtmlTemplateComponent() {
    super(null, null, "WorkItemType");
  }

  /**
   * Registers one before-render hook and five event handlers. Each handler fetches the entity from
   * the template parameters when the event fires rather than keeping a copy, so it always acts on
   * the current "type" value.
   */
  protected void initEventHandlers() {
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        // Casts "type" to Entity. While any job on this entity is still running, the row renders
        // read-only, with no editor, checkbox or delete link.
        canEdit = !((UserActionJobContainer)(ServiceLocator.getBean("userActionJobContainer"))).hasNotFinishedJobForEntity(((Entity)getTemplateParameters().get("type")));
      }
    };
    // Fires when the auto-attach checkbox changes on the client.
    addEventHandler(new TemplateEventHandler(getWidget("autoAttached").getEventName("change"),
      new _FunctionTypes._void_P0_E0() {
        public void invoke() {
          // Reads the posted checkbox value as a Boolean through the labeled-input lookup and
          // stores it in the entity's autoAttached property. Unlike submit, no explicit session
          // flush follows.
          PrimitiveAssociationSemantics.set((Entity)getTemplateParameters().get("type"), "autoAttached", (Comparable)ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("autoAttached")).getWidgetId(), Boolean.class), Boolean.class);
          // Queues a refresh of the whole component, so the row re-renders from the stored value
          // and canEdit is recomputed by the before-render hook.
          Widget.addCommandResponseSafe(WorkItemType_HtmlTemplateComponent.this, HtmlTemplate.refresh(WorkItemType_HtmlTemplateComponent.this));
        }
      }
    ));

    // Answers the inline editor's request for an editor. It sends back a script that locates the
    // client object for the editor span by its widget id and hands it the markup of a text input.
    addEventHandler(new TemplateEventHandler(getWidget("editLinkInlineEditor").getEventName("createeditor"),
      new _FunctionTypes._void_P0_E0() {
        public void invoke() {
          addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(
            ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
              public void invoke(TBuilderContext builderContext) {
                builderContext.appendIndent();
                builderContext.appendIndent();
                builderContext.append("cr.findGlobal(\"");
                // The widget id is passed through JsStringUtil.stringLiteral because it sits
                // inside a double-quoted JavaScript string.
                builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "editLinkInlineEditor"))));
                builderContext.append("\", []).setEditor(\"");
                // The input markup is built in a nested ContentBuilder pass and then escaped as a
                // JavaScript string literal, so quotes in the HTML cannot end the surrounding
                // setEditor("...") argument.
                builderContext.append(JsStringUtil.stringLiteral(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
                  public void invoke(TBuilderContext builderContext) {
                    builderContext.appendIndent();
                    builderContext.append("<input");
                    builderContext.append(" name=\"");
                    // The input name comes from the full labeled name for "editType". That is the
                    // value submit later reads back.
                    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editType"))));
                    builderContext.append("\"");
                    builderContext.append(" cn=\"");
                    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("editType"));
                    builderContext.append("\"");
                    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
                    builderContext.append(" id=\"");
                    // This id must match the eid attribute that renderTemplate writes on the
                    // editor span, since both come from checkId over the same "editType" name.
                    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editType"))));
                    builderContext.append("\"");
                    builderContext.append(" class=\"jt-input\"");
                    builderContext.append(" type=\"text\" value=\"");
                    // registerInputValue receives the entity's current name (or the
                    // WorkItemTypeImpl empty value when unset) together with any posted parameter
                    // for the field. Its result is HTML-escaped into the value attribute.
                    builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue(PrimitiveAssociationSemantics.get(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("type")), "name", String.class, WorkItemTypeImpl.getEmptyValue())), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editType"), true), false)));
                    builderContext.append("\"/>");
                    builderContext.appendNewLine();
                  }
                }, false, WorkItemType_HtmlTemplateComponent.this)));
                builderContext.append("\");");
                builderContext.appendNewLine();
                builderContext.appendNewLine();
              }
            }, false, WorkItemType_HtmlTemplateComponent.this)
          ));
        }
      }
    ));

    // Runs when the inline editor is submitted. The reply script swaps the editor's presentation
    // back to a name link.
    addEventHandler(new TemplateEventHandler(getWidget("editLinkInlineEditor").getEventName("submit"),
      new _FunctionTypes._void_P0_E0() {
        public void invoke() {
          addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(
            ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
              public void invoke(TBuilderContext builderContext) {
                builderContext.appendIndent();
                builderContext.appendIndent();
                // Looks up the inline editor wrapper for the span's client object. The emitted if
                // (editor) guard below means the script does nothing when no editor is attached on
                // the client.
                builderContext.append("var editor = Webr.component.InlineEditor.getInlineEditor(cr.findGlobal(\"");
                builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "editLinkInlineEditor"))));
                builderContext.append("\", []));");
                builderContext.appendNewLine();
                builderContext.appendIndent();
                builderContext.append("if (editor) {");
                builderContext.appendNewLine();
                builderContext.increaseIndent();
                builderContext.appendIndent();
                builderContext.append("editor.setPresentation(\"");
                // This link markup repeats the editLink anchor from renderTemplate, with the same
                // cn, id and href, so the restored presentation matches a freshly rendered row.
                builderContext.append(JsStringUtil.stringLiteral(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
                  public void invoke(TBuilderContext builderContext) {
                    builderContext.appendIndent();
                    builderContext.append("<a");
                    builderContext.append(" cn=\"");
                    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("editLink"));
                    builderContext.append("\"");
                    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
                    builderContext.append(" id=\"");
                    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editLink"))));
                    builderContext.append("\"");
                    builderContext.append(" href=\"javascript:void(0)\">");
                    // The name is read from the entity at the moment this response is built and
                    // then HTML-escaped.
                    builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("type")), "name", String.class, WorkItemTypeImpl.getEmptyValue())));
                    builderContext.append("</a>");
                    builderContext.appendNewLine();
                  }
                }, false, WorkItemType_HtmlTemplateComponent.this)));
                builderContext.append("\");");
                builderContext.appendNewLine();
                builderContext.decreaseIndent();
                builderContext.appendIndent();
                builderContext.append("}");
                builderContext.appendNewLine();
                builderContext.appendNewLine();
                builderContext.appendNewLine();
              }
            }, false, WorkItemType_HtmlTemplateComponent.this)
          ));
        }
      }
    ));

    // Method-call events are matched by event path rather than widget event name, and they
    // delegate to the private methods below.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_delete")) {
      public void handle() {
        delete();
      }
    });

    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_submit")) {
      public void handle() {
        submit();
      }
    });
  }

  /**
   * Writes a <tr> with three cells. With canEdit true, the cells hold the name link plus editor
   * span, the checked or unchecked box, and the delete link. With canEdit false, the first cell
   * holds a lightText span with the name and the other two cells stay empty, which keeps the
   * column count the same.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The row id comes from an "id" parameter, falling back to the full labeled name for "wit".
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("wit"));
    // Registering this id as the refresh element lets HtmlTemplate.refresh replace exactly this
    // row. It is set before the hidden check, so a row rendered hidden still has a target.
    setRefreshElementId(id);
    // When tryRenderHidden reports that it handled the output, no row markup is written.
    if (tryRenderHidden(rootMap, builderContext, id)) return;
    builderContext.appendIndent();
    builderContext.append("<tr");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("wit"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("wit"))));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<td>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The editable branch emits the anchor and an empty span. The client builds the inline editor
    // on that span when asked.
    if (canEdit) {
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("editLink"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editLink"))));
      builderContext.append("\"");
      builderContext.append(" href=\"javascript:void(0)\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("type")), "name", String.class, WorkItemTypeImpl.getEmptyValue())));
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</a>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<span");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("editLinkInlineEditor"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editLinkInlineEditor"))));
      builderContext.append("\"");
      // pid links the editor span to the editLink anchor's id. eid names the id that the
      // createeditor input will receive. Renaming either widget label means updating the matching
      // handler markup too.
      builderContext.append(" pid=\"");
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editLink"))));
      builderContext.append("\" eid=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editType"))));
      builderContext.append("\"></span>");
      builderContext.appendNewLine();
    } else {
      builderContext.appendIndent();
      builderContext.append("<span");
      builderContext.append(" class=\"lightText\"");
      builderContext.append(">");
      builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("type")), "name", String.class, WorkItemTypeImpl.getEmptyValue())));
      builderContext.append("</span>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<td class=\"align-center\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // Second cell: the checkbox exists only when editable.
    if (canEdit) {
      builderContext.appendIndent();
      builderContext.append("<input");
      builderContext.append(" name=\"");
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("autoAttached"))));
      builderContext.append("\"");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("autoAttached"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("autoAttached"))));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-input\"");
      builderContext.append(" type=\"checkbox\"");
      // The entity default passed here is null rather than an empty value, so an unset
      // autoAttached depends on how InputUtil.toBoolean treats the registered value. checked is
      // written only when that call returns true.
      if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue(PrimitiveAssociationSemantics.get(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("type")), "autoAttached", Boolean.class, null)), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("autoAttached"), true), false))) {
        builderContext.append(" checked=\"checked\"");
      }
      builderContext.append("/>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<td>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // Third cell: the delete link, whose tooltip is the localized "General.Delete" message.
    if (canEdit) {
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("delete"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("delete"))));
      builderContext.append("\"");
      builderContext.append(" title=\"");
      builderContext.append(HtmlStringUtil.html(((Localizer)(ServiceLocator.getBean("localizer"))).localizedMsg("General.Delete")));
      builderContext.append("\"");
      builderContext.append(" class=\"sb-swimlane-btn\"");
      builderContext.append(" href=\"javascript:void(0)\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<span class=\"small-delete-ico font-icon icon-delete\"></span>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</a>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    builderContext.appendNewLine();
  }

  /**
   * Handles the delete method call. It does not remove anything itself.
   */
  private void delete() {
    String name = ((String)PrimitiveAssociationSemantics.get(((Entity)this.getTemplateParameters().get("type")), "name", String.class, WorkItemTypeImpl.getEmptyValue()));
    QueryOperations.getFirst(QueryOperations.query(null, "WorkItemType", new PropertyEqual("name", name)));
    // Only when the "type" entity is non-null is the "delete" parameter cast to a one-argument
    // closure and invoked with that entity. Any removal and list refresh are left to whoever
    // supplied the closure.
    if (!EntityOperations.equals(((Entity)this.getTemplateParameters().get("type")), null)) {
      ((_FunctionTypes._void_P1_E0)this.getTemplateParameters().get("delete")).invoke(((Entity)this.getTemplateParameters().get("type")));
    }
  }

  /**
   * Handles the submit method call. The order is: write the new name, flush, then queue the
   * refresh.
   */
  private void submit() {
    // Reads the posted text for the "editType" input and stores it as the entity's name. An empty
    // post stores an empty name, since no check is made.
    PrimitiveAssociationSemantics.set(((Entity)this.getTemplateParameters().get("type")), "name", (Comparable)ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("editType")).getWidgetId(), String.class), String.class);
    // Flushing the current transient session persists the rename before the refresh is queued. If
    // the flush throws, no refresh response is added.
    DnqUtils.getCurrentTransientSession().flush();
    Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
  }
}
