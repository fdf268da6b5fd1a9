/*
 * Renders a release-notes page for an issue query, optionally limited to one project, and shows
 * the real content only once the request carries a token derived from the current HTTP session.
 * onEnter resolves the project and computes that token, and renderTemplate and
 * doBuildComponentTree read what onEnter stored, so it must run first. When the incoming token
 * differs, the page shows a Loading placeholder and a script that fires the reload event after 100
 * ms. reload answers with a redirect to the same template carrying projectKey, q, title and the
 * token, so the next request builds a ReleaseNotesContent child named rnc. With no title, an
 * inline editor lets the user type one.
 */
package jetbrains.charisma.smartui.releaseNotes;

import com.jetbrains.teamsys.core.util.StringHashMap;
import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.database.TransientStoreSession;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.security.MessageDigest;
import java.util.Map;

import javax.servlet.http.HttpSession;

import jetbrains.charisma.persistent.PermissionImpl;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.BoundValue;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.LinkUtil;
import jetbrains.mps.webr.runtime.templateComponent.PerRequestTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.ValuePopulator;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

import webr.framework.controller.BaseApplication;
import webr.framework.controller.CentralManager;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * Page component for the ReleaseNotes template. Its state lives in the inherited
 * template-parameter map (projectKey, q, title, token) and template-variable map (projectFilter,
 * sessionId, reload).
 */
public class ReleaseNotes_RootHtmlTemplateComponent extends TemplateComponent {
  /**
   * Used when this page is nested under another component. No action controller is passed, so
   * initTemplateParameters falls back to the superclass.
   */
  public ReleaseNotes_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public ReleaseNotes_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  /**
   * Used when the page is reached through an action controller, whose action parameters
   * initTemplateParameters converts into the template parameters.
   */
  public ReleaseNotes_RootHtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public ReleaseNotes_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Uses the fixed template name "ReleaseNotes", the same name reload redirects to.
   */
  public ReleaseNotes_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "ReleaseNotes", templateParameters);
  }

  public ReleaseNotes_RootHtmlTemplateComponent() {
    super(null, null, "ReleaseNotes");
  }

  /**
   * Registers three handlers. Two drive the title inline editor: "createeditor" swaps in a text
   * input and "submit" swaps the link back. The third maps the methodCall_reload event path, which
   * the Loading script calls, to reload().
   */
  @Override
  protected void initEventHandlers() {
    // inline editor: replace the title link with a text input
    this.addEventHandler(new TemplateEventHandler(this.getWidget("titleLinkInlineEditor").getEventName("createeditor"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Answers with JavaScript to be evaluated on the client. It looks up the editor widget by
        // id plus the first request parameter and passes the editor markup to setEditor. That
        // markup is built by a nested ContentBuilder and wrapped with stringLiteral so it fits
        // inside the quoted JS argument.
        ReleaseNotes_RootHtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("cr.findGlobal(\"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("titleLinkInlineEditor").getWidgetId()));
            builderContext.append("\", [\"");
            // Takes parameter 0 of the current event as a String and converts it through the
            // typeConvertManager bean. The submit handler uses the same value, so both address the
            // same widget instance.
            builderContext.append(BaseHtmlStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(HtmlComponentUtil.getParameter(0, String.class))));
            builderContext.append("\"]).setEditor(\"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
              public void invoke(TBuilderContext builderContext) {
                builderContext.append("<input");
                builderContext.append(" name=\"");
                // The input's name and id are both derived from
                // getFullLabeledInputName("titleText") plus "set_title". The editor span rendered
                // by renderTemplate puts the same checkId result into its eid attribute, which
                // ties the span to this input.
                builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("titleText"), new Object[]{"set_title"})));
                builderContext.append("\"");
                builderContext.append(" cn=\"");
                builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("titleText"));
                builderContext.append("\"");
                builderContext.append(" p0=\"");
                builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString("set_title")));
                builderContext.append("\"");
                HtmlComponentUtil.addTemplateParamAttributes(builderContext);
                builderContext.append(" id=\"");
                builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("titleText"), "set_title")));
                builderContext.append("\"");
                builderContext.append(" class=\"jt-input\"");
                builderContext.append(" type=\"text\" value=\"");
                // Registers the input's value as a bound value seeded from the current "title"
                // parameter, or null if there is none. When the form posts back, the populator
                // writes the submitted string into the "title" template parameter, and a non-empty
                // title is then rendered as plain text instead of the link.
                builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("title"), new ValuePopulator() {
                  public void populate(BoundValue value, ITemplateComponentProvider builderContext) {
                    BoundValue<String> stringValue = value;
                    builderContext.getCurrentTemplateComponent().getTemplateParameters().put("title", stringValue.getParameterValue(String.class));
                  }
                }), ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("titleText"), new Object[]{"set_title"}), false)));
                builderContext.append("\"/>");
              }
            }, false, ReleaseNotes_RootHtmlTemplateComponent.this)));
            builderContext.append("\");");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, ReleaseNotes_RootHtmlTemplateComponent.this)));
      }
    }));
    // inline editor: restore the title link presentation
    this.addEventHandler(new TemplateEventHandler(this.getWidget("titleLinkInlineEditor").getEventName("submit"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Mirror of the createeditor handler. It calls setPresentation on the same widget with
        // markup identical to the link renderTemplate emits, so the page goes back to its idle
        // look. The link text is fixed and does not show any title just entered.
        ReleaseNotes_RootHtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("cr.findGlobal(\"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("titleLinkInlineEditor").getWidgetId()));
            builderContext.append("\", [\"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(HtmlComponentUtil.getParameter(0, String.class))));
            builderContext.append("\"]).setPresentation(\"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
              public void invoke(TBuilderContext builderContext) {
                builderContext.append("<a");
                builderContext.append(" cn=\"");
                builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("titleLink"));
                builderContext.append("\"");
                builderContext.append(" p0=\"");
                builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString("set")));
                builderContext.append("\"");
                HtmlComponentUtil.addTemplateParamAttributes(builderContext);
                builderContext.append(" id=\"");
                // The id comes from the same titleLink name and "set" argument as in
                // renderTemplate. The span's pid attribute refers to that id, so the restored link
                // is found again.
                builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("titleLink"), "set")));
                builderContext.append("\"");
                builderContext.append(" href=\"javascript:void(0)\">Click To Add a Title</a>");
              }
            }, false, ReleaseNotes_RootHtmlTemplateComponent.this)));
            builderContext.append("\");");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, ReleaseNotes_RootHtmlTemplateComponent.this)));
      }
    }));
    this.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_reload")) {
      @Override
      public void handle() {
        ReleaseNotes_RootHtmlTemplateComponent.this.reload();
      }
    });
  }

  /**
   * reload uses this executor for its transaction handling. Being per-request, it is created anew
   * for each request.
   */
  @Override
  protected void createExecutor() {
    this.executor = new PerRequestTransactionExecutor();
  }

  @Override
  protected void doBeforeRender(final TBuilderContext builderContext) {
  }

  /**
   * Runs before rendering and fills the template variables that renderTemplate,
   * doBuildComponentTree and reload read. Without it, the (Boolean) unboxing of "reload" would
   * fail with a NullPointerException.
   */
  @Override
  protected void onEnter() {
    // Looks up the project by the projectKey parameter, checked against the read-issue permission.
    // The result is stored for the project name shown in the page and for the child component's
    // "project" parameter.
    getTemplateVariables().put("projectFilter", ProjectImpl.findProjectSecured((String) getTemplateParameters().get("projectKey"), PermissionImpl.READ_ISSUE));
    HttpSession s = BaseApplication.getRequest().getSession();
    // If there is no session, the stored token is the empty string.
    getTemplateVariables().put("sessionId", s != null ? sessionToken(s.getId()) : "");
    // ObjectUtils.equals counts two nulls as equal and null against a string as unequal. So a
    // first visit with no token parameter compares null with the hashed session id, reload becomes
    // true, and the Loading script runs. After the redirect, the token equals the hash and the
    // content renders.
    getTemplateVariables().put("reload", !ObjectUtils.equals((String) getTemplateParameters().get("token"), (String) getTemplateVariables().get("sessionId")));
  }

  /**
   * Turns a session id into a 64-character lowercase hex SHA-256 digest, so the raw id is not
   * placed in the redirect URL. A null or empty id yields "" without hashing.
   */
  private static String sessionToken(String sessionId) {
    if (sessionId == null || sessionId.length() == 0) {
      return "";
    }
    try {
      // Both the algorithm lookup and the UTF-8 encoding throw checked exceptions. They are
      // wrapped in a RuntimeException so onEnter stays free of checked exceptions.
      byte[] digest = MessageDigest.getInstance("SHA-256").digest(sessionId.getBytes("UTF-8"));
      StringBuilder sb = new StringBuilder();
      for (byte b : digest) {
        // Masking with 0xff turns the signed byte into 0..255 before formatting. For example, byte
        // -1 becomes 255 and prints "ff", and byte 10 prints "0a", so each byte always gives
        // exactly two digits.
        sb.append(String.format("%02x", b & 0xff));
      }
      return sb.toString();
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Writes the page markup: a wrapper div, an h1 holding either the title or the inline title
   * editor, a paragraph describing the query, and then either the Loading placeholder or the rnc
   * child, depending on the "reload" variable.
   */
  @Override
  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The wrapper div's id is registered as the element to refresh. tryRenderHidden may render the
    // component in hidden form and return true, in which case nothing else is written.
    final String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issuesInHtml")});
    setRefreshElementId(id);
    if (tryRenderHidden(rootMap, builderContext, id)) return;
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("issuesInHtml"));
    builderContext.append("\"");

    // templateParam attributes
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);

    // id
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
    // isNotEmpty treats both null and "" as no title, so either case shows the clickable link and
    // editor span instead.
    if (StringUtils.isNotEmpty(((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("title")))) {
      builderContext.appendIndent();
      // The title is user-supplied (from the URL or the inline editor) and is passed through
      // HtmlStringUtil.html before it is written as h1 text.
      builderContext.append(HtmlStringUtil.html((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("title")));
      builderContext.appendNewLine();
    } else {
      // title is empty: offer a link to set it

      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("titleLink"));
      builderContext.append("\"");

      builderContext.append(" p0=\"");
      builderContext.append(HtmlStringUtil.html(((TypeConvertManager) jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("typeConvertManager")).toString("set")));
      builderContext.append("\"");

      // templateParam attributes
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);

      // id
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("titleLink"), "set")));
      builderContext.append("\"");
      builderContext.append(" href=\"javascript:void(0)\">Click To Add a Title</a>");
      builderContext.appendNewLine();

      // inline editor's span
      builderContext.appendIndent();
      // Placeholder for the inline editor widget; it stays empty until the createeditor handler
      // fills it. The pid attribute repeats the link's id (titleLink plus "set"), and eid repeats
      // the text input's id (titleText plus "set_title"). These two attributes let the widget link
      // the presentation and the editor.
      builderContext.append("<span cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("titleLinkInlineEditor"));
      builderContext.append("\"");

      builderContext.append(" p0=\"");
      builderContext.append(HtmlStringUtil.html(((TypeConvertManager) jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("typeConvertManager")).toString("set")));
      builderContext.append("\"");

      // templateParam attributes
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);

      // id
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("titleLinkInlineEditor"), "set")));
      builderContext.append("\"");

      builderContext.append(" pid=\"");
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("titleLink"), "set"})));
      builderContext.append("\"");
      builderContext.append(" eid=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("titleText"), "set_title")));
      builderContext.append("\"");
      builderContext.append(">");
      builderContext.append("</span>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</h1>");
    builderContext.appendNewLine();

    // introduce query text
    builderContext.appendIndent();
    builderContext.append("<p>");
    builderContext.appendNewLine();

    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("Query: ");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    builderContext.append("<span class=\"rn-query\">");
    // A missing query shows the literal text "<empty>". It is passed through html() like a real
    // query, so it appears as text rather than being read as a tag.
    builderContext.append(HtmlStringUtil.html(((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("q")) != null ? ((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("q")) : "<empty>"));
    builderContext.append("</span>");
    builderContext.appendNewLine();

    // The project part appears only when a projectKey parameter was given. If the project entity
    // has no name, PrimitiveAssociationSemantics.get falls back to "<undefined>".
    if (((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("projectKey")) != null) {
      builderContext.appendIndent();
      builderContext.append("in project ");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<span class=\"rn-query\">");
      builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(((Entity) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("projectFilter")), "name", String.class, "<undefined>")));
      builderContext.append("</span>");
      builderContext.appendNewLine();
    }

    builderContext.appendIndent();
    builderContext.append(" (<a");
    builderContext.append(" href=\"");
    // Links to the Issues template with the same q and projectKey parameters, so the user can open
    // the query in the issue list. The link text is the application name from the centralManager
    // bean.
    builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Issues", "projectKey", new QueryParameter[]{new QueryParameter("q", ((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("q")), ((TypeConvertManager) jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("typeConvertManager"))), new QueryParameter("projectKey", ((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("projectKey")), ((TypeConvertManager) jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("typeConvertManager")))})));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.append("show in ");
    builderContext.append(HtmlStringUtil.html(((CentralManager) jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("centralManager")).getApplicationName()));
    builderContext.append("</a>");
    builderContext.append(")");
    builderContext.appendNewLine();

    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</p>");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    builderContext.append("<p>");
    builderContext.append("</p>");
    builderContext.appendNewLine();
    // Set by onEnter: true while the request token does not match the session hash. In that case
    // the costly content child is neither rendered nor, in doBuildComponentTree, built.
    if ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("reload")) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"nothing\">");
      builderContext.appendNewLine();

      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<h1>");
      builderContext.append("Loading...");
      builderContext.append("</h1>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();

      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      // The deferred script waits 100 ms, then raises the methodCall_reload event with no
      // arguments. initEventHandlers routes that event to reload(), which redirects with the
      // token.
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
      builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getEventPath("methodCall_reload")));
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
      // Reuses the child rendered on the previous request under the name "rnc" if there is one,
      // and gives it fresh project and query parameters. Otherwise a new ReleaseNotesContent
      // component is created with the current component as its parent.
      builderContext.appendIndent();

      Map<String, Object> childTemplateParameters = new StringHashMap<String, Object>();
      childTemplateParameters.put("project", (Entity) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("projectFilter"));
      childTemplateParameters.put("query", (String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("q"));
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;

      if (currentTemplateComponent != null) {
        String childTemplateName = "rnc";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new ReleaseNotesContent_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        // Without a current component, the child is created standalone and gets its parameters by
        // setter rather than through the constructor.
        childTemplateComponent = new ReleaseNotesContent_HtmlTemplateComponent();
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }

      childTemplateComponent.setRefName("rnc");
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent1 != null) {
        // The child is registered under its template name before it is built, so a later request
        // can find it again through getOldChildTemplateComponent.
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();

    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Builds the same rnc child as renderTemplate, under the same "reload" condition and with the
   * same parameters. This keeps the component tree matching what was rendered: with reload true,
   * no content child exists in either.
   */
  @Override
  protected void doBuildComponentTree(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    if (!((Boolean) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("reload"))) {
      Map<String, Object> childTemplateParameters = new StringHashMap<String, Object>();
      childTemplateParameters.put("project", (Entity) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("projectFilter"));
      childTemplateParameters.put("query", (String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("q"));
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "rnc";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new ReleaseNotesContent_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        // Without a parent, the child gets its parameters through the constructor and is not
        // registered anywhere.
        childTemplateComponent = new ReleaseNotesContent_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
  }

  @Override
  protected void doPopulateBindings(final Map<String, Object> rootMap, final PopulateParameters populateParameters) {
  }

  /**
   * Handler for the methodCall_reload event. It adds a client redirect to this same ReleaseNotes
   * page with projectKey, q and title kept and token set to the session hash stored by onEnter, so
   * the next onEnter sees matching tokens.
   */
  public void reload() {
    ITransactionExecutor _transactionExecutor = this.executor;
    TransientStoreSession _thread = _transactionExecutor.getThreadSession();
    // a new transaction is needed unless the current thread already runs in the executor's session
    boolean _newThread = _thread == null || _thread != _transactionExecutor.getSession();
    if (_newThread) {
      _thread = _transactionExecutor.prolog();
    }
    try {
      if (_newThread) {
        _transactionExecutor.start();
      }
      // redirect to the same page with the session token set
      this.addCommandResponse(ResponseFactory.getJsResponseFactory().getRedirectResponse(UrlUtil.getHtmlTemplateUri("ReleaseNotes", "projectKey", new QueryParameter[]{new QueryParameter("projectKey", ((String) getTemplateParameters().get("projectKey")), ((TypeConvertManager) jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("typeConvertManager"))), new QueryParameter("q", ((String) getTemplateParameters().get("q")), ((TypeConvertManager) jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("typeConvertManager"))), new QueryParameter("title", ((String) getTemplateParameters().get("title")), ((TypeConvertManager) jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("typeConvertManager"))), new QueryParameter("token", ((String) getTemplateVariables().get("sessionId")), ((TypeConvertManager) jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("typeConvertManager")))})));
    } catch (Throwable ex) {
      // When this method owns the transaction, the executor handles the error and
      // DoNothingException is thrown. When the caller owns it, the error propagates unchanged,
      // with checked throwables wrapped so the signature needs no throws clause.
      if (_newThread) {
        _transactionExecutor.handleException(ex);
        throw new DoNothingException();
      } else if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      } else {
        throw new RuntimeException(ex);
      }
    } finally {
      if (_newThread) {
        _transactionExecutor.epilog(_thread);
      }
    }
  }

  /**
   * When an action controller is present, builds the parameters from its projectKey, q, title and
   * token action parameters. Each is converted from its string form to a String by the
   * typeConvertManager bean. Without a controller, the superclass supplies the parameters.
   */
  @Override
  protected Map<String, Object> initTemplateParameters() {
    TemplateActionController action = this.templateActionController;
    if (action != null) {
      Map<String, Object> rootMap = new StringHashMap<String, Object>();
      MapSequence.fromMap(rootMap).put("projectKey", (String) ((TypeConvertManager) jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("typeConvertManager")).fromString((String) action.getActionParameters().get("projectKey"), String.class.getName()));

      MapSequence.fromMap(rootMap).put("q", (String) ((TypeConvertManager) jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("typeConvertManager")).fromString((String) action.getActionParameters().get("q"), String.class.getName()));

      MapSequence.fromMap(rootMap).put("title", (String) ((TypeConvertManager) jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("typeConvertManager")).fromString((String) action.getActionParameters().get("title"), String.class.getName()));

      MapSequence.fromMap(rootMap).put("token", (String) ((TypeConvertManager) jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("typeConvertManager")).fromString((String) action.getActionParameters().get("token"), String.class.getName()));

      return rootMap;
    }

    return super.initTemplateParameters();
  }

  /**
   * Static factory for a parent template. It reuses the previous child registered under
   * templateName, or creates one under the current component, or a standalone page if there is no
   * current component. In all three cases the given parameters replace the component's existing
   * ones.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent templateComponent;
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent == null) {
        templateComponent = new ReleaseNotes_RootHtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    } else {
      templateComponent = new ReleaseNotes_RootHtmlTemplateComponent();
    }
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }
}
