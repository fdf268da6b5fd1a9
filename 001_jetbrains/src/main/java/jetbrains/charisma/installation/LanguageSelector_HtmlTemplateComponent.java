/*
 * Renders the system-language section of an admin settings page as a server-side HTML template
 * component and handles its client events. Before each render the current language name and a flag
 * CSS suffix are computed into fields. renderTemplate then writes either a translation-progress
 * block, when the LocalizationController reports a translation running, or the language display
 * with a change link, a message-reload button and a right-to-left checkbox. A nested
 * change-language dialog child named "cld" is created or reused both while rendering and while
 * building the component tree, and the "change" click handler reaches it by that name. A tick
 * handler polls translation state and answers with a refresh, a JavaScript text update or a full
 * window reload, using the stateIsHidden flag reset in onEnter so that a newly visible status
 * causes only one refresh.
 */
package jetbrains.charisma.installation;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.main.YouTrackInit;
import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.AbstractWrapper;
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
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.localization.main.LocalizationController;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Beans are looked up through ServiceLocator at each use and are not held in fields, so every
 * render and event handler reads the current localizer, localization controller and application
 * metadata.
 */
@SuppressWarnings("deprecation")
public class LanguageSelector_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Display name of the application metadata locale, filled by the before-render handler and
   * written HTML-escaped into the language label.
   */
  private String languageName;
  /**
   * Lower-cased country code of the localizer's locale, appended to "flag-" to form the flag icon
   * class.
   */
  private String cssPostfix;
  /**
   * Set to true on entry and before a tick-triggered window reload; cleared by the first tick that
   * sees a non-empty translation status, so that status causes only one refresh.
   */
  private boolean stateIsHidden;
  /**
   * Right-to-left flag shown by the checkbox; loaded from application metadata in onEnter and
   * overwritten with the posted checkbox value by the bound value's populator.
   */
  private boolean rtlEnabled;

  /**
   * The constructors differ only in which of action controller and parent they pass to
   * TemplateComponent, leaving the other null; the parameterless and map-only forms fix the
   * template name to "LanguageSelector".
   */
  public LanguageSelector_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public LanguageSelector_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public LanguageSelector_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public LanguageSelector_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public LanguageSelector_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "LanguageSelector", templateParameters);
  }

  public LanguageSelector_HtmlTemplateComponent() {
    super(null, null, "LanguageSelector");
  }

  @SuppressWarnings("unchecked")
  protected void initEventHandlers() {
    // Recomputed before every render so the label and flag follow locale changes made since the
    // last render. The locale id is Locale.toString of the application metadata locale, for
    // example de_DE. The flag suffix instead comes from the localizer's own locale, so a country
    // of DE gives the class flag-de.
    this.beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        LanguageSelector_HtmlTemplateComponent.this.languageName = ((Localizer)ServiceLocator.getBean("localizer")).byLocaleId(ApplicationMetaDataImpl.getLocale().toString()).getName();
        LanguageSelector_HtmlTemplateComponent.this.cssPostfix = ((Localizer)ServiceLocator.getBean("localizer")).getLocale().getCountry().toLowerCase();
      }
    };

    // Opens the dialog by looking up the child registered under "cld". The handler relies on
    // renderTemplate or doBuildComponentTree having already added that child to this component.
    this.addEventHandler(new TemplateEventHandler(this.getWidget("change").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((ChangeLanguageDialog_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(LanguageSelector_HtmlTemplateComponent.this).get("cld")).showDlg();
      }
    }));

    // Reloads the localizer's messages, then queues a window reload command so the page is
    // rendered again with the reloaded texts.
    this.addEventHandler(new TemplateEventHandler(this.getWidget("reloadMessages").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((Localizer)ServiceLocator.getBean("localizer")).reload();
        Widget.addCommandResponseSafe(LanguageSelector_HtmlTemplateComponent.this, (BaseHtmlTemplate.reloadWindow(LanguageSelector_HtmlTemplateComponent.this)));
      }
    }));

    // Polls the translation state: refreshes once a status or error appears, updates the status text while translating, reloads when done
    this.addEventHandler(new TemplateEventHandler(this.getWidget("translationStatusUpdater").getEventName("tick"), new _FunctionTypes._void_P0_E0() {
      // Branches are tested in order. Right after onEnter stateIsHidden is true, so the first tick
      // with a non-empty status refreshes once and clears the flag, and later ticks with a status
      // skip this branch. A non-empty error message causes a refresh. Otherwise, while a
      // translation runs, only the status text is pushed to the page. When none of these holds,
      // the flag is set back to true and the whole window reloads.
      public void invoke() {
        if (LanguageSelector_HtmlTemplateComponent.this.stateIsHidden && LanguageSelector_HtmlTemplateComponent.isNotEmpty_y1gwfc_a0a0a0a0b0a0a3a0(((LocalizationController)ServiceLocator.getBean("localizationController")).getTranslationStatus())) {
          LanguageSelector_HtmlTemplateComponent.this.stateIsHidden = false;
          Widget.addCommandResponseSafe(LanguageSelector_HtmlTemplateComponent.this, (HtmlTemplate.refresh(LanguageSelector_HtmlTemplateComponent.this)));
        } else if (LanguageSelector_HtmlTemplateComponent.isNotEmpty_y1gwfc_a0b0a0a1a0a0d0a(((LocalizationController)ServiceLocator.getBean("localizationController")).getTranslationErrorMessage())) {
          Widget.addCommandResponseSafe(LanguageSelector_HtmlTemplateComponent.this, (HtmlTemplate.refresh(LanguageSelector_HtmlTemplateComponent.this)));
        } else if (((LocalizationController)ServiceLocator.getBean("localizationController")).isTranslationInProgress()) {
          // Builds a one-off script of the form $(cr.findGlobal("id", [])).html("status") that
          // replaces the content of the progress-state span. The widget id and the status both
          // pass through JsStringUtil.stringLiteral before they are placed between the quotes. The
          // targeted span is written only when the status was non-empty at render time.
          LanguageSelector_HtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse((ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            public void invoke(TBuilderContext builderContext) {
              {
                builderContext.appendIndent();
                builderContext.appendIndent();
                builderContext.append("$(cr.findGlobal(\"");
                builderContext.append(JsStringUtil.stringLiteral(
                  Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "translationProgressState"))
                ));
                builderContext.append("\", [])).html(\"");
                builderContext.append(JsStringUtil.stringLiteral(
                  ((LocalizationController)ServiceLocator.getBean("localizationController")).getTranslationStatus()
                ));
                builderContext.append("\");");
                builderContext.appendNewLine();
                builderContext.appendNewLine();
              }
            }
          }, false, LanguageSelector_HtmlTemplateComponent.this))));
        } else {
          // Reached when no translation is reported in progress, no error message is set, and the
          // first branch did not apply. Setting the flag back to true before reloading means a
          // status seen after the reload refreshes once again.
          LanguageSelector_HtmlTemplateComponent.this.stateIsHidden = true;
          Widget.addCommandResponseSafe(LanguageSelector_HtmlTemplateComponent.this, (BaseHtmlTemplate.reloadWindow(LanguageSelector_HtmlTemplateComponent.this)));
        }
      }
    }));
  }

  /**
   * Fluent setter for the RTL flag; it returns this so that calls can be chained.
   */
  public LanguageSelector_HtmlTemplateComponent append$RtlEnabled(boolean v) {
    rtlEnabled = v;
    return this;
  }

  /**
   * Runs when the component is entered. It resets stateIsHidden so the poller's first visible
   * status refreshes, and reads rtlEnabled from the applicationMetaData entity's "rtlEnabled"
   * property through PrimitiveAssociationSemantics, unboxing the Boolean into the primitive field.
   */
  protected void onEnter() {
    stateIsHidden = true;
    rtlEnabled = (Boolean) PrimitiveAssociationSemantics.get(DnqUtils.cast((Entity) ServiceLocator.getBean("applicationMetaData"), "ApplicationMetaData"), "rtlEnabled", Boolean.class, null);
  }

  /**
   * Writes the markup into builderContext in document order and tracks indentation with paired
   * increaseIndent and decreaseIndent calls. Each opening block raises the indent and its closing
   * tag lowers it first, so any edit has to keep those pairs matched.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    {

      // The element id is built by ParameterUtil from the main widget's full labeled name.
      // Registering it as the refresh element id ties HtmlTemplate.refresh calls on this component
      // to this element.
      String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("main")});
      setRefreshElementId(id);

      // When tryRenderHidden reports true, the method returns before writing any markup of its
      // own.
      if (tryRenderHidden(rootMap, builderContext, id)) {
        return;
      }

      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" cn=\"");
      // The cn attribute holds the widget's reference path under the same name that
      // initEventHandlers passes to getWidget. Each interactive element below repeats this
      // pattern.
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("main"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", (new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("main")}))));
      builderContext.append("\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();

      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-fieldset-wrapper\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();

      builderContext.appendIndent();
      builderContext.append("<fieldset class=\"jt-fieldset\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();

      builderContext.appendIndent();
      builderContext.append("<label class=\"admin-settings-title\">");
      ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("LangageSelector.System_Language", builderContext, new Object[]{});
      builderContext.append("</label>");
      builderContext.appendNewLine();

      // The branch is chosen at render time. While a translation is in progress only the hidden
      // polling span and the progress text are written; otherwise the language controls are
      // written.
      if (((LocalizationController)ServiceLocator.getBean("localizationController")).isTranslationInProgress()) {

        builderContext.appendIndent();
        builderContext.append("<span");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("translationStatusUpdater"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", (new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("translationStatusUpdater")}))));
        builderContext.append("\"");
        // The interval value 1000 is converted to text by the typeConvertManager bean and
        // HTML-escaped. This span's ticks drive the translationStatusUpdater handler, and the span
        // exists in the page only while this branch was rendered.
        builderContext.append(" interval=\"");
        builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(Integer.valueOf(1000))));
        builderContext.append("\"");
        builderContext.append(" class=\"hidden\"");
        builderContext.append("></span>");
        builderContext.appendNewLine();

        builderContext.appendIndent();
        builderContext.append("<div>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();

        builderContext.appendIndent();
        builderContext.append("YouTrack translation is in progress.");
        builderContext.appendNewLine();

        // The "Current state" line and its span appear only for a non-null, non-empty status. The
        // tick handler's script update finds this span through its widget id.
        if (isNotEmpty_y1gwfc_a0a0d0j0a0a5a5a3a5a2a3(((LocalizationController)ServiceLocator.getBean("localizationController")).getTranslationStatus())) {

          builderContext.appendIndent();
          builderContext.append("<div>");
          builderContext.appendNewLine();
          builderContext.increaseIndent();

          builderContext.appendIndent();
          builderContext.append("Current state:");
          builderContext.appendNewLine();

          builderContext.appendIndent();
          builderContext.append("<span");
          builderContext.append(" cn=\"");
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("translationProgressState"));
          builderContext.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");
          builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", (new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("translationProgressState")}))));
          builderContext.append("\"");
          builderContext.append(">");
          // The initial status is HTML-escaped here; later values reach the span through the tick
          // handler's script.
          builderContext.append(HtmlStringUtil.html(((LocalizationController)ServiceLocator.getBean("localizationController")).getTranslationStatus()));
          builderContext.append("</span>");
          builderContext.appendNewLine();

          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</div>");
          builderContext.appendNewLine();
        }

        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
      } else {

        builderContext.appendIndent();
        builderContext.append("<div class=\"jt-fieldset-data jt-fieldset-pair jt-fs-pair-right\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();

        builderContext.appendIndent();
        builderContext.append("<label><span class=\"flag ");
        // For example, a cssPostfix of fr produces the class attribute "flag flag-fr".
        builderContext.append("flag-" + cssPostfix);
        builderContext.append("\"></span><span class=\"bold\">");
        // languageName was set by the before-render handler and is HTML-escaped before output.
        builderContext.append(HtmlStringUtil.html(((LanguageSelector_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).languageName));
        builderContext.append("</span><a");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("change"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", (new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("change")}))));
        builderContext.append("\"");
        builderContext.append(" class=\"small-edit-ico\"");
        builderContext.append(" href=\"javascript:void(0)\"></a></label>");
        builderContext.appendNewLine();

        builderContext.appendIndent();
        builderContext.append("<div class=\"jt-fieldset-descr\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("LangageSelector._You_can_also_add_and_use_your_own_custom_localisation_for_YouTrack_UI", builderContext, new Object[]{});

        builderContext.appendIndent();
        builderContext.append("<a target=\"_blank\" href=\"");
        // The link is YouTrackInit.helpBaseUrl with the page name appended directly, with no
        // separator added, then HTML-escaped for the href attribute.
        String translatingHelpUrl = YouTrackInit.helpBaseUrl + "Translating+YouTrack+UI";
        builderContext.append(HtmlStringUtil.html(translatingHelpUrl));
        builderContext.append("\">");
        ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("LangageSelector.Read_more", builderContext, new Object[]{});
        builderContext.append("</a>");
        builderContext.appendNewLine();

        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();

        // The error block appears only for a non-null, non-empty error message, which is
        // HTML-escaped inside it.
        if (isNotEmpty_y1gwfc_a0a0q0d0a0a0f0f0d0f0c0d(((LocalizationController)ServiceLocator.getBean("localizationController")).getTranslationErrorMessage())) {

          builderContext.appendIndent();
          builderContext.append("<div");
          builderContext.append(" class=\"change-lang-error\"");
          builderContext.append(">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();

          builderContext.appendIndent();
          builderContext.append(HtmlStringUtil.html(((LocalizationController)ServiceLocator.getBean("localizationController")).getTranslationErrorMessage()));
          builderContext.appendNewLine();

          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</div>");
          builderContext.appendNewLine();
        }

        builderContext.appendIndent();
        builderContext.append("<div class=\"reload-lang\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();

        builderContext.appendIndent();
        builderContext.append("<button");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("reloadMessages"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", (new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("reloadMessages")}))));
        builderContext.append("\"");
        builderContext.append(" class=\"jt-button ring-btn\"");
        builderContext.append(">");
        ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("LangageSelector.Reload_messages", builderContext, new Object[]{});
        builderContext.append("</button>");
        builderContext.appendNewLine();

        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();

        builderContext.appendIndent();
        builderContext.append("<input");
        builderContext.append(" name=\"");
        // The checkbox name comes from ParameterUtil.getParameterStringWithPostDirect for the
        // rtlEnabled input. The same input name is passed below when the bound value is
        // registered.
        builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("rtlEnabled"), new Object[]{})));
        builderContext.append("\"");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("rtlEnabled"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", (new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("rtlEnabled")}))));
        builderContext.append("\"");
        builderContext.append(" class=\"jt-input\"");
        builderContext.append(" type=\"checkbox\"");
        // registerInputValue binds the current rtlEnabled value to a ValuePopulator that writes a
        // posted value back into the field as a boolean. InputUtil.toBoolean of the value it
        // returns decides whether checked is written.
        if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(((LanguageSelector_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).rtlEnabled, new ValuePopulator() {
          public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
            {
              BoundValue<Boolean> __bv = (BoundValue<Boolean>)_bv;
              ((LanguageSelector_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).rtlEnabled = (Boolean) __bv.getParameterValue(boolean.class);
            }
          }
        }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("rtlEnabled"), true, new Object[]{}), false))) {
          builderContext.append(" checked=\"checked\"");
        }
        builderContext.append("/>");
        builderContext.appendNewLine();

        builderContext.appendIndent();
        builderContext.append("<label");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("rtlEnabledLabel"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", (new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("rtlEnabledLabel")}))));
        builderContext.append("\"");
        builderContext.append(" for=\"");
        // The for attribute points at the id that ParameterUtil gives for the rtlEnabled input,
        // which links the label to the checkbox.
        builderContext.append(ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("rtlEnabled")}));
        builderContext.append("\">");
        ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("LanguageSelector.RTL_support", builderContext, new Object[]{});
        builderContext.append("</label>");
        builderContext.appendNewLine();

        builderContext.appendIndent();
        builderContext.append("<div class=\"jt-fieldset-descr\">");
        ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("LanguageSelector.The_text_input_and_all_drop-down_lists_and_menus_will_be_aligned_right-to-left_{Read_more}", builderContext, new Object[]{new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            {
              builderContext.append("<a target=\"_blank\" href=\"");
              String rtlHelpUrl = YouTrackInit.helpBaseUrl + "Right-to-Left+Languages+Support";
              builderContext.append(HtmlStringUtil.html(rtlHelpUrl));
              builderContext.append("\">");
              ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("LanguageSelector.Read_more", builderContext, new Object[]{});
              builderContext.append("</a>");
            }
          }
        }});
        builderContext.append("</div>");
        builderContext.appendNewLine();

        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
      }

      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</fieldset>");
      builderContext.appendNewLine();

      builderContext.decreaseIndent();
      builderContext.appendIndent();
      // Closes the fieldset wrapper. The outer main div stays open until after the dialog child
      // has been rendered, so the dialog markup sits inside it.
      builderContext.append("</div>");
      builderContext.appendNewLine();

      builderContext.appendIndent();
      builderContext.append("");
      builderContext.appendNewLine();

      TemplateComponent childTemplateComponent;

      Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
      // The dialog receives this component's refresh closure as refreshParent, which gives it a
      // way to refresh the selector from its own handlers.
      childTemplateParameters.put("refreshParent", ((LanguageSelector_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getRefresh());

      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent != null) {
        String childTemplateName = "cld";
        // A child kept from the previous build is reused with fresh parameters and keeps its own
        // fields. Only a missing child is constructed, so "cld" stays the same object across
        // refreshes.
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new ChangeLanguageDialog_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        // With no current component, the dialog is built with no controller, no parent and no
        // template name.
        childTemplateComponent = new ChangeLanguageDialog_HtmlTemplateComponent(null, null, null, childTemplateParameters);
      }
      // The ref name and the registration under the child's template name are what the change
      // handler's lookup by "cld" depends on.
      childTemplateComponent.setRefName("cld");
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent1 != null) {
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      new AbstractWrapper(childTemplateComponent) {
        public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
          return false;
        }
      };
      // Renders the dialog into the same builder, inside the still-open main div that is closed
      // just after.
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);

      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
  }

  /**
   * Builds the component tree without writing markup. It creates or reuses the same "cld" dialog
   * child as renderTemplate and registers it before recursing into it with buildComponentTree.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    TemplateComponent childTemplateComponent;

    Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
    childTemplateParameters.put("refreshParent", ((LanguageSelector_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getRefresh());

    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      String childTemplateName = "cld";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new ChangeLanguageDialog_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      // With no current component, the map-only constructor gives the dialog its default template
      // name and no parent, and the dialog is not registered as a child.
      childTemplateComponent = new ChangeLanguageDialog_HtmlTemplateComponent(childTemplateParameters);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
  }

  /**
   * Returns a new closure on each call. Invoking it queues a refresh of this selector in the
   * response being built.
   */
  public _FunctionTypes._void_P0_E0 getRefresh() {
    return new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Widget.addCommandResponseSafe(LanguageSelector_HtmlTemplateComponent.this, (HtmlTemplate.refresh(LanguageSelector_HtmlTemplateComponent.this)));
      }
    };
  }

  /**
   * Null-tolerant getter: a null instance reads as false.
   */
  public static boolean get$RtlEnabled(LanguageSelector_HtmlTemplateComponent instance) {
    if (instance != null) {
      return instance.rtlEnabled;
    } else {
      return false;
    }
  }

  /**
   * Assigns v and returns it. A null instance changes nothing and returns false, which matches the
   * result of assigning false to a real instance.
   */
  public static boolean set$RtlEnabled(LanguageSelector_HtmlTemplateComponent instance, boolean v) {
    if (instance != null) {
      return instance.rtlEnabled = v;
    } else {
      return false;
    }
  }

  /**
   * All four isNotEmpty helpers have the same body. Each returns true only for a non-null string
   * of length at least one, so null and "" give false while " " gives true.
   */
  public static boolean isNotEmpty_y1gwfc_a0a0a0a0b0a0a3a0(String str) {
    return str != null && str.length() > 0;
  }

  public static boolean isNotEmpty_y1gwfc_a0b0a0a1a0a0d0a(String str) {
    return str != null && str.length() > 0;
  }

  public static boolean isNotEmpty_y1gwfc_a0a0d0j0a0a5a5a3a5a2a3(String str) {
    return str != null && str.length() > 0;
  }

  public static boolean isNotEmpty_y1gwfc_a0a0q0d0a0a0f0f0d0f0c0d(String str) {
    return str != null && str.length() > 0;
  }
}
