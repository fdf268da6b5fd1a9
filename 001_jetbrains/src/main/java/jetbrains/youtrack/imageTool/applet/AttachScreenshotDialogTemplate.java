/*
 * Renders the HTML for a screenshot-attach dialog and the script that starts it on the client.
 * Callers obtain a builder from AttachScreenshotDialogBuilder.create(), optionally set
 * permittedGroups, turn it into a template with build(), then call render. render hands control to
 * the base template with a wrapper that runs doRenderAttachScreenshotDialog. That method writes
 * markup into the TemplateBuilderContext in document order, pulls its text from the "localizer"
 * bean, and ends with a script that passes applet, locale, group, base URL and proxy-header
 * settings to agile.AttachScreenshotDialog.
 */
package jetbrains.youtrack.imageTool.applet;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IterableUtils;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.imageTool.tool.ImageAttachmentUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import webr.framework.controller.BaseApplication;
import webr.framework.function.HtmlStringUtil;
import webr.framework.url.UrlUtil;

public class AttachScreenshotDialogTemplate extends BaseTemplate {
  /**
   * Filled in only through the builder's permittedGroups method. It is iterated during rendering,
   * so any lazy iterable is evaluated at that point and not when it is set.
   */
  private Iterable<Entity> permittedGroups;

  /**
   * Protected, so instances are made by AttachScreenshotDialogBuilder.create(), which pairs each
   * new template with its own builder.
   */
  protected AttachScreenshotDialogTemplate() {
  }

  /**
   * Narrows the builder type so build() can pass the concrete builder. Beyond that it only
   * delegates to the base init.
   */
  protected void init(AttachScreenshotDialogBuilder builder) {
    super.init(builder);
  }


  /**
   * Writes the whole dialog straight into builderContext. Every increaseIndent is paired with a
   * decreaseIndent after its nested block, so the closing tags line up with their openers; moving
   * one call without its partner shifts the indentation of everything that follows.
   */
  private final void doRenderAttachScreenshotDialog(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
    // Repeats the @NotNull contract at runtime. A null context fails fast with an
    // IllegalArgumentException that names the parameter and the method.
    if (builderContext == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "builderContext", "jetbrains/youtrack/imageTool/applet/AttachScreenshotDialogTemplate", "doRenderAttachScreenshotDialog"));
    }
    builderContext.append("<div id=\"addScreenshotDiv\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    {
      builderContext.appendIndent();
      // Appending an empty string and then a newline yields a blank, indented line in the output.
      // It adds no markup.
      builderContext.append("");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<div id=\"attachScreenshotDialog\" class=\"jt-dialog sb-attachscreenshot-dlg\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      {
        builderContext.appendIndent();
        // The javascript:void(0) href makes the close link clickable without navigating away from
        // the page.
        builderContext.append("<a class=\"jt-dialog-close\" href=\"javascript:void(0)\">&nbsp;</a>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<div class=\"jt-panel-title\">");
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForStatelessTemplateContent("AttachScreenshotDialog.Applet", builderContext);
        builderContext.append("</div>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<div class=\"jt-panel-content\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        {
          builderContext.appendIndent();
          builderContext.append("<div>");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          {
            builderContext.appendIndent();
            builderContext.append("<div class=\"jt-dialog-title\">");
            ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForStatelessTemplateContent("AttachScreenshotDialog.Loading", builderContext);
            builderContext.append("</div>");
            builderContext.appendNewLine();
          }
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</div>");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("<div class=\"jt-panel\">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          {
            builderContext.appendIndent();
            // This panel and the three error panels after it are written hidden by an inline
            // style. Their ids are the handles that script code can use to reach them.
            builderContext.append("<div id=\"appletsNotSupportedOSXChrome\" style=\"display: none\">");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            {
              ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForStatelessTemplateContent("AttachScreenshotDialog.Currently_applets_are_not_supported_by_Chrome_in_OS_X_browser_To_use_this_feature_you_can", builderContext);
              builderContext.appendIndent();
              builderContext.append("<ul>");
              builderContext.appendNewLine();
              builderContext.increaseIndent();
              {
                // The extra list item is emitted only when the imageAttachmentUtils bean reports
                // webkit paste support. Otherwise the list starts with the "use another browser"
                // item.
                if (((ImageAttachmentUtils) ServiceLocator.getBean("imageAttachmentUtils")).isWebkitPaste()) {
                  builderContext.appendIndent();
                  builderContext.append("<li>");
                  // The text from AppletUtils is passed through HtmlStringUtil.html before being
                  // written, unlike the localized messages, which the localizer writes itself.
                  builderContext.append(HtmlStringUtil.html(AppletUtils.useWebkitPaste()));
                  builderContext.append("</li>");
                  builderContext.appendNewLine();
                }
                builderContext.appendIndent();
                builderContext.append("<li>");
                ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForStatelessTemplateContent("AttachScreenshotDialog.use_another_browser", builderContext);
                builderContext.append("</li>");
                builderContext.appendNewLine();
                builderContext.appendIndent();
                builderContext.append("<li>");
                ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForStatelessTemplateContent("AttachScreenshotDialog.take_a_screen-shot_with_a_built-in_tool_and_then_attach_the_image_via_{Attach_File}_dialog", builderContext, new _FunctionTypes._void_P1_E0<TemplateBuilderContext>() {
                  public void invoke(TemplateBuilderContext builderContext) {
                    builderContext.append("<link>");
                    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForStatelessTemplateContent("AttachScreenshotDialog.Attach_File", builderContext);
                    builderContext.append("</link>");
                  }
                });
                builderContext.append("</li>");
                builderContext.appendNewLine();
              }
              builderContext.decreaseIndent();
              builderContext.appendIndent();
              builderContext.append("</ul>");
              builderContext.appendNewLine();
            }
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</div>");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("<div id=\"doesntSupport\" style=\"display: none\">");
            // Each of the three hidden panels embeds the same AppletErrorMessageTemplate, built
            // with a different message from AppletUtils. The message is set through the builder
            // method spelled appletErrorMessge.
            BaseTemplate.include(AppletErrorMessageTemplate.build(AppletErrorMessageTemplate.AppletErrorMessageBuilder.create().appletErrorMessge(AppletUtils.doesNotSupport())), builderContext);
            builderContext.append("</div>");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("<div id=\"seemsNotToSupport\" style=\"display: none\">");
            BaseTemplate.include(AppletErrorMessageTemplate.build(AppletErrorMessageTemplate.AppletErrorMessageBuilder.create().appletErrorMessge(AppletUtils.seemsNotToSupport())), builderContext);
            builderContext.append("</div>");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("<div id=\"errorLoadingApplet\" style=\"display: none\">");
            BaseTemplate.include(AppletErrorMessageTemplate.build(AppletErrorMessageTemplate.AppletErrorMessageBuilder.create().appletErrorMessge(AppletUtils.errorLoading())), builderContext);
            builderContext.append("</div>");
            builderContext.appendNewLine();
          }
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</div>");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          // These four buttons carry localized labels and start hidden. The buttons after them
          // hold only a non-breaking space, so their ids are all they contribute.
          builderContext.append("<button id=\"install\" style=\"display: none\">");
          ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForStatelessTemplateContent("AttachScreenshotDialog.Install", builderContext);
          builderContext.append("</button>");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("<button id=\"cancelLoading\" style=\"display: none\">");
          ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForStatelessTemplateContent("AttachScreenshotDialog.Cancel", builderContext);
          builderContext.append("</button>");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("<button id=\"closeLoading\" style=\"display: none\">");
          ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForStatelessTemplateContent("AttachScreenshotDialog.Close", builderContext);
          builderContext.append("</button>");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("<button id=\"reload\" style=\"display: none\">");
          ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForStatelessTemplateContent("AttachScreenshotDialog.Reload", builderContext);
          builderContext.append("</button>");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("");
          builderContext.appendNewLine();
          builderContext.appendIndent();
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
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      // No newline is written between the script tag and the indented $(function…) line, so the
      // two share one line of output.
      builderContext.append("<script type=\"text/javascript\">");
      builderContext.appendIndent();
      // The jQuery-style $(function…) wrapper delays creating the dialog object until the document
      // is ready. By then all the ids written above exist in the page.
      builderContext.append("$(function () {");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      {
        builderContext.appendIndent();
        // Each option value is written between literal double quotes, and
        // JsStringUtil.stringLiteral escapes the value so it can sit inside those quotes without
        // ending the JavaScript string early.
        builderContext.append("new agile.AttachScreenshotDialog({AGENT_JAR: \"");
        builderContext.append(JsStringUtil.stringLiteral(AppletUtils.appletClasspath()));
        builderContext.append("\", DEPLOY_JS: \"");
        // The URI is resolved from the classpath resource path js/deployJava.js.
        builderContext.append(JsStringUtil.stringLiteral(UrlUtil.getClasspathResourceUri("js/deployJava.js")));
        builderContext.append("\", LANGUAGE: \"");
        // Only the language part of the application locale is sent. A locale for English in the US
        // gives "en".
        builderContext.append(JsStringUtil.stringLiteral(ApplicationMetaDataImpl.getLocale().getLanguage()));
        builderContext.append("\", PERMITTED_GROUPS: \"");
        // Each permitted group is mapped to its "name" property and the names are joined with the
        // localized "AttachScreenshotDialog.comma" message. For example, groups named Developers
        // and QA joined with a separator of ", " give "Developers, QA".
        builderContext.append(JsStringUtil.stringLiteral(IterableUtils.join(Sequence.fromIterable(permittedGroups).select(new ISelector<Entity, String>() {
          public String select(Entity it) {
            // The all-users group name in the current locale is passed in the fallback position of
            // PrimitiveAssociationSemantics.get, the same slot that the baseUrl lookup below fills
            // with null.
            return (String) PrimitiveAssociationSemantics.get(it, "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale());

          }
        }), ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("AttachScreenshotDialog.comma"))));
        builderContext.append("\", BASE_URL: \"");
        // The notificationsConfig bean is cast to Entity, and its baseUrl property is read with
        // null in the fallback position.
        builderContext.append(JsStringUtil.stringLiteral((String) PrimitiveAssociationSemantics.get((Entity) ServiceLocator.getBean("notificationsConfig"), "baseUrl", String.class, null)));
        builderContext.append("\", HEADER_HTTP_VIA: \"");
        // The output forms the JavaScript expression "a" || "b". When the HTTP_VIA literal is an
        // empty string, JavaScript falls through to the VIA literal. For example, "" || "1.1
        // proxy" evaluates to "1.1 proxy".
        builderContext.append(JsStringUtil.stringLiteral(BaseApplication.getRequest().getHeader("HTTP_VIA")));
        builderContext.append("\" || \"");
        builderContext.append(JsStringUtil.stringLiteral(BaseApplication.getRequest().getHeader("VIA")));
        builderContext.append("\"});");
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("});");
      builderContext.appendNewLine();
      // The closing script tag is written without appendIndent, so it starts at the left margin,
      // while the opening tag was indented.
      builderContext.append("</script>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    // This is the only closing tag with no newline after it, so whatever the base template writes
    // next follows it on the same line.
    builderContext.append("</div>");
  }

  /**
   * The body is not written directly here. It is wrapped in an IRenderable and given to the base
   * render, which decides when the dialog markup is produced. The wrapper ignores the second
   * argument it receives.
   */
  public void render(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
    if (builderContext == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "builderContext", "jetbrains/youtrack/imageTool/applet/AttachScreenshotDialogTemplate", "render"));
    }
    // The anonymous renderer's inner builderContext parameter hides the outer one. The dialog is
    // written into whatever context the base template passes in.
    super.render(builderContext, new IRenderable() {
      public void render(TemplateBuilderContext builderContext, IRenderable __ignore) {
        doRenderAttachScreenshotDialog(builderContext, callback);
      }
    });
  }

  /**
   * Takes the template that the builder created and initialises it with that builder. Passing a
   * builder that is not an AttachScreenshotDialogBuilder fails with a ClassCastException.
   */
  public static AttachScreenshotDialogTemplate build(BaseTemplate.Builder builder) {
    AttachScreenshotDialogTemplate template = (AttachScreenshotDialogTemplate) builder.template;
    template.init((AttachScreenshotDialogBuilder) builder);
    return template;
  }

  /**
   * Settings are written straight into the template the builder holds, so build() needs no copying
   * step.
   */
  public static class AttachScreenshotDialogBuilder extends BaseTemplate.Builder {
    protected AttachScreenshotDialogBuilder(AttachScreenshotDialogTemplate template) {
      super(template);
    }

    /**
     * Returns the builder itself so calls can be chained, for example
     * create().permittedGroups(groups). A second call replaces the earlier value.
     */
    public AttachScreenshotDialogBuilder permittedGroups(Iterable<Entity> value) {
      ((AttachScreenshotDialogTemplate) this.template).permittedGroups = value;
      return this;
    }

    /**
     * Each call creates a fresh template, so separate builders never share permittedGroups.
     */
    public static AttachScreenshotDialogBuilder create() {
      return new AttachScreenshotDialogBuilder(new AttachScreenshotDialogTemplate());
    }
  }

}
