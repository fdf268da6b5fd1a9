/*
 * Renders the keyboard-shortcuts settings panel as indented HTML through a TBuilderContext: a
 * combobox that picks the current shortcut scheme, import and delete buttons, an export link, and
 * an embedded import-dialog child component registered as "iscd". The field currentId is the state
 * every part shares. onEnter loads it from SuppliedShortcuts, the combobox's bound value writes a
 * posted choice back into it, the updateChoice callback handed to the dialog sets it, and
 * deleteSelected reads it and then resets it. Event handlers answer with JavaScript eval
 * responses. The delete click asks the browser to confirm, then calls back the
 * methodCall_deleteSelected path, and the combobox Load event fetches its option list from
 * getavshcData. refresh re-renders the parent and fires a change event on the combobox.
 */
package jetbrains.charisma.smartui.shortcuts;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import jetbrains.charisma.main.YouTrackInit;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.htmlComponent.runtime.TypeConverterUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.AbstractWrapper;
import jetbrains.mps.webr.runtime.templateComponent.BoundValue;
import jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.ValuePopulator;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * Server-side template component for the shortcuts panel; one instance keeps currentId across the
 * events it handles.
 */
public class Shortcuts_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Id of the scheme shown as selected; when null the combobox input gets the "empty" class and a
   * blank text value.
   */
  private String currentId;
  /**
   * Constructors differ only in which of action controller, parent and template name they pass to
   * TemplateComponent; the missing ones go up as null.
   */
  public Shortcuts_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }
  public Shortcuts_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }
  public Shortcuts_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }
  public Shortcuts_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }
  /**
   * Forms without a template name use "Shortcuts".
   */
  public Shortcuts_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "Shortcuts", templateParameters);
  }
  public Shortcuts_HtmlTemplateComponent() {
    super(null, null, "Shortcuts");
  }
  /**
   * Registers four handlers: three keyed by a widget's event name (import click, delete click,
   * avshc Load) and one keyed by an event path that client script calls directly.
   */
  protected void initEventHandlers() {
    // Opens the import dialog by looking up the child component stored under "iscd", which
    // renderTemplate or doBuildComponentTree adds, and casting it to the dialog type.
    addEventHandler(new TemplateEventHandler(getWidget("import").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((ImportShortcutsDialog_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Shortcuts_HtmlTemplateComponent.this).get("iscd")).showDlg();
      }
    }));
    addEventHandler(new TemplateEventHandler(getWidget("delete").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // The default layout cannot be deleted: if currentId equals the default scheme's id
        // (null-safe, so a null currentId matches only a null default id), the response only shows
        // a localized system popup and nothing is removed.
        if (equalsNullSafe(currentId, PrimitiveAssociationSemantics.get(SuppliedShortcuts.getDefaults(), "id", String.class, null))) {
          Shortcuts_HtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            public void invoke(TBuilderContext builderContext) {
              builderContext.appendIndent();
              builderContext.appendIndent();
              builderContext.append("Webr.event.PopupMessage.SYSTEM.show(\"");
              builderContext.append(JsStringUtil.stringLiteral(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Shortcuts.Can_t_delete_default_layout", new Object[]{})));
              builderContext.append("\");");
              builderContext.appendNewLine();
              builderContext.appendNewLine();
            }
          }, false, Shortcuts_HtmlTemplateComponent.this)));
        } else {
          // The title is looked up before the script is built and held in a final local so the
          // anonymous builder can put it into the confirmation text.
          final String title = ShortcutsJSONImpl.getTitleById(currentId);
          Shortcuts_HtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            public void invoke(TBuilderContext builderContext) {
              builderContext.appendIndent();
              builderContext.appendIndent();
              builderContext.append("var text = \"");
              // The localized text, with the title as argument {0}, passes through
              // JsStringUtil.stringLiteral before going inside the double-quoted JavaScript
              // string.
              builderContext.append(JsStringUtil.stringLiteral(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Shortcuts.You_are_about_to_delete_layout_{0}_Continue", new Object[]{title})));
              builderContext.append("\";");
              builderContext.appendNewLine();
              builderContext.appendIndent();
              // Nothing is deleted on this request; the browser runs window.confirm, and only on
              // OK does the script below call the server again.
              builderContext.append("if (window.confirm(text)) {");
              builderContext.appendNewLine();
              builderContext.increaseIndent();
              builderContext.appendIndent();
              builderContext.append("Webr.Event.callMethod(\"");
              // Calls back the event path registered for methodCall_deleteSelected, with an empty
              // argument object, which runs deleteSelected on this component.
              builderContext.append(JsStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getEventPath("methodCall_deleteSelected")));
              builderContext.append("\", {});");
              builderContext.appendNewLine();
              builderContext.decreaseIndent();
              builderContext.appendIndent();
              builderContext.append("}");
              builderContext.appendNewLine();
              builderContext.appendNewLine();
              builderContext.appendNewLine();
            }
          }, false, Shortcuts_HtmlTemplateComponent.this)));
        }
      }
    }));
    // The combobox asks for its options through its Load event; the prefix and skip event
    // parameters go to getavshcData, and the script it returns is sent back to be evaluated.
    addEventHandler(new TemplateEventHandler(getWidget("avshc").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        final String data = Shortcuts_HtmlTemplateComponent.this.getavshcData((String) ControllerOperations.getEventParameter("prefix", String.class), (Integer) ControllerOperations.getEventParameter("skip", Integer.class));
        Shortcuts_HtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(data));
      }
    }));
    // Bound to an event path, not a widget event, so that the confirm script built by the delete
    // handler can reach it.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_deleteSelected")) {
      public void handle() {
        deleteSelected();
      }
    });
  }
  /**
   * Loads the selected scheme id from SuppliedShortcuts, so each entry starts from the stored
   * current scheme rather than a value left from before.
   */
  protected void onEnter() {
    currentId = SuppliedShortcuts.getCurrentShortcutsId();
  }
  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The wrapper div id is set as the refresh element before tryRenderHidden; if that call
    // returns true the method stops and writes none of the markup below.
    final String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("shortcuts")});
    this.setRefreshElementId(id);
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    // Each addressable element carries a cn attribute with its reference path and an id from
    // checkId; the same pattern repeats for avshcLabel, avshc, import, delete and export.
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("shortcuts"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("shortcuts")})));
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
    builderContext.append("<div");
    builderContext.append(" class=\"admin-settings-title\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Shortcuts.Keyboard_Shortcuts", builderContext, new Object[]{});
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
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("avshcLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("avshcLabel")})));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    // The label's for attribute points at the id of the avshc combobox rendered below.
    builderContext.append(ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("avshc")}));
    builderContext.append("\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Shortcuts.Current_scheme", builderContext, new Object[]{});
    builderContext.append("</label>");
    builderContext.appendNewLine();
    // Registers currentId as the bound value of the avshc input. The populator copies a posted
    // value back into currentId, and the returned value drives the _valueId, class, value and
    // valueId attributes written next.
    final String value = (String) (builderContext.getCurrentTemplateComponent().<String>registerInputValue(BoundValue.<String>create(currentId, new ValuePopulator() {
      public void populate(final BoundValue _bv, final ITemplateComponentProvider builderContext) {
        BoundValue<String> __bv = _bv;
        Shortcuts_HtmlTemplateComponent.this.currentId = __bv.<String>getParameterValue(String.class);
      }
    }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("avshc"), true, new Object[]{}), false));
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("avshc"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("avshc")})));
    builderContext.append("\"");
    builderContext.append(" class=\"combobox\" style=\"width: 340px\" _valueId=\"");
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
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("avshc"), new Object[]{})));
    builderContext.append("\" autocomplete=\"off\" class=\"");
    // The class attribute is always written; it holds "empty" for a null value and is an empty
    // string otherwise.
    if (value == null) {
      builderContext.append("empty");
    }
    builderContext.append("\" value=\"");
    // The visible text is the scheme title from ShortcutsJSONImpl.getTitleById, while valueId
    // keeps the raw id; a null value gives an empty text.
    builderContext.append(HtmlStringUtil.html(value == null ? "" : new _FunctionTypes._return_P1_E0<String, String>() {
      public String invoke(String it) {
        return ShortcutsJSONImpl.getTitleById(it);
      }
    }.invoke(value)));
    builderContext.append("\" valueId=\"");
    builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value)));
    builderContext.append("\"");
    builderContext.append("/>");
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
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-descr\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Shortcuts.You_can_also_add_and_use_your_own_custom_shortcuts_layout", builderContext, new Object[]{});
    builderContext.appendIndent();
    builderContext.append("  ");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<a target=\"_blank\" href=\"");
    // The help link is YouTrackInit.helpBaseUrl with the page name appended, HTML-escaped as an
    // attribute.
    builderContext.append(HtmlStringUtil.html(YouTrackInit.helpBaseUrl + "Customizing+Keyboard+Shortcuts"));
    builderContext.append("\"");
    builderContext.append(">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Shortcuts.Read_more", builderContext, new Object[]{});
    builderContext.append("</a>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("");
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
    builderContext.append("<div");
    builderContext.append(" class=\"jt-fieldset-data\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("import"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("import")})));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button ring-btn\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Shortcuts.Import_shortcuts", builderContext, new Object[]{});
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</button>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("&nbsp;");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("delete"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("delete")})));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button ring-btn\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Shortcuts.Delete_selected_shortcuts", builderContext, new Object[]{});
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</button>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("&nbsp;");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("export"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("export")})));
    builderContext.append("\"");
    builderContext.append(" class=\"smallText\"");
    builderContext.append(" href=\"");
    // The export link is a plain action URL for CustomShortcuts/export with no query parameters,
    // so the scheme id is not part of the link.
    builderContext.append(HtmlStringUtil.html(UrlUtil.getActionUrl("CustomShortcuts", "export", true, true, new QueryParameter[]{})));
    builderContext.append("\"");
    builderContext.append(">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Shortcuts.Export_selected_shortcuts", builderContext, new Object[]{});
    builderContext.append("</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // Parameters for the import dialog: refreshParent is a closure that refreshes this panel, and
    // updateChoice is a closure that sets currentId, so the dialog can change the selection and
    // redraw the panel.
    final Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
    childTemplateParameters.put("refreshParent", ((Shortcuts_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getRefresh());
    childTemplateParameters.put("updateChoice", ((Shortcuts_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).updateChoice());
    TemplateComponent childTemplateComponent;
    final TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      String childTemplateName = "iscd";
      // An existing child from the previous build is reused and only gets the new parameters; a
      // new dialog is created only when none exists.
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent == null) {
        childTemplateComponent = new ImportShortcutsDialog_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      } else {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    } else {
      // With no current component, the dialog is created detached, with null controller, parent
      // and template name.
      childTemplateComponent = new ImportShortcutsDialog_HtmlTemplateComponent(null, null, null, childTemplateParameters);
    }
    // The child is named "iscd" and added to the current component under its template name; the
    // import click handler finds it by that key.
    childTemplateComponent.setRefName("iscd");
    final TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent1 != null) {
      currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    new AbstractWrapper(childTemplateComponent) {
      public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
        return false;
      }
    };
    // The dialog's markup is written inside the fieldset, before the closing fieldset and div tags
    // below.
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</fieldset>");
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
   * Builds the child tree without writing markup. It sets up the same "iscd" dialog with the same
   * two parameters, but adds it to the parent inside the non-null branch, does not call
   * setRefName, and in the detached case uses the parameters-only constructor.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    final Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
    childTemplateParameters.put("refreshParent", ((Shortcuts_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getRefresh());
    childTemplateParameters.put("updateChoice", ((Shortcuts_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).updateChoice());
    TemplateComponent childTemplateComponent;
    final TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      String childTemplateName = "iscd";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new ImportShortcutsDialog_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      childTemplateComponent = new ImportShortcutsDialog_HtmlTemplateComponent(childTemplateParameters);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
  }
  /**
   * Returns a new closure on each call; invoking it runs refresh on this instance, which is how
   * the dialog's refreshParent reaches back here.
   */
  public _FunctionTypes._void_P0_E0 getRefresh() {
    return new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        refresh();
      }
    };
  }
  /**
   * The returned closure only assigns currentId; it does not refresh, so the caller has to trigger
   * a redraw separately, for example through refreshParent.
   */
  public _FunctionTypes._void_P1_E0<? super String> updateChoice() {
    return new _FunctionTypes._void_P1_E0<String>() {
      public void invoke(String id) {
        currentId = id;
      }
    };
  }
  /**
   * Deletes the scheme in currentId and flushes the current transient session, then resets
   * currentId to the default scheme's id and refreshes. Because the flush comes first, the panel
   * is redrawn after the deletion is flushed.
   */
  public void deleteSelected() {
    try {
      SuppliedShortcuts.delete(currentId);
      DnqUtils.getCurrentTransientSession().flush();
      currentId = PrimitiveAssociationSemantics.get(SuppliedShortcuts.getDefaults(), "id", String.class, null);
      refresh();
    } catch (final IOException ioe) {
      this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(final TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.appendIndent();
          builderContext.append("Webr.event.PopupMessage.ERROR.show(\"");
          builderContext.append(JsStringUtil.stringLiteral(ioe.getLocalizedMessage()));
          builderContext.append("\");");
          builderContext.appendNewLine();
          builderContext.appendNewLine();
        }
      }, false, this)));
    }
  }
  /**
   * Queues two responses: a refresh of the parent component through Widget.addCommandResponseSafe,
   * then script that fires change.TrackerEvents on the avshc combobox found through cr.findGlobal.
   */
  public void refresh() {
    Widget.addCommandResponseSafe(this.getParentTemplateComponent(), HtmlTemplate.refresh(this.getParentTemplateComponent()));
    this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.appendIndent();
        builderContext.append("$(cr.findGlobal(\"");
        builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "avshc"))));
        builderContext.append("\", [])).trigger(\"change.TrackerEvents\");");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
      }
    }, false, this)));
  }
  /**
   * Builds a script that fills the combobox: an array a of {text, id, empty: false} objects (text
   * is the scheme title, id is the id converted by typeConvertManager), then a call to update(a)
   * on the avshc widget. For example, with three schemes the array has three objects separated by
   * two commas.
   */
  public String getavshcData(final String prefix, final Integer skip) {
    Iterable<String> records = SuppliedShortcuts.getAvailableShortcutsList();
    boolean remote = false;
    int step = 20;
    // These bounds sit in Wrappers holders so that the anonymous builder below can assign them.
    final Wrappers._int size = new Wrappers._int();
    final Wrappers._int to = new Wrappers._int();
    final Wrappers._int from = new Wrappers._int();
    final Wrappers._boolean exactSize = new Wrappers._boolean(false);
    // Counting walks the record sequence once, and the builder walks it again, so records is
    // iterated twice.
    size.value = Sequence.fromIterable(records).count();
    // With to set to the full count and from set to 0, the window covers every record: skip(0)
    // starts at the first one and the loop can take all size entries.
    to.value = size.value;
    from.value = 0;
    final String data = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.appendIndent();
        builderContext.append("var a = [");
        boolean first = true;
        _FunctionTypes._return_P1_E0<? extends String, ? super String> renderer = new _FunctionTypes._return_P1_E0<String, String>() {
          public String invoke(String it) {
            return ShortcutsJSONImpl.getTitleById(it);
          }
        };
        int count = 0;
        Iterator<String> iter = Sequence.fromIterable(records).skip(from.value).iterator();
        // Stops after to.value entries or when records run out; first makes sure a comma goes
        // before every entry except the first.
        while (iter.hasNext() && count < to.value) {
          count++;
          String r = iter.next();
          if (!(first)) {
            builderContext.append(",");
          } else {
            first = false;
          }
          builderContext.append("{text: \"");
          builderContext.append(JsStringUtil.stringLiteral(renderer.invoke(r)));
          builderContext.append("\", id: \"");
          builderContext.append(JsStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).<String>toString(r)));
          builderContext.append("\", empty: false}");
        }
        // Items left over mean the window was shorter than the list, so size is capped at to.
        // Otherwise size is exact: from + count, for example 0 + 3 = 3 for three schemes, and
        // exactSize is set.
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
        builderContext.append("cr.findGlobal(\"");
        builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "avshc"))));
        builderContext.append("\", []).update(a)");
        builderContext.append(";");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
      }
    }, false, this);
    return data;
  }
  /**
   * Null is equal only to null; otherwise the left value's equals decides, so a non-null left
   * compared with a null right gives whatever its equals returns for null.
   */
  private static boolean equalsNullSafe(Object left, Object right) {
    return (left != null ? left.equals(right) : left == right);
  }
}
