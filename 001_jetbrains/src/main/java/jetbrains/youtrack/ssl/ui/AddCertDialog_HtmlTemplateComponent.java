/*
 * Renders and runs a server-side dialog that adds a trusted certificate to the first TrustStorage
 * entity, taking an alias plus either pasted text or an uploaded file. renderTemplate writes the
 * dialog's HTML into a TBuilderContext and registers the alias, text, radio and file inputs with
 * the current template component. show loads the template, makes the certDialog widget visible and
 * keeps a callback. initEventHandlers wires Cancel to dispose and the methodCall_save event to
 * save. save checks the alias and the chosen source; on any failure it sends a JavaScript
 * highlight and leaves the dialog open, and on success it stores the certificate, closes the
 * dialog and runs the callback, so show must run before save can finish.
 */
package jetbrains.youtrack.ssl.ui;

import java.io.IOException;
import java.util.Map;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.bl.HtmlDialog;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.requestProcessor.FileUploadRequestProcessor;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.InlineClassIdMap;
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
import jetbrains.youtrack.ssl.keystore.StorageImpl;
import jetbrains.youtrack.ssl.keystore.TrustStorageImpl;

import org.apache.commons.fileupload.disk.DiskFileItem;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Widget lookup, event paths, command responses and input registration used below come from
 * TemplateComponent. This class supplies the dialog's layout, its two event handlers and the save
 * logic.
 */
public class AddCertDialog_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Callback passed to show and run at the end of a successful save, after dispose. It is null
   * until show is called, and each later show call replaces it.
   */
  private _FunctionTypes._void_P0_E0 onSave;

  /**
   * The constructors differ in which of action controller, parent component, template name and
   * parameters they pass to TemplateComponent; any of these not taken as an argument is passed as
   * null.
   */
  public AddCertDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public AddCertDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  /**
   * Variant tied to an action controller with no parent component.
   */
  public AddCertDialog_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public AddCertDialog_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Variants without a template name always use "AddCertDialog".
   */
  public AddCertDialog_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "AddCertDialog", templateParameters);
  }

  public AddCertDialog_HtmlTemplateComponent() {
    super(null, null, "AddCertDialog");
  }

  /**
   * Cancel is keyed by the click event name of the cancel widget. Saving listens on the
   * methodCall_save event path rather than on a widget event.
   */
  protected void initEventHandlers() {
    // Cancel only hides and unloads the dialog; nothing is stored and onSave is not called.
    addEventHandler(new TemplateEventHandler(getWidget("cancel").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        AddCertDialog_HtmlTemplateComponent.this.dispose();
      }
    }));
    // save decides for itself whether the dialog closes: on a failed check it returns early and
    // the dialog stays visible.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_save")) {
      public void handle() {
        AddCertDialog_HtmlTemplateComponent.this.save();
      }
    });
  }

  /**
   * Emits the whole dialog: a focus anchor, a localized title, a centre block with the alias field
   * and two source choices, and a footer with Save and Cancel. Every element that carries a cn
   * attribute gets its ref path from getRefPath and an id from checkId on its full labeled input
   * name.
   */
  protected void renderTemplate(final Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The outer id is the caller's "id" parameter if one is given, otherwise the full labeled
    // input name of certDialog. checkId below is given the same key and the same fallback name.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("certDialog"));
    setRefreshElementId(id);

    // When tryRenderHidden returns true, no markup below is written for this call.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }

    {
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("certDialog"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      // Values taken from names or parameters go through HtmlStringUtil.html before they are
      // placed inside the quoted attribute.
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("certDialog"))));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-panel ");
      // A class name from InlineClassIdMap, looked up by key, sits between the jt-panel and
      // jt-dialog classes.
      builderContext.append(InlineClassIdMap.getInstance().getId("AddCertDialog_tn1agr_b1a0a0"));
      builderContext.append(" jt-dialog\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      // Each opening tag is followed by increaseIndent and each closing tag is preceded by
      // decreaseIndent. Output nesting therefore follows the block nesting here; an unmatched pair
      // would shift the indent of every later line.
      builderContext.increaseIndent();
      {
        builderContext.appendIndent();
        builderContext.append("<div class=\"jt-tools\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        {
          builderContext.appendIndent();
          builderContext.append("<a");
          builderContext.append(" cn=\"");
          // Empty anchor with href javascript:void(0). It has a ref path and an id but no visible
          // text.
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("getFocus"));
          builderContext.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");
          builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("getFocus"))));
          builderContext.append("\"");
          builderContext.append(" class=\"jt-dialod-focus\"");
          builderContext.append(" href=\"javascript:void(0)\"");
          builderContext.append("></a>");
          builderContext.appendNewLine();
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
      }
      {
        builderContext.appendIndent();
        builderContext.append("<div class=\"jt-panel-title\">");
        // The title text is fetched from the localizer bean by key ssl.add_cert on every render
        // and passed through HtmlStringUtil.html.
        builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("ssl.add_cert")));
        builderContext.append("</div>");
        builderContext.appendNewLine();
      }
      {
        builderContext.appendIndent();
        builderContext.append("<div class=\"jt-bl-wrapper\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        {
          builderContext.appendIndent();
          builderContext.append("<div class=\"jt-bl-center\" style=\"width: 100%\">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          {
            builderContext.appendIndent();
            // The jt-fieldset-required class marks the alias row. No check for an empty alias is
            // made in this class.
            builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-top jt-fieldset-required\"");
            builderContext.append(">");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            {
              builderContext.appendIndent();
              builderContext.append("<label");
              builderContext.append(" cn=\"");
              builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("certAliasLabel"));
              builderContext.append("\"");
              HtmlComponentUtil.addTemplateParamAttributes(builderContext);
              builderContext.append(" id=\"");
              builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("certAliasLabel"))));
              builderContext.append("\"");
              builderContext.append(" for=\"");
              // The label's for value comes from the "id" parameter or the certAlias labeled name,
              // and it is appended without HtmlStringUtil.html.
              builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("certAlias")));
              builderContext.append("\">");
              ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("AddCertDialog.Certificate_alias", builderContext);
              builderContext.append("</label>");
              builderContext.appendNewLine();
              builderContext.appendIndent();
              builderContext.append("<input");
              builderContext.append(" name=\"");
              builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("certAlias"))));
              builderContext.append("\"");
              builderContext.append(" cn=\"");
              builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("certAlias"));
              builderContext.append("\"");
              HtmlComponentUtil.addTemplateParamAttributes(builderContext);
              builderContext.append(" id=\"");
              builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("certAlias"))));
              builderContext.append("\"");
              builderContext.append(" class=\"jt-input ring-input\"");
              builderContext.append(" type=\"text\"");
              builderContext.append(" value=\"");
              // The value attribute holds what registerInputValue returns for the posted certAlias
              // string, with null as the default. That same registration is what save reads back
              // through getLabeledInputValue.
              builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(null, ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("certAlias"), true), false)));
              builderContext.append("\"");
              builderContext.append("/>");
              builderContext.appendNewLine();
            }
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</div>");
            builderContext.appendNewLine();
          }
          {
            builderContext.appendIndent();
            builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-right\"");
            builderContext.append(">");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            {
              builderContext.appendIndent();
              builderContext.append("<input");
              builderContext.append(" cn=\"");
              builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("fromString"));
              builderContext.append("\"");
              HtmlComponentUtil.addTemplateParamAttributes(builderContext);
              builderContext.append(" id=\"");
              builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("fromString"))));
              builderContext.append("\"");
              builderContext.append(" name=\"");
              // Both radios use the literal name "source", so the browser lets only one of
              // fromString and fromFile be checked at a time.
              builderContext.append(HtmlStringUtil.html("source"));
              builderContext.append("\"");
              builderContext.append(" class=\"jt-input\"");
              builderContext.append(" type=\"radio\"");
              {
                // fromString registers InputValue(true) as its default and fromFile registers
                // InputValue(false). With nothing posted, the text option starts checked.
                // InputUtil.toBoolean turns the registered value into the checked attribute.
                if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue(true), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("fromString"), true), false))) {
                  builderContext.append(" checked=\"checked\"");
                }
              }
              builderContext.append("/>");
              builderContext.appendNewLine();
            }
            {
              builderContext.appendIndent();
              builderContext.append("<label");
              builderContext.append(" cn=\"");
              builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("fromStringLabel"));
              builderContext.append("\"");
              HtmlComponentUtil.addTemplateParamAttributes(builderContext);
              builderContext.append(" id=\"");
              builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("fromStringLabel"))));
              builderContext.append("\"");
              builderContext.append(" for=\"");
              builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("fromString")));
              builderContext.append("\">");
              ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("AddCertDialog.From_text_Base64_encoded", builderContext);
              builderContext.append("</label>");
              builderContext.appendNewLine();
            }
            {
              builderContext.appendIndent();
              builderContext.append("<div class=\"jt-fieldset-descr\">");
              builderContext.appendNewLine();
              builderContext.increaseIndent();
              {
                builderContext.appendIndent();
                builderContext.append("<textarea");
                builderContext.append(" name=\"");
                builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("certString"))));
                builderContext.append("\"");
                builderContext.append(" cn=\"");
                builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("certString"));
                builderContext.append("\"");
                HtmlComponentUtil.addTemplateParamAttributes(builderContext);
                builderContext.append(" id=\"");
                builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("certString"))));
                builderContext.append("\"");
                builderContext.append(" class=\"jt-input ring-input\"");
                builderContext.append(">");
                // The certificate text goes into the textarea body, not into a value attribute.
                // save reads it through getLabeledInputValue when fromFile is false.
                builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(null, ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("certString"), true), false)));
                builderContext.append("</textarea>");
                builderContext.appendNewLine();
              }
              {
                builderContext.appendIndent();
                builderContext.append("<br/>");
                builderContext.appendNewLine();
              }
              ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("AddCertDialog.Copy_a_certificate_text_representation_into_text_area", builderContext);
              builderContext.decreaseIndent();
              builderContext.appendIndent();
              builderContext.append("</div>");
              builderContext.appendNewLine();
            }
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</div>");
            builderContext.appendNewLine();
          }
          {
            builderContext.appendIndent();
            builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-right\"");
            builderContext.append(">");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            {
              builderContext.appendIndent();
              builderContext.append("<input");
              builderContext.append(" cn=\"");
              builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("fromFile"));
              builderContext.append("\"");
              HtmlComponentUtil.addTemplateParamAttributes(builderContext);
              builderContext.append(" id=\"");
              builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("fromFile"))));
              builderContext.append("\"");
              builderContext.append(" name=\"");
              builderContext.append(HtmlStringUtil.html("source"));
              builderContext.append("\"");
              builderContext.append(" class=\"jt-input\"");
              builderContext.append(" type=\"radio\"");
              {
                // Same registration as the text radio, but with a false default. Its posted value
                // is the flag save uses to choose the file branch.
                if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue(false), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("fromFile"), true), false))) {
                  builderContext.append(" checked=\"checked\"");
                }
              }
              builderContext.append("/>");
              builderContext.appendNewLine();
            }
            {
              builderContext.appendIndent();
              builderContext.append("<label");
              builderContext.append(" cn=\"");
              builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("fromFileLabel"));
              builderContext.append("\"");
              HtmlComponentUtil.addTemplateParamAttributes(builderContext);
              builderContext.append(" id=\"");
              builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("fromFileLabel"))));
              builderContext.append("\"");
              builderContext.append(" for=\"");
              builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("fromFile")));
              builderContext.append("\">");
              ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("AddCertDialog.From_file", builderContext);
              builderContext.append("</label>");
              builderContext.appendNewLine();
            }
            {
              builderContext.appendIndent();
              builderContext.append("<div class=\"jt-fieldset-descr\">");
              builderContext.appendNewLine();
              builderContext.increaseIndent();
              {
                builderContext.appendIndent();
                // File input for the uploaded certificate. The bytes are read in save from
                // FileUploadRequestProcessor.getFileItems, not from this field's registered value.
                builderContext.append("<input type=\"file\"");
                builderContext.append(" name=\"");
                builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("certFile"))));
                builderContext.append("\"");
                builderContext.append(" cn=\"");
                builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("certFile"));
                builderContext.append("\"");
                HtmlComponentUtil.addTemplateParamAttributes(builderContext);
                builderContext.append(" id=\"");
                builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("certFile"))));
                builderContext.append("\"");
                builderContext.append(" disabled=\"true\"");
                builderContext.append(" disabled=\"true\"");
                builderContext.append(" class=\"jt-input ring-input\"");
                builderContext.append("/>");
                builderContext.appendNewLine();
                // The return value is discarded because there is nothing to echo into a file
                // input. The call still registers certFile with the component.
                builderContext.getCurrentTemplateComponent().registerInputValue(null, ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("certFile"), true), false);
              }
              ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("AddCertDialog.Choose_a_file_containing_X_509_certificate_in_binary_format", builderContext);
              builderContext.decreaseIndent();
              builderContext.appendIndent();
              builderContext.append("</div>");
              builderContext.appendNewLine();
            }
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</div>");
            builderContext.appendNewLine();
          }
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</div>");
          builderContext.appendNewLine();
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
      }
      {
        builderContext.appendIndent();
        // The footer holds the two buttons, and text-align right places them at the right edge.
        builderContext.append("<div class=\"jt-bl-south\" style=\"text-align: right\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        {
          builderContext.appendIndent();
          builderContext.append("<div");
          builderContext.append(" class=\"jt-panel\"");
          builderContext.append(">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          {
            builderContext.appendIndent();
            builderContext.append("<div class=\"jt-panel-content\">");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            {
              builderContext.appendIndent();
              builderContext.append("<button");
              builderContext.append(" cn=\"");
              // The Save button carries the save ref path. The handler that calls save is
              // registered on the methodCall_save event path in initEventHandlers.
              builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("save"));
              builderContext.append("\"");
              HtmlComponentUtil.addTemplateParamAttributes(builderContext);
              builderContext.append(" id=\"");
              builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("save"))));
              builderContext.append("\"");
              builderContext.append(" class=\"jt-button ring-btn ring-btn_blue\"");
              builderContext.append(">");
              builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("General.Save")));
              builderContext.append("</button>");
              builderContext.appendNewLine();
            }
            {
              builderContext.appendIndent();
              builderContext.append("<button");
              builderContext.append(" cn=\"");
              // The click event of this widget is the one initEventHandlers binds to dispose.
              builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("cancel"));
              builderContext.append("\"");
              HtmlComponentUtil.addTemplateParamAttributes(builderContext);
              builderContext.append(" id=\"");
              builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("cancel"))));
              builderContext.append("\"");
              builderContext.append(" class=\"jt-button ring-btn\"");
              builderContext.append(">");
              builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("General.Cancel")));
              builderContext.append("</button>");
              builderContext.appendNewLine();
            }
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</div>");
            builderContext.appendNewLine();
          }
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</div>");
          builderContext.appendNewLine();
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }

  }

  /**
   * Opens the dialog. It queues a command to load this template, then a command to make the
   * certDialog widget visible, and then stores onSave for save to call. Both commands go through
   * Widget.addCommandResponseSafe.
   */
  public void show(final _FunctionTypes._void_P0_E0 onSave) {
    Widget.addCommandResponseSafe(this, HtmlTemplate.load(this));
    // The certDialog widget is looked up twice: once as the command's target and once for the
    // widget id passed to HtmlDialog.setVisible.
    Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("certDialog")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("certDialog")).getWidgetId(), true));
    this.onSave = onSave;
  }

  /**
   * Checks run in a fixed order: alias uniqueness first, then the selected source. Each failure
   * queues a JavaScript highlight on one widget and returns, so the dialog stays open and onSave
   * does not run. Example: the alias is taken and text is pasted, so certAlias is highlighted and
   * nothing is stored. The alias is free, fromFile is checked and nothing is uploaded, so certFile
   * is highlighted. The alias is free and the text is non-empty, so the certificate is stored, the
   * dialog closes and onSave runs.
   */
  private void save() {
    // The alias is read as a String from the posted certAlias input.
    final String alias = (String) ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("certAlias")).getWidgetId(), String.class);
    // The first TrustStorage entity is fetched, taken as a StorageImpl through
    // getPersistentClassInstance, and asked whether alias is in use within that same entity. The
    // query runs again for the argument instead of being reused.
    if (((StorageImpl) DnqUtils.getPersistentClassInstance(QueryOperations.getFirst(QueryOperations.queryGetAll("TrustStorage")), "Storage")).isNameInUse(alias, QueryOperations.getFirst(QueryOperations.queryGetAll("TrustStorage")))) {
      // Builds a JavaScript eval response with ContentBuilder: cr.findGlobal on the certAlias
      // widget id, then highlight with the localized in-use message, with alias passed to
      // localizedMsg. Both values go through JsStringUtil.stringLiteral.
      addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.appendIndent();
          {
            builderContext.appendIndent();
            builderContext.append("cr.findGlobal(\"");
            builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "certAlias"))));
            builderContext.append("\", []).highlight(\"");
            builderContext.append(JsStringUtil.stringLiteral(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("AddCertDialog.Alias_{0}_is_already_in_use", alias)));
            builderContext.append("\");");
            builderContext.appendNewLine();
          }
          builderContext.appendNewLine();
        }
      }, false, this)));
      // Returning before dispose keeps the dialog visible so a different alias can be entered.
      return;
    } else if ((Boolean) ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("fromFile")).getWidgetId(), Boolean.class)) {
      // An empty upload list means no file item is present for this request. The highlight then
      // goes on certFile with a request for a valid path.
      if (Sequence.fromIterable(FileUploadRequestProcessor.getFileItems()).isEmpty()) {
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            {
              builderContext.appendIndent();
              builderContext.append("cr.findGlobal(\"");
              builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "certFile"))));
              builderContext.append("\", []).highlight(\"");
              builderContext.append(JsStringUtil.stringLiteral(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("AddCertDialog.Please_specify_a_valid_file_path")));
              builderContext.append("\");");
              builderContext.appendNewLine();
            }
            builderContext.appendNewLine();
          }
        }, false, this)));
        return;
      }
      // Only the first uploaded item is used. It is cast to DiskFileItem, and its input stream
      // goes to TrustStorageImpl.addTrustedCert with the alias and the first TrustStorage entity.
      try {
        ((TrustStorageImpl) DnqUtils.getPersistentClassInstance(QueryOperations.getFirst(QueryOperations.queryGetAll("TrustStorage")), "TrustStorage")).addTrustedCert(((DiskFileItem) Sequence.fromIterable(FileUploadRequestProcessor.getFileItems()).first()).getInputStream(), alias, QueryOperations.getFirst(QueryOperations.queryGetAll("TrustStorage")));
      } catch (IOException e) {
        // An IOException from this call is rethrown unchecked, so save stops before dispose and
        // onSave.
        throw new RuntimeException(e);
      }
    } else {
      // For the text source, the pasted certificate is read as a String from the certString input.
      String certString = (String) ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("certString")).getWidgetId(), String.class);
      // Null and empty text are rejected alike. Whitespace-only text passes this check and goes on
      // to addTrustedCert.
      if (certString == null || certString.length() == 0) {
        // The highlight is placed on the fromString radio, not on the text area.
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            {
              builderContext.appendIndent();
              builderContext.append("cr.findGlobal(\"");
              builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "fromString"))));
              builderContext.append("\", []).highlight(\"");
              builderContext.append(JsStringUtil.stringLiteral(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("AddCertDialog.Please_provide_a_valid_certificate")));
              builderContext.append("\");");
              builderContext.appendNewLine();
            }
            builderContext.appendNewLine();
          }
        }, false, this)));
        // Returns without storing anything. The alias check above has already passed, so only the
        // text needs correcting.
        return;
      }
      ((TrustStorageImpl) DnqUtils.getPersistentClassInstance(QueryOperations.getFirst(QueryOperations.queryGetAll("TrustStorage")), "TrustStorage")).addTrustedCert(certString, alias, QueryOperations.getFirst(QueryOperations.queryGetAll("TrustStorage")));
    }

    // Reached only after one of the two branches has stored a certificate. The dialog is hidden
    // and unloaded before onSave runs.
    dispose();
    // Runs the callback from the latest show call. Because it comes after dispose, the dialog is
    // already closed when the callback runs.
    onSave.invoke();
  }

  /**
   * Closes the dialog in the reverse order of show: first it queues hiding the certDialog widget,
   * then unloading this template. Both Cancel and a successful save end here.
   */
  public void dispose() {
    Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("certDialog")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("certDialog")).getWidgetId(), false));
    Widget.addCommandResponseSafe(this, HtmlTemplate.unload(this));
  }
}
