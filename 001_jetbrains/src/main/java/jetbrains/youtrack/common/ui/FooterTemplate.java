/*
 * Emits an inline script that passes the page footer's content to a client-side initFooter call as
 * a JavaScript object literal. The literal has left, center and right sections. Dynamic values
 * come from service beans looked up through ServiceLocator at each use: application name, version
 * and build from centralManager, and labels from localizer. The help address comes from a static
 * base URL and the render time from the builder context. The template takes no parameters; it is
 * made through FooterBuilder.create() and build(), and render delegates to doRenderFooter.
 */
package jetbrains.youtrack.common.ui;

import jetbrains.charisma.main.YouTrackInit;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import webr.framework.controller.CentralManager;

public class FooterTemplate extends BaseTemplate {
  protected FooterTemplate() {
  }

  protected void init(FooterBuilder builder) {
    super.init(builder);
  }

  private final void doRenderFooter(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable inheritor) {
    if (builderContext == null) {
      throw new IllegalArgumentException("Argument for @NotNull parameter '" + "builderContext" + "' of " + "jetbrains/youtrack/common/ui/FooterTemplate" + "." + "doRenderFooter" + " must not be null");
    }
    builderContext.appendIndent();
    builderContext.append("<script type=\"text/javascript\">");
    builderContext.appendIndent();
    // Every dynamic value below is passed through JsStringUtil.stringLiteral and placed between
    // literal double quotes, so its text is escaped to stay inside one JavaScript string.
    builderContext.append("charisma.RingCommonController.initFooter({\"left\": [['Example Vendor ', \"Bug & Issue Tracker\", {label: \"");
    // Name and version are joined with one space to form the link label in the left section.
    builderContext.append(JsStringUtil.stringLiteral(((CentralManager)ServiceLocator.getBean("centralManager")).getApplicationName() + " " + ((CentralManager)ServiceLocator.getBean("centralManager")).getAppicationVersion()));
    builderContext.append("\", url: \"http://www.vendor.example/tracker\"}], \"");
    // The localized build prefix is concatenated directly with the build value, with no separator
    // added here.
    builderContext.append(JsStringUtil.stringLiteral(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("FooterContent.BuildNumber") + ((CentralManager)ServiceLocator.getBean("centralManager")).getAppicationBuild()));
    builderContext.append("\"], \"center\": [{copyright: \"2009\", label: \"Example Vendor. All rights reserved.\"}, [{label: \"");
    builderContext.append(JsStringUtil.stringLiteral(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("General.Feedback")));
    builderContext.append("\", url: \"");
    builderContext.append(JsStringUtil.stringLiteral("http://tracker.vendor.example/newIssue?project=JT&clearDraft=true"));
    // The middot object is placed between the feedback and help entries of the center group.
    builderContext.append("\"}, {\"middot\": 1}, {label: \"");
    builderContext.append(JsStringUtil.stringLiteral(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("General.Help")));
    builderContext.append("\", url: \"");
    builderContext.append(JsStringUtil.stringLiteral(YouTrackInit.helpBaseUrl));
    builderContext.append("\"}]], \"right\": [\"");
    // The context's time value is divided by 1,000,000 and followed by ms, so 42,000,000 appears
    // as 42 ms. The localized text is prepended as it stands.
    builderContext.append(JsStringUtil.stringLiteral(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("FooterContent.Created_in_{time}") + builderContext.getTimeSpent() / 1000000L + " ms"));
    builderContext.append("\"]});");
    builderContext.appendNewLine();
    builderContext.append("</script>");
    builderContext.appendNewLine();
  }

  /**
   * Rejects a null context, then has the base class render a wrapper that calls doRenderFooter.
   */
  @Override
  public void render(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
    if (builderContext == null) {
      throw new IllegalArgumentException("Argument for @NotNull parameter '" + "builderContext" + "' of " + "jetbrains/youtrack/common/ui/FooterTemplate" + "." + "render" + " must not be null");
    }
    super.render(builderContext, new IRenderable() {
      public void render(TemplateBuilderContext builderContext, IRenderable __ignore) {
        FooterTemplate.this.doRenderFooter(builderContext, callback);
      }
    });
  }

  /**
   * Casts the builder's template to this class and runs init; passing a builder from another
   * template fails the cast.
   */
  public static FooterTemplate build(BaseTemplate.Builder builder) {
    FooterTemplate template = (FooterTemplate)builder.template;
    template.init((FooterBuilder)builder);
    return template;
  }



  /**
   * Has no setters because the footer takes no parameters; create() supplies a fresh template.
   */
  public static class FooterBuilder extends BaseTemplate.Builder {
    protected FooterBuilder(FooterTemplate template) {
      super(template);
    }

    public static FooterBuilder create() {
      return new FooterBuilder(new FooterTemplate());
    }
  }
}
