/*
 * Renders and drives a dialog for renaming or deleting one storage entry, showing details of its
 * certificate. A caller invokes show with the entry; show stores the entry, the key flag and a
 * certificate wrapper in fields, loads the template, then makes the dialog visible and focuses the
 * name box. renderTemplate reads those fields to build the HTML. Button clicks and the
 * methodCall_save and methodCall_hide event paths lead to save, delete and hide. Save and delete
 * both hide the dialog and then call the onSaveOrDelete function the parent passed as a template
 * parameter, while the viewer's time zone, read in onEnter, is handed to the wrapper when listing
 * certificate properties.
 */
package jetbrains.youtrack.ssl.ui;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IMapping;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.bl.HtmlDialog;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.InputValue;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.ssl.keystore.CertificateWrapper;
import jetbrains.youtrack.ssl.keystore.StorageEntryImpl;
import jetbrains.youtrack.ssl.keystore.StorageImpl;

import org.joda.time.DateTimeZone;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

@SuppressWarnings("StringConcatenationInsideStringBufferAppend")
public class EditStorageEntryDialog_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Entry being edited, set by show and read by rendering, save and getEntryDisplayName; delete
   * sets it back to null, so a later render or save needs a fresh show call first.
   */
  private Entity editedEntry;
  /**
   * Copied from show's isKeyStorage argument; it only chooses which caption the certificate
   * details table gets.
   */
  private boolean isKeyEntry;
  /**
   * Wraps the certificate of editedEntry; stays null until show runs, and while null the details
   * table is left out of the markup.
   */
  private CertificateWrapper wrapper;
  /**
   * Time zone of the current user, filled in onEnter and passed to wrapper.getProperties so the
   * listed property values are produced for that zone.
   */
  private DateTimeZone zone;
  /**
   * Parity flag that the before-render handler resets to false; odd() flips it on each call, so
   * the first call after a reset returns true, the next false.
   */
  private boolean odd;

  /**
   * Each constructor forwards to TemplateComponent; the ones without a template name use
   * "EditStorageEntryDialog", and null stands for an absent action controller or parent.
   */
  public EditStorageEntryDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public EditStorageEntryDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public EditStorageEntryDialog_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public EditStorageEntryDialog_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public EditStorageEntryDialog_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "EditStorageEntryDialog", templateParameters);
  }

  public EditStorageEntryDialog_HtmlTemplateComponent() {
    super(null, null, "EditStorageEntryDialog");
  }

  /**
   * Wires the dialog's events: the two close controls (cancelEdit and closeEditStorageDlg) both
   * only hide, while deleteEntry and saveEntry change the entry and then notify the parent.
   */
  protected void initEventHandlers() {
    // Runs before every render so the parity that odd() toggles starts again from false on each
    // render.
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        EditStorageEntryDialog_HtmlTemplateComponent.this.odd = false;
      }
    };
    addEventHandler(new TemplateEventHandler(this.getWidget("deleteEntry").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        EditStorageEntryDialog_HtmlTemplateComponent.this.delete();
      }
    }));
    addEventHandler(new TemplateEventHandler(this.getWidget("saveEntry").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        EditStorageEntryDialog_HtmlTemplateComponent.this.save();
      }
    }));
    addEventHandler(new TemplateEventHandler(this.getWidget("cancelEdit").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        EditStorageEntryDialog_HtmlTemplateComponent.this.hide();
      }
    }));
    addEventHandler(new TemplateEventHandler(this.getWidget("closeEditStorageDlg").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        EditStorageEntryDialog_HtmlTemplateComponent.this.hide();
      }
    }));
    // Unlike the click handlers above, these two are bound to named event paths, so save and hide
    // can be triggered as method calls by event name rather than by a widget click.
    addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_save")) {
      public void handle() {
        EditStorageEntryDialog_HtmlTemplateComponent.this.save();
      }
    });
    addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_hide")) {
      public void handle() {
        EditStorageEntryDialog_HtmlTemplateComponent.this.hide();
      }
    });
  }

  /**
   * Looks up the current user as a persistent User instance and caches its time zone for the
   * details table; this has to happen before the table is rendered.
   */
  protected void onEnter() {
    this.zone = ((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getTimeZone(CurrentUserResidence.getResident());
  }

  /**
   * Builds the whole dialog as HTML text: a tools bar with a focus anchor and close link, a title,
   * the required name field, an optional certificate details table and the Delete, Save and Cancel
   * buttons.
   */
  protected void renderTemplate(Map<String, Object> templateParameters, TBuilderContext __builderContext) {
    String id = ParameterUtil.getParameterString("id", new Object[]{__builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editStorageEntryDlg")});
    // The element id computed from the editStorageEntryDlg input name becomes the refresh target,
    // and the same id is given to tryRenderHidden, which can end rendering here before any markup
    // is written.
    this.setRefreshElementId(id);
    if (this.tryRenderHidden(templateParameters, __builderContext, id)) {
      return;
    }
    __builderContext.appendIndent();
    __builderContext.append("<div");
    // Each interactive element gets a cn attribute with its reference path plus an id checked by
    // checkId; those ids are what getWidget and the click handlers use to find the element later.
    __builderContext.append(" cn=\"");
    __builderContext.append(__builderContext.getCurrentTemplateComponent().getRefPath("editStorageEntryDlg"));
    __builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(__builderContext);
    __builderContext.append(" id=\"");
    __builderContext.append(HtmlStringUtil.html(__builderContext.checkId("id", new Object[]{__builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editStorageEntryDlg")})));
    __builderContext.append("\"");
    __builderContext.append(" class=\"jt-panel jt-dialog\"");
    __builderContext.append(">");
    __builderContext.appendNewLine();
    __builderContext.increaseIndent();
    __builderContext.appendIndent();
    __builderContext.append("<div class=\"jt-tools\">");
    __builderContext.appendNewLine();
    __builderContext.increaseIndent();
    __builderContext.appendIndent();
    __builderContext.append("<a");
    __builderContext.append(" cn=\"");
    __builderContext.append(__builderContext.getCurrentTemplateComponent().getRefPath("getFocus"));
    __builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(__builderContext);
    __builderContext.append(" id=\"");
    __builderContext.append(HtmlStringUtil.html(__builderContext.checkId("id", new Object[]{__builderContext.getCurrentTemplateComponent().getFullLabeledInputName("getFocus")})));
    __builderContext.append("\"");
    __builderContext.append(" class=\"jt-dialod-focus\"");
    __builderContext.append(" href=\"javascript:void(0)\"></a>");
    __builderContext.appendNewLine();
    __builderContext.appendIndent();
    __builderContext.append("<a");
    __builderContext.append(" cn=\"");
    __builderContext.append(__builderContext.getCurrentTemplateComponent().getRefPath("closeEditStorageDlg"));
    __builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(__builderContext);
    __builderContext.append(" id=\"");
    __builderContext.append(HtmlStringUtil.html(__builderContext.checkId("id", new Object[]{__builderContext.getCurrentTemplateComponent().getFullLabeledInputName("closeEditStorageDlg")})));
    __builderContext.append("\"");
    __builderContext.append(" class=\"jt-dialog-close\"");
    __builderContext.append(" href=\"javascript:void(0)\">&nbsp;</a>");
    __builderContext.appendNewLine();
    __builderContext.decreaseIndent();
    __builderContext.appendIndent();
    __builderContext.append("</div>");
    __builderContext.appendNewLine();
    __builderContext.appendIndent();
    __builderContext.append("<div class=\"jt-panel-title\">");
    ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EditStorageEntryDialog.Edit_{entry_name}", __builderContext, new Object[]{HtmlStringUtil.html((((EditStorageEntryDialog_HtmlTemplateComponent)__builderContext.getCurrentTemplateComponent()).getEntryDisplayName()))});
    __builderContext.append("</div>");
    __builderContext.appendNewLine();
    __builderContext.appendIndent();
    __builderContext.append("<div class=\"jt-bl-wrapper\">");
    __builderContext.appendNewLine();
    __builderContext.increaseIndent();
    __builderContext.appendIndent();
    __builderContext.append("<div class=\"jt-bl-center\" style=\"width: 100%\">");
    __builderContext.appendNewLine();
    __builderContext.increaseIndent();
    __builderContext.appendIndent();
    __builderContext.append("<div class=\"jt-fieldset-pair jt-fieldset-required\"");
    __builderContext.append(">");
    __builderContext.appendNewLine();
    __builderContext.increaseIndent();
    __builderContext.appendIndent();
    __builderContext.append("<label");
    __builderContext.append(" cn=\"");
    __builderContext.append(__builderContext.getCurrentTemplateComponent().getRefPath("entryNameLabel"));
    __builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(__builderContext);
    __builderContext.append(" id=\"");
    __builderContext.append(HtmlStringUtil.html(__builderContext.checkId("id", new Object[]{__builderContext.getCurrentTemplateComponent().getFullLabeledInputName("entryNameLabel")})));
    __builderContext.append("\"");
    __builderContext.append(" class=\"cert-name\"");
    // The label's for attribute is derived from the same entryName input name as the input's id,
    // which links the label to the text box below.
    __builderContext.append(" for=\"");
    __builderContext.append(ParameterUtil.getParameterString("id", new Object[]{__builderContext.getCurrentTemplateComponent().getFullLabeledInputName("entryName")}));
    __builderContext.append("\">");
    ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EditStorageEntryDialog.Name", __builderContext, new Object[0]);
    __builderContext.append("</label>");
    __builderContext.appendNewLine();
    __builderContext.appendIndent();
    __builderContext.append("<input");
    __builderContext.append(" name=\"");
    __builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(__builderContext.getCurrentTemplateComponent().getFullLabeledInputName("entryName"), new Object[0])));
    __builderContext.append("\"");
    __builderContext.append(" cn=\"");
    __builderContext.append(__builderContext.getCurrentTemplateComponent().getRefPath("entryName"));
    __builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(__builderContext);
    __builderContext.append(" id=\"");
    __builderContext.append(HtmlStringUtil.html(__builderContext.checkId("id", new Object[]{__builderContext.getCurrentTemplateComponent().getFullLabeledInputName("entryName")})));
    __builderContext.append("\"");
    __builderContext.append(" class=\"jt-input cert-value\"");
    __builderContext.append(" type=\"text\"");
    __builderContext.append(" value=\"");
    // The initial value is the entry's current name, registered together with any posted value for
    // entryName, and the result is HTML-escaped before it goes into the value attribute.
    __builderContext.append(HtmlStringUtil.html(__builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue(PrimitiveAssociationSemantics.get(editedEntry, "name", String.class, null)), ParameterUtil.getParameterStringWithPost(__builderContext.getCurrentTemplateComponent().getFullLabeledInputName("entryName"), true, new Object[0]), false)));
    __builderContext.append("\"");
    __builderContext.append("/>");
    __builderContext.appendNewLine();
    __builderContext.decreaseIndent();
    __builderContext.appendIndent();
    __builderContext.append("</div>");
    __builderContext.appendNewLine();
    // Reads wrapper through the current template component, so the table is produced only once
    // show has built a wrapper.
    if (((EditStorageEntryDialog_HtmlTemplateComponent)__builderContext.getCurrentTemplateComponent()).wrapper != null) {
      __builderContext.appendIndent();
      __builderContext.append("<table");
      __builderContext.append(" class=\"cert-details\"");
      __builderContext.append(">");
      __builderContext.appendNewLine();
      __builderContext.increaseIndent();
      __builderContext.appendIndent();
      __builderContext.append("<caption");
      __builderContext.append(">");
      __builderContext.appendNewLine();
      __builderContext.increaseIndent();
      // Key entries get a caption saying the details belong to the corresponding certificate;
      // other entries get the plain Details caption.
      if (isKeyEntry) {
        ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EditStorageEntryDialog.Details_of_the_corresponding_certificate", __builderContext, new Object[0]);
      } else
      {
        ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EditStorageEntryDialog.Details", __builderContext, new Object[0]);
      }
      __builderContext.decreaseIndent();
      __builderContext.appendIndent();
      __builderContext.append("</caption>");
      __builderContext.appendNewLine();
      // One table row per property from the wrapper, listed for the cached zone; both key and
      // value are HTML-escaped, and the key gets a trailing colon, so a key "Issuer" shows as
      // "Issuer:".
      for(IMapping<String, String> entrySetItem: MapSequence.fromMap(wrapper.getProperties(zone)).toListSequence())
      {
        __builderContext.appendIndent();
        __builderContext.append("<tr");
        __builderContext.append(">");
        __builderContext.appendNewLine();
        __builderContext.increaseIndent();
        __builderContext.appendIndent();
        __builderContext.append("<td");
        __builderContext.append(" class=\"cert-details-prop\"");
        __builderContext.append(">");
        __builderContext.append(HtmlStringUtil.html((entrySetItem.key() + ":")));
        __builderContext.append("</td>");
        __builderContext.appendNewLine();
        __builderContext.appendIndent();
        __builderContext.append("<td");
        __builderContext.append(">");
        __builderContext.append(HtmlStringUtil.html(entrySetItem.value()));
        __builderContext.append("</td>");
        __builderContext.appendNewLine();
        __builderContext.decreaseIndent();
        __builderContext.appendIndent();
        __builderContext.append("</tr>");
        __builderContext.appendNewLine();
      }
      __builderContext.decreaseIndent();
      __builderContext.appendIndent();
      __builderContext.append("</table>");
      __builderContext.appendNewLine();
    }
    __builderContext.decreaseIndent();
    __builderContext.appendIndent();
    __builderContext.append("</div>");
    __builderContext.appendNewLine();
    __builderContext.decreaseIndent();
    __builderContext.appendIndent();
    __builderContext.append("</div>");
    __builderContext.appendNewLine();
    __builderContext.appendIndent();
    __builderContext.append("<div class=\"jt-bl-south\" style=\"text-align: right\">");
    __builderContext.appendNewLine();
    __builderContext.increaseIndent();
    __builderContext.appendIndent();
    __builderContext.append("<div");
    __builderContext.append(" class=\"jt-panel\"");
    __builderContext.append(">");
    __builderContext.appendNewLine();
    __builderContext.increaseIndent();
    __builderContext.appendIndent();
    __builderContext.append("<div class=\"jt-panel-content\">");
    __builderContext.appendNewLine();
    __builderContext.increaseIndent();
    __builderContext.appendIndent();
    __builderContext.append("<button");
    __builderContext.append(" cn=\"");
    __builderContext.append(__builderContext.getCurrentTemplateComponent().getRefPath("deleteEntry"));
    __builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(__builderContext);
    __builderContext.append(" id=\"");
    __builderContext.append(HtmlStringUtil.html(__builderContext.checkId("id", new Object[]{__builderContext.getCurrentTemplateComponent().getFullLabeledInputName("deleteEntry")})));
    __builderContext.append("\"");
    __builderContext.append(" class=\"jt-button ring-btn ring-btn_danger yt-btn_right\"");
    __builderContext.append(">");
    ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EditStorageEntryDialog.Delete_{entry_name}", __builderContext, new Object[]{HtmlStringUtil.html((((EditStorageEntryDialog_HtmlTemplateComponent)__builderContext.getCurrentTemplateComponent()).getEntryDisplayName()))});
    __builderContext.append("</button>");
    __builderContext.appendNewLine();
    __builderContext.appendIndent();
    __builderContext.append("<button");
    __builderContext.append(" cn=\"");
    __builderContext.append(__builderContext.getCurrentTemplateComponent().getRefPath("saveEntry"));
    __builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(__builderContext);
    __builderContext.append(" id=\"");
    __builderContext.append(HtmlStringUtil.html(__builderContext.checkId("id", new Object[]{__builderContext.getCurrentTemplateComponent().getFullLabeledInputName("saveEntry")})));
    __builderContext.append("\"");
    __builderContext.append(" class=\"jt-button ring-btn ring-btn_blue\"");
    __builderContext.append(">");
    // Save and Cancel labels come from the shared General messages and are escaped before being
    // written as text.
    __builderContext.append(HtmlStringUtil.html(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("General.Save", new Object[0])));
    __builderContext.append("</button>");
    __builderContext.appendNewLine();
    __builderContext.appendIndent();
    __builderContext.append("<button");
    __builderContext.append(" cn=\"");
    __builderContext.append(__builderContext.getCurrentTemplateComponent().getRefPath("cancelEdit"));
    __builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(__builderContext);
    __builderContext.append(" id=\"");
    __builderContext.append(HtmlStringUtil.html(__builderContext.checkId("id", new Object[]{__builderContext.getCurrentTemplateComponent().getFullLabeledInputName("cancelEdit")})));
    __builderContext.append("\"");
    __builderContext.append(" class=\"jt-button ring-btn\"");
    __builderContext.append(">");
    __builderContext.append(HtmlStringUtil.html(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("General.Cancel", new Object[0])));
    __builderContext.append("</button>");
    __builderContext.appendNewLine();
    __builderContext.decreaseIndent();
    __builderContext.appendIndent();
    __builderContext.append("</div>");
    __builderContext.appendNewLine();
    __builderContext.decreaseIndent();
    __builderContext.appendIndent();
    __builderContext.append("</div>");
    __builderContext.appendNewLine();
    __builderContext.decreaseIndent();
    __builderContext.appendIndent();
    __builderContext.append("</div>");
    __builderContext.appendNewLine();
    __builderContext.decreaseIndent();
    __builderContext.appendIndent();
    __builderContext.append("</div>");
    __builderContext.appendNewLine();
  }

  /**
   * Entry point for callers; a null entry returns at once and leaves the dialog and every field
   * unchanged.
   */
  public void show(Entity entry, boolean isKeyStorage) {
    if (EntityOperations.equals(entry, null)) {
      return;
    }
    // All three fields are set before HtmlTemplate.load, because rendering reads editedEntry,
    // isKeyEntry and wrapper while the template is loaded.
    editedEntry = entry;
    isKeyEntry = isKeyStorage;
    // The certificate is taken from the entry through its StorageEntry persistent class and
    // wrapped, which makes wrapper non-null from here on and enables the details table.
    wrapper = new CertificateWrapper(((StorageEntryImpl)DnqUtils.getPersistentClassInstance(editedEntry, "StorageEntry")).getCertificate(editedEntry));
    Widget.addCommandResponseSafe(this, HtmlTemplate.load(this));
    // This script is queued after the load response. It finds the dialog widget by id and makes it
    // visible, then puts focus in the entryName box.
    this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext __builderContext) {
        __builderContext.appendIndent();
        __builderContext.appendIndent();
        __builderContext.append("cr.findGlobal(\"");
        // Widget ids go through JsStringUtil.stringLiteral so the id is escaped as a JavaScript
        // string literal inside the double quotes.
        __builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(__builderContext.getCurrentTemplateComponent(), "editStorageEntryDlg"))));
        __builderContext.append("\", []).setVisible(true);");
        __builderContext.appendNewLine();
        __builderContext.appendIndent();
        __builderContext.append("cr.findGlobal(\"");
        __builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(__builderContext.getCurrentTemplateComponent(), "entryName"))));
        __builderContext.append("\", []).focus();");
        __builderContext.appendNewLine();
        __builderContext.appendNewLine();
      }
    }, false, this)));
  }

  /**
   * Reads the posted entryName value, trims it and validates it. On success the new name is
   * written, the dialog hidden and the parent callback run; on failure only a highlight script is
   * queued.
   */
  private void save() {
    // trimOrNull keeps null as null and strips surrounding blanks, so an input of "  " becomes ""
    // and then fails the non-empty check.
    final String newName = trimOrNull(((String)ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("entryName", new Object[0])).getWidgetId(), String.class)));
    final String error = isValidName(newName);
    if (error == null) {
      // Writes the trimmed name to the entry's name property. Hiding and the onSaveOrDelete
      // callback come after this, so the parent is notified only once the name is stored.
      PrimitiveAssociationSemantics.set(editedEntry, "name", newName, String.class);
      hide();
      ((_FunctionTypes._void_P0_E0)this.getTemplateParameters().get("onSaveOrDelete")).invoke();
    } else
    {
      // On an invalid name the dialog stays open, and the entryName widget is asked to highlight
      // itself with the localized error message.
      this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext __builderContext) {
          __builderContext.appendIndent();
          __builderContext.appendIndent();
          __builderContext.append("cr.findGlobal(\"");
          __builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(__builderContext.getCurrentTemplateComponent(), "entryName"))));
          __builderContext.append("\", []).highlight(\"");
          // The error text is escaped as a JavaScript string literal, since localized messages are
          // embedded straight into the script.
          __builderContext.append(JsStringUtil.stringLiteral(error));
          __builderContext.append("\");");
          __builderContext.appendNewLine();
          __builderContext.appendNewLine();
        }
      }, false, this)));
    }
  }

  /**
   * Removes the entry, flushes the current transient session, clears editedEntry, hides the dialog
   * and finally runs the parent's onSaveOrDelete callback.
   */
  private void delete() {
    EntityOperations.remove(editedEntry);
    // Flushing right after the removal pushes the deletion to the session's store before the
    // parent's callback runs.
    DnqUtils.getCurrentTransientSession().flush();
    editedEntry = null;
    hide();
    ((_FunctionTypes._void_P0_E0)this.getTemplateParameters().get("onSaveOrDelete")).invoke();
  }

  /**
   * Two responses in order: one that sets the dialog widget to invisible, then one that unloads
   * this template.
   */
  private void hide() {
    Widget.addCommandResponseSafe(this.getWidget(ParameterUtil.getParameterString("editStorageEntryDlg", new Object[0])), HtmlDialog.setVisible(this.getWidget(ParameterUtil.getParameterString("editStorageEntryDlg", new Object[0])).getWidgetId(), false));
    Widget.addCommandResponseSafe(this, HtmlTemplate.unload(this));
  }

  /**
   * Returns a localized error message, or null when newName may be used; save treats null as
   * success.
   */
  private String isValidName(String newName) {
    // Null and empty names are rejected first, so the storage lookup below always gets a non-empty
    // name.
    if ((newName == null) || (newName.length() == 0)) {
      return ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("EditStorageEntryDialog_TemplateController.Name_should_be_non-empty", new Object[0]);
    }
    // The uniqueness check runs only when the name actually changed; saving an entry under its
    // current name, say "server" unchanged, passes without asking the storage.
    if (!newName.equals(PrimitiveAssociationSemantics.get(editedEntry, "name", String.class, null))) {
      // Asks the entry's own storage whether another entry already uses the name, so uniqueness is
      // checked only within that storage.
      if (((StorageImpl)DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(editedEntry, "storage"), "Storage")).isNameInUse(newName, AssociationSemantics.getToOne(editedEntry, "storage"))) {
        return ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("EditStorageEntryDialog_TemplateController.Name_should_be_unique", new Object[0]);
      }
    }
    return null;
  }

  /**
   * Delegates to the entry's storage, which produces the entry display name for that storage; used
   * for both the title and the delete button label.
   */
  private String getEntryDisplayName() {
    return ((StorageImpl)DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(editedEntry, "storage"), "Storage")).entryDisplayName(AssociationSemantics.getToOne(editedEntry, "storage"));
  }

  /**
   * Flips the parity flag and returns its new value: after the before-render reset, calls return
   * true, false, true and so on.
   */
  private boolean odd() {
    return odd = !odd;
  }

  /**
   * Null stays null; any other text loses leading and trailing whitespace, so " key1 " becomes
   * "key1".
   */
  public static String trimOrNull(String text) {
    return (text == null ? null : text.trim());
  }

}
