/*
 * Shows a modal dialog for creating or editing one state entity that belongs to a states bundle.
 * The dialog has a name field, a localized-name field that appears only for localizable existing
 * states, a resolved checkbox, a description, a nested style selector for the color index, and
 * Save/Cancel buttons. showDlg stores the entity, the bundle and a callback in fields, then loads
 * the template, makes the dialog visible and focuses the name input. renderTemplate reads those
 * fields to fill the inputs. save writes the posted inputs back into the entity, creating a new
 * element through the bundle when no entity was given. It then flushes the session, hides and
 * unloads the dialog, and passes the saved entity to the callback. cancel only hides and unloads,
 * and renderTemplate and doBuildComponentTree both create or reuse the child selector under the
 * ref "fss".
 */
package jetbrains.charisma.customfields.complex.state;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.customfields.complex.common.FieldStyleSelector_HtmlTemplateComponent;
import jetbrains.charisma.customfields.complex.common.LocalizableFieldImpl;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.bl.HtmlDialog;
import jetbrains.mps.webr.htmlComponent.bl.HtmlTextComponent;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.InputUtil;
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

/**
 * Template component whose three fields are filled only by showDlg and read by rendering and by
 * save, so one instance serves one open-edit-close cycle at a time.
 */
public class EditStateDialog_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Callback given to showDlg. save invokes it last, after the entity is flushed and the dialog is
   * queued to close.
   */
  private _FunctionTypes._void_P1_E0<? super Entity> onSave;
  /**
   * Entity being edited. A null value means create mode: the name and description render empty,
   * the resolved box renders unchecked, the localized-name pair is skipped, and save makes a new
   * element instead.
   */
  private Entity state;
  /**
   * Owning bundle. Only save reads it, and only in create mode, where it supplies the bundle
   * implementation and is passed to createElement.
   */
  private Entity bundle;

  /**
   * Each constructor forwards to the superclass and leaves either the action controller or the
   * parent null; the template name is explicit except in the last two constructors.
   */
  public EditStateDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String,Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public EditStateDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public EditStateDialog_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String,Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public EditStateDialog_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String,Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Without an explicit name the template is looked up as "EditStateDialog".
   */
  public EditStateDialog_HtmlTemplateComponent(Map<String,Object> templateParameters) {
    super(null, null, "EditStateDialog", templateParameters);
  }

  public EditStateDialog_HtmlTemplateComponent() {
    super(null, null, "EditStateDialog");
  }

  /**
   * Registers two entry points for each action. Click events of the saveValue and cancelValue
   * buttons and the named event paths methodCall_save and methodCall_cancel all call the same save
   * and cancel methods.
   */
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(getWidget("cancelValue").getEventName("click"), new _FunctionTypes._void_P0_E0() {

      public void invoke() {
        cancel();
      }
    }));
    addEventHandler(new TemplateEventHandler(getWidget("saveValue").getEventName("click"), new _FunctionTypes._void_P0_E0() {

      public void invoke() {
        save();
      }
    }));
    // Anonymous TemplateEventHandler subclasses override handle instead of taking a closure. They
    // qualify the call with the outer instance so it reaches the dialog's save rather than
    // anything on the handler.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_save")) {

      public void handle() {
        EditStateDialog_HtmlTemplateComponent.this.save();
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_cancel")) {

      public void handle() {
        EditStateDialog_HtmlTemplateComponent.this.cancel();
      }
    });
  }

  /**
   * Writes the dialog markup into builderContext, opening and closing each div with matching
   * increaseIndent and decreaseIndent calls so nesting in the output stays aligned. Field values
   * come from the state field of the current template component.
   */
  protected void renderTemplate(Map<String,Object> rootMap, TBuilderContext builderContext) {
    // The element id is the "id" request parameter, or by default the full labeled input name of
    // editStateDlg. The same id becomes the refresh target before the hidden-render check.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editStateDlg"));
    setRefreshElementId(id);
    // When tryRenderHidden reports true, nothing else of the dialog is written in this pass.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("editStateDlg"));
    builderContext.append("\"");
    // Every element that carries a cn ref path also gets the template parameter attributes right
    // after it, for the dialog root, anchors, labels, inputs and buttons alike.
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // checkId is given the key "id" and the labeled name as the fallback, and its result is
    // HTML-escaped before it goes into the attribute.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editStateDlg"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel jt-dialog\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // Tool strip holding two empty anchors, getFocus and closeEditStateDlg, whose href does
    // nothing. They are only targets for client-side behavior and carry no server handler in
    // initEventHandlers.
    builderContext.append("<div class=\"jt-tools\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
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
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("closeEditStateDlg"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("closeEditStateDlg"))));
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
    // The localizer is fetched from the service locator by bean name, and it is fetched again
    // before each later message. localizedMsgForTemplateContent writes the translated text
    // straight into builderContext instead of returning it.
    Localizer localizer = (Localizer)(ServiceLocator.getBean("localizer"));
    localizer.localizedMsgForTemplateContent("EditStateDialog.State", builderContext);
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
    builderContext.append("<div");
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-bl-wrapper\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-bl-center block\">");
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
    // The required marker class here is only styling. save does not check that the name is
    // non-empty.
    builderContext.append("<div class=\"jt-fieldset-pair jt-fieldset-required\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("valueNameLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("valueNameLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    // The label's for attribute uses the same "id" parameter lookup with the input's labeled name
    // as the default, so it points at the valueName input below.
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("valueName")));
    builderContext.append("\">");
    localizer = (Localizer)(ServiceLocator.getBean("localizer"));
    localizer.localizedMsgForTemplateContent("EditStateDialog.Name", builderContext);
    builderContext.append("</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("valueName"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("valueName"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("valueName"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"text\" value=\"");
    // In create mode the entity value is an empty string. Otherwise it is the stored name with a
    // null default. registerInputValue also receives the posted value for this input, and its
    // returned string is escaped and written as the value attribute.
    builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue<String>(((EntityOperations.equals(state, null) ? "" : (String)PrimitiveAssociationSemantics.get(((EditStateDialog_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).state, "name", String.class, null)))), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("valueName"), true), false)));
    builderContext.append("\"/>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // The localized-name pair is emitted only for an existing state whose LocalizableField
    // implementation says it can be localized. The null check comes first so canBeLocalized is
    // never reached in create mode.
    if (!(EntityOperations.equals(state, null)) && ((LocalizableFieldImpl)DnqUtils.getPersistentClassInstance(state, "LocalizableField")).canBeLocalized(state)) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-fieldset-pair jt-fieldset-required\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<label");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("valueLocalizedNameLabel"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("valueLocalizedNameLabel"))));
      builderContext.append("\"");
      builderContext.append(" for=\"");
      builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("valueLocalizedName")));
      builderContext.append("\">");
      localizer = (Localizer)(ServiceLocator.getBean("localizer"));
      localizer.localizedMsgForTemplateContent("EditStateDialog.Localized_name", builderContext);
      builderContext.append("</label>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<input");
      builderContext.append(" name=\"");
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("valueLocalizedName"))));
      builderContext.append("\"");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("valueLocalizedName"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("valueLocalizedName"))));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-input\"");
      builderContext.append(" type=\"text\" value=\"");
      // No null guard is needed here because this block runs only for a non-null state. A missing
      // localizedName reaches registerInputValue as null.
      builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue<String>(((String)PrimitiveAssociationSemantics.get(((EditStateDialog_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).state, "localizedName", String.class, null))), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("valueLocalizedName"), true), false)));
      builderContext.append("\"/>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    builderContext.appendIndent();
    // The resolved pair lacks the required class, unlike the name pairs above.
    builderContext.append("<div class=\"jt-fieldset-pair\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("isResolvedLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("isResolvedLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("isResolved")));
    builderContext.append("\">");
    localizer = (Localizer)(ServiceLocator.getBean("localizer"));
    localizer.localizedMsgForTemplateContent("EditStateDialog.Resolved", builderContext);
    builderContext.append("</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("isResolved"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("isResolved"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("isResolved"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"checkbox\"");
    // The checkbox state comes from the entity's isResolved flag, or false in create mode, merged
    // with any posted value by registerInputValue. InputUtil.toBoolean then decides whether the
    // checked attribute is written at all, since a checkbox is unchecked only by omitting that
    // attribute.
    if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue<Boolean>(Boolean.valueOf(EntityOperations.equals(state, null) ? false : PrimitiveAssociationSemantics.get(((EditStateDialog_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).state, "isResolved", Boolean.class, null).booleanValue())), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("isResolved"), true), false))) {
      builderContext.append(" checked=\"checked\"");
    }
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("valueDescriptionLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("valueDescriptionLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("valueDescription")));
    builderContext.append("\">");
    localizer = (Localizer)(ServiceLocator.getBean("localizer"));
    localizer.localizedMsgForTemplateContent("EditStateDialog.Description", builderContext);
    builderContext.append("</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<textarea");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("valueDescription"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("valueDescription"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("valueDescription"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(">");
    // In create mode the textarea starts empty. For an existing state, an empty string is the
    // default passed to get. Escaping keeps any stored markup from being read as
    // HTML inside the textarea.
    builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue<String>(((EntityOperations.equals(state, null) ? "" : (String)PrimitiveAssociationSemantics.get(((EditStateDialog_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).state, "description", String.class, "")))), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("valueDescription"), true), false)));
    builderContext.append("</textarea>");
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
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // Right-hand column that hosts the nested style selector instead of a plain input.
    builderContext.append("<div class=\"jt-bl-east block\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    Map<String,Object> templateParameters = new StringHashMap();
    // The selector gets a single template parameter, "index", taken from the state's colorIndex
    // with 0 as the default.
    templateParameters.put("index", PrimitiveAssociationSemantics.get(((EditStateDialog_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).state, "colorIndex", Integer.class, Integer.valueOf(0)));
    TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent templateComponent;
    // With a parent present, the child left from the previous build under ref "fss" is reused and
    // only its parameters are replaced. A new FieldStyleSelector is created only when no such
    // child exists, so repeated renders keep one selector instance.
    if (null != parentTemplateComponent) {
      String refId = "fss";
      templateComponent = builderContext.getOldChildTemplateComponent(refId);
      if (templateComponent != null) {
        templateComponent.setTemplateParameters(templateParameters);
      } else {
        templateComponent = new FieldStyleSelector_HtmlTemplateComponent(parentTemplateComponent, refId, templateParameters);
      }
    } else {
      // Without a current component the selector is built detached, with null controller, parent
      // and name.
      templateComponent = new FieldStyleSelector_HtmlTemplateComponent(null, null, null, templateParameters);
    }
    templateComponent.setRefName("fss");
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      // Registering the child under its template name is what lets save find it later through
      // getChildrenTemplateComponents with the key "fss".
      currentTemplateComponent.addChildTemplateComponent(templateComponent.getTemplateName(), templateComponent);
    }
    // Renders the selector's markup inline at the current indent, between this column's opening
    // and closing div.
    buildTemplateComponent(templateComponent, builderContext);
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
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // Footer strip with the buttons aligned right. Its ref names saveValue and cancelValue are the
    // widgets whose click events initEventHandlers binds.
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
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("saveValue"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("saveValue"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button submit-btn\"");
    builderContext.append(">");
    // The button captions use localizedMsg, which returns a string, so they are escaped and
    // appended here. The title and labels above use the content variant, which writes into the
    // builder itself.
    builderContext.append(HtmlStringUtil.html(((Localizer)(ServiceLocator.getBean("localizer"))).localizedMsg("General.Save")));
    builderContext.append("</button>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("cancelValue"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("cancelValue"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button btn\"");
    builderContext.append(">");
    builderContext.append(HtmlStringUtil.html(((Localizer)(ServiceLocator.getBean("localizer"))).localizedMsg("General.Cancel")));
    builderContext.append("</button>");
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
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Builds only the component tree for this dialog, which is the "fss" selector, without emitting
   * markup. It uses the same reuse-or-create rule as renderTemplate, but attaches the child inside
   * the parent branch and uses the parameters-only constructor when there is no parent.
   */
  protected void doBuildComponentTree(Map<String,Object> rootMap, TBuilderContext builderContext) {
    Map<String,Object> templateParameters = new StringHashMap();
    templateParameters.put("index", PrimitiveAssociationSemantics.get(((EditStateDialog_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).state, "colorIndex", Integer.class, Integer.valueOf(0)));
    TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent templateComponent;
    if (null != parentTemplateComponent) {
      String refId = "fss";
      templateComponent = builderContext.getOldChildTemplateComponent(refId);
      if (templateComponent != null) {
        templateComponent.setTemplateParameters(templateParameters);
      } else {
        templateComponent = new FieldStyleSelector_HtmlTemplateComponent(parentTemplateComponent, refId, templateParameters);
      }
      parentTemplateComponent.addChildTemplateComponent(templateComponent.getTemplateName(), templateComponent);
    } else {
      templateComponent = new FieldStyleSelector_HtmlTemplateComponent(templateParameters);
    }
    // Recurses into the selector so its own children are built as well.
    buildComponentTree(templateComponent, builderContext);
  }

  /**
   * Works only after showDlg has set the fields: bundle is needed in create mode and onSave is
   * invoked unconditionally at the end. Values are read from the posted form, not from what
   * renderTemplate showed.
   */
  public void save() {
    Entity stateToSave = state;
    // In create mode the bundle's StatesBundle implementation makes a new element with an empty
    // name. The empty name is overwritten just below by the posted name.
    if (EntityOperations.equals(stateToSave, null)) {
      StatesBundleImpl statesBundleImpl = (StatesBundleImpl)DnqUtils.getPersistentClassInstance(bundle, "StatesBundle");
      stateToSave = statesBundleImpl.createElement("", bundle);
    }
    // Each field is read from the posted labeled input of the widget named by the matching
    // parameter and written with its declared type. Name, description, resolved and localized name
    // are handled this way.
    PrimitiveAssociationSemantics.set(stateToSave, "name", ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("valueName")).getWidgetId(), String.class), String.class);
    PrimitiveAssociationSemantics.set(stateToSave, "description", ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("valueDescription")).getWidgetId(), String.class), String.class);
    PrimitiveAssociationSemantics.set(stateToSave, "isResolved", ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("isResolved")).getWidgetId(), Boolean.class), Boolean.class);
    // The color is not a form input. It is read from the "index" template parameter of the child
    // registered under "fss", so the stored value is whatever that parameter holds when save runs,
    // starting from the colorIndex passed in at render.
    PrimitiveAssociationSemantics.set(stateToSave, "colorIndex", ((Integer)((FieldStyleSelector_HtmlTemplateComponent)getChildrenTemplateComponents(this).get("fss")).getTemplateParameters().get("index")), Integer.class);
    PrimitiveAssociationSemantics.set(stateToSave, "localizedName", ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("valueLocalizedName")).getWidgetId(), String.class), String.class);
    // Flushing the current transient session commits all the property writes above before the
    // dialog closes and before the callback sees the entity.
    DnqUtils.getCurrentTransientSession().flush();
    // Closing takes two queued responses: first the dialog widget is made invisible, then this
    // template is unloaded. cancel uses the same pair.
    Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("editStateDlg")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("editStateDlg")).getWidgetId(), false));
    Widget.addCommandResponseSafe(this, HtmlTemplate.unload(this));
    // onSave must have been set by showDlg. It receives the saved entity, which in create mode is
    // the newly created element.
    onSave.invoke(stateToSave);
  }

  /**
   * Closes the dialog without reading any input or touching the entity. In create mode nothing is
   * left behind because the element is only created inside save.
   */
  public void cancel() {
    Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("editStateDlg")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("editStateDlg")).getWidgetId(), false));
    Widget.addCommandResponseSafe(this, HtmlTemplate.unload(this));
  }

  /**
   * Opens the dialog for newState, or for a new element of newBundle when newState is null. The
   * handler is kept for save to call with the saved entity.
   */
  public void showDlg(Entity newState, Entity newBundle, _FunctionTypes._void_P1_E0<? super Entity> onSaveHandler) {
    state = newState;
    bundle = newBundle;
    onSave = onSaveHandler;
    // The fields are assigned before the load response is queued so that rendering triggered by
    // the load reads the new state. The dialog is then shown, and focus goes to the name input
    // last.
    Widget.addCommandResponseSafe(this, HtmlTemplate.load(this));
    Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("editStateDlg")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("editStateDlg")).getWidgetId(), true));
    Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("valueName")), HtmlTextComponent.focus(getWidget(ParameterUtil.getParameterString("valueName")).getWidgetId()));
  }
}
