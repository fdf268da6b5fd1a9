/*
 * Shows a modal dialog for picking a custom-field prototype to replace a project's field with,
 * then hands a job to the user action job container that moves that project onto the chosen
 * prototype. showDlg takes the field, stores its project, its current prototype and the candidate
 * prototypes in instance fields, clears any earlier choice and sends load, refresh, show and focus
 * commands. renderTemplate reads the same fields to emit the HTML, and the selector's Load event
 * calls getselectorData, which builds the combobox entries from the same candidate list. The
 * selected entity is bound back into selectedField through a ValuePopulator. The OK click runs
 * save and the cancel click runs hide. The fields stay null until showDlg has run.
 */
package jetbrains.charisma.customfields.ui;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Iterator;
import java.util.Map;

import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.persistent.UserActionJobContainer;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.bl.HtmlComboBoxComponent;
import jetbrains.mps.webr.htmlComponent.bl.HtmlDialog;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.htmlComponent.runtime.TypeConverterUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.BoundValue;
import jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.ValuePopulator;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class ReplaceProjectFieldDialog_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Project that owns the field being replaced, read from the field's "project" association in
   * showDlg and captured by the move job in save.
   */
  private Entity project;
  /**
   * The field's current prototype, read from its "prototype" association; save uses it as the
   * source of the move.
   */
  private Entity prototype;
  /**
   * Prototype chosen in the selector. showDlg resets it to null, and the ValuePopulator registered
   * in renderTemplate assigns the posted entity to it. While it is null, save only highlights the
   * selector and queues nothing.
   */
  private Entity selectedField;
  /**
   * Candidate prototypes returned by getPrototypesToReplaceWith. When it is empty, renderTemplate
   * emits neither the selector nor the OK button. getselectorData renders these same records as
   * the combobox entries.
   */
  private Iterable<Entity> fieldsToReplaceWith;
  /**
   * Callback supplied to showDlg. save invokes it once the move job has been handed off and the
   * dialog has been hidden.
   */
  private _FunctionTypes._void_P0_E0 onSubmit;

  public ReplaceProjectFieldDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public ReplaceProjectFieldDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public ReplaceProjectFieldDialog_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public ReplaceProjectFieldDialog_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * The two constructors without a template name fix it to "ReplaceProjectFieldDialog" and pass no
   * action controller or parent component.
   */
  public ReplaceProjectFieldDialog_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "ReplaceProjectFieldDialog", templateParameters);
  }

  public ReplaceProjectFieldDialog_HtmlTemplateComponent() {
    super(null, null, "ReplaceProjectFieldDialog");
  }

  /**
   * Binds the click events of the "ok" and "cancel" widgets and the "Load" event of the "selector"
   * widget. Each event name is obtained from the widget itself, so the template must define all
   * three widgets.
   */
  protected void initEventHandlers() {
    this.addEventHandler(new TemplateEventHandler(this.getWidget("ok").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ReplaceProjectFieldDialog_HtmlTemplateComponent.this.save();
      }
    }));
    this.addEventHandler(new TemplateEventHandler(this.getWidget("cancel").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ReplaceProjectFieldDialog_HtmlTemplateComponent.this.hide();
      }
    }));
    this.addEventHandler(new TemplateEventHandler(this.getWidget("selector").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // The combobox sends "prefix" and "skip" with its Load event, but getselectorData bases
        // its result on neither, so every request returns the full candidate list.
        String data = ReplaceProjectFieldDialog_HtmlTemplateComponent.this.getselectorData((String) ControllerOperations.getEventParameter("prefix", String.class), (Integer) ControllerOperations.getEventParameter("skip", Integer.class));
        // The generated JavaScript is returned as an eval response, so the client runs it and the
        // combobox is refreshed with the new entries.
        ReplaceProjectFieldDialog_HtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(data));
      }
    }));
  }

  /**
   * Writes the dialog markup into builderContext. The element id comes from the "id" parameter,
   * with the dialog's labeled input name passed as the default, and it is registered as the
   * refresh target before any output is written.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("dialog"));
    setRefreshElementId(id);

    // When tryRenderHidden reports that it handled the render, this method returns without
    // emitting the dialog body.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }

    {
      builderContext.appendIndent();
      {
        builderContext.append("<div");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("dialog"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("dialog"))));
        builderContext.append("\"");
        builderContext.append(" class=\"jt-panel jt-dialog\"");
        builderContext.append(">");
        builderContext.appendNewLine();

        builderContext.increaseIndent();
        {
          builderContext.appendIndent();
          {
            builderContext.append("<div class=\"jt-tools\">");
            builderContext.appendNewLine();

            builderContext.increaseIndent();
            {
              builderContext.appendIndent();
              {
                builderContext.append("<a");
                builderContext.append(" cn=\"");
                builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("getFocus"));
                builderContext.append("\"");
                HtmlComponentUtil.addTemplateParamAttributes(builderContext);
                builderContext.append(" id=\"");
                builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("getFocus"))));
                builderContext.append("\"");
                builderContext.append(" class=\"jt-dialod-focus\"");
                builderContext.append(" href=\"javascript:void(0)\"></a>");
                builderContext.appendNewLine();
              }
            }

            builderContext.decreaseIndent();
            builderContext.appendIndent();
            {
              builderContext.append("</div>");
              builderContext.appendNewLine();
            }
          }
        }

        {
          builderContext.appendIndent();
          {
            // The title text is written by the localizer straight into builderContext through
            // localizedMsgForTemplateContent, between the opening and closing div.
            builderContext.append("<div class=\"jt-panel-title\">");
            ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("ReplaceProjectFieldDialog.Select_custom_field_to_replace_with", builderContext, new Object[]{});
            builderContext.append("</div>");
            builderContext.appendNewLine();

            builderContext.appendIndent();
            {
              builderContext.append("<div class=\"jt-bl-wrapper\">");
              builderContext.appendNewLine();

              builderContext.increaseIndent();
              {
                builderContext.appendIndent();
                {
                  builderContext.append("<div class=\"jt-bl-center\" style=\"width: 100%\">");
                  builderContext.appendNewLine();

                  builderContext.increaseIndent();

                  // With an empty candidate list, only a localized "no suitable field" message is
                  // written here. The matching check at the button bar also drops the OK button,
                  // so Cancel is the only way out of the dialog.
                  if (!(QueryOperations.isEmpty(fieldsToReplaceWith))) {
                    builderContext.appendIndent();
                    {
                      builderContext.append("<div class=\"jt-fieldset-pair\"");
                      builderContext.append(">");
                      builderContext.appendNewLine();

                      builderContext.increaseIndent();
                      {
                        builderContext.appendIndent();
                        {
                          builderContext.append("<label");
                          builderContext.append(" cn=\"");
                          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("nullLabel"));
                          builderContext.append("\"");
                          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
                          builderContext.append(" id=\"");
                          builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("nullLabel"))));
                          builderContext.append("\"");
                          builderContext.append(">");
                          ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("ReplaceProjectFieldDialog.Field_to_replace_with", builderContext, new Object[]{});
                          builderContext.append("</label>");
                          builderContext.appendNewLine();

                          // Registers selectedField as the bound value of the posted "selector"
                          // parameter. The returned value is the entity to display now, and the
                          // populator later writes the posted entity back into selectedField. The
                          // result is kept in a final local so the input markup below can show it.
                          final Entity value = (Entity) builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(selectedField, new ValuePopulator() {
                            public void populate(BoundValue bv, ITemplateComponentProvider builderContext) {
                              BoundValue<Entity> typedBv = (BoundValue<Entity>) bv;
                              selectedField = typedBv.getParameterValue(Entity.class);
                            }
                          }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selector"), true), false);

                          builderContext.appendIndent();
                          {
                            builderContext.append("<div");
                            builderContext.append(" cn=\"");
                            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("selector"));
                            builderContext.append("\"");
                            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
                            builderContext.append(" id=\"");
                            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selector"))));
                            builderContext.append("\"");
                            builderContext.append(" class=\"combobox\" _valueId=\"");
                            // Writes the selected entity's converted id into the combobox's
                            // _valueId attribute, and the same id is written again as valueId on
                            // the inner input. When nothing is selected, both attributes receive
                            // whatever TypeConverterUtil produces for null.
                            builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value)));
                            builderContext.append("\">");
                            builderContext.appendNewLine();

                            builderContext.increaseIndent();
                            {
                              builderContext.appendIndent();
                              {
                                builderContext.append("<div class=\"inputWrapper\">");
                                builderContext.appendNewLine();

                                builderContext.increaseIndent();
                                {
                                  builderContext.appendIndent();
                                  {
                                    builderContext.append("<input name=\"");
                                    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selector"))));
                                    builderContext.append("\" autocomplete=\"off\" class=\"");
                                    // With no selection, the input gets class "empty" and an empty
                                    // value. Otherwise it shows the prototype's name presentation,
                                    // produced by the same call that getselectorData uses as the
                                    // text of each entry.
                                    if (EntityOperations.equals(value, null)) {
                                      builderContext.append("empty");
                                    }
                                    builderContext.append("\" value=\"");
                                    builderContext.append(HtmlStringUtil.html(((EntityOperations.equals(value, null) ? "" : new _FunctionTypes._return_P1_E0<String, Entity>() {
                                      public String invoke(Entity prototype) {
                                        return ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).getNamePresentation(prototype);
                                      }
                                    }.invoke(value)))));
                                    builderContext.append("\" valueId=\"");
                                    builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value)));
                                    builderContext.append("\"/>");
                                    builderContext.appendNewLine();
                                  }
                                }

                                builderContext.decreaseIndent();
                                builderContext.appendIndent();
                                {
                                  builderContext.append("</div>");
                                  builderContext.appendNewLine();

                                  builderContext.appendIndent();
                                  {
                                    builderContext.append("<a class=\"arrow\">&nbsp;</a>");
                                    builderContext.appendNewLine();
                                  }
                                }
                              }
                            }

                            builderContext.decreaseIndent();
                            builderContext.appendIndent();
                            {
                              builderContext.append("</div>");
                              builderContext.appendNewLine();
                            }
                          }
                        }
                      }

                      builderContext.decreaseIndent();
                      builderContext.appendIndent();
                      {
                        builderContext.append("</div>");
                        builderContext.appendNewLine();
                      }
                    }
                  } else {
                    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("ReplaceProjectFieldDialog.There_is_no_suitable_field", builderContext, new Object[]{});
                  }

                }
              }

              builderContext.decreaseIndent();
              builderContext.appendIndent();
              {
                builderContext.append("</div>");
                builderContext.appendNewLine();
              }
            }
          }

          builderContext.decreaseIndent();
          builderContext.appendIndent();
          {
            builderContext.append("</div>");
            builderContext.appendNewLine();

            builderContext.appendIndent();
            {
              builderContext.append("<div class=\"jt-bl-south\" style=\"text-align: right\">");
              builderContext.appendNewLine();

              builderContext.increaseIndent();
              {
                builderContext.appendIndent();
                {
                  builderContext.append("<div");
                  builderContext.append(" class=\"jt-panel\"");
                  builderContext.append(">");
                  builderContext.appendNewLine();

                  builderContext.increaseIndent();
                  {
                    builderContext.appendIndent();
                    {
                      builderContext.append("<div class=\"jt-panel-content\">");
                      builderContext.appendNewLine();

                      builderContext.increaseIndent();

                      // Repeats the emptiness check on fieldsToReplaceWith, so the OK button
                      // exists exactly when the selector does.
                      if (!(QueryOperations.isEmpty(fieldsToReplaceWith))) {
                        builderContext.appendIndent();
                        {
                          builderContext.append("<button");
                          builderContext.append(" cn=\"");
                          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("ok"));
                          builderContext.append("\"");
                          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
                          builderContext.append(" id=\"");
                          builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("ok"))));
                          builderContext.append("\"");
                          builderContext.append(" class=\"jt-button ring-btn ring-btn_blue\"");
                          builderContext.append(">");
                          // Button labels are localized with localizedMsg and HTML-escaped before
                          // they are appended. The title and field label instead go through the
                          // template-content variant of the localizer.
                          builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("General.OK", new Object[]{})));
                          builderContext.append("</button>");
                          builderContext.appendNewLine();
                        }
                      }

                      builderContext.appendIndent();
                      {
                        builderContext.append("<button");
                        builderContext.append(" cn=\"");
                        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("cancel"));
                        builderContext.append("\"");
                        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
                        builderContext.append(" id=\"");
                        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("cancel"))));
                        builderContext.append("\"");
                        builderContext.append(" class=\"jt-button ring-btn\"");
                        builderContext.append(">");
                        builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("General.Cancel", new Object[]{})));
                        builderContext.append("</button>");
                        builderContext.appendNewLine();
                      }
                    }
                  }

                  builderContext.decreaseIndent();
                  builderContext.appendIndent();
                  {
                    builderContext.append("</div>");
                    builderContext.appendNewLine();
                  }
                }
              }

              builderContext.decreaseIndent();
              builderContext.appendIndent();
              {
                builderContext.append("</div>");
                builderContext.appendNewLine();
              }
            }

            builderContext.decreaseIndent();
            builderContext.appendIndent();
            {
              builderContext.append("</div>");
              builderContext.appendNewLine();
            }
          }
        }

        builderContext.decreaseIndent();
        builderContext.appendIndent();
        {
          builderContext.append("</div>");
          builderContext.appendNewLine();
        }
      }
    }
  }

  /**
   * Prepares the dialog for one field. It takes the field's project and prototype through their
   * to-one associations and asks the ProjectCustomField persistent class for the prototypes the
   * field may be replaced with. Resetting selectedField to null discards a choice left over from
   * an earlier showing of this instance. The onSumbit argument is stored as onSubmit.
   */
  public void showDlg(final Entity field, _FunctionTypes._void_P0_E0 onSumbit) {
    project = AssociationSemantics.getToOne(field, "project");
    prototype = AssociationSemantics.getToOne(field, "prototype");
    fieldsToReplaceWith = ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(field, "ProjectCustomField")).getPrototypesToReplaceWith(field);
    selectedField = null;
    onSubmit = onSumbit;

    // Command order matters here. The template is loaded and refreshed first, so the markup is
    // rendered from the fields just assigned. The dialog is then made visible, and finally focus
    // is given to the selector combobox.
    Widget.addCommandResponseSafe(this, HtmlTemplate.load(this));
    Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
    Widget.addCommandResponseSafe(this.getWidget(ParameterUtil.getParameterString("dialog")), HtmlDialog.setVisible(this.getWidget(ParameterUtil.getParameterString("dialog")).getWidgetId(), true));
    Widget.addCommandResponseSafe(this.getWidget(ParameterUtil.getParameterString("selector")), HtmlComboBoxComponent.focus(this.getWidget(ParameterUtil.getParameterString("selector")).getWidgetId()));
  }

  /**
   * Makes the dialog widget invisible and then unloads the template. Both the cancel handler and a
   * successful save call this method, so it is the only place the dialog is closed.
   */
  public void hide() {
    Widget.addCommandResponseSafe(this.getWidget(ParameterUtil.getParameterString("dialog")), HtmlDialog.setVisible(this.getWidget(ParameterUtil.getParameterString("dialog")).getWidgetId(), false));
    Widget.addCommandResponseSafe(this, HtmlTemplate.unload(this));
  }

  /**
   * Checks that a prototype was chosen. If not, it asks the selector to highlight itself with the
   * localized "Required" message and leaves the dialog open with its state unchanged. Otherwise it
   * queues the move, closes the dialog and notifies the caller.
   */
  public void save() {
    if (EntityOperations.equals(selectedField, null)) {
      Widget.addCommandResponseSafe(this.getWidget(ParameterUtil.getParameterString("selector")), HtmlComboBoxComponent.highlight(this.getWidget(ParameterUtil.getParameterString("selector")).getWidgetId(), ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("ReplaceProjectFieldDialog_TemplateController.Required", new Object[]{})));
    } else {
      final Entity jobProject = project;
      final Entity jobPrototype = prototype;
      final Entity jobTarget = selectedField;
      ((UserActionJobContainer) ServiceLocator.getBean("userActionJobContainer")).getOrCreateJob(new Runnable() {
        public void run() {
          // The runnable uses the project, prototype and selected field captured when it was
          // queued, so a later showDlg on the same instance does not change what it moves.
          _Txn.run(new _FunctionTypes._void_P0_E0() {
            public void invoke() {
              // Inside a _Txn.run transaction, moveProjects receives a one-element sequence
              // holding only this dialog's project, together with the source and target
              // prototypes.
              CustomFieldPrototypeImpl.moveProjects(QueryOperations.singleton(jobProject), jobPrototype, jobTarget);
            }
          });
        }
      }, "Move project field", prototype, selectedField);

      // The dialog is hidden and onSubmit is called as soon as the job has been handed to the
      // container; neither step waits for the move itself.
      hide();
      onSubmit.invoke();
    }
  }

  // Builds the JavaScript that fills the selector combobox with the candidate prototypes
  public String getselectorData(String prefix, Integer skip) {
    // The records are the candidates stored by showDlg. The prefix and skip arguments play no part
    // in what is returned.
    final Iterable<Entity> records = fieldsToReplaceWith;
    final boolean remote = false;
    // Each entry's display text comes from the prototype's name presentation, the same text the
    // input shows for the current selection in renderTemplate.
    final _FunctionTypes._return_P1_E0<? extends String, ? super Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
      public String invoke(Entity prototype) {
        return ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).getNamePresentation(prototype);
      }
    };
    final int step = 20;

    final Wrappers._int size = new Wrappers._int();
    final Wrappers._int to = new Wrappers._int();
    final Wrappers._int from = new Wrappers._int();
    final Wrappers._boolean exactSize = new Wrappers._boolean(false);

    // The window is set to cover the whole list: with 3 candidates, size is 3, from is 0 and to is
    // 3, so the loop below may emit all 3 records.
    size.value = QueryOperations.getSize(records);
    to.value = size.value;
    from.value = 0;

    String data = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(final TBuilderContext builderContext) {

        builderContext.appendIndent();
        {
          builderContext.appendIndent();
          {
            builderContext.append("var a = [");
            {
              boolean first = true;

              int count = 0;
              {
                final Iterator<Entity> iter = Sequence.fromIterable(QueryOperations.skip(records, from.value)).iterator();
                // Walks the records after skipping from (0) of them and stops after to entries.
                // For 3 candidates it emits 3 objects. The iterator is then exhausted, so the else
                // branch sets size to 0 + 3 = 3, sets to to 3 and sets exactSize to true.
                while (iter.hasNext() && count < to.value) {
                  count++;
                  Entity r = iter.next();

                  // A comma is written before every entry except the first. Two candidates
                  // therefore produce "var a = [{...},{...}];", and an empty list produces "var a
                  // = [];".
                  if (!(first)) {
                    builderContext.append(",");
                  } else {
                    first = false;
                  }

                  builderContext.append("{text: \"");
                  // Both the text and the id are passed through JsStringUtil.stringLiteral before
                  // they are placed between the double quotes of the generated object literal. The
                  // id is the entity's string form from the "typeConvertManager" bean.
                  builderContext.append(JsStringUtil.stringLiteral((renderer.invoke(r))));
                  builderContext.append("\", id: \"");
                  builderContext.append(JsStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(r)));
                  builderContext.append("\"");
                  builderContext.append(", empty: false}");
                }
                if (iter.hasNext()) {
                  size.value = to.value;
                } else {
                  size.value = from.value + count;
                  to.value = size.value;
                  exactSize.value = true;
                }
              }
            }
            builderContext.append("];");
            builderContext.appendNewLine();

            builderContext.appendIndent();
            {
              // Looks up the client-side selector by its widget id through cr.findGlobal and
              // passes the array to update, which replaces the combobox entries with the array
              // just built.
              builderContext.append("cr.findGlobal(\"");
              builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId((Widget) TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "selector"))));
              builderContext.append("\", []).update(a)");
              builderContext.append(";");
              builderContext.appendNewLine();

              builderContext.appendNewLine();
            }
          }

        }
      }
    }, false, this);
    // The script is returned as a string; the Load handler sends it to the client as an eval
    // response.
    return data;
  }
}
