/*
 * Renders an administrator page for text index settings and handles its two actions. The handler
 * in beforeRenderHandler loads the shared "textIndexSettings" entity into tis. renderTemplate
 * emits a panel that shows each stemming checkbox as checked from a boolean property of that
 * entity, and it registers populators that write submitted values back onto the same entity. Apply
 * flushes the transient session, re-initialises the text index manager from the settings and
 * starts a reindex. Revert discards the unsaved session changes and re-renders. renderTemplate
 * reads tis, so it depends on the before-render handler having run first, and doBuildComponentTree
 * repeats its child-component setup without producing HTML.
 */
package jetbrains.charisma.maintenance;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.main.ConfigurationUtil;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.database.exceptions.EntityFieldHandler;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.textindex.TextIndexManagerBase;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.BoundValue;
import jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider;
import jetbrains.mps.webr.runtime.templateComponent.InputUtil;
import jetbrains.mps.webr.runtime.templateComponent.InputValue;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.ValuePopulator;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.CentralManager;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Template component for the "TextIndex" page; it keeps no state besides tis, and all markup,
 * bindings and actions are defined in the methods below.
 */
public class TextIndex_RootHtmlTemplateComponent extends TemplateComponent {
  /**
   * Settings entity that every checkbox binding reads and every populator writes; it is reassigned
   * from the service locator on each before-render pass and is null until that handler has run.
   */
  private Entity tis;

  /**
   * Constructs the component as a child of an existing component, so there is no action controller
   * of its own; the name and parameters are passed through to TemplateComponent unchanged.
   */
  public TextIndex_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public TextIndex_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  /**
   * Constructs a root component that belongs to an action controller, with no parent; in this case
   * initTemplateParameters starts from an empty map instead of the superclass's parameters.
   */
  public TextIndex_RootHtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public TextIndex_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * When no name is given, the template name defaults to "TextIndex", the same prefix used by
   * every localisation key on this page.
   */
  public TextIndex_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "TextIndex", templateParameters);
  }

  /**
   * Parameterless root form: no controller, no parent, template name "TextIndex", and parameters
   * left to the superclass.
   */
  public TextIndex_RootHtmlTemplateComponent() {
    super(null, null, "TextIndex");
  }

  /**
   * Registers three hooks: the before-render loader for tis, the click handler of the "revert"
   * widget, and the "methodCall_apply" event that calls apply(); the renderer and the populators
   * depend on all of them.
   */
  protected void initEventHandlers() {
    // Runs before rendering and looks up the settings bean again each time, so the checkbox states
    // and populator targets always refer to the entity the locator currently returns, not to one
    // cached from an earlier request.
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        TextIndex_RootHtmlTemplateComponent.this.tis = (Entity)ServiceLocator.getBean("textIndexSettings");
      }
    };
    // The click event name is taken from the widget named "revert", which is the ref name given to
    // the Revert button in renderTemplate; if that ref name changes, getWidget no longer finds the
    // button this handler expects.
    addEventHandler(new TemplateEventHandler(getWidget("revert").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Reverting the current transient session drops every uncommitted change, including the
        // stem flags the populators wrote onto tis during this request, so the entity goes back to
        // its stored values.
        DnqUtils.getCurrentTransientSession().revert();
        // The refresh is queued only after the revert, so the re-render reads the reverted values;
        // if the order were reversed, the page would still show the discarded checkbox states.
        Widget.addCommandResponseSafe(TextIndex_RootHtmlTemplateComponent.this, HtmlTemplate.refresh(TextIndex_RootHtmlTemplateComponent.this));
      }
    }));
    // Connects the event path "methodCall_apply" to apply(); handle() takes no arguments, so apply
    // works only on tis and on beans it looks up itself.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_apply")) {
      public void handle() {
        TextIndex_RootHtmlTemplateComponent.this.apply();
      }
    });
  }

  /**
   * Puts a "title" entry into the layout parameters, formatted from the localised
   * "Text_Index_Settings_|_{0}" message. The application name fills {0} and is HTML-escaped first,
   * so a name such as "A&B" is inserted as "A&amp;B".
   */
  public void fillLayoutParameters(final Map<String, Object> templateParameters, final TBuilderContext builderContext) {
    MapSequence.<String, Object>fromMap(templateParameters).put("title", ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("TextIndex.Text_Index_Settings_|_{0}", builderContext, HtmlStringUtil.html(((CentralManager)ServiceLocator.getBean("centralManager")).getApplicationName())));
  }

  /**
   * The page is available only when the current resident, loaded as a persistent "User" and cast
   * to UserImpl, holds Permission.ADMIN_APP; the same resident is also passed as the second
   * argument of hasPermission.
   */
  public boolean doHasAccess(final TBuilderContext builderContext) {
    return ((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.ADMIN_APP, CurrentUserResidence.getResident());
  }

  /**
   * Writes the whole panel: a title, an optional refreshable child, a two-column grid of stemming
   * checkboxes and the Apply/Revert buttons. Indentation is tracked by paired
   * increaseIndent/decreaseIndent calls, and every increase made here is undone before the method
   * returns.
   */
  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The element id comes from the "id" parameter, with the full labeled input name of
    // "textIndex" as the fallback; it identifies this panel both for hidden rendering and for
    // later refreshes.
    final String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("textIndex"));
    // The refresh target is registered before the hidden-render check, so even a hidden render
    // records which element a refresh replaces; when tryRenderHidden returns true, no markup below
    // is written.
    setRefreshElementId(id);if (tryRenderHidden(rootMap, builderContext, id)) return;
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    // The "cn" attribute carries the component ref path for "textIndex"; every widget on the page
    // gets a path of the same kind, and the buttons' paths are what the event handlers are tied
    // to.
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("textIndex"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // checkId decides the final id from the labeled input name, and the result is HTML-escaped
    // before it goes into the attribute, as it is for every id on this page.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("textIndex"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-title\">");
    ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("TextIndex.Text_Index_Settings", builderContext);
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The refreshable child block and its delimiter are written only when the instance is not
    // hosted; doBuildComponentTree tests the same condition, so the component tree and the
    // rendered markup agree on whether the child exists.
    if (!(ConfigurationUtil.isYoutrackHosted())) {
      // A new, empty parameter map is created on every render, so the child never keeps parameters
      // from an earlier pass, even when the child instance itself is reused.
      Map<String, Object> childTemplateParameters = new StringHashMap();
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "TextIndexRefreshable";
        // The child instance from the previous render is reused when there is one, which keeps its
        // internal state across refreshes; only its parameters are replaced. A new child is
        // created only on the first render or when the previous one is gone.
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new TextIndexRefreshable_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        // Without a current component there is nothing to attach to, so the child is created with
        // a null controller, parent and name and is never registered below.
        childTemplateComponent = new TextIndexRefreshable_HtmlTemplateComponent(null, null, null, childTemplateParameters);
      }
      // The ref name is set on both paths; doBuildComponentTree does not set it, so render-time
      // markup is what sees "TextIndexRefreshable" as the child's ref name.
      childTemplateComponent.setRefName("TextIndexRefreshable");
      TemplateComponent parentComponent = builderContext.getCurrentTemplateComponent();
      if (parentComponent != null) {
        // Registration uses the child's own template name, which on the reuse path is
        // "TextIndexRefreshable"; the next render's getOldChildTemplateComponent lookup finds the
        // child by this same name.
        parentComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      // The child writes its markup into the same builder at the current indent, so its HTML
      // appears inside panel-content just after the title.
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      builderContext.appendIndent();
      // The delimiter is inside the hosted check, so a hosted instance shows no empty separator
      // above the stemming section.
      builderContext.append("<div class=\"block-delimiter\"></div>");
      builderContext.appendNewLine();
    }
    ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("TextIndex.Stemmed_Languages", builderContext);
    // Wrapper for the stemming grid; the localised "Stemmed_Languages" heading written just before
    // it sits outside this wrapper, inside panel-content.
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"jt-panel stammed-languages\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-bl-wrapper\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // The west column holds eight checkboxes (English, French, Italian, Russian, Dutch, Swedish,
    // Norwegian, Greek) and the east column holds the other eight; each column is fixed at 20%
    // width.
    builderContext.append("<div class=\"jt-bl-west\" style=\"width: 20%\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-right\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // The English checkbox is rendered disabled, and its registered value is a constant
    // InputValue(true), not a BoundValue, so no populator writes an English flag to tis; because
    // browsers do not submit disabled controls, a post carries no value for it.
    builderContext.append("<input");
    builderContext.append(" name=\"");
    // The name attribute is built from the labeled input name "English" and escaped; the post
    // lookup in registerInputValue below uses the same labeled name, which is how a submitted
    // value reaches the registered input.
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("English"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("English"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("English"))));
    builderContext.append("\"");
    builderContext.append(" disabled=\"true\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"checkbox\"");
    // registerInputValue takes the model value, the posted parameter for this input name and a
    // false flag; its result, converted by InputUtil.toBoolean, decides whether " checked" is
    // written.
    if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(
      new InputValue(true),
      ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("English"), true),
      false
    ))) {
      builderContext.append(" checked=\"checked\"");
    }
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("EnglishLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("EnglishLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    // The label's "for" is taken from the "id" parameter of the "English" input name, so a click
    // on the label targets the checkbox in this same pair.
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("English")));
    // Language captions are written as literal text, in each language's own name, not through the
    // localizer; only headings and button labels are localised.
    builderContext.append("\">English</label>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-right\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("French"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("French"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("French"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"checkbox\"");
    // The initial state comes from the stemFrench property of tis read as a Boolean with a null
    // default; the BoundValue pairs that current value with the populator that writes the
    // submitted value back.
    if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(
      BoundValue.create(PrimitiveAssociationSemantics.get(tis, "stemFrench", Boolean.class, null), new ValuePopulator() {
        // Called when the posted form is bound: the submitted parameter is converted to a
        // primitive boolean and stored on tis, and a field binding records the entity id and
        // property name tied to this input.
        public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
          BoundValue<Boolean> typedValue = (BoundValue<Boolean>)boundValue;
          // The populator reads tis through the outer instance when it runs, not when it is
          // created, so it writes to whichever entity the most recent before-render pass loaded.
          PrimitiveAssociationSemantics.set(TextIndex_RootHtmlTemplateComponent.this.tis, "stemFrench", (Comparable)typedValue.getParameterValue(Boolean.TYPE), Boolean.class);
          // The property name appears three times per language (read, write, field binding), and
          // all three must match; otherwise a checkbox would show one property while saving
          // another.
          typedValue.addFieldBinding(EntityFieldHandler.create(TextIndex_RootHtmlTemplateComponent.this.tis.getId(), "stemFrench"));
        }
      }),
      ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("French"), true),
      false
    ))) {
      builderContext.append(" checked=\"checked\"");
    }
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("FrenchLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("FrenchLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("French")));
    builderContext.append("\">Français</label>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-right\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("Italian"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("Italian"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("Italian"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"checkbox\"");
    // Italian uses the same bind-render-label pattern as French, with stemItalian as the property
    // for read, write and field binding.
    if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(
      BoundValue.create(PrimitiveAssociationSemantics.get(tis, "stemItalian", Boolean.class, null), new ValuePopulator() {
        // Like every populator here, it changes only the in-memory entity in the transient
        // session; nothing is stored until apply() flushes the session, and Revert discards it.
        public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
          BoundValue<Boolean> typedValue = (BoundValue<Boolean>)boundValue;
          PrimitiveAssociationSemantics.set(TextIndex_RootHtmlTemplateComponent.this.tis, "stemItalian", (Comparable)typedValue.getParameterValue(Boolean.TYPE), Boolean.class);
          typedValue.addFieldBinding(EntityFieldHandler.create(TextIndex_RootHtmlTemplateComponent.this.tis.getId(), "stemItalian"));
        }
      }),
      ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("Italian"), true),
      false
    ))) {
      builderContext.append(" checked=\"checked\"");
    }
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("ItalianLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("ItalianLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("Italian")));
    builderContext.append("\">Italiano</label>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-right\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("Russian"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("Russian"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("Russian"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"checkbox\"");
    // Russian checkbox, bound to stemRussian; as for every bound language, a null stored value
    // (the read default) is passed into BoundValue unchanged and converted by InputUtil.toBoolean.
    if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(
      BoundValue.create(PrimitiveAssociationSemantics.get(tis, "stemRussian", Boolean.class, null), new ValuePopulator() {
        public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
          BoundValue<Boolean> typedValue = (BoundValue<Boolean>)boundValue;
          PrimitiveAssociationSemantics.set(TextIndex_RootHtmlTemplateComponent.this.tis, "stemRussian", (Comparable)typedValue.getParameterValue(Boolean.TYPE), Boolean.class);
          typedValue.addFieldBinding(EntityFieldHandler.create(TextIndex_RootHtmlTemplateComponent.this.tis.getId(), "stemRussian"));
        }
      }),
      ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("Russian"), true),
      false
    ))) {
      builderContext.append(" checked=\"checked\"");
    }
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("RussianLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("RussianLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("Russian")));
    // The Cyrillic caption is emitted as a literal, so the page encoding must keep these
    // characters; the same holds for the Greek and Arabic captions further down.
    builderContext.append("\">Русский</label>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-right\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("Dutch"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("Dutch"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("Dutch"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"checkbox\"");
    // Dutch checkbox, bound to stemDutch; the input name, ref path and id all come from "Dutch",
    // while the label uses "DutchLabel" as its own ref and id.
    if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(
      BoundValue.create(PrimitiveAssociationSemantics.get(tis, "stemDutch", Boolean.class, null), new ValuePopulator() {
        public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
          BoundValue<Boolean> typedValue = (BoundValue<Boolean>)boundValue;
          PrimitiveAssociationSemantics.set(TextIndex_RootHtmlTemplateComponent.this.tis, "stemDutch", (Comparable)typedValue.getParameterValue(Boolean.TYPE), Boolean.class);
          typedValue.addFieldBinding(EntityFieldHandler.create(TextIndex_RootHtmlTemplateComponent.this.tis.getId(), "stemDutch"));
        }
      }),
      ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("Dutch"), true),
      false
    ))) {
      builderContext.append(" checked=\"checked\"");
    }
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("DutchLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("DutchLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("Dutch")));
    builderContext.append("\">Nederlands</label>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-right\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("Swedish"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("Swedish"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("Swedish"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"checkbox\"");
    // Swedish checkbox, bound to stemSwedish; its populator follows the same convert-set-bind
    // order as the others, so the field binding is added only after the property has been set.
    if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(
      BoundValue.create(PrimitiveAssociationSemantics.get(tis, "stemSwedish", Boolean.class, null), new ValuePopulator() {
        public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
          BoundValue<Boolean> typedValue = (BoundValue<Boolean>)boundValue;
          PrimitiveAssociationSemantics.set(TextIndex_RootHtmlTemplateComponent.this.tis, "stemSwedish", (Comparable)typedValue.getParameterValue(Boolean.TYPE), Boolean.class);
          typedValue.addFieldBinding(EntityFieldHandler.create(TextIndex_RootHtmlTemplateComponent.this.tis.getId(), "stemSwedish"));
        }
      }),
      ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("Swedish"), true),
      false
    ))) {
      builderContext.append(" checked=\"checked\"");
    }
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("SwedishLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("SwedishLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("Swedish")));
    builderContext.append("\">Svenskt</label>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-right\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("Norwegian"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("Norwegian"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("Norwegian"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"checkbox\"");
    // Norwegian checkbox, bound to stemNorwegian; its markup and binding have the same structure
    // as every other bound language.
    if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(
      BoundValue.create(PrimitiveAssociationSemantics.get(tis, "stemNorwegian", Boolean.class, null), new ValuePopulator() {
        public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
          BoundValue<Boolean> typedValue = (BoundValue<Boolean>)boundValue;
          PrimitiveAssociationSemantics.set(TextIndex_RootHtmlTemplateComponent.this.tis, "stemNorwegian", (Comparable)typedValue.getParameterValue(Boolean.TYPE), Boolean.class);
          typedValue.addFieldBinding(EntityFieldHandler.create(TextIndex_RootHtmlTemplateComponent.this.tis.getId(), "stemNorwegian"));
        }
      }),
      ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("Norwegian"), true),
      false
    ))) {
      builderContext.append(" checked=\"checked\"");
    }
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("NorwegianLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("NorwegianLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("Norwegian")));
    builderContext.append("\">Norske</label>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-right\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("Greek"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("Greek"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("Greek"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"checkbox\"");
    // Greek checkbox, bound to stemGreek and the last item of the west column, which is closed a
    // few lines further down.
    if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(
      BoundValue.create(PrimitiveAssociationSemantics.get(tis, "stemGreek", Boolean.class, null), new ValuePopulator() {
        public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
          BoundValue<Boolean> typedValue = (BoundValue<Boolean>)boundValue;
          PrimitiveAssociationSemantics.set(TextIndex_RootHtmlTemplateComponent.this.tis, "stemGreek", (Comparable)typedValue.getParameterValue(Boolean.TYPE), Boolean.class);
          typedValue.addFieldBinding(EntityFieldHandler.create(TextIndex_RootHtmlTemplateComponent.this.tis.getId(), "stemGreek"));
        }
      }),
      ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("Greek"), true),
      false
    ))) {
      builderContext.append(" checked=\"checked\"");
    }
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("GreekLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("GreekLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("Greek")));
    builderContext.append("\">ελληνικά</label>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // Appending an empty string after the indent produces a line containing only indentation
    // before the west column's closing tag; it affects layout of the source text only, not the
    // elements.
    builderContext.append("");
    builderContext.appendNewLine();
    // This decrease matches the increase made after the west column opened; together with the
    // close below, the indent returns to the level of the jt-bl-wrapper contents before the east
    // column starts.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The east column mirrors the west: the same width and the same pair markup for German,
    // Spanish, Portuguese, Czech, Danish, Finnish, Latvian and Arabic.
    builderContext.append("<div class=\"jt-bl-east\" style=\"width: 20%\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-right\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("German"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("German"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("German"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"checkbox\"");
    // German checkbox, bound to stemGerman; as in the west column, the checked state depends only
    // on the registerInputValue result, not on tis directly.
    if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(
      BoundValue.create(PrimitiveAssociationSemantics.get(tis, "stemGerman", Boolean.class, null), new ValuePopulator() {
        public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
          BoundValue<Boolean> typedValue = (BoundValue<Boolean>)boundValue;
          PrimitiveAssociationSemantics.set(TextIndex_RootHtmlTemplateComponent.this.tis, "stemGerman", (Comparable)typedValue.getParameterValue(Boolean.TYPE), Boolean.class);
          typedValue.addFieldBinding(EntityFieldHandler.create(TextIndex_RootHtmlTemplateComponent.this.tis.getId(), "stemGerman"));
        }
      }),
      ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("German"), true),
      false
    ))) {
      builderContext.append(" checked=\"checked\"");
    }
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("GermanLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("GermanLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("German")));
    builderContext.append("\">Deutsch</label>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-right\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("Spanish"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("Spanish"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("Spanish"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"checkbox\"");
    // Spanish checkbox, bound to stemSpanish, with the same structure as the other bound
    // languages.
    if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(
      BoundValue.create(PrimitiveAssociationSemantics.get(tis, "stemSpanish", Boolean.class, null), new ValuePopulator() {
        public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
          BoundValue<Boolean> typedValue = (BoundValue<Boolean>)boundValue;
          PrimitiveAssociationSemantics.set(TextIndex_RootHtmlTemplateComponent.this.tis, "stemSpanish", (Comparable)typedValue.getParameterValue(Boolean.TYPE), Boolean.class);
          typedValue.addFieldBinding(EntityFieldHandler.create(TextIndex_RootHtmlTemplateComponent.this.tis.getId(), "stemSpanish"));
        }
      }),
      ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("Spanish"), true),
      false
    ))) {
      builderContext.append(" checked=\"checked\"");
    }
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("SpanishLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("SpanishLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("Spanish")));
    builderContext.append("\">Español</label>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-right\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("Portuguese"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("Portuguese"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("Portuguese"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"checkbox\"");
    // Portuguese checkbox, bound to stemPortuguese; the populator's cast to Comparable is how the
    // boolean is handed to PrimitiveAssociationSemantics.set, which takes the declared Boolean
    // class as its last argument.
    if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(
      BoundValue.create(PrimitiveAssociationSemantics.get(tis, "stemPortuguese", Boolean.class, null), new ValuePopulator() {
        public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
          BoundValue<Boolean> typedValue = (BoundValue<Boolean>)boundValue;
          PrimitiveAssociationSemantics.set(TextIndex_RootHtmlTemplateComponent.this.tis, "stemPortuguese", (Comparable)typedValue.getParameterValue(Boolean.TYPE), Boolean.class);
          typedValue.addFieldBinding(EntityFieldHandler.create(TextIndex_RootHtmlTemplateComponent.this.tis.getId(), "stemPortuguese"));
        }
      }),
      ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("Portuguese"), true),
      false
    ))) {
      builderContext.append(" checked=\"checked\"");
    }
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("PortugueseLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("PortugueseLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("Portuguese")));
    builderContext.append("\">Português</label>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-right\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("Czech"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("Czech"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("Czech"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"checkbox\"");
    // Czech checkbox, bound to stemCzech, with the same read, write and field-binding pattern.
    if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(
      BoundValue.create(PrimitiveAssociationSemantics.get(tis, "stemCzech", Boolean.class, null), new ValuePopulator() {
        public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
          BoundValue<Boolean> typedValue = (BoundValue<Boolean>)boundValue;
          PrimitiveAssociationSemantics.set(TextIndex_RootHtmlTemplateComponent.this.tis, "stemCzech", (Comparable)typedValue.getParameterValue(Boolean.TYPE), Boolean.class);
          typedValue.addFieldBinding(EntityFieldHandler.create(TextIndex_RootHtmlTemplateComponent.this.tis.getId(), "stemCzech"));
        }
      }),
      ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("Czech"), true),
      false
    ))) {
      builderContext.append(" checked=\"checked\"");
    }
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("CzechLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("CzechLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("Czech")));
    builderContext.append("\">Český</label>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-right\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("Danish"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("Danish"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("Danish"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"checkbox\"");
    // Danish checkbox, bound to stemDanish; as for every language, adding a new one means adding a
    // matching property to the settings entity and its own pair block here.
    if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(
      BoundValue.create(PrimitiveAssociationSemantics.get(tis, "stemDanish", Boolean.class, null), new ValuePopulator() {
        public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
          BoundValue<Boolean> typedValue = (BoundValue<Boolean>)boundValue;
          PrimitiveAssociationSemantics.set(TextIndex_RootHtmlTemplateComponent.this.tis, "stemDanish", (Comparable)typedValue.getParameterValue(Boolean.TYPE), Boolean.class);
          typedValue.addFieldBinding(EntityFieldHandler.create(TextIndex_RootHtmlTemplateComponent.this.tis.getId(), "stemDanish"));
        }
      }),
      ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("Danish"), true),
      false
    ))) {
      builderContext.append(" checked=\"checked\"");
    }
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("DanishLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("DanishLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("Danish")));
    builderContext.append("\">Dansk</label>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-right\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("Finnish"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("Finnish"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("Finnish"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"checkbox\"");
    // Finnish checkbox, bound to stemFinnish.
    if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(
      BoundValue.create(PrimitiveAssociationSemantics.get(tis, "stemFinnish", Boolean.class, null), new ValuePopulator() {
        public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
          BoundValue<Boolean> typedValue = (BoundValue<Boolean>)boundValue;
          PrimitiveAssociationSemantics.set(TextIndex_RootHtmlTemplateComponent.this.tis, "stemFinnish", (Comparable)typedValue.getParameterValue(Boolean.TYPE), Boolean.class);
          typedValue.addFieldBinding(EntityFieldHandler.create(TextIndex_RootHtmlTemplateComponent.this.tis.getId(), "stemFinnish"));
        }
      }),
      ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("Finnish"), true),
      false
    ))) {
      builderContext.append(" checked=\"checked\"");
    }
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("FinnishLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("FinnishLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("Finnish")));
    builderContext.append("\">Suomi</label>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-right\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("Latvian"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("Latvian"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("Latvian"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"checkbox\"");
    // Latvian checkbox, bound to stemLatvian.
    if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(
      BoundValue.create(PrimitiveAssociationSemantics.get(tis, "stemLatvian", Boolean.class, null), new ValuePopulator() {
        public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
          BoundValue<Boolean> typedValue = (BoundValue<Boolean>)boundValue;
          PrimitiveAssociationSemantics.set(TextIndex_RootHtmlTemplateComponent.this.tis, "stemLatvian", (Comparable)typedValue.getParameterValue(Boolean.TYPE), Boolean.class);
          typedValue.addFieldBinding(EntityFieldHandler.create(TextIndex_RootHtmlTemplateComponent.this.tis.getId(), "stemLatvian"));
        }
      }),
      ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("Latvian"), true),
      false
    ))) {
      builderContext.append(" checked=\"checked\"");
    }
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("LatvianLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("LatvianLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("Latvian")));
    builderContext.append("\">Latvijas</label>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-right\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("Arabic"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("Arabic"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("Arabic"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"checkbox\"");
    // Arabic checkbox, bound to stemArabic and the last item in the east column.
    if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(
      BoundValue.create(PrimitiveAssociationSemantics.get(tis, "stemArabic", Boolean.class, null), new ValuePopulator() {
        public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
          BoundValue<Boolean> typedValue = (BoundValue<Boolean>)boundValue;
          PrimitiveAssociationSemantics.set(TextIndex_RootHtmlTemplateComponent.this.tis, "stemArabic", (Comparable)typedValue.getParameterValue(Boolean.TYPE), Boolean.class);
          typedValue.addFieldBinding(EntityFieldHandler.create(TextIndex_RootHtmlTemplateComponent.this.tis.getId(), "stemArabic"));
        }
      }),
      ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("Arabic"), true),
      false
    ))) {
      builderContext.append(" checked=\"checked\"");
    }
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("ArabicLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("ArabicLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("Arabic")));
    builderContext.append("\">العربية</label>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // Three closings follow: the east column, the jt-bl-wrapper and the stemming panel; each
    // decrease matches one earlier increase, so the buttons line up with the stemming panel.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The button row sits below the stemming panel, inside panel-content; both buttons carry ref
    // paths and ids like the inputs.
    builderContext.append("<div class=\"jt-bl-south\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // The Apply button's ref is "apply"; its label is localised and written into the button body
    // between the opening and closing tags.
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("apply"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("apply"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button ring-btn ring-btn_blue\"");
    builderContext.append(">");
    ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("TextIndex.Apply", builderContext);
    builderContext.append("</button>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The Revert button's ref "revert" is the widget name initEventHandlers looks up, so this
    // button's click runs the revert-and-refresh handler.
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("revert"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("revert"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button ring-btn\"");
    builderContext.append(">");
    ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("TextIndex.Revert", builderContext);
    builderContext.append("</button>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // The remaining closings end panel-content and then the outer jt-panel; the last decrease
    // returns the indent to the level it had when renderTemplate began.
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
   * Builds the component tree without writing markup, using the same hosted check and the same
   * reuse of the old child. Unlike renderTemplate, it does not set the ref name and creates the
   * detached child through the single-argument constructor.
   */
  protected void doBuildComponentTree(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    if (!(ConfigurationUtil.isYoutrackHosted())) {
      Map<String, Object> childTemplateParameters = new StringHashMap();
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "TextIndexRefreshable";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        // A reused child receives the new, empty parameter map, so a tree rebuild resets its
        // parameters just as a render does.
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new TextIndexRefreshable_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        // Registration happens only when there is a current component, which is the only case in
        // which a parent exists to record the child under its template name.
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new TextIndexRefreshable_HtmlTemplateComponent(childTemplateParameters);
      }
      // Recurses into the child so its own subtree is built; with the hosted check false, this
      // component has no children at all.
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
  }

  /**
   * Persists the edited settings and rebuilds the index. The steps run in this order so that each
   * one reads what the previous one produced: the flush stores the values, initialisation reads
   * them, and the reindex uses the updated manager.
   */
  public void apply() {
    // Apply text index settings
    DnqUtils.getCurrentTransientSession().flush();
    // The settings are fetched from the locator again instead of using tis; both come from the
    // same "textIndexSettings" bean name, and it must be flushed first or the manager would be
    // initialised from unsaved values.
    TextIndexSettingsFactory.initTextIndexManager((Entity)ServiceLocator.getBean("textIndexSettings"));
    ((TextIndexManagerBase)ServiceLocator.getBean("textIndexManager")).reindex();
  }

  /**
   * With an action controller present, the component starts from a new, empty parameter map;
   * without one, the superclass supplies the parameters, so only controller-backed instances begin
   * with an empty map.
   */
  protected Map<String, Object> initTemplateParameters() {
    TemplateActionController action = templateActionController;
    if (action != null) {
      Map<String, Object> rootMap = new StringHashMap();
      return rootMap;
    } else {
      return super.initTemplateParameters();
    }
  }
}
