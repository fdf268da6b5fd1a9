/*
 * Renders a release-notes page for the issues picked by a query, optionally limited to one issue
 * folder, in two passes gated by a per-session token. onEnter reads the template parameters,
 * defaults the two display flags, looks up the folder and decides whether this is a loading pass.
 * renderTemplate and doBuildComponentTree then either emit a "Loading..." placeholder whose script
 * calls back methodCall_reload, or build the "rnc" content child with the folder, query and flags.
 * The event handlers toggle the flags and drive an inline title editor, and reload() redirects
 * with every parameter plus the session token. onEnter must run before rendering because both
 * render methods read the sessionId, filterFolder and reload fields it sets.
 */
package jetbrains.charisma.smartui.releaseNotes;

import org.apache.commons.lang.StringUtils;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpSession;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.BoundValue;
import jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider;
import jetbrains.mps.webr.runtime.templateComponent.InputUtil;
import jetbrains.mps.webr.runtime.templateComponent.InputValue;
import jetbrains.mps.webr.runtime.templateComponent.LinkUtil;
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

import webr.framework.controller.BaseApplication;
import webr.framework.controller.CentralManager;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * Page component for the "ReleaseNotes" template. All view state lives in the template parameter
 * map, under folderId, q, title, token, showDescription and showComments. The three fields below
 * are recomputed from that map on every onEnter.
 */
public class ReleaseNotes_RootHtmlTemplateComponent extends TemplateComponent {

  /**
   * Token for the current HTTP session, or "" when no session was returned. It is compared with
   * the token parameter and written into the reload URL.
   */
  private String sessionId;
  /**
   * Folder entity found from the folderId parameter. renderTemplate prints "From:" only when it is
   * non-null, and it is passed to the content child as "folder".
   */
  private Entity filterFolder;
  /**
   * True when the request's token differs from the session token. In that case only the loading
   * placeholder is rendered and no content child is built.
   */
  private boolean reload;

  /**
   * The constructors differ only in how the controller, parent, name and parameters reach
   * TemplateComponent. A component created with a parent and no controller gets its parameters
   * from the caller's map, not from action parameters.
   */
  public ReleaseNotes_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, final String templateName, final Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public ReleaseNotes_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, final String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public ReleaseNotes_RootHtmlTemplateComponent(TemplateActionController templateActionController, final String templateName, final Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public ReleaseNotes_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, final String templateName, final Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Entry constructors for a top-level "ReleaseNotes" page. With a null controller,
   * initTemplateParameters falls back to the superclass default.
   */
  public ReleaseNotes_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "ReleaseNotes", templateParameters);
  }

  public ReleaseNotes_RootHtmlTemplateComponent() {
    super(null, null, "ReleaseNotes");
  }

  /**
   * Registers five handlers: two checkbox toggles, the inline title editor's createeditor and
   * submit events, and the methodCall_reload path used by the loading script. The toggles and
   * methodCall_reload all end in reload(), so their state changes reach the browser through a
   * redirect, not a partial refresh.
   */
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(getWidget("description").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Inverts the stored flag. It depends on onEnter having replaced a null flag with false,
        // because unboxing a null Boolean here would throw NullPointerException. For example,
        // false becomes true, and the redirect then carries showDescription=true.
        getTemplateParameters().put("showDescription", !((Boolean)getTemplateParameters().get("showDescription")));
        reload();
      }
    }));
    // Same toggle as above for showComments, with the same dependency on onEnter's default.
    addEventHandler(new TemplateEventHandler(getWidget("comments").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        getTemplateParameters().put("showComments", !((Boolean)getTemplateParameters().get("showComments")));
        reload();
      }
    }));
    // When the inline editor is opened, the server answers with a script. The script installs a
    // text input as the editor of the widget instance found under the event's first parameter.
    addEventHandler(new TemplateEventHandler(getWidget("titleLinkInlineEditor").getEventName("createeditor"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // The response is JavaScript evaluated in the browser. The widget id and the lookup key
        // are escaped as JS string literals so they fit inside the double-quoted arguments of
        // cr.findGlobal.
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(final TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("cr.findGlobal(\"");
            builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "titleLinkInlineEditor"))));
            builderContext.append("\", [\"");
            // HtmlComponentUtil.getParameter(0, String.class) is the event's first parameter. It
            // is converted to a string and used as the instance key inside the array passed to
            // findGlobal.
            builderContext.append(JsStringUtil.stringLiteral(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(HtmlComponentUtil.<String>getParameter(0, String.class))));
            builderContext.append("\"]).setEditor(\"");
            // A nested builder renders the input markup with this component as its current
            // component. The markup is then escaped as one JS string literal so it can be the
            // quoted argument of setEditor.
            builderContext.append(JsStringUtil.stringLiteral(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
              public void invoke(final TBuilderContext builderContext) {
                builderContext.appendIndent();
                builderContext.append("<input");
                builderContext.append(" name=\"");
                // The input name, its id (through checkId) and the registered binding further down
                // are all built from titleText's labeled input name and "set_title". Because they
                // share that pair, the posted field is matched to the binding that fills the
                // title.
                builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("titleText"), "set_title")));
                builderContext.append("\"");
                builderContext.append(" cn=\"");
                builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("titleText"));
                builderContext.append("\"");
                builderContext.append(" p0=\"");
                builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString("set_title")));
                builderContext.append("\"");
                HtmlComponentUtil.addTemplateParamAttributes(builderContext);
                builderContext.append(" id=\"");
                builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("titleText"), "set_title")));
                builderContext.append("\"");
                builderContext.append(" class=\"jt-input\"");
                builderContext.append(" type=\"text\" value=\"");
                // The current title becomes the input's value. The BoundValue registered here has
                // a populator that copies the posted string back into the "title" parameter, which
                // reload() later places in the URL.
                builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.<String>create(((String)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("title")), new ValuePopulator() {
                  // Runs when a matching posted value arrives. It reads the parameter as a String
                  // and overwrites "title" in the current component's parameter map.
                  public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
                    BoundValue<String> __bv = (BoundValue<String>)_bv;
                    builderContext.getCurrentTemplateComponent().getTemplateParameters().put("title", __bv.getParameterValue(String.class));
                  }
                }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("titleText"), true, "set_title"), false)));
                builderContext.append("\"/>");
                builderContext.appendNewLine();
              }
            }, false, ReleaseNotes_RootHtmlTemplateComponent.this)));
            builderContext.append("\");");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, ReleaseNotes_RootHtmlTemplateComponent.this)));
      }
    }));
    // On submit, the server answers with a script that replaces the editor's presentation with the
    // "Click To Add a Title" link markup. It looks up the widget with the same id and instance key
    // as createeditor.
    addEventHandler(new TemplateEventHandler(getWidget("titleLinkInlineEditor").getEventName("submit"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(final TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            // Webr.component.InlineEditor.getInlineEditor may return nothing for that element. The
            // generated script checks editor before calling setPresentation, so a missing editor
            // makes the script do nothing.
            builderContext.append("var editor = Webr.component.InlineEditor.getInlineEditor(cr.findGlobal(\"");
            builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "titleLinkInlineEditor"))));
            builderContext.append("\", [\"");
            builderContext.append(JsStringUtil.stringLiteral(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(HtmlComponentUtil.<String>getParameter(0, String.class))));
            builderContext.append("\"]));");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("if (editor) {");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            builderContext.appendIndent();
            builderContext.append("editor.setPresentation(\"");
            // The presentation is the same anchor that renderTemplate emits for an empty title,
            // with the titleLink ref path and "set" as p0. It is escaped as a JS string literal
            // for setPresentation.
            builderContext.append(JsStringUtil.stringLiteral(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
              public void invoke(final TBuilderContext builderContext) {
                builderContext.appendIndent();
                builderContext.append("<a");
                builderContext.append(" cn=\"");
                builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("titleLink"));
                builderContext.append("\"");
                builderContext.append(" p0=\"");
                builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString("set")));
                builderContext.append("\"");
                HtmlComponentUtil.addTemplateParamAttributes(builderContext);
                builderContext.append(" id=\"");
                builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("titleLink"), "set")));
                builderContext.append("\"");
                builderContext.append(" href=\"javascript:void(0)\">Click To Add a Title</a>");
                builderContext.appendNewLine();
              }
            }, false, ReleaseNotes_RootHtmlTemplateComponent.this)));
            builderContext.append("\");");
            builderContext.appendNewLine();
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("}");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, ReleaseNotes_RootHtmlTemplateComponent.this)));
      }
    }));
    // Event path that the loading placeholder's deferred script calls. Handling it redirects to
    // the same page with the session token, which turns the next request into a content pass.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_reload")) {
      public void handle() {
        reload();
      }
    });
  }

  /**
   * Sets the layout's page title. The trimmed query, if non-empty, is followed by " | " and then
   * the application name from the centralManager bean.
   */
  public void fillLayoutParameters(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    // The query is trimmed before the emptiness test, so a query made only of spaces counts as
    // empty. For q = "  bug  " the title is "bug | " plus the application name. For q = "   " or a
    // null q it is the application name alone.
    templateParameters.put("title", (isNotEmptyQuery(trimQuery(((String)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("q")))) ?
      trimQueryAgain(((String)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("q"))) + " | " :
      "") + ((CentralManager)ServiceLocator.getBean("centralManager")).getApplicationName());
  }

  /**
   * Access requires the READ_ISSUE permission. It is checked through the persistent User instance
   * of the current resident, which is also passed as the second argument of hasPermission.
   */
  public boolean doHasAccess(final TBuilderContext builderContext) {
    return ((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.READ_ISSUE.get(), CurrentUserResidence.getResident());
  }

  /**
   * Runs before rendering and fixes the state that both render methods depend on. Missing flags
   * become false, the folder is resolved and the loading-pass decision is made.
   */
  protected void onEnter() {
    // A flag missing from the URL or action parameters is null at this point. Defaulting it to
    // false lets later code unbox it and write it into the reload URL.
    if (getTemplateParameters().get("showDescription") == null) {
      getTemplateParameters().put("showDescription", false);
    }
    if (getTemplateParameters().get("showComments") == null) {
      getTemplateParameters().put("showComments", false);
    }
    // folderId may be absent, and renderTemplate skips the "From:" line when no folder entity is
    // found.
    this.filterFolder = IssueFolderImpl.findById(((String)getTemplateParameters().get("folderId")));
    final HttpSession s = BaseApplication.getRequest().getSession();
    // With a session, sessionToken returns the token stored in it, creating one on first use.
    // Without a session the token is "", which the comparison below treats like any other string.
    this.sessionId = (s != null ? sessionToken(s) : "");
    // Decides whether this pass only shows a placeholder or builds the notes. The token must equal
    // the current session's token. With no token, or a token from another session, reload is true. That
    // case includes both null when there is no session, since null differs from "".
    this.reload = notEqualsNullSafe(((String)getTemplateParameters().get("token")), sessionId);
  }

  /**
   * Writes the outer container div, the heading, the query bar and then either the loading
   * placeholder or the "rnc" content child. The reload field chosen in onEnter decides which of
   * the last two is written.
   */
  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The container's id is computed once. It becomes the element that refreshes replace, and it
    // is passed to tryRenderHidden.
    final String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issuesInHtml"));
    setRefreshElementId(id);
    // When tryRenderHidden reports that it has handled output for this id, nothing else is written
    // for this component.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }

    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("issuesInHtml"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issuesInHtml"))));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<h1>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // A non-null, non-empty title is printed HTML-escaped. Otherwise the heading holds a
    // placeholder link and an empty span that the inline editor attaches to. For example, title ""
    // falls into the else branch.
    if (isNotEmptyTitle(((String)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("title")))) {
      builderContext.append(HtmlStringUtil.html(((String)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("title"))));
    } else {
      // The link uses the titleLink ref path with "set" as p0, which is the same markup the submit
      // handler restores as the editor's presentation.
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("titleLink"));
      builderContext.append("\"");
      builderContext.append(" p0=\"");
      builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString("set")));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("titleLink"), "set")));
      builderContext.append("\"");
      builderContext.append(" href=\"javascript:void(0)\">Click To Add a Title</a>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      // Empty span registered under titleLinkInlineEditor. Its createeditor and submit events are
      // handled in initEventHandlers.
      builderContext.append("<span");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("titleLinkInlineEditor"));
      builderContext.append("\"");
      builderContext.append(" p0=\"");
      builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString("set")));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("titleLinkInlineEditor"), "set")));
      builderContext.append("\"");
      // pid holds the id of the titleLink anchor above, and eid holds the id of the titleText
      // input with "set_title". These are the same ids the link markup and the editor input get,
      // so the span points at both elements.
      builderContext.append(" pid=\"");
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("titleLink"), "set")));
      builderContext.append("\" eid=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("titleText"), "set_title")));
      builderContext.append("\"></span>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</h1>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"rn-query\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The View Options menu is written only on a content pass. During a loading pass the
    // checkboxes are not rendered, and their input values are not registered.
    if (!(reload)) {
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("viewOptions"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("viewOptions"))));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-menu-button rn-view\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("View Options");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<span class=\"jt-menu-btn-arrow\"></span>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</a>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<ul class=\"jt-menu\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<li>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" href=\"javascript:void(0)\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      // Checkbox for showDescription. Its "click" event is handled in initEventHandlers by
      // inverting the stored flag, not by reading the posted checkbox state.
      builderContext.append("<input");
      builderContext.append(" name=\"");
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("description"))));
      builderContext.append("\"");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("description"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("description"))));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-input\"");
      builderContext.append(" type=\"checkbox\"");
      // registerInputValue stores the current flag for the description input name with post
      // suffix. The checked attribute appears only when that value converts to true, so the box
      // mirrors the parameter after each reload.
      if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue<Boolean>(((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("showDescription"))), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("description"), true), false))) {
        builderContext.append(" checked=\"checked\"");
      }
      builderContext.append("/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<label");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("descriptionLabel"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("descriptionLabel"))));
      builderContext.append("\"");
      builderContext.append(">Show description</label>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</a>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</li>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<li>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" href=\"javascript:void(0)\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      // Checkbox for showComments, built the same way as the description checkbox and toggled by
      // the "comments" click handler.
      builderContext.append("<input");
      builderContext.append(" name=\"");
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("comments"))));
      builderContext.append("\"");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("comments"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("comments"))));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-input\"");
      builderContext.append(" type=\"checkbox\"");
      // The box is checked only when the registered showComments value converts to true.
      if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue<Boolean>(((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("showComments"))), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("comments"), true), false))) {
        builderContext.append(" checked=\"checked\"");
      }
      builderContext.append("/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<label");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("commentsLabel"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("commentsLabel"))));
      builderContext.append("\"");
      builderContext.append(">Show comments</label>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</a>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</li>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</ul>");
      builderContext.appendNewLine();
    }
    // EntityOperations.equals is used for the null test on the entity. When folderId was missing
    // or not found, no "From:" line is written.
    if (!(EntityOperations.equals(filterFolder, null))) {
      builderContext.appendIndent();
      builderContext.append("From: ");
      // The folder's name attribute is printed HTML-escaped. "<noname>" is the default passed for
      // a folder without a name, and it is escaped too.
      builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(filterFolder, "name", String.class, "<noname>")));
      builderContext.append(" ");
      builderContext.appendNewLine();
    }
    // Only a null q skips this block. An empty q still writes the link, with empty code text.
    if ((((String)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("q"))) != null) {
      builderContext.appendIndent();
      builderContext.append(" <a");
      builderContext.append(" href=\"");
      // The link opens the "Issues" template with the same q and folderId. Both values go through
      // the typeConvertManager, and the whole URI is HTML-escaped for the href attribute.
      builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Issues", "folderId", new QueryParameter("q", ((String)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("q")), ((TypeConvertManager)ServiceLocator.getBean("typeConvertManager"))), new QueryParameter("folderId", ((String)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("folderId")), ((TypeConvertManager)ServiceLocator.getBean("typeConvertManager"))))));
      builderContext.append("\"><code");
      builderContext.append(">");
      builderContext.append(HtmlStringUtil.html(((String)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("q"))));
      builderContext.append("</code></a>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // A reload pass renders only "Loading..." and a deferred script. After 100 ms the script fires
    // methodCall_reload, whose handler redirects with token set to this session's token. The next
    // request then matches the token and renders the real content.
    if ((reload)) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"nothing\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<h1>Loading...</h1>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<script type=\"text/javascript\"");
      builderContext.append(LinkUtil.DEFER_STRING);
      builderContext.append(">");
      builderContext.appendIndent();
      builderContext.appendIndent();
      builderContext.append("window.setTimeout(function () {");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("Webr.Event.callMethod(\"");
      builderContext.append(JsStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getEventPath("methodCall_reload")));
      builderContext.append("\", {});");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("}, 100);");
      builderContext.appendNewLine();
      builderContext.appendNewLine();
      builderContext.append("</script>");
      builderContext.appendNewLine();
    } else {
      // The content child gets the folder entity, which may be null, the raw q under the key
      // "query", and both display flags as set by onEnter or by the last redirect.
      final Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
      childTemplateParameters.put("folder", filterFolder);
      childTemplateParameters.put("query", ((String)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("q")));
      childTemplateParameters.put("showDescription", ((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("showDescription")));
      childTemplateParameters.put("showComments", ((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("showComments")));
      final TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      // With a current component, a child named "rnc" from the previous build is reused with the
      // new parameters, or a new one is created under this parent. Without a current component, a
      // detached child gets its parameters directly.
      if (currentTemplateComponent != null) {
        String childTemplateName = "rnc";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new ReleaseNotesContent_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        childTemplateComponent = new ReleaseNotesContent_HtmlTemplateComponent();
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
      // The ref name is set in every branch, so the child is always addressable as "rnc".
      childTemplateComponent.setRefName("rnc");
      // Registration is keyed by the child's template name, and it is skipped when there is no
      // current component.
      final TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent1 != null) {
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      // The child's HTML is written into the same builder, nested inside the outer container div
      // that is closed right after.
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Builds the component tree with the same "rnc" child that renderTemplate writes, using the same
   * parameters. A loading pass therefore has no content child in its tree. The order of the reuse
   * test is reversed here, but the result matches renderTemplate's.
   */
  protected void doBuildComponentTree(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    if (!(reload)) {
      final Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
      childTemplateParameters.put("folder", filterFolder);
      childTemplateParameters.put("query", ((String)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("q")));
      childTemplateParameters.put("showDescription", ((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("showDescription")));
      childTemplateParameters.put("showComments", ((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("showComments")));
      final TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "rnc";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        // A child left from the previous tree gets its parameters replaced rather than being
        // rebuilt, which keeps the child instance across requests.
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new ReleaseNotesContent_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        // Without a current component, the child is created with the map constructor, and it is
        // not registered with any parent.
        childTemplateComponent = new ReleaseNotesContent_HtmlTemplateComponent(childTemplateParameters);
      }
      // Descends into the child so its own subtree is built as well.
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
  }

  /**
   * Redirects to this template with every view parameter carried in the URL. That makes the
   * toggled flags and the edited title survive the round trip. The token is set to the current
   * session's token, so the target page renders content instead of the loading placeholder.
   */
  private void reload() {
    // The token parameter comes from sessionId as set by onEnter, so the redirected request
    // matches the session token and sets reload to false. The flags are always present by now
    // because onEnter defaulted them.
    Widget.addCommandResponseSafe(this, BaseHtmlTemplate.redirect(this, UrlUtil.getHtmlTemplateUri("ReleaseNotes", "folderId", new QueryParameter("folderId", ((String)getTemplateParameters().get("folderId")), ((TypeConvertManager)ServiceLocator.getBean("typeConvertManager"))), new QueryParameter("q", ((String)getTemplateParameters().get("q")), ((TypeConvertManager)ServiceLocator.getBean("typeConvertManager"))), new QueryParameter("title", ((String)getTemplateParameters().get("title")), ((TypeConvertManager)ServiceLocator.getBean("typeConvertManager"))), new QueryParameter("token", this.sessionId, ((TypeConvertManager)ServiceLocator.getBean("typeConvertManager"))), new QueryParameter("showDescription", ((Boolean)getTemplateParameters().get("showDescription")), ((TypeConvertManager)ServiceLocator.getBean("typeConvertManager"))), new QueryParameter("showComments", ((Boolean)getTemplateParameters().get("showComments")), ((TypeConvertManager)ServiceLocator.getBean("typeConvertManager"))))));
  }

  /**
   * With an action controller, the parameters are rebuilt from the raw action parameters, which
   * are strings. folderId, q, title and token are converted to String, and the two flags to
   * boolean, through the typeConvertManager bean. Without a controller, the superclass decides the
   * parameters.
   */
  protected Map<String, Object> initTemplateParameters() {
    TemplateActionController action = templateActionController;
    if (action != null) {
      final Map<String, Object> rootMap = new StringHashMap<Object>();
      MapSequence.fromMap(rootMap).put("folderId", (String)((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).fromString(((String)action.getActionParameters().get("folderId")), String.class.getName()));
      MapSequence.fromMap(rootMap).put("q", (String)((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).fromString(((String)action.getActionParameters().get("q")), String.class.getName()));
      MapSequence.fromMap(rootMap).put("title", (String)((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).fromString(((String)action.getActionParameters().get("title")), String.class.getName()));
      MapSequence.fromMap(rootMap).put("token", (String)((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).fromString(((String)action.getActionParameters().get("token")), String.class.getName()));
      // A flag absent from the request may still end up null here. onEnter replaces such a null
      // with false before any handler or renderer unboxes it.
      MapSequence.fromMap(rootMap).put("showDescription", (Boolean)((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).fromString(((String)action.getActionParameters().get("showDescription")), boolean.class.getName()));
      MapSequence.fromMap(rootMap).put("showComments", (Boolean)((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).fromString(((String)action.getActionParameters().get("showComments")), boolean.class.getName()));
      return rootMap;
    } else {
      // Used for embedded instances created without a controller, whose parameters come from the
      // constructor map.
      return super.initTemplateParameters();
    }
  }

  /**
   * True only for a non-null string of length at least 1. fillLayoutParameters applies it to the
   * trimmed query, so " " counts as empty.
   */
  public static boolean isNotEmptyQuery(final String value) {
    return value != null && value.length() > 0;
  }

  /**
   * Trims leading and trailing whitespace and passes null through unchanged.
   */
  public static String trimQuery(final String value) {
    return value != null ? value.trim() : null;
  }

  /**
   * Behaves the same as trimQuery. fillLayoutParameters uses it to produce the text that goes
   * before " | ".
   */
  public static String trimQueryAgain(final String value) {
    return value != null ? value.trim() : null;
  }

  /**
   * Null-tolerant inequality. ("a","a") and (null,null) give false, while (null,"") and ("x",null)
   * give true. When the first value is non-null, equality is decided by equals; otherwise only a
   * second null counts as equal.
   */
  private static boolean notEqualsNullSafe(final Object first, final Object second) {
    return (first != null ? !first.equals(second) : first != second);
  }

  /**
   * Returns the same token for the whole life of the session. The first call stores a random UUID
   * string under "releaseNotesToken", and later calls read it back, so the token sent by reload()
   * matches on the next request.
   */
  private static String sessionToken(final HttpSession s) {
    Object token = s.getAttribute("releaseNotesToken");
    // An absent attribute, or one that is not a String, is replaced with a new UUID string.
    if (!(token instanceof String)) {
      token = UUID.randomUUID().toString();
      s.setAttribute("releaseNotesToken", token);
    }
    return (String)token;
  }

  /**
   * Same test as isNotEmptyQuery, used on the title. A null or empty title makes renderTemplate
   * write the add-title link and the inline editor span instead of the text.
   */
  public static boolean isNotEmptyTitle(final String value) {
    return value != null && value.length() > 0;
  }

}
