/*
 * Builds an administrator-only page for debugging issue search. The page has a "Run as" user
 * combobox, a "Context" folder combobox, text inputs for query, handle and page size, and five
 * checkboxes, with a nested SearchDebugResult component under the ref name "result". onEnter seeds
 * defaults, and renderTemplate emits the form HTML. While rendering, each input is bound to one of
 * the private fields through a BoundValue whose populator writes the submitted value back into
 * that field. Clicking "go" copies all ten fields into the result child's template parameters and
 * refreshes only that child. The two comboboxes fetch their options through Load events, which
 * call getrunAsData or getfilterFolderData to produce JavaScript that fills the client-side
 * widget.
 */
package jetbrains.youtrack.debug.search;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Iterator;
import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.service.UserFilterService;
import jetbrains.charisma.smartui.watchFolder.ProjectsSidebarSettings;
import jetbrains.charisma.smartui.watchFolder.SavedQuerySidebarSettings;
import jetbrains.charisma.smartui.watchFolder.TagsSidebarSettings;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.htmlComponent.bl.FilterUtil;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.htmlComponent.runtime.TypeConverterUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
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
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Holds the form state between requests in plain fields. The same fields act as the initial input
 * values when rendering and as the targets of the populators, so a value typed by the user is what
 * the next render shows.
 */
public class SearchDebug_RootHtmlTemplateComponent extends TemplateComponent {
  /**
   * User whose identity drives the "Run as" combobox and whose sidebar settings supply the folders
   * listed by getFilterFolders; onEnter falls back to the current resident when this is still
   * null.
   */
  private Entity impersonated;
  /**
   * Folder chosen in the "Context" combobox; null is shown as "Everything" and is passed to the
   * result child unchanged.
   */
  private Entity context;
  /**
   * Raw text of the "Query" input, passed as-is to the result child under the key "query".
   */
  private String query;
  /**
   * Raw text of the "Handle" input, passed as-is to the result child under the key "handle".
   */
  private String handle;
  /**
   * Boxed so that onEnter can tell "never set" (null) apart from a real number and apply the
   * default of 100 only in that case.
   */
  private Integer pageSize;
  /**
   * The four flags sorted, secured, securedByGroups and clearCaches are forced to true by every
   * onEnter call; disableCaching is left alone and starts as the Java default false.
   */
  private boolean sorted;
  private boolean secured;
  private boolean securedByGroups;
  private boolean clearCaches;
  private boolean disableCaching;

  /**
   * Child-of-component constructor: no action controller, so the component works inside its
   * parent's request handling.
   */
  public SearchDebug_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public SearchDebug_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  /**
   * Top-level constructor driven by an action controller; initTemplateParameters then starts from
   * an empty map instead of the superclass default.
   */
  public SearchDebug_RootHtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public SearchDebug_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Standalone constructors use the fixed template name "SearchDebug".
   */
  public SearchDebug_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "SearchDebug", templateParameters);
  }

  public SearchDebug_RootHtmlTemplateComponent() {
    super(null, null, "SearchDebug");
  }

  /**
   * Registers three handlers keyed by widget event names: a click on "go" and a "Load" on each of
   * the two comboboxes. Each handler reaches its widget through getWidget, so the widget names
   * here must match the ref paths written by renderTemplate.
   */
  protected void initEventHandlers() {
    // The handler looks up the child under "result" in this component's children map on every
    // line. It depends on renderTemplate or doBuildComponentTree having registered the child
    // first; without that, the cast target is null and put fails. The ten puts copy the current
    // field values, including a null impersonated, context or pageSize, into the child's parameter
    // map, replacing any earlier entries under the same keys.
    addEventHandler(new TemplateEventHandler(getWidget("go").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        (((SearchDebugResult_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(SearchDebug_RootHtmlTemplateComponent.this).get("result"))).getTemplateParameters().put("impersonated", SearchDebug_RootHtmlTemplateComponent.this.impersonated);
        (((SearchDebugResult_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(SearchDebug_RootHtmlTemplateComponent.this).get("result"))).getTemplateParameters().put("context", SearchDebug_RootHtmlTemplateComponent.this.context);
        (((SearchDebugResult_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(SearchDebug_RootHtmlTemplateComponent.this).get("result"))).getTemplateParameters().put("query", SearchDebug_RootHtmlTemplateComponent.this.query);
        (((SearchDebugResult_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(SearchDebug_RootHtmlTemplateComponent.this).get("result"))).getTemplateParameters().put("handle", SearchDebug_RootHtmlTemplateComponent.this.handle);
        (((SearchDebugResult_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(SearchDebug_RootHtmlTemplateComponent.this).get("result"))).getTemplateParameters().put("pageSize", SearchDebug_RootHtmlTemplateComponent.this.pageSize);
        (((SearchDebugResult_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(SearchDebug_RootHtmlTemplateComponent.this).get("result"))).getTemplateParameters().put("sorted", SearchDebug_RootHtmlTemplateComponent.this.sorted);
        (((SearchDebugResult_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(SearchDebug_RootHtmlTemplateComponent.this).get("result"))).getTemplateParameters().put("secured", SearchDebug_RootHtmlTemplateComponent.this.secured);
        (((SearchDebugResult_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(SearchDebug_RootHtmlTemplateComponent.this).get("result"))).getTemplateParameters().put("securedByGroups", SearchDebug_RootHtmlTemplateComponent.this.securedByGroups);
        (((SearchDebugResult_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(SearchDebug_RootHtmlTemplateComponent.this).get("result"))).getTemplateParameters().put("clearCaches", SearchDebug_RootHtmlTemplateComponent.this.clearCaches);
        (((SearchDebugResult_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(SearchDebug_RootHtmlTemplateComponent.this).get("result"))).getTemplateParameters().put("disableCaching", SearchDebug_RootHtmlTemplateComponent.this.disableCaching);
        // Refreshes and re-renders only the result child, not this form. The form inputs keep what
        // the user typed, and only the result area reflects the new parameters.
        Widget.addCommandResponseSafe(((SearchDebugResult_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(SearchDebug_RootHtmlTemplateComponent.this).get("result")), HtmlTemplate.refresh(((SearchDebugResult_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(SearchDebug_RootHtmlTemplateComponent.this).get("result"))));
      }
    }));
    // Serves the "Run as" combobox. The client sends the typed prefix and a skip offset, and the
    // reply is JavaScript that the client evaluates, not JSON.
    addEventHandler(new TemplateEventHandler(getWidget("runAs").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Either event parameter may arrive as null. getrunAsData maps a null prefix to the empty
        // string, and it passes skip to FilterUtil as-is.
        String prefix = ControllerOperations.<String>getEventParameter("prefix", String.class);
        Integer skip = ControllerOperations.<Integer>getEventParameter("skip", Integer.class);
        String data = getrunAsData(prefix, skip);
        SearchDebug_RootHtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(data));
      }
    }));
    // Serves the "Context" combobox in the same way. getfilterFolderData receives prefix and skip
    // but does not use them, so every request returns the whole folder list.
    addEventHandler(new TemplateEventHandler(getWidget("filterFolder").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        String prefix = ControllerOperations.<String>getEventParameter("prefix", String.class);
        Integer skip = ControllerOperations.<Integer>getEventParameter("skip", Integer.class);
        String data = getfilterFolderData(prefix, skip);
        SearchDebug_RootHtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(data));
      }
    }));
  }

  /**
   * Grants access only when the current resident, viewed as a persistent User, holds ADMIN_APP.
   * The same resident is passed as the subject of the check, so no other user's rights are
   * consulted.
   */
  public boolean doHasAccess(TBuilderContext builderContext) {
    return (((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User"))).hasPermission(Permission.ADMIN_APP, CurrentUserResidence.getResident());
  }

  /**
   * Runs when the component is entered and sets the starting form state. impersonated and pageSize
   * keep any value they already hold, but the four flags are reset to true each time, so
   * unchecking them does not survive a re-entry.
   */
  protected void onEnter() {
    if (EntityOperations.equals(impersonated, null)) {
      impersonated = CurrentUserResidence.getResident();
    }
    sorted = true;
    clearCaches = true;
    secured = true;
    securedByGroups = true;
    if (pageSize == null) {
      // Default page size when none was set. A value the user typed earlier, such as 50, stays
      // because the field is no longer null.
      pageSize = 100;
    }
  }

  /**
   * Writes the page as nested "jt-panel" and "jt-bl-*" layout divs. The north part holds one
   * "jt-fieldset-pair" per input, and "jt-bl-south" holds the Go button. A second wrapper below
   * them hosts the result child. Every increaseIndent is matched by a decreaseIndent when its div
   * closes, so changing the nesting means moving both.
   */
  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-bl-north\">");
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
    builderContext.append("<div class=\"jt-bl-center\" style=\"width: 100%\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // The "Run as" fieldset. Its label points at the combobox through the "for" attribute, which
    // is built from the runAs input name and not from the label's own name.
    builderContext.append("<div class=\"jt-fieldset-pair jt-fieldset-required\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    // The "cn" attribute carries the widget's ref path; getWidget("runAs") and the Load handler's
    // event name are resolved against it.
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("runAsLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // checkId validates and registers the generated id before it is HTML-escaped into the
    // attribute, so every widget id on the page must come through this call.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", (builderContext.getCurrentTemplateComponent().getFullLabeledInputName("runAsLabel")))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", (builderContext.getCurrentTemplateComponent().getFullLabeledInputName("runAs"))));
    builderContext.append("\">Run as</label>");
    builderContext.appendNewLine();
    // Registers the impersonated field as the bound value of the runAs input and returns the value
    // to render. The populator is the only path by which a submitted user entity reaches the
    // field, converting the posted parameter to an Entity. The local name value is used below for
    // the _valueId, valueId and text attributes.
    final Entity value = builderContext.getCurrentTemplateComponent().<Entity>registerInputValue(BoundValue.create((((SearchDebug_RootHtmlTemplateComponent)builderContext.getCurrentTemplateComponent())).impersonated, new ValuePopulator() {
      public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
        BoundValue<Entity> __bv = (BoundValue<Entity>)_bv;
        ((SearchDebug_RootHtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).impersonated = __bv.<Entity>getParameterValue(Entity.class);
      }
    }), ParameterUtil.getParameterStringWithPost((builderContext.getCurrentTemplateComponent().getFullLabeledInputName("runAs")), true), false);
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("runAs"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", (builderContext.getCurrentTemplateComponent().getFullLabeledInputName("runAs")))));
    builderContext.append("\"");
    builderContext.append(" class=\"combobox\" _valueId=\"");
    // The entity id string goes into _valueId on the wrapper and valueId on the input. It is the
    // same conversion the Load handler's options use as their id, so a selected option matches the
    // rendered value.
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
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost((builderContext.getCurrentTemplateComponent().getFullLabeledInputName("runAs")))));
    builderContext.append("\" autocomplete=\"off\" class=\"");
    // A null user adds the "empty" class, matching the styleClass of the placeholder option that
    // getrunAsData emits first.
    if (EntityOperations.equals(value, null)) {
      builderContext.append("empty");
    }
    builderContext.append("\" value=\"");
    // With no user, the input shows the placeholder "select user". Otherwise the user is rendered
    // in the VISIBLE_NAME_LOGIN_EMAIL style, the same renderer getrunAsData uses for its options,
    // so the text stays the same after a selection.
    builderContext.append(HtmlStringUtil.html((EntityOperations.equals(value, null) ? "select user" : new _FunctionTypes._return_P1_E0<String, Entity>() {
      public String invoke(Entity u) {
        return UserFilterService.RenderStyle.VISIBLE_NAME_LOGIN_EMAIL.render(u);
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
    builderContext.appendIndent();
    // The "Context" fieldset, built like the run-as one but bound to the context field under the
    // widget name "filterFolder".
    builderContext.append("<div class=\"jt-fieldset-pair jt-fieldset-required\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("filterFolderLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", (builderContext.getCurrentTemplateComponent().getFullLabeledInputName("filterFolderLabel")))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", (builderContext.getCurrentTemplateComponent().getFullLabeledInputName("filterFolder"))));
    builderContext.append("\">Context</label>");
    builderContext.appendNewLine();
    // Binds context to the filterFolder input, with the same populator pattern as runAs. The
    // returned value1 drives the text and id attributes below.
    final Entity value1 = builderContext.getCurrentTemplateComponent().<Entity>registerInputValue(BoundValue.create((((SearchDebug_RootHtmlTemplateComponent)builderContext.getCurrentTemplateComponent())).context, new ValuePopulator() {
      public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
        BoundValue<Entity> __bv = (BoundValue<Entity>)_bv;
        ((SearchDebug_RootHtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).context = __bv.<Entity>getParameterValue(Entity.class);
      }
    }), ParameterUtil.getParameterStringWithPost((builderContext.getCurrentTemplateComponent().getFullLabeledInputName("filterFolder")), true), false);
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("filterFolder"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", (builderContext.getCurrentTemplateComponent().getFullLabeledInputName("filterFolder")))));
    builderContext.append("\"");
    builderContext.append(" class=\"combobox\" _valueId=\"");
    builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value1)));
    // Unlike the run-as combobox, this wrapper also carries nocircle="true".
    builderContext.append("\" nocircle=\"true\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"inputWrapper\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<input name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost((builderContext.getCurrentTemplateComponent().getFullLabeledInputName("filterFolder")))));
    builderContext.append("\" autocomplete=\"off\" class=\"");
    if (EntityOperations.equals(value1, null)) {
      builderContext.append("empty");
    }
    builderContext.append("\" value=\"");
    // A null context is shown as "Everything", matching the first option emitted by
    // getfilterFolderData. Otherwise the folder goes through renderWatchFolder, the renderer used
    // for the options.
    builderContext.append(HtmlStringUtil.html((EntityOperations.equals(value1, null) ? "Everything" : new _FunctionTypes._return_P1_E0<String, Entity>() {
      public String invoke(Entity wF) {
        return ((SearchDebug_RootHtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).renderWatchFolder(wF);
      }
    }.invoke(value1))));
    builderContext.append("\" valueId=\"");
    builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value1)));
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
    builderContext.appendIndent();
    // The free-text query input. Its populator stores the posted string in query, and the current
    // query is HTML-escaped into the value attribute.
    builderContext.append("<div class=\"jt-fieldset-pair\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("queryLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", (builderContext.getCurrentTemplateComponent().getFullLabeledInputName("queryLabel")))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", (builderContext.getCurrentTemplateComponent().getFullLabeledInputName("query"))));
    builderContext.append("\">Query</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost((builderContext.getCurrentTemplateComponent().getFullLabeledInputName("query")))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("query"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", (builderContext.getCurrentTemplateComponent().getFullLabeledInputName("query")))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"text\" value=\"");
    // registerInputValue both registers the binding and returns the value to display, so the
    // escaped query text is what the user last submitted or null on first render.
    builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().<String>registerInputValue(BoundValue.create((((SearchDebug_RootHtmlTemplateComponent)builderContext.getCurrentTemplateComponent())).query, new ValuePopulator() {
      public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
        BoundValue<String> __bv = (BoundValue<String>)_bv;
        ((SearchDebug_RootHtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).query = __bv.<String>getParameterValue(String.class);
      }
    }), ParameterUtil.getParameterStringWithPost((builderContext.getCurrentTemplateComponent().getFullLabeledInputName("query")), true), false)));
    builderContext.append("\"/>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // Text input for the handle field, bound the same way as query.
    builderContext.append("<div class=\"jt-fieldset-pair\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("handleLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", (builderContext.getCurrentTemplateComponent().getFullLabeledInputName("handleLabel")))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", (builderContext.getCurrentTemplateComponent().getFullLabeledInputName("handle"))));
    builderContext.append("\">Handle</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost((builderContext.getCurrentTemplateComponent().getFullLabeledInputName("handle")))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("handle"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", (builderContext.getCurrentTemplateComponent().getFullLabeledInputName("handle")))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"text\" value=\"");
    // The handle value is registered and escaped in the same call that writes it into the value
    // attribute.
    builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().<String>registerInputValue(BoundValue.create((((SearchDebug_RootHtmlTemplateComponent)builderContext.getCurrentTemplateComponent())).handle, new ValuePopulator() {
      public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
        BoundValue<String> __bv = (BoundValue<String>)_bv;
        ((SearchDebug_RootHtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).handle = __bv.<String>getParameterValue(String.class);
      }
    }), ParameterUtil.getParameterStringWithPost((builderContext.getCurrentTemplateComponent().getFullLabeledInputName("handle")), true), false)));
    builderContext.append("\"/>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // Page size input. The populator converts the posted text to Integer, so the field can become
    // null again if the parameter yields no number.
    builderContext.append("<div class=\"jt-fieldset-pair\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("pageSizeLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", (builderContext.getCurrentTemplateComponent().getFullLabeledInputName("pageSizeLabel")))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", (builderContext.getCurrentTemplateComponent().getFullLabeledInputName("pageSize"))));
    builderContext.append("\">Page size</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost((builderContext.getCurrentTemplateComponent().getFullLabeledInputName("pageSize")))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("pageSize"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", (builderContext.getCurrentTemplateComponent().getFullLabeledInputName("pageSize")))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"text\" value=\"");
    // The Integer is registered and escaped straight into value. The default 100 from onEnter
    // appears here on first render.
    builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().<Integer>registerInputValue(BoundValue.create((((SearchDebug_RootHtmlTemplateComponent)builderContext.getCurrentTemplateComponent())).pageSize, new ValuePopulator() {
      public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
        BoundValue<Integer> __bv = (BoundValue<Integer>)_bv;
        ((SearchDebug_RootHtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).pageSize = __bv.<Integer>getParameterValue(Integer.class);
      }
    }), ParameterUtil.getParameterStringWithPost((builderContext.getCurrentTemplateComponent().getFullLabeledInputName("pageSize")), true), false)));
    builderContext.append("\"/>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The first of five checkbox rows. Each one boxes its boolean for BoundValue, and the
    // populator unboxes the posted value with booleanValue().
    builderContext.append("<div class=\"jt-fieldset-pair\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("sortedLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", (builderContext.getCurrentTemplateComponent().getFullLabeledInputName("sortedLabel")))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", (builderContext.getCurrentTemplateComponent().getFullLabeledInputName("sorted"))));
    builderContext.append("\">Apply sorts</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost((builderContext.getCurrentTemplateComponent().getFullLabeledInputName("sorted")))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("sorted"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", (builderContext.getCurrentTemplateComponent().getFullLabeledInputName("sorted")))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"checkbox\"");
    // InputUtil.toBoolean decides whether "checked" is written. Because onEnter sets sorted to
    // true, the box starts ticked.
    if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().<Boolean>registerInputValue(BoundValue.create(((Boolean)(((SearchDebug_RootHtmlTemplateComponent)builderContext.getCurrentTemplateComponent())).sorted), new ValuePopulator() {
      public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
        BoundValue<Boolean> __bv = (BoundValue<Boolean>)_bv;
        ((SearchDebug_RootHtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).sorted = __bv.getParameterValue(boolean.class).booleanValue();
      }
    }), ParameterUtil.getParameterStringWithPost((builderContext.getCurrentTemplateComponent().getFullLabeledInputName("sorted")), true), false))) {
      builderContext.append(" checked=\"checked\"");
    }
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // "Apply permissions" checkbox bound to secured; onEnter starts it checked.
    builderContext.append("<div class=\"jt-fieldset-pair\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("securedLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", (builderContext.getCurrentTemplateComponent().getFullLabeledInputName("securedLabel")))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", (builderContext.getCurrentTemplateComponent().getFullLabeledInputName("secured"))));
    builderContext.append("\">Apply permissions</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost((builderContext.getCurrentTemplateComponent().getFullLabeledInputName("secured")))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("secured"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", (builderContext.getCurrentTemplateComponent().getFullLabeledInputName("secured")))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"checkbox\"");
    // Same register-and-test pattern for secured; only the field and widget name differ from the
    // sorted row.
    if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().<Boolean>registerInputValue(BoundValue.create(((Boolean)(((SearchDebug_RootHtmlTemplateComponent)builderContext.getCurrentTemplateComponent())).secured), new ValuePopulator() {
      public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
        BoundValue<Boolean> __bv = (BoundValue<Boolean>)_bv;
        ((SearchDebug_RootHtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).secured = __bv.getParameterValue(boolean.class).booleanValue();
      }
    }), ParameterUtil.getParameterStringWithPost((builderContext.getCurrentTemplateComponent().getFullLabeledInputName("secured")), true), false))) {
      builderContext.append(" checked=\"checked\"");
    }
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // "Apply permitted groups" checkbox bound to securedByGroups; onEnter starts it checked.
    builderContext.append("<div class=\"jt-fieldset-pair\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("securedByGroupsLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", (builderContext.getCurrentTemplateComponent().getFullLabeledInputName("securedByGroupsLabel")))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", (builderContext.getCurrentTemplateComponent().getFullLabeledInputName("securedByGroups"))));
    builderContext.append("\">Apply permitted groups</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost((builderContext.getCurrentTemplateComponent().getFullLabeledInputName("securedByGroups")))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("securedByGroups"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", (builderContext.getCurrentTemplateComponent().getFullLabeledInputName("securedByGroups")))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"checkbox\"");
    // Registers securedByGroups and writes "checked" when it is true.
    if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().<Boolean>registerInputValue(BoundValue.create(((Boolean)(((SearchDebug_RootHtmlTemplateComponent)builderContext.getCurrentTemplateComponent())).securedByGroups), new ValuePopulator() {
      public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
        BoundValue<Boolean> __bv = (BoundValue<Boolean>)_bv;
        ((SearchDebug_RootHtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).securedByGroups = __bv.getParameterValue(boolean.class).booleanValue();
      }
    }), ParameterUtil.getParameterStringWithPost((builderContext.getCurrentTemplateComponent().getFullLabeledInputName("securedByGroups")), true), false))) {
      builderContext.append(" checked=\"checked\"");
    }
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // "Clear caches" checkbox bound to clearCaches; onEnter starts it checked.
    builderContext.append("<div class=\"jt-fieldset-pair\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("clearCachesLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", (builderContext.getCurrentTemplateComponent().getFullLabeledInputName("clearCachesLabel")))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", (builderContext.getCurrentTemplateComponent().getFullLabeledInputName("clearCaches"))));
    builderContext.append("\">Clear caches</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost((builderContext.getCurrentTemplateComponent().getFullLabeledInputName("clearCaches")))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("clearCaches"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", (builderContext.getCurrentTemplateComponent().getFullLabeledInputName("clearCaches")))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"checkbox\"");
    // Registers clearCaches and writes "checked" when it is true.
    if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().<Boolean>registerInputValue(BoundValue.create(((Boolean)(((SearchDebug_RootHtmlTemplateComponent)builderContext.getCurrentTemplateComponent())).clearCaches), new ValuePopulator() {
      public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
        BoundValue<Boolean> __bv = (BoundValue<Boolean>)_bv;
        ((SearchDebug_RootHtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).clearCaches = __bv.getParameterValue(boolean.class).booleanValue();
      }
    }), ParameterUtil.getParameterStringWithPost((builderContext.getCurrentTemplateComponent().getFullLabeledInputName("clearCaches")), true), false))) {
      builderContext.append(" checked=\"checked\"");
    }
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // "Disable caching" is the only checkbox onEnter does not touch, so it renders unchecked until
    // the user sets it.
    builderContext.append("<div class=\"jt-fieldset-pair\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("disableCachingLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", (builderContext.getCurrentTemplateComponent().getFullLabeledInputName("disableCachingLabel")))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", (builderContext.getCurrentTemplateComponent().getFullLabeledInputName("disableCaching"))));
    builderContext.append("\">Disable caching</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost((builderContext.getCurrentTemplateComponent().getFullLabeledInputName("disableCaching")))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("disableCaching"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", (builderContext.getCurrentTemplateComponent().getFullLabeledInputName("disableCaching")))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"checkbox\"");
    // Registers disableCaching and writes "checked" only when the user has set it true.
    if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().<Boolean>registerInputValue(BoundValue.create(((Boolean)(((SearchDebug_RootHtmlTemplateComponent)builderContext.getCurrentTemplateComponent())).disableCaching), new ValuePopulator() {
      public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
        BoundValue<Boolean> __bv = (BoundValue<Boolean>)_bv;
        ((SearchDebug_RootHtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).disableCaching = __bv.getParameterValue(boolean.class).booleanValue();
      }
    }), ParameterUtil.getParameterStringWithPost((builderContext.getCurrentTemplateComponent().getFullLabeledInputName("disableCaching")), true), false))) {
      builderContext.append(" checked=\"checked\"");
    }
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // Closes the inner center, wrapper and panel divs, then the outer center, wrapper and north
    // divs, in reverse order of opening. Each close is paired with a decreaseIndent.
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
    // Right-aligned south strip holding only the Go button.
    builderContext.append("<div class=\"jt-bl-south\" style=\"text-align: right\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // The button's ref path "go" is what initEventHandlers uses to bind the click handler.
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("go"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", (builderContext.getCurrentTemplateComponent().getFullLabeledInputName("go")))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button\"");
    builderContext.append(">Go</button>");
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
    // The lower area of the page holds the result child and nothing else.
    builderContext.append("<div class=\"jt-bl-wrapper\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-bl-center\" style=\"width: 100%\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    {
      // The child starts each render with a new empty parameter map. Values that the go handler
      // put into the previous map do not carry into a full re-render of this form.
      final Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
      TemplateComponent childTemplateComponent = null;
      final TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent != null) {
        // Reuses the child registered under "result" in the previous build so that its state is
        // kept. It is created only when missing.
        childTemplateComponent = builderContext.getOldChildTemplateComponent("result");
        if (childTemplateComponent == null) {
          childTemplateComponent = new SearchDebugResult_HtmlTemplateComponent(currentTemplateComponent, "result", childTemplateParameters);
        } else {
          // A reused child gets the fresh empty map in place of its old parameters.
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        // Without a current component there is no parent to attach to, so a detached child is
        // built and given the same empty map.
        childTemplateComponent = new SearchDebugResult_HtmlTemplateComponent();
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
      // The ref name is set in every branch so that the child's own widgets resolve under
      // "result".
      childTemplateComponent.setRefName("result");
      if (currentTemplateComponent != null) {
        // Registers the child under its template name, which is "result" when built with a parent.
        // The go handler's get("result") depends on this.
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      // Renders the child's HTML in place inside the center div.
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }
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
   * Rebuilds the component tree without emitting HTML. It mirrors the child handling in
   * renderTemplate so that the result child exists, and is registered under "result", before event
   * handlers run. The detached branch uses the map-only constructor and sets no ref name, unlike
   * renderTemplate.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    final Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
    TemplateComponent childTemplateComponent = null;
    final TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      childTemplateComponent = builderContext.getOldChildTemplateComponent("result");
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new SearchDebugResult_HtmlTemplateComponent(currentTemplateComponent, "result", childTemplateParameters);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      childTemplateComponent = new SearchDebugResult_HtmlTemplateComponent(childTemplateParameters);
    }
    // Recurses into the child's own component tree.
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
  }

  /**
   * Combines the project, tag and saved-query sidebar folders of the impersonated user into one
   * sequence, in that order, by nesting two union calls. A different run-as user changes which
   * folders the "Context" combobox offers.
   */
  private Iterable<Entity> getFilterFolders() {
    return QueryOperations.<Entity>union(QueryOperations.<Entity>union(new ProjectsSidebarSettings(impersonated).getFolders(true), new TagsSidebarSettings(impersonated).getFolders(true)), new SavedQuerySidebarSettings(impersonated, true).getFolders(true));
  }

  /**
   * Builds the display text for a folder. A project is shown as name plus short name in
   * parentheses, for example "Alpha (AL)". Any other folder shows only its name, and a missing
   * name becomes "<noname>". A project without a short name has null as the default, which is
   * concatenated as text.
   */
  private String renderWatchFolder(Entity watchFolder) {
    Entity p = DnqUtils.as(watchFolder, "Project");
    return EntityOperations.equals(p, null) ? PrimitiveAssociationSemantics.get(watchFolder, "name", String.class, "<noname>") : PrimitiveAssociationSemantics.get(p, "name", String.class, "<noname>") + " (" + PrimitiveAssociationSemantics.get(p, "shortName", String.class, null) + ")";
  }

  /**
   * Produces JavaScript for one page of the "Run as" combobox. It searches users through
   * userFilterService with the prefix and writes a JS array of options, a placeholder entry first.
   * It then calls the client widget's update with the array and the page bounds. Paging values
   * live in Wrappers so that the rendering closure can change them and later appends see the
   * result.
   */
  public String getrunAsData(final String prefix, final Integer skip) {
    Iterable<Entity> records = new _FunctionTypes._return_P1_E0<Iterable<Entity>, String>() {
      public Iterable<Entity> invoke(String prefix) {
        return ((UserFilterService)ServiceLocator.getBean("userFilterService")).search(prefix);
      }
    }.invoke(prefix == null ? "" : prefix);
    boolean remote = true;
    // Each response carries at most 20 users after the placeholder.
    final int step = 20;
    final Wrappers._int size = new Wrappers._int();
    final Wrappers._int to = new Wrappers._int();
    final Wrappers._int from = new Wrappers._int();
    Wrappers._boolean exactSize = new Wrappers._boolean(false);
    // The total number of matches is not counted up front, so size starts as Integer.MAX_VALUE and
    // is fixed after the loop. to is derived from skip by FilterUtil, and from is to minus the
    // 20-item step, giving a window of that width ending at to.
    size.value = Integer.MAX_VALUE;
    to.value = FilterUtil.skip(skip, size.value, step);
    from.value = FilterUtil.substract(to.value, step);
    // The closure does all the writing and is run later by ContentBuilder. Because from, to, size
    // and exactSize are updated inside it, the update(...) arguments are computed only after the
    // records have been walked.
    final _FunctionTypes._void_P1_E0<TBuilderContext> rendererComponent = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.appendIndent();
        // Starts a JS variable a holding an array of {text, id, empty} objects.
        builderContext.append("var a = [");
        boolean first = true;
        // The placeholder option has an empty id, empty: true and the "empty" style class. It is
        // always first, so first becomes false and every real option is preceded by a comma.
        String emptyValue = "select user";
        if (emptyValue != null && emptyValue.length() > 0) {
          builderContext.append("{text: \"");
          builderContext.append(JsStringUtil.stringLiteral(emptyValue));
          builderContext.append("\", id: \"\", empty: true, styleClass: \"empty\"}");
          first = false;
        }
        final _FunctionTypes._return_P1_E0<? extends String, ? super Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
          public String invoke(Entity u) {
            return UserFilterService.RenderStyle.VISIBLE_NAME_LOGIN_EMAIL.render(u);
          }
        };
        int count = 0;
        // Skips the first from records of the search result and then walks forward from there.
        Iterator<Entity> iter = Sequence.fromIterable(QueryOperations.skip(records, from.value)).iterator();
        // The count < step guard stops after 20 records, even when more remain.
        while (iter.hasNext() && count < step) {
          count++;
          Entity r = iter.next();
          if (!(first)) {
            builderContext.append(",");
          } else {
            first = false;
          }
          builderContext.append("{text: \"");
          // Display text and id are both passed through JsStringUtil.stringLiteral before they go
          // inside the double quotes, so quotes in a name cannot end the JS string.
          builderContext.append(JsStringUtil.stringLiteral(renderer.invoke(r)));
          builderContext.append("\", id: \"");
          // The id is the entity's string form from typeConvertManager, the same kind of value the
          // form input carries as valueId.
          builderContext.append(JsStringUtil.stringLiteral(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(r)));
          builderContext.append("\", empty: false}");
        }
        // If more records remain after 20, size is set to to and the total stays inexact.
        // Otherwise size becomes from + count. For example, from 40 with 7 records left gives size
        // 47 and to 47, and exactSize becomes true.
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
        // Locates the client widget by the id of the "runAs" widget and passes a, size, from, to,
        // a flag for size below the step, the step and exactSize, in that order.
        builderContext.append("cr.findGlobal(\"");
        builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "runAs"))));
        builderContext.append("\", []).update(a, ");
        builderContext.append("" + size.value);
        builderContext.append(", ");
        builderContext.append("" + from.value);
        builderContext.append(", ");
        builderContext.append("" + to.value);
        builderContext.append(", ");
        // The flag is true only when the known size is under 20. For example, a final page with
        // size 7 gives true, while any inexact size gives false.
        builderContext.append(Boolean.toString((size.value < step)));
        builderContext.append(", ");
        builderContext.append("" + step);
        builderContext.append(", ");
        builderContext.append(Boolean.toString(exactSize.value));
        builderContext.append(")");
        builderContext.append(";");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
      }
    };
    // Runs the closure with this component supplied as the builder's context and returns the text.
    // The Load handler sends it back as an eval response.
    String data = ContentBuilder.toString(rendererComponent, false, this);
    return data;
  }

  /**
   * Produces JavaScript listing every folder from getFilterFolders for the "Context" combobox. The
   * prefix and skip arguments are not read, so there is no paging: the whole list goes out in one
   * response, after an "Everything" entry.
   */
  public String getfilterFolderData(final String prefix, final Integer skip) {
    Iterable<Entity> records = getFilterFolders();
    boolean remote = false;
    final int step = 20;
    final Wrappers._int size = new Wrappers._int();
    final Wrappers._int to = new Wrappers._int();
    final Wrappers._int from = new Wrappers._int();
    Wrappers._boolean exactSize = new Wrappers._boolean(false);
    // The full count is taken first, and the window runs from 0 to that count, so all records fit
    // in one response.
    size.value = QueryOperations.getSize(records);
    to.value = size.value;
    from.value = 0;
    // Same array-building closure as the run-as one, but it calls update with the array only and
    // passes no paging values to the client.
    final _FunctionTypes._void_P1_E0<TBuilderContext> rendererComponent = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.appendIndent();
        builderContext.append("var a = [");
        boolean first = true;
        // "Everything" is the placeholder with an empty id, matching how a null context is
        // displayed in the form.
        String emptyValue = "Everything";
        if (emptyValue != null && emptyValue.length() > 0) {
          builderContext.append("{text: \"");
          builderContext.append(JsStringUtil.stringLiteral(emptyValue));
          builderContext.append("\", id: \"\", empty: true, styleClass: \"empty\"}");
          first = false;
        }
        final _FunctionTypes._return_P1_E0<? extends String, ? super Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
          // Options use renderWatchFolder, the same text the form shows for a selected context.
          public String invoke(Entity wF) {
            return SearchDebug_RootHtmlTemplateComponent.this.renderWatchFolder(wF);
          }
        };
        int count = 0;
        // from is 0 here, so the skip does nothing and iteration starts at the first folder.
        Iterator<Entity> iter = Sequence.fromIterable(QueryOperations.skip(records, from.value)).iterator();
        // The limit is the full count rather than a step of 20, so every folder is emitted.
        while (iter.hasNext() && count < to.value) {
          count++;
          Entity r = iter.next();
          if (!(first)) {
            builderContext.append(",");
          } else {
            first = false;
          }
          builderContext.append("{text: \"");
          builderContext.append(JsStringUtil.stringLiteral(renderer.invoke(r)));
          builderContext.append("\", id: \"");
          builderContext.append(JsStringUtil.stringLiteral(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(r)));
          builderContext.append("\", empty: false}");
        }
        // After the loop the iterator is normally drained, which sets size and to to the count and
        // marks exactSize. These values are not sent anywhere.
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
        // Targets the client widget by the id of the "filterFolder" widget.
        builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "filterFolder"))));
        // update receives only the array, with none of the size or range arguments that the run-as
        // response includes.
        builderContext.append("\", []).update(a)");
        builderContext.append(";");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
      }
    };
    // Renders through ContentBuilder with this component, as getrunAsData does.
    String data = ContentBuilder.toString(rendererComponent, false, this);
    return data;
  }

  /**
   * When an action controller drives this component, its parameters start as a new empty map.
   * Otherwise the superclass decides the initial parameters.
   */
  protected Map<String, Object> initTemplateParameters() {
    TemplateActionController action = this.templateActionController;
    if (action != null) {
      Map<String, Object> rootMap = new StringHashMap<Object>();
      return rootMap;
    }
    return super.initTemplateParameters();
  }
}
