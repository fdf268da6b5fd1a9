/*
 * Renders and drives a modal dialog for editing the name of a bundle entity, or for creating one
 * when no bundle is given. A caller opens it through showDlg, which stores the title, bundle,
 * factory and submit callback in fields. It then queues commands to load and refresh the template,
 * show the dialog and focus the name input. renderTemplate reads those fields, so they must be set
 * before the render that showDlg triggers. The close link and the cancel and save buttons are
 * wired in initEventHandlers: close reverts the current transient session, and save writes the
 * name, flushes, hides the dialog and passes the bundle to the callback.
 */
package jetbrains.charisma.customfields.ui;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.bl.HtmlDialog;
import jetbrains.mps.webr.htmlComponent.bl.HtmlTextComponent;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.InputValue;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class EditBundleDialog_HtmlTemplateComponent extends TemplateComponent {
  private String title;
  /**
   * Receives the bundle that save wrote, whether existing or newly created, and is called only
   * after the session flush and the hide and unload commands.
   */
  private _FunctionTypes._void_P1_E0<? super Entity> onSubmit;
  /**
   * A null bundle means the dialog creates a new one: renderTemplate shows an empty name and save
   * calls createNew.
   */
  private Entity bundle;
  /**
   * Invoked only from save, and only when bundle is null, so it may be null when showDlg is given
   * an existing bundle.
   */
  private _FunctionTypes._return_P0_E0<? extends Entity> createNew;

  /**
   * Constructors without a TemplateActionController argument pass null for it, and the two without
   * a template name use "EditBundleDialog".
   */
  public EditBundleDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public EditBundleDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public EditBundleDialog_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public EditBundleDialog_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public EditBundleDialog_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "EditBundleDialog", templateParameters);
  }

  public EditBundleDialog_HtmlTemplateComponent() {
    super(null, null, "EditBundleDialog");
  }

  /**
   * Registers five handlers, so both browser clicks and method-call events reach the same two
   * methods. Clicks on the widgets labeled "close", "cancel" and "save" go to close or save, as do
   * the "methodCall_close" and "methodCall_save" event paths. The widget labels must match the cn
   * labels that renderTemplate emits.
   */
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(((Widget)this.getWidget("close")).getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((EditBundleDialog_HtmlTemplateComponent)EditBundleDialog_HtmlTemplateComponent.this).close();
      }
    }));
    // Cancel acts exactly like the close link, so it also reverts unflushed changes in the
    // transient session.
    addEventHandler(new TemplateEventHandler(((Widget)this.getWidget("cancel")).getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((EditBundleDialog_HtmlTemplateComponent)EditBundleDialog_HtmlTemplateComponent.this).close();
      }
    }));
    addEventHandler(new TemplateEventHandler(((Widget)this.getWidget("save")).getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((EditBundleDialog_HtmlTemplateComponent)EditBundleDialog_HtmlTemplateComponent.this).save();
      }
    }));
    // The event path name is "methodCall_" joined to the method name, giving "methodCall_close"
    // here and "methodCall_save" below.
    addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_" + "close")) {
      public void handle() {
        ((EditBundleDialog_HtmlTemplateComponent)EditBundleDialog_HtmlTemplateComponent.this).close();
      }
    });
    addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_" + "save")) {
      public void handle() {
        ((EditBundleDialog_HtmlTemplateComponent)EditBundleDialog_HtmlTemplateComponent.this).save();
      }
    });
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The element id comes from the full labeled input name of "editDialog" and is registered as
    // the refresh element, so a refresh re-renders this outer div.
    String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editDialog")});
    this.setRefreshElementId(id);
    // When tryRenderHidden returns true, it has already handled output for this id and none of the
    // dialog markup below is written.
    if (this.tryRenderHidden(rootMap, builderContext, id)) {
    } else {
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("editDialog"));
      builderContext.append("\"");
      // Each labeled element gets its cn ref path first, then any template parameter attributes,
      // then an id from checkId, escaped with HtmlStringUtil.html.
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editDialog")})));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-panel jt-dialog\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-tools\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      // An empty link placed before the close link in the tools area, labeled "getFocus".
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("getFocus"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("getFocus")})));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-dialod-focus\"");
      builderContext.append(" href=\"javascript:void(0)\"></a>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      // The cn label "close" ties this link to the click handler registered in initEventHandlers.
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("close"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("close")})));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-dialog-close\"");
      builderContext.append(" href=\"javascript:void(0)\">&nbsp;</a>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-panel-title\">");
      // The title set by showDlg is escaped before being written into the header.
      builderContext.append(HtmlStringUtil.html(this.title));
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-bl-wrapper\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-bl-center\" style=\"width: 100%\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<div class=\"customField\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-fieldset-pair\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<label");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("nameLabel"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("nameLabel")})));
      builderContext.append("\"");
      // The for attribute uses the same parameter-string id as the name input below, so the label
      // points at that input.
      builderContext.append(" for=\"");
      builderContext.append(ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("name")}));
      builderContext.append("\">");
      ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EditBundleDialog.Name", builderContext, new Object[0]);
      builderContext.append("</label>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<input");
      builderContext.append(" name=\"");
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("name"), new Object[0])));
      builderContext.append("\"");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("name"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("name")})));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-input\"");
      builderContext.append(" type=\"text\" value=\"");
      // The initial value is an empty string when bundle is null, otherwise the bundle's "name"
      // attribute. registerInputValue takes that value together with the posted-parameter lookup
      // for "name", and its result is escaped and written as the value.
      builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue((EntityOperations.equals(this.bundle, null) ? "" : (String)PrimitiveAssociationSemantics.get(this.bundle, "name", String.class, null))), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("name"), true, new Object[0]), false)));
      builderContext.append("\"/>");
      builderContext.appendNewLine();
      // Four closing divs end jt-fieldset-pair, customField, jt-bl-center and jt-bl-wrapper in
      // that order, each preceded by one decreaseIndent matching an earlier increaseIndent.
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-bl-south\" style=\"text-align: right\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" class=\"jt-panel\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-panel-content\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      // The cn label "save" routes clicks on this button to save().
      builderContext.append("<button");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("save"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("save")})));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-button ring-btn ring-btn_blue\"");
      builderContext.append(">");
      // The button captions come from the localizer keys "General.Save" and "General.Cancel" and
      // are escaped before output.
      builderContext.append(HtmlStringUtil.html(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("General.Save", new Object[0])));
      builderContext.append("</button>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<button");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("cancel"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("cancel")})));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-button ring-btn\"");
      builderContext.append(">");
      builderContext.append(HtmlStringUtil.html(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("General.Cancel", new Object[0])));
      builderContext.append("</button>");
      builderContext.appendNewLine();
      // These closing divs end jt-panel-content, jt-panel, jt-bl-south and the outer dialog div,
      // returning the indent to where the method started.
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
  }

  /**
   * Takes the title, an optional bundle, a factory for a new bundle and a callback for the saved
   * one.
   */
  public void showDlg(String _title, Entity _bundle, _FunctionTypes._return_P0_E0<? extends Entity> _createNew, _FunctionTypes._void_P1_E0<? super Entity> _onSubmit) {
    // The fields are assigned before the load and refresh commands are queued, because rendering
    // reads title and bundle.
    this.title = _title;
    this.onSubmit = _onSubmit;
    this.createNew = _createNew;
    this.bundle = _bundle;
    // Queues commands in order: load the template, refresh it, make the "editDialog" widget
    // visible, then focus the "name" text input.
    Widget.addCommandResponseSafe(this, HtmlTemplate.load(this));
    Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
    Widget.addCommandResponseSafe(this.getWidget(ParameterUtil.getParameterString("editDialog", new Object[0])), HtmlDialog.setVisible(this.getWidget(ParameterUtil.getParameterString("editDialog", new Object[0])).getWidgetId(), true));
    Widget.addCommandResponseSafe(this.getWidget(ParameterUtil.getParameterString("name", new Object[0])), HtmlTextComponent.focus(this.getWidget(ParameterUtil.getParameterString("name", new Object[0])).getWidgetId()));
  }

  /**
   * Reverts the current transient session, discarding unflushed entity changes, then hides the
   * dialog and unloads the template.
   */
  public void close() {
    DnqUtils.getCurrentTransientSession().revert();
    Widget.addCommandResponseSafe(this.getWidget(ParameterUtil.getParameterString("editDialog", new Object[0])), HtmlDialog.setVisible(this.getWidget(ParameterUtil.getParameterString("editDialog", new Object[0])).getWidgetId(), false));
    Widget.addCommandResponseSafe(this, HtmlTemplate.unload(this));
  }

  public void save() {
    // Works on a local copy, so the bundle field stays null after a create and a later save would
    // call createNew again.
    Entity _bundle = this.bundle;
    if (EntityOperations.equals(_bundle, null)) {
      // A non-null createNew is required here whenever showDlg was given a null bundle.
      _bundle = this.createNew.invoke();
    }

    // Reads the posted value of the "name" widget as a String and stores it in the bundle's "name"
    // attribute.
    PrimitiveAssociationSemantics.set(_bundle, "name", (Comparable)ControllerOperations.getLabeledInputValue(this.getWidget(ParameterUtil.getParameterString("name", new Object[0])).getWidgetId(), String.class), String.class);
    // The flush happens before the dialog is hidden and before onSubmit runs, so the callback
    // receives a bundle whose changes have already been flushed.
    DnqUtils.getCurrentTransientSession().flush();
    Widget.addCommandResponseSafe(this.getWidget(ParameterUtil.getParameterString("editDialog", new Object[0])), HtmlDialog.setVisible(this.getWidget(ParameterUtil.getParameterString("editDialog", new Object[0])).getWidgetId(), false));
    Widget.addCommandResponseSafe(this, HtmlTemplate.unload(this));
    // The callback runs last, after the hide and unload commands are queued, and gets the created
    // or existing bundle.
    this.onSubmit.invoke(_bundle);
  }
}
