/*
 * Builds the HTML for a report settings dialog: a close link, an empty title, a hidden-style
 * delete confirmation block, caller-supplied content, then a button bar with Delete report, Save,
 * Cancel and a second Delete/Cancel pair that starts hidden. The caller gets an EditReportBuilder
 * from create(), sets type(), passes the builder to build(), and then calls render(), which routes
 * output through the base template into doRenderEditReport. The type value is the only
 * per-instance state, and it suffixes every element id, so two dialogs with different types can
 * share a page without id clashes.
 */
package jetbrains.charisma.smartui.report.templates;

import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import webr.framework.function.HtmlStringUtil;

public class EditReportTemplate extends jetbrains.mps.webr.stateless.template.runtime.BaseTemplate {
  /**
   * Suffix for every id the dialog emits, set only through EditReportBuilder.type. If it is never
   * set, Java string concatenation turns the null into the text "null", so ids come out like
   * "saveReport-null".
   */
  private String type;

  protected EditReportTemplate() {
  }

  /**
   * Narrows the parameter to EditReportBuilder so that only this template's own builder can
   * initialise it, then defers entirely to the base class.
   */
  protected void init(EditReportBuilder builder) {
    super.init(builder);
  }

  /**
   * Writes the markup line by line through builderContext. Each appendIndent/append/appendNewLine
   * triple is one output line. The five increaseIndent calls are matched by five decreaseIndent
   * calls, so the context ends at the indent level it started with.
   */
  private void doRenderEditReport(@NotNull TemplateBuilderContext builderContext, @Nullable IRenderable callback) {
    builderContext.appendIndent();
    builderContext.append("<div id=\"");
    // With type "issues", this yields id="reportSettingsDlg-issues". The same pattern applies to
    // the title, confirmation, and button ids below.
    builderContext.append(HtmlStringUtil.html("reportSettingsDlg-" + type));
    builderContext.append("\" class=\"jt-panel jt-dialog tt-edit-report-dlg\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<a class=\"jt-dialog-close\" href=\"javascript:void(0)\">&nbsp;</a>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div id=\"");
    builderContext.append(HtmlStringUtil.html("reportSettingsDlgTitle-" + type));
    builderContext.append("\" class=\"jt-panel-title\">&nbsp;</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div id=\"");
    builderContext.append(HtmlStringUtil.html("confirmationText-" + type));
    builderContext.append("\" class=\"tt-delete-confirm\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<h3>Delete?</h3>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("Once deleted, it will never be restored. If you want to delete it anyway, press Delete button.");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // The caller's renderable is written here, after the confirmation block closes and before the
    // button bar, at the panel-content indent level. A null callback is passed straight to
    // BaseTemplate.include.
    BaseTemplate.include(callback, builderContext);
    builderContext.appendIndent();
    builderContext.append("<div class=\"sb-sprint-settings-buttons\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"sb-sprint-settings-r\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<a id=\"");
    builderContext.append(HtmlStringUtil.html("deleteReport-" + type));
    builderContext.append("\" href=\"javascript:void(0)\" class=\"tt-delete-report\"><span class=\"remove-ico\"></span>Delete report</a>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<button id=\"");
    builderContext.append(HtmlStringUtil.html("saveReport-" + type));
    builderContext.append("\" class=\"sb-btn-submit sb-border3\">Save</button>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<a id=\"");
    builderContext.append(HtmlStringUtil.html("closeReportSettings-" + type));
    builderContext.append("\" href=\"javascript:void(0)\">Cancel</a>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The confirmDelete button and the cancelDelete link below it are emitted with display: none,
    // so on first render only Delete report, Save and Cancel are visible.
    builderContext.append("<button id=\"");
    builderContext.append(HtmlStringUtil.html("confirmDelete-" + type));
    builderContext.append("\" class=\"jt-button\" style=\"display: none\">Delete</button>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<a id=\"");
    builderContext.append(HtmlStringUtil.html("cancelDelete-" + type));
    builderContext.append("\" href=\"javascript:void(0)\" style=\"display: none\">Cancel</a>");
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
    // Appending an empty string after the indent leaves one indented blank line after the dialog's
    // closing div.
    builderContext.append("");
    builderContext.appendNewLine();
  }

  @Override
  public void render(final @NotNull TemplateBuilderContext builderContext, final @Nullable IRenderable callback) {
    // The outer callback is captured by the anonymous IRenderable and forwarded to
    // doRenderEditReport. The parameter the base class hands to the inner render is ignored.
    super.render(builderContext, new IRenderable() {
      @Override
      public void render(TemplateBuilderContext builderContext, IRenderable parameter) {
        EditReportTemplate.this.doRenderEditReport(builderContext, callback);
      }
    });
  }

  public static EditReportTemplate build(Builder builder) {
    // The casts require a builder made by EditReportBuilder.create(). Any other Builder subtype,
    // or one wrapping a different template, fails here with ClassCastException.
    EditReportTemplate template = (EditReportTemplate) builder.template;
    template.init((EditReportBuilder) builder);
    return template;
  }
  public static class EditReportBuilder extends BaseTemplate.Builder {
    protected EditReportBuilder(EditReportTemplate template) {
      super(template);
    }

    /**
     * Writes straight into the wrapped template, so it must be called before build() and render()
     * to take effect. It returns the builder for chaining.
     */
    public EditReportBuilder type(String type) {
      ((EditReportTemplate) template).type = type;
      return this;
    }

    /**
     * Creates a new template for each builder, so settings made through one builder do not reach
     * another.
     */
    public static EditReportBuilder create() {
      return new EditReportBuilder(new EditReportTemplate());
    }
  }
}
