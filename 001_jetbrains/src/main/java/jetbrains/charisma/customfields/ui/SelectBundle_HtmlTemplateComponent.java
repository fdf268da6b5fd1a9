/*
 * A modal dialog in which the user picks one bundle from a supplied set; a caller-given action is
 * then applied to a base bundle and the chosen one. showDlg stores the base, the candidates and
 * the callbacks, clears the previous choice, and queues commands to load, refresh, show and focus
 * the dialog. renderTemplate then writes the dialog HTML, and it includes the combo box and OK
 * button only when there are candidates. The combo box gets its items through the fromBundle Load
 * event, which getfromBundleData answers with a JavaScript array sorted by name. Saving needs a
 * selection: it runs performAction, flushes the transient session, hides the dialog and passes the
 * result to onSubmit; closing reverts the session and hides.
 */
package jetbrains.charisma.customfields.ui;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Iterator;
import java.util.Map;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.SortByProperty;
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
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class SelectBundle_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Bundle passed as the first argument to performAction when the user saves; set by showDlg on
   * every opening.
   */
  private Entity base;
  /**
   * Bundle chosen in the combo box, written back by the ValuePopulator when the form is posted.
   * showDlg resets it to null, so save rejects the dialog until a new choice arrives.
   */
  private Entity selected;
  /**
   * Candidate bundles; getfromBundleData queries this set again, sorted by name, on every Load
   * request from the combo box.
   */
  private Iterable<Entity> availableBundles;
  /**
   * Optional callback that receives performAction's result after a successful save; the
   * three-argument showDlg sets it to null, so save then skips it.
   */
  private _FunctionTypes._void_P1_E0<? super Entity> onSubmit;
  /**
   * Action applied as (base, selected) on save; its returned entity is what onSubmit receives.
   */
  private _FunctionTypes._return_P2_E0<? extends Entity, ? super Entity, ? super Entity> performAction;
  /**
   * Computed once per showDlg from whether availableBundles is empty. renderTemplate reads it to
   * choose between the combo box with an OK button and a plain "no suitable bundle" message.
   */
  private boolean hasAvailableBundles;

  public SelectBundle_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public SelectBundle_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public SelectBundle_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public SelectBundle_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public SelectBundle_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    // Standalone instance bound to the default template name "SelectBundle".
    super(null, null, "SelectBundle", templateParameters);
  }

  public SelectBundle_HtmlTemplateComponent() {
    super(null, null, "SelectBundle");
  }

  protected void initEventHandlers() {
    // The title-bar close link and the Cancel button both route to close(), so dismissing the
    // dialog always reverts unsaved changes in the transient session.
    addEventHandler(new TemplateEventHandler(getWidget("close").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        SelectBundle_HtmlTemplateComponent.this.close();
      }
    }));
    addEventHandler(new TemplateEventHandler(getWidget("cancel").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        SelectBundle_HtmlTemplateComponent.this.close();
      }
    }));
    addEventHandler(new TemplateEventHandler(getWidget("save").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        SelectBundle_HtmlTemplateComponent.this.save();
      }
    }));
    // The combo box's Load event sends prefix and skip. The returned script is sent back as an
    // eval response, so the browser runs it and fills the list.
    addEventHandler(new TemplateEventHandler(getWidget("fromBundle").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        String data = SelectBundle_HtmlTemplateComponent.this.getfromBundleData((String) ControllerOperations.getEventParameter("prefix", String.class), (Integer) ControllerOperations.getEventParameter("skip", Integer.class));
        SelectBundle_HtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(data));
      }
    }));
    // These event paths let client-side code call close and save directly, with the same effect as
    // clicking the matching widgets.
    addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_close")) {
      @Override
      public void handle() {
        SelectBundle_HtmlTemplateComponent.this.close();
      }
    });
    addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_save")) {
      @Override
      public void handle() {
        SelectBundle_HtmlTemplateComponent.this.save();
      }
    });
  }

  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The element id is derived from the full labeled name of editDialog; it is reused as the
    // refresh target so a later refresh replaces exactly this dialog element.
    String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editDialog")});
    setRefreshElementId(id);
    // When the framework renders the component in hidden form, that output replaces the whole
    // dialog and nothing below is written.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("editDialog"));
    builderContext.append("\"");
    // addTemplateParamAttributes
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
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("getFocus"));
    builderContext.append("\"");
    // addTemplateParamAttributes
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("getFocus")})));
    builderContext.append("\"");
    // Empty anchor that gives the dialog a focusable element at its top.
    builderContext.append(" class=\"jt-dialod-focus\"");
    builderContext.append(" href=\"javascript:void(0)\"></a>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("close"));
    builderContext.append("\"");
    // addTemplateParamAttributes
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
    
    // The localizer writes the translated title straight into the builder context rather than
    // returning a string.
    Localizer localizer = (Localizer) ServiceLocator.getBean("localizer");
    localizer.localizedMsgForTemplateContent("SelectBundle.Select_bundle", builderContext, new Object[0]);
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
    // With no candidates the combo box is left out, so the form posts no fromBundle value and
    // selected stays null.
    if (hasAvailableBundles) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-top\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<label");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("fromBundleLabel"));
      builderContext.append("\"");
      // addTemplateParamAttributes
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("fromBundleLabel")})));
      builderContext.append("\"");
      builderContext.append(" for=\"");
      builderContext.append(ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("fromBundle")}));
      builderContext.append("\">");
      
      localizer = (Localizer) ServiceLocator.getBean("localizer");
      localizer.localizedMsgForTemplateContent("SelectBundle.Select_Bundle", builderContext, new Object[0]);
      builderContext.append("</label>");
      builderContext.appendNewLine();
      // Input Value
      Entity value = (Entity) builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(selected, new ValuePopulator() {
        public void populate(BoundValue bv, ITemplateComponentProvider builderContext) {
          BoundValue<Entity> boundValue = bv;
          SelectBundle_HtmlTemplateComponent.this.selected = (Entity) boundValue.getParameterValue(Entity.class);
        }
      }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("fromBundle"), true, new Object[0]), false);
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("fromBundle"));
      builderContext.append("\"");
      // addTemplateParamAttributes
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("fromBundle")})));
      builderContext.append("\"");
      // _valueId and the inner input's valueId carry the same converted identifier of the current
      // value, so the client-side combo knows which item is selected.
      builderContext.append(" class=\"combobox\" _valueId=\"");
      builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value)));
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<div class=\"inputWrapper\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<input name=\"");
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("fromBundle"), new Object[0])));
      builderContext.append("\" autocomplete=\"off\" class=\"");
      // Marks the input as empty when no bundle is chosen, so the client can show placeholder
      // styling.
      if (EntityOperations.equals(value, null)) {
        builderContext.append("empty");
      }
      builderContext.append("\" value=\"");
      // Displays the bundle's name property, or an empty string when nothing is selected, escaped
      // for the HTML attribute.
      builderContext.append(HtmlStringUtil.html((EntityOperations.equals(value, null) ? "" : new _FunctionTypes._return_P1_E0<String, Entity>() {
        public String invoke(Entity bundle) {
          return (String) PrimitiveAssociationSemantics.get(bundle, "name", String.class, null);
        }
      }.invoke(value))));
      builderContext.append("\" valueId=\"");
      builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value)));
      builderContext.append("\"/>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<a class=\"arrow\">&nbsp;</a>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    } else {
      
      localizer = (Localizer) ServiceLocator.getBean("localizer");
      localizer.localizedMsgForTemplateContent("SelectBundle.There_is_no_suitable_bundle", builderContext, new Object[0]);
    }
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
    // OK is offered only when a bundle can be picked. Cancel below is always rendered, so the
    // dialog can be dismissed even when it is empty.
    if (hasAvailableBundles) {
      builderContext.appendIndent();
      builderContext.append("<button");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("save"));
      builderContext.append("\"");
      // addTemplateParamAttributes
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("save")})));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-button ring-btn ring-btn_blue\"");
      builderContext.append(">");
      
      localizer = (Localizer) ServiceLocator.getBean("localizer");
      builderContext.append(HtmlStringUtil.html(localizer.localizedMsg("General.OK", new Object[0])));
      builderContext.append("</button>");
      builderContext.appendNewLine();
    }
    builderContext.appendIndent();
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("cancel"));
    builderContext.append("\"");
    // addTemplateParamAttributes
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("cancel")})));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button ring-btn\"");
    builderContext.append(">");
    
    localizer = (Localizer) ServiceLocator.getBean("localizer");
    builderContext.append(HtmlStringUtil.html(localizer.localizedMsg("General.Cancel", new Object[0])));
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
   * State is assigned before the load and refresh commands because rendering reads
   * hasAvailableBundles and selected. The commands are queued in order: load the template, refresh
   * its markup, show the dialog, then focus the combo box.
   */
  public void showDlg(final Entity toBundle, Iterable<Entity> bundles, _FunctionTypes._void_P1_E0<? super Entity> onSubmit, _FunctionTypes._return_P2_E0<? extends Entity, ? super Entity, ? super Entity> performAction) {
    this.onSubmit = onSubmit;
    base = toBundle;
    selected = null;
    availableBundles = bundles;
    // For example, passing an empty query gives false here, so the dialog shows the "no suitable
    // bundle" text and only a Cancel button.
    hasAvailableBundles = !(QueryOperations.isEmpty(availableBundles));
    this.performAction = performAction;
    Widget.addCommandResponseSafe(this, HtmlTemplate.load(this));
    Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
    Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("editDialog")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("editDialog")).getWidgetId(), true));
    Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("fromBundle")), HtmlComboBoxComponent.focus(getWidget(ParameterUtil.getParameterString("fromBundle")).getWidgetId()));
  }

  /**
   * Variant without a submit callback: save still runs performAction and flushes, but the result
   * goes nowhere.
   */
  public void showDlg(final Entity toBundle, Iterable<Entity> bundles, _FunctionTypes._return_P2_E0<? extends Entity, ? super Entity, ? super Entity> performAction) {
    this.onSubmit = null;
    base = toBundle;
    selected = null;
    availableBundles = bundles;
    hasAvailableBundles = !(QueryOperations.isEmpty(availableBundles));
    this.performAction = performAction;
    Widget.addCommandResponseSafe(this, HtmlTemplate.load(this));
    Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
    Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("editDialog")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("editDialog")).getWidgetId(), true));
    Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("fromBundle")), HtmlComboBoxComponent.focus(getWidget(ParameterUtil.getParameterString("fromBundle")).getWidgetId()));
  }

  /**
   * Reverting the current transient session throws away every uncommitted change in it, not only
   * those made in this dialog; then the dialog is hidden.
   */
  public void close() {
    DnqUtils.getCurrentTransientSession().revert();
    hide();
  }

  /**
   * Without a selection the combo box is highlighted with a localized "Required" message and the
   * dialog stays open; nothing is invoked or flushed.
   */
  public void save() {
    if (EntityOperations.equals(selected, null)) {
      Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("fromBundle")), HtmlComboBoxComponent.highlight(getWidget(ParameterUtil.getParameterString("fromBundle")).getWidgetId(), ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("SelectBundle_TemplateController.Required", new Object[0])));
      return;
    }
    // The action runs first and the flush then persists its changes. The dialog is hidden before
    // onSubmit runs, so the callback sees it already closed.
    Entity result = performAction.invoke(base, selected);
    DnqUtils.getCurrentTransientSession().flush();
    hide();
    if (onSubmit != null) {
      onSubmit.invoke(result);
    }
  }

  /**
   * Hides the dialog widget first and then unloads the template, the reverse of the order used by
   * showDlg.
   */
  public void hide() {
    Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("editDialog")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("editDialog")).getWidgetId(), false));
    Widget.addCommandResponseSafe(this, HtmlTemplate.unload(this));
  }

  /**
   * Builds the script that fills the combo box. The candidates are sorted by name ascending, each
   * one is emitted as {text, id, empty: false}, and the script then calls update on the
   * client-side fromBundle widget with that array.
   */
  public String getfromBundleData(String prefix, Integer skip) {
    Iterable<Entity> records = QueryOperations.query(availableBundles, "Bundle", new SortByProperty(null, "name", true));
    boolean remote = false;
    int step = 20;
    // Mutable wrappers are needed because the anonymous builder below reads and updates these
    // counters.
    Wrappers._int size = new Wrappers._int();
    Wrappers._int to = new Wrappers._int();
    Wrappers._int from = new Wrappers._int();
    Wrappers._boolean exactSize = new Wrappers._boolean(false);
    // to starts at the full size and from at zero, so one response holds the whole list, with no
    // paging.
    size.value = QueryOperations.getSize(records);
    to.value = size.value;
    from.value = 0;
    String data = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(final TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.appendIndent();
        builderContext.append("var a = [");
        boolean first = true;
        // Item text is the bundle's name property, the same value the input shows for the selected
        // bundle.
        _FunctionTypes._return_P1_E0<? extends String, ? super Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
          public String invoke(Entity bundle) {
            return (String) PrimitiveAssociationSemantics.get(bundle, "name", String.class, null);
          }
        };
        int count = 0;
        // Skips from items (zero here) and then emits at most to items; for example, with 3
        // bundles the loop runs 3 times.
        Iterator<Entity> iter = Sequence.fromIterable(QueryOperations.skip(records, from.value)).iterator();
        while (iter.hasNext() && count < to.value) {
          count++;
          Entity r = iter.next();
          // A comma is written before every item except the first, so the array literal stays
          // valid; an empty set yields "var a = [];".
          if (!(first)) {
            builderContext.append(",");
          } else {
            first = false;
          }
          builderContext.append("{text: \"");
          // Both text and id pass through JsStringUtil.stringLiteral, so quotes and backslashes in
          // bundle names cannot break the generated string literal.
          builderContext.append(JsStringUtil.stringLiteral(renderer.invoke(r)));
          builderContext.append("\", id: \"");
          builderContext.append(JsStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(r)));
          builderContext.append("\", empty: false}");
        }
        // If items remain, size is capped at to. Otherwise the exact count is known: with 3
        // bundles, from 0 and count 3, size and to become 3 and exactSize is true.
        if (iter.hasNext()) {
          size.value = to.value;
        } else {
          size.value = from.value + count;
          to.value = size.value;
          exactSize.value = true;
        }
        builderContext.append("];");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        // Looks up the global client object for this component's fromBundle widget and passes it
        // the array built above.
        builderContext.append("cr.findGlobal(\"");
        builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "fromBundle"))));
        builderContext.append("\", []).update(a)");
        builderContext.append(";");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
      }
    }, false, this);
    return data;
  }
}
