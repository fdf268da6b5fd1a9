/*
 * Produces the HTML and inline script for a dialog that attaches screenshots to a sprint, writing
 * everything into a TemplateBuilderContext. A caller gets a builder from
 * AttachScreenshotDialogBuilder.create(), sets the sprint entity on it and passes it to build(),
 * which runs init and returns the template. render then gives doRenderAttachScreenshotDialog to
 * the base class as the body to draw. The sprint field is the only per-instance state, and the
 * script block reads it to reach the project whose groups are listed.
 */
package jetbrains.youtrack.agile.sprint.ui;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IterableUtils;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;
import jetbrains.mps.webr.userManagement.runtime.PrincipalManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AttachScreenshotDialogTemplate extends BaseTemplate {
  /**
   * Sprint entity set by the builder; rendering walks from it to its "agile" and then that
   * entity's "project".
   */
  private Entity sprint;

  /**
   * Protected, so instances come from AttachScreenshotDialogBuilder.create() rather than direct
   * construction.
   */
  protected AttachScreenshotDialogTemplate() {
  }

  /**
   * Only forwards to the base init; the sprint value is already stored on the template by the
   * builder's setter.
   */
  protected void init(AttachScreenshotDialogBuilder builder) {
    super.init(builder);
  }

  /**
   * Writes the markup in a fixed order, and each increaseIndent is later matched by a
   * decreaseIndent so indentation follows the div nesting. Message divs and buttons start with
   * display:none, leaving the client script to pick which to show.
   */
  private final void doRenderAttachScreenshotDialog(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable inheritor) {
    builderContext.append("<div id=\"addScreenshotDiv\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div id=\"attachScreenshotDialog\" class=\"jt-dialog sb-attachscreenshot-dlg\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<a class=\"jt-dialog-close\" href=\"javascript:void(0)\">&nbsp;</a>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-title\">Applet</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div>Loading...</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // Hidden notice with fallback suggestions for one browser and platform combination, shown only
    // if client code reveals it.
    builderContext.append("<div id=\"appletsNotSupportedOSXChrome\" style=\"display: none\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("Currently, applets are not supported by Chrome in OS X browser. ");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("To use this feature, you can:");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<ul>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<li>use another browser</li>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<li>take a screen-shot with a built-in tool and then attach the image via <link>Attach File...</link>dialog.</li>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</ul>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div id=\"doesntSupport\" style=\"display: none\">Your browser does not support Java 1.5.0 or higher. Install it?</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div id=\"seemsNotToSupport\" style=\"display: none\">Your browser seems not to support Java 1.5.0 or higher. Install it?</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div id=\"errorLoadingApplet\" style=\"display: none\">Error loading applet. Try to reload</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // Appending an empty string and then a newline yields a blank indented line that separates the
    // button groups.
    builderContext.append("");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<button id=\"install\" style=\"display: none\">Install</button>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<button id=\"cancelLoading\" style=\"display: none\">Cancel</button>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<button id=\"closeLoading\" style=\"display: none\">Close</button>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<button id=\"reload\" style=\"display: none\">Reload</button>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // These buttons carry only &nbsp; as their label and are never shown by this template. Only
    // their ids distinguish them.
    builderContext.append("<button id=\"id_afterSubmit\" style=\"display: none\">&nbsp;</button>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<button id=\"refresh\" style=\"display: none\">&nbsp;</button>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<button id=\"id_cantAttach\" style=\"display: none\">&nbsp;</button>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<button id=\"id_cantPaste\" style=\"display: none\">&nbsp;</button>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<button id=\"id_noImageInClipboard\" style=\"display: none\">&nbsp;</button>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<button id=\"id_cantScreenshot\" style=\"display: none\">&nbsp;</button>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<button id=\"id_quickTime\" style=\"display: none\">&nbsp;</button>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<button id=\"id_cancel\" style=\"display: none\">&nbsp;</button>");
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
    // No newline follows the opening tag, so the indent and the "$(function" text land on the same
    // output line.
    builderContext.append("<script type=\"text/javascript\">");
    builderContext.appendIndent();
    // jQuery's $(function) form delays creating the dialog object until the document is ready.
    builderContext.append("$(function () {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // Each server value goes between double quotes written by the template, with
    // JsStringUtil.stringLiteral applied to it first; the first two are classpath resources turned
    // into URIs.
    builderContext.append("new agile.AttachScreenshotDialog({AGENT_JAR: \"");
    builderContext.append(jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil.stringLiteral(webr.framework.url.UrlUtil.getClasspathResourceUri("agent.jar")));
    builderContext.append("\", DEPLOY_JS: \"");
    builderContext.append(jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil.stringLiteral(webr.framework.url.UrlUtil.getClasspathResourceUri("js/deployJava.js")));
    builderContext.append("\", CLIENT_PRINCIPAL_NAME: \"");
    // The principalManager bean is looked up separately for the name and for the value of the
    // client principal.
    builderContext.append(jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil.stringLiteral(((PrincipalManager)ServiceLocator.getBean("principalManager")).getClientPrincipalName()));
    builderContext.append("\", CLIENT_PRINCIPAL_VALUE: \"");
    builderContext.append(jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil.stringLiteral(((PrincipalManager)ServiceLocator.getBean("principalManager")).getClientPrincipalValue()));
    builderContext.append("\", JSESSION_COOKIE_NAME: \"");
    // Sends the session cookie name with the id of the current request's session; under the
    // Servlet API getSession() creates a session if none exists.
    builderContext.append(jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil.stringLiteral(jetbrains.mps.webr.runtime.constants.WebrConstants.JSESSIONID()));
    builderContext.append("\", JSESSION_COOKIE_VALUE: \"");
    builderContext.append(jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil.stringLiteral(webr.framework.controller.BaseApplication.getRequest().getSession().getId()));
    builderContext.append("\", PERMITTED_GROUPS: \"");
    // Follows sprint to agile to project, takes the groups in the order
    // getSortedGroupsForVisibility returns, maps each to its "name" with "All Users" as the
    // fallback argument, and joins them with commas, so groups Developers and QA become
    // "Developers,QA".
    builderContext.append(jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil.stringLiteral(IterableUtils.join(Sequence.fromIterable(UserGroupImpl.getSortedGroupsForVisibility(AssociationSemantics.<Entity>getToOne(AssociationSemantics.<Entity>getToOne(sprint, "agile"), "project"))).select(new ISelector<Entity, String>() {
      public String select(Entity it) {
        return PrimitiveAssociationSemantics.get(it, "name", String.class, "All Users");
      }
    }), ",")));
    builderContext.append("\", BASE_URL: \"");
    // Base URL is read from the notificationsConfig bean's "baseUrl" property, with null passed as
    // the fallback.
    builderContext.append(jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil.stringLiteral(PrimitiveAssociationSemantics.get((Entity)ServiceLocator.getBean("notificationsConfig"), "baseUrl", String.class, null)));
    builderContext.append("\", HEADER_HTTP_VIA: \"");
    // Two headers are emitted as "a" || "b" in the script, so when the HTTP_VIA string is empty in
    // the browser the VIA value is used instead.
    builderContext.append(jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil.stringLiteral(webr.framework.controller.BaseApplication.getRequest().getHeader("HTTP_VIA")));
    builderContext.append("\" || \"");
    builderContext.append(jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil.stringLiteral(webr.framework.controller.BaseApplication.getRequest().getHeader("VIA")));
    // The second constructor argument is a callback that calls sprint.returnFocusOnDialogClose(),
    // run from the client side when the dialog closes.
    builderContext.append("\"}, function () {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("sprint.returnFocusOnDialogClose();");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("});");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("});");
    builderContext.appendNewLine();
    // The closing script tag is written without appendIndent, so it starts at column zero.
    builderContext.append("</script>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
  }

  /**
   * Wraps the body in an anonymous IRenderable and lets the base render decide when to call it;
   * the outer callback is handed on as the inheritor argument, while the inner second argument is
   * discarded.
   */
  public void render(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
    super.render(builderContext, new IRenderable() {
      public void render(TemplateBuilderContext builderContext, IRenderable __ignore) {
        doRenderAttachScreenshotDialog(builderContext, callback);
      }
    });
  }

  /**
   * Expects a builder made by AttachScreenshotDialogBuilder.create(), since it casts both
   * builder.template and the builder itself; any other Builder type fails the cast with
   * ClassCastException.
   */
  public static AttachScreenshotDialogTemplate build(Builder builder) {
    AttachScreenshotDialogTemplate template = (AttachScreenshotDialogTemplate)builder.template;
    template.init((AttachScreenshotDialogBuilder)builder);
    return template;
  }

  /**
   * Fluent builder that sets fields on its template before build() initialises it.
   */
  public static class AttachScreenshotDialogBuilder extends Builder {
    protected AttachScreenshotDialogBuilder(AttachScreenshotDialogTemplate template) {
      super(template);
    }

    /**
     * Stores the entity straight on the template and returns this for chaining; calling it twice
     * keeps the last value.
     */
    public AttachScreenshotDialogBuilder sprint(Entity value) {
      ((AttachScreenshotDialogTemplate)template).sprint = value;
      return this;
    }

    /**
     * Pairs a new template with a new builder, so each dialog render starts from its own sprint
     * field.
     */
    public static AttachScreenshotDialogBuilder create() {
      return new AttachScreenshotDialogBuilder(new AttachScreenshotDialogTemplate());
    }
  }
}
