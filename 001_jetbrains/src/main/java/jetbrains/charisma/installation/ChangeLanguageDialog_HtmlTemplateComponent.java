/*
 * Renders and drives a modal dialog that lets the user pick the system language from the locales
 * the localizer supports, then applies the choice through the localization controller. Before each
 * render the current application locale is stored in initialLocale. renderTemplate then emits the
 * dialog markup and seeds the "selectLang" combobox from that value. The combobox gets its list by
 * firing a Load event, which getselectLangData answers with a JavaScript snippet that the client
 * evaluates. Submit runs save, which changes the locale only when the choice differs from
 * initialLocale, then close, then an optional "refreshParent" callback; cancel and closeDialog
 * only close.
 */
package jetbrains.charisma.installation;

import java.util.Iterator;
import java.util.Map;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.LocaleEntry;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.bl.HtmlDialog;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.htmlComponent.runtime.TypeConverterUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.InlineClassIdMap;
import jetbrains.mps.webr.runtime.templateComponent.InputValue;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.localization.main.LocalizationController;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Holds one piece of per-instance state, initialLocale, which is rewritten before every render and
 * later read by save as the baseline for detecting a change.
 */
public class ChangeLanguageDialog_HtmlTemplateComponent extends TemplateComponent {

  /**
   * The constructors differ only in which of action controller, parent component and template name
   * they receive; any of these not passed goes to the superclass as null.
   */
  public ChangeLanguageDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public ChangeLanguageDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public ChangeLanguageDialog_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public ChangeLanguageDialog_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Constructors that take no template name use "ChangeLanguageDialog" as the name.
   */
  public ChangeLanguageDialog_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "ChangeLanguageDialog", templateParameters);
  }

  public ChangeLanguageDialog_HtmlTemplateComponent() {
    super(null, null, "ChangeLanguageDialog");
  }

  /**
   * Registers one before-render hook and four click or load handlers, each looked up by the widget
   * name that renderTemplate writes into the matching element's ref path.
   */
  protected void initEventHandlers() {
    // Runs before renderTemplate so that initialLocale already holds the locale in effect when
    // registerInputValue reads it as the combobox's starting value.
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {

      public void invoke(TBuilderContext builderContext) {
        // Locale.toString yields forms such as "en" or "en_US", the same form getLocaleStrings
        // produces, so save can compare the two strings directly.
        ChangeLanguageDialog_HtmlTemplateComponent.this.initialLocale = ApplicationMetaDataImpl.getLocale().toString();
      }
    };
    // Order matters here: save reads the submitted combobox value before close queues the hide and
    // unload commands. The "refreshParent" template parameter is optional and is cast to a
    // no-argument function; it is invoked only when present, and it runs whether or not save
    // changed the locale.
    addEventHandler(new TemplateEventHandler(getWidget("submit").getEventName("click"), new _FunctionTypes._void_P0_E0() {

      public void invoke() {
        ChangeLanguageDialog_HtmlTemplateComponent.this.save();
        ChangeLanguageDialog_HtmlTemplateComponent.this.close();
        if ((_FunctionTypes._void_P0_E0)ChangeLanguageDialog_HtmlTemplateComponent.this.getTemplateParameters().get("refreshParent") != null) {
          (  (_FunctionTypes._void_P0_E0)ChangeLanguageDialog_HtmlTemplateComponent.this.getTemplateParameters().get("refreshParent")).invoke();
        }
      }
    }));
    addEventHandler(new TemplateEventHandler(getWidget("cancel").getEventName("click"), new _FunctionTypes._void_P0_E0() {

      public void invoke() {
        ChangeLanguageDialog_HtmlTemplateComponent.this.close();
      }
    }));
    addEventHandler(new TemplateEventHandler(getWidget("closeDialog").getEventName("click"), new _FunctionTypes._void_P0_E0() {

      public void invoke() {
        ChangeLanguageDialog_HtmlTemplateComponent.this.close();
      }
    }));
    // Answers the combobox's request for its items: the "prefix" and "skip" event parameters are
    // passed to getselectLangData, and the returned script goes back as an eval response so the
    // client runs it.
    addEventHandler(new TemplateEventHandler(getWidget("selectLang").getEventName("Load"), new _FunctionTypes._void_P0_E0() {

      public void invoke() {
        String data = ChangeLanguageDialog_HtmlTemplateComponent.this.getselectLangData(((String)ControllerOperations.getEventParameter("prefix", String.class)), ((Integer)ControllerOperations.getEventParameter("skip", Integer.class)));
        ChangeLanguageDialog_HtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(data));
      }
    }));
  }

  /**
   * Writes the dialog markup into builderContext. Every increaseIndent is paired with a
   * decreaseIndent before the matching closing tag, so adding or removing an element means keeping
   * those pairs balanced. Elements that carry a cn ref path and an id are the ones the event
   * handlers and showDlg/close address by name.
   */
  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The outer element's id is derived from the labeled input name "cld"; the same name is used
    // by showDlg and close to toggle the dialog's visibility.
    String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("cld")});
    // Records this id as the element to refresh, so later refreshes of the component replace this
    // outer div.
    setRefreshElementId(id);
    // When tryRenderHidden returns true, nothing further is written for this render.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("cld"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // checkId validates the computed id and the result is HTML-escaped before it is placed in the
    // attribute.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("cld")})));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel ");
    // The extra class name is looked up from InlineClassIdMap by a fixed key rather than written
    // literally.
    builderContext.append(InlineClassIdMap.getInstance().getId("ChangeLanguageDialog_kl5xsa_b1a0a0"));
    builderContext.append(" jt-dialog\"");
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
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("getFocus")})));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-dialod-focus\"");
    builderContext.append(" href=\"javascript:void(0)\"></a>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    // The close anchor; its click is bound to close in initEventHandlers.
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("closeDialog"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("closeDialog")})));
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
    ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("ChangeLanguageDialog.Change_language", builderContext, new Object[]{});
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
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("defaultNote"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("defaultNote")})));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<span class=\"warning-ico-high\"></span>");
    builderContext.appendNewLine();
    ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("ChangeLanguageDialog.You_are_about_to_switch_system_language_All_default_texts_including_but_not_limited_to_default_issue_fields_and_their_values_saved_searches_tags_notification_texts_etc_will_be_translated", builderContext, new Object[]{});
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<hr/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("selectLangLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectLangLabel")})));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    // The label's for attribute reuses the id parameter of the "selectLang" labeled input, the
    // same name used for the combobox element's id.
    builderContext.append(ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectLang")}));
    builderContext.append("\"");
    builderContext.append(">");
    ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("ChangeLanguageDialog.Select_language", builderContext, new Object[]{});
    builderContext.append("</label>");
    builderContext.appendNewLine();
    // Registers the combobox input with initialLocale as its initial value. The returned value is
    // a locale id string such as "de" or null, and it drives the _valueId attribute, the "empty"
    // class and the visible text below.
    String value = (String)builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue(initialLocale), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectLang"), true, new Object[]{}), false);
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("selectLang"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectLang")})));
    builderContext.append("\"");
    builderContext.append(" class=\"combobox\" _valueId=\"");
    // The raw locale id is escaped and placed in _valueId, while the visible text shows the
    // language's display name.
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
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectLang"), new Object[]{})));
    builderContext.append("\" autocomplete=\"off\" class=\"");
    // With no value the input gets the class "empty"; otherwise the class attribute is left blank.
    if (value == null) {
      builderContext.append("empty");
    }
    builderContext.append("\" value=\"");
    // A null value shows an empty string; otherwise the id is resolved through the localizer's
    // byLocaleId and its name is shown. For "de" that is whatever name the matching LocaleEntry
    // reports, escaped for HTML.
    builderContext.append(HtmlStringUtil.html((value == null ? "" : new _FunctionTypes._return_P1_E0<String,String>(){

      public String invoke(String itemId) {

        return ((Localizer)ServiceLocator.getBean("localizer")).byLocaleId(itemId).getName();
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
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // Button row aligned to the right; the OK and Dismiss buttons are bound to submit and cancel
    // in initEventHandlers.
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
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("submit"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("submit")})));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button ring-btn ring-btn_blue\"");
    builderContext.append(">");
    // The OK caption comes from localizedMsg as a string and is escaped here, unlike the other
    // texts, which the localizer writes into the builder itself.
    builderContext.append(HtmlStringUtil.html(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("General.OK", new Object[]{})));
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
    ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("ChangeLanguageDialog.Dismiss", builderContext, new Object[]{});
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
   * Locale string captured by the before-render hook; save compares the submitted value against it
   * to decide whether any change is needed.
   */
  private String initialLocale;
  private boolean runTranslationInSeparateThread;

  /**
   * Queues two commands in order: load this template, then make the "cld" widget visible; close
   * queues the reverse pair, hide and then unload.
   */
  public void showDlg() {
    Widget.addCommandResponseSafe(this, HtmlTemplate.load(this));
    Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("cld", new Object[]{})), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("cld", new Object[]{})).getWidgetId(), true));
  }

  private void close() {
    Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("cld", new Object[]{})), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("cld", new Object[]{})).getWidgetId(), false));
    Widget.addCommandResponseSafe(this, HtmlTemplate.unload(this));
  }

  /**
   * Reads the submitted "selectLang" value as a String and returns false without touching the
   * locale when it equals initialLocale. Both being null also counts as equal. Otherwise the id is
   * resolved to a LocaleEntry, its Locale is passed to changeLocale, and the method returns true.
   * For example, initialLocale "en" with "en" selected returns false, while "en" with "de"
   * selected switches the locale.
   */
  private boolean save() {
    String selectedLocale = (String)ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("selectLang", new Object[]{})).getWidgetId(), String.class);
    if (isEqualNullSafe(initialLocale, selectedLocale)) {
      return false;
    }
    ((LocalizationController)ServiceLocator.getBean("localizationController")).changeLocale(((Localizer)ServiceLocator.getBean("localizer")).byLocaleId(selectedLocale).getLocale());
    return true;
  }

  /**
   * Null-tolerant equality: (null, null) gives true, (null, "de") gives false, and ("de", null)
   * gives false because "de".equals(null) is false.
   */
  private static boolean isEqualNullSafe(Object left, Object right) {
    return left != null ? left.equals(right) : left == right;
  }

  /**
   * Maps each supported LocaleEntry to its Locale.toString form, so the combobox ids match both
   * initialLocale and what byLocaleId is later asked to resolve.
   */
  private Iterable<String> getLocaleStrings() {
    Iterable<LocaleEntry> locales = ((Localizer)ServiceLocator.getBean("localizer")).getSupportedLocales();
    return Sequence.fromIterable(locales).select(new ISelector<LocaleEntry, String>() {

      public String select(LocaleEntry it) {
        return it.getLocale().toString();
      }
    });
  }

  /**
   * Builds a script of the form var a = [{text: "...", id: "...", empty: false}, ...];
   * cr.findGlobal("<selectLang id>", []).update(a); that replaces the combobox's items on the
   * client. The list is produced from the full locale sequence starting at index 0.
   */
  public String getselectLangData(String prefix, Integer skip) {
    final Iterable<String> records = getLocaleStrings();
    final boolean remote = false;
    final int step = 20;
    final Wrappers._int size = new Wrappers._int();
    final Wrappers._int to = new Wrappers._int();
    final Wrappers._int from = new Wrappers._int();
    final Wrappers._boolean exactSize = new Wrappers._boolean(false);
    // size, to and from are set so that skip(0) starts at the first locale and the loop bound
    // count < to admits every record. With 5 supported locales, to is 5 and all 5 items are
    // emitted.
    size.value = Sequence.fromIterable(records).count();
    to.value = size.value;
    from.value = 0;
    String data = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {

      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.appendIndent();
        builderContext.append("var a = [");
        boolean first = true;
        // The same id-to-name mapping that renderTemplate uses for the input's visible text, so
        // the list and the selected value show identical names.
        _FunctionTypes._return_P1_E0<? extends String, ? super String> renderer = new _FunctionTypes._return_P1_E0<String,String>(){

          public String invoke(String itemId) {

            return ((Localizer)ServiceLocator.getBean("localizer")).byLocaleId(itemId).getName();
          }
        };
        int count = 0;
        Iterator<String> iter = Sequence.fromIterable(records).skip(from.value).iterator();
        while (iter.hasNext() && count < to.value) {
          count++;
          String r = iter.next();
          // The first flag puts a comma before every item except the first, keeping the array
          // literal valid, and an empty locale list yields "var a = [];".
          if (!first) {
            builderContext.append(",");
          } else {
            first = false;
          }
          builderContext.append("{text: \"");
          // stringLiteral escapes the text for use inside the surrounding double-quoted JavaScript
          // string literal.
          builderContext.append(JsStringUtil.stringLiteral(renderer.invoke(r)));
          builderContext.append("\", id: \"");
          builderContext.append(JsStringUtil.stringLiteral(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(r)));
          builderContext.append("\", empty: false}");
        }
        // If records remain after the loop, size is capped at to. Otherwise the exact total is
        // from plus count, which is 0 + 5 = 5 in the five-locale example, and exactSize is set.
        if (iter.hasNext()) {
          size.value = to.value;
        } else {
          size.value = from.value+count;
          to.value = size.value;
          exactSize.value = true;
        }
        builderContext.append("];");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("cr.findGlobal(\"");
        // The target combobox is found on the client by the escaped widget id of "selectLang", the
        // same element renderTemplate emitted.
        builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "selectLang"))));
        builderContext.append("\", []).update(a)");
        builderContext.append(";");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
      }
    }, false, this);
    return data;
  }
}
