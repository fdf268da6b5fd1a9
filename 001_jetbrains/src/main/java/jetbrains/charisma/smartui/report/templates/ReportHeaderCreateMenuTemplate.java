/*
 * Renders the "create report" entry of the top menu as an HTML list item followed by an inline
 * script. The first entry of the rendering settings list from the "reportSettingsList" bean
 * becomes the main orange button. Every later entry becomes a link in a popup that a split-arrow
 * button toggles. An instance comes from ReportHeaderCreateMenuBuilder.create() and build(), and
 * render() hands doRenderReportHeaderCreateMenu to the base class as the callback that writes the
 * markup.
 */
package jetbrains.charisma.smartui.report.templates;

import jetbrains.charisma.smartui.report.ReportRenderingSettings;
import jetbrains.charisma.smartui.report.ReportsSettigns;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import webr.framework.function.HtmlStringUtil;

/**
 * Has no fields of its own, so everything it writes depends on the shared report settings bean at
 * render time.
 */
public class ReportHeaderCreateMenuTemplate extends BaseTemplate {



  protected ReportHeaderCreateMenuTemplate() {
  }

  protected void init(ReportHeaderCreateMenuBuilder builder) {
    super.init(builder);
  }

  /**
   * Writes markup strictly in document order. Every increaseIndent is matched by a later
   * decreaseIndent, so the indent level is the same at the end as at the start. The inheritor
   * argument is not used here.
   */
  private final void doRenderReportHeaderCreateMenu(@NotNull TemplateBuilderContext builderContext, @Nullable IRenderable inheritor) {
    builderContext.appendIndent();
    builderContext.append("<li class=\"sb-menu-item\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<a reportType=\"");
    // The settings list is fetched again for each value. Its first entry supplies the reportType
    // attribute, which is HTML-escaped because it is written inside a double-quoted attribute.
    builderContext.append(HtmlStringUtil.html((((ReportRenderingSettings)ListSequence.fromList(((ReportsSettigns)ServiceLocator.getBean("reportSettingsList")).getRenderingSettingsList()).first()).getType())));
    builderContext.append("\" id=\"createReport\" class=\"sb-btn-orange topmenu-btn sb-border3 create-matrix-report editReportSelector\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<span class=\"topmenu-has-split\" reportType=\"");
    // Uses the same first entry again: the span repeats its type and shows "Create " plus its
    // display name, so a display name of "Matrix Report" yields "Create Matrix Report".
    builderContext.append(HtmlStringUtil.html((((ReportRenderingSettings)ListSequence.fromList(((ReportsSettigns)ServiceLocator.getBean("reportSettingsList")).getRenderingSettingsList()).first()).getType())));
    builderContext.append("\">Create ");
    builderContext.append(HtmlStringUtil.html((((ReportRenderingSettings)ListSequence.fromList(((ReportsSettigns)ServiceLocator.getBean("reportSettingsList")).getRenderingSettingsList()).first()).getTypeDisplayName())));
    builderContext.append("</span>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</a>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // This second anchor holds only the arrow icon; the script below binds its click handler
    // through the id newIssueMenu.
    builderContext.append("<a id=\"newIssueMenu\" class=\"topmenu-btn topmenu-create-split-btn sb-border-right3\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<span class=\"ni-split-arrow\"></span>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</a>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The script uses the id newItemPopup both to build the Popup and to find the item links. With
    // a single report type the loop adds nothing, and this container stays empty.
    builderContext.append("<div id=\"newItemPopup\" class=\"popupComponent jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // every report type except the first one goes into the split popup
    for(ReportRenderingSettings reportSetting: ListSequence.fromList(((ReportsSettigns)ServiceLocator.getBean("reportSettingsList")).getRenderingSettingsList()).skip(1)) {
      builderContext.appendIndent();
      builderContext.append("<a reportType=\"");
      builderContext.append(HtmlStringUtil.html(reportSetting.getType()));
      builderContext.append("\" class=\"ni-split-list-item sb-create-new-swimlane editReportSelector\" href=\"#\">");
      builderContext.append(HtmlStringUtil.html(reportSetting.getTypeDisplayName()));
      builderContext.append("</a>");
      builderContext.appendNewLine();
    }
    // Closes the popup div and then the list item, undoing the two indent steps opened for them.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</li>");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    // No newline is written after the opening script tag, so the next indent and "$(function () {"
    // end up on the same output line.
    builderContext.append("<script type=\"text/javascript\">");
    builderContext.appendIndent();
    builderContext.append("$(function () {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    builderContext.appendIndent();
    // The Popup is created once when the document is ready, and this one popup variable is shared
    // by both click handlers below. Adding create-matrix-report to its panel gives it the same
    // class as the main button.
    builderContext.append("var popup = new Webr.component.Popup($(\"#newItemPopup\"), Webr.component.Popup.DEFAULT_GROUP_ID);");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("popup.panel.addClass(\"create-matrix-report\");");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    // The arrow works as a toggle: a click hides the popup when it is visible and shows it
    // otherwise.
    builderContext.append("$(\"#newIssueMenu\").click(function () {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    builderContext.appendIndent();
    builderContext.append("if (popup.isVisible()) {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    builderContext.appendIndent();
    builderContext.append("popup.hide();");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();

    builderContext.appendIndent();
    builderContext.append("} else {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    builderContext.appendIndent();
    // Anchors the popup at the first element on the page with both topmenu-btn and sb-border3. In
    // this markup that is the createReport link, not the arrow, whose class is sb-border-right3.
    builderContext.append("popup.show(false, $(\".topmenu-btn.sb-border3\").get(0));");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();

    builderContext.appendIndent();
    builderContext.append("}");
    builderContext.appendNewLine();
    builderContext.appendNewLine();
    builderContext.decreaseIndent();

    builderContext.appendIndent();
    builderContext.append("});");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    // Only direct anchor children of the popup get this handler, so picking any listed report type
    // closes the popup.
    builderContext.append("$(\"#newItemPopup\").children(\"a\").click(function () {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    builderContext.appendIndent();
    builderContext.append("popup.hide();");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();

    builderContext.appendIndent();
    builderContext.append("});");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("});");
    builderContext.appendNewLine();
    builderContext.append("</script>");
    builderContext.appendNewLine();
  }

  /**
   * Gives the base class an anonymous IRenderable that calls the private renderer with the outer
   * callback. The inner callback it receives is ignored.
   */
  @Override
  public void render(@NotNull final TemplateBuilderContext builderContext, @Nullable IRenderable callback) {
    super.render(builderContext, new IRenderable() {

      public void render(TemplateBuilderContext builderContextLocal, IRenderable __ignore) {
        doRenderReportHeaderCreateMenu(builderContextLocal, callback);
      }
    });
  }

  /**
   * Casts the builder's template to this class and initialises it from the builder; a builder made
   * for another template fails with ClassCastException.
   */
  public static ReportHeaderCreateMenuTemplate build(Builder builder) {
    ReportHeaderCreateMenuTemplate template = (ReportHeaderCreateMenuTemplate)builder.template;
    template.init((ReportHeaderCreateMenuBuilder)builder);
    return template;
  }

  public static class ReportHeaderCreateMenuBuilder extends Builder {

    protected ReportHeaderCreateMenuBuilder(ReportHeaderCreateMenuTemplate template) {
      super(template);
    }

    /**
     * The only way to get a new instance, since both constructors are protected.
     */
    public static ReportHeaderCreateMenuBuilder create() {
      return new ReportHeaderCreateMenuBuilder(new ReportHeaderCreateMenuTemplate());
    }
  }
}
