/*
 * Writes the markup of the column-editing dialog (id editStateDialog) into a
 * TemplateBuilderContext. The dialog holds name and localized-name inputs, a "resolved" checkbox
 * that appears only for some agiles, a color selector, and inputs for min WIP, max WIP and max
 * tasks. Save and Cancel buttons close it. The agile entity is the only input: callers set it
 * through EditColumnBuilder.agile, then call build() and render(). Every increaseIndent is matched
 * by a decreaseIndent before the closing tag it belongs to, so the nesting of the output stays
 * aligned.
 */
package jetbrains.youtrack.agile.settings;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.agile.common.components.ColorSelectorTemplate;
import jetbrains.youtrack.agile.common.components.LabeledCheckboxComponentTemplate;
import jetbrains.youtrack.agile.common.persistence.AgileImpl;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EditColumnTemplate extends BaseTemplate {
  /**
   * Read only by the condition that decides whether the resolved checkbox is written. It must be
   * set through the builder before render.
   */
  private Entity agile;

  protected EditColumnTemplate() {
  }

  protected void init(EditColumnBuilder builder) {
    super.init(builder);
  }

  private void doRenderEditColumn(@NotNull TemplateBuilderContext builderContext, @Nullable IRenderable inheritor) {
    builderContext.appendIndent();
    builderContext.append("<div id=\"editStateDialog\" class=\"jt-dialog\">");
    builderContext.appendNewLine();
    // Opens the first of seven indent levels. Each is undone by one of the seven decreaseIndent
    // calls below, and dropping either half would shift every later line.
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<a class=\"sb-dlg-close\" href=\"javascript:void(0)\">&nbsp;</a>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"sb-edit-state-head\"></div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"sb-edit-state-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // These inputs are written with no value attribute, so nothing from the agile is pre-filled by
    // this template.
    builderContext.append("<input id=\"editStateName\" name=\"editStateName\" class=\"jt-input sb-edit-state-name\" type=\"text\"/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<input id=\"editStateLocalizedName\" name=\"editStateLocalizedName\" class=\"jt-input sb-edit-state-name\" type=\"text\"/>");
    builderContext.appendNewLine();
    // The agile entity is resolved to its persistent class AgileImpl and asked isStateForColumns.
    // Only when that returns true is the block with the editStateResolved checkbox written;
    // otherwise the markup is absent.
    if (((AgileImpl) DnqUtils.getPersistentClassInstance(agile, "Agile")).isStateForColumns(agile)) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"sb-edit-state-block\">");
      BaseTemplate.include(LabeledCheckboxComponentTemplate.build(LabeledCheckboxComponentTemplate.LabeledCheckboxComponentBuilder.create()
          .label(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("EditColumn.Resolved", new Object[]{}))
          .name("editStateResolved")), builderContext);
      // The included checkbox writes its own markup, so the closing div is appended right after it
      // without an indent.
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    // The color selector is written for every agile, whatever the result of the resolved check,
    // under the fixed id editStateColor.
    BaseTemplate.include(ColorSelectorTemplate.build(ColorSelectorTemplate.ColorSelectorBuilder.create()
        .id("editStateColor")
        .label(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("EditColumn.Color_for_column", new Object[]{}))), builderContext);
    // The indent is lowered before appendIndent so that this closing div lines up with the opening
    // div it closes.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"sb-edit-state-block-tr\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label for=\"minWIP\" class=\"\" title=\"");
    // Localized text placed inside an attribute is passed through HtmlStringUtil.html, so
    // characters such as quotes cannot end the title attribute early.
    builderContext.append(webr.framework.function.HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("EditColumn.Work_in_progress_min", new Object[]{})));
    builderContext.append("\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForStatelessTemplateContent("EditColumn.Min_WIP", builderContext, new Object[]{});
    builderContext.append("</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // An empty min field shows the hint 0, while the max field's hint further down is the
    // localized "Unlimited" text.
    builderContext.append("<input id=\"minWIP\" name=\"minWIP\" class=\"jt-input\" type=\"text\" placeholder=\"0\"/>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"sb-edit-state-block-tr\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label for=\"maxWIP\" title=\"");
    builderContext.append(webr.framework.function.HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("EditColumn.Work_in_progress_max", new Object[]{})));
    builderContext.append("\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForStatelessTemplateContent("EditColumn.Max_WIP", builderContext, new Object[]{});
    builderContext.append("</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<input id=\"maxWIP\" name=\"maxWIP\" class=\"jt-input\" type=\"text\" placeholder=\"");
    // The placeholder is localized and escaped in the same way as the title attributes above.
    builderContext.append(webr.framework.function.HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("EditColumn.Unlimited", new Object[]{})));
    builderContext.append("\"/>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"sb-edit-state-block-tr\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label for=\"maxTasksPerColumn\" title=\"");
    builderContext.append(webr.framework.function.HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("EditColumn.Max_tasks_per_column_This_value_will_override_the_one_set_in_agile_settings", new Object[]{})));
    builderContext.append("\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForStatelessTemplateContent("EditColumn.Max_tasks", builderContext, new Object[]{});
    builderContext.append("</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // This field's label is the localized "Max tasks" text, and its tooltip says the value
    // overrides the one set in agile settings.
    builderContext.append("<input id=\"maxTasks\" name=\"maxTasks\" class=\"jt-input\" type=\"text\"/>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The Save and Cancel captions come from the shared General keys and are escaped before they
    // are written as button text.
    builderContext.append("<div class=\"sb-edit-state-buttons\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<button class=\"sb-btn-submit\">");
    builderContext.append(webr.framework.function.HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("General.Save", new Object[]{})));
    builderContext.append("</button>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<button class=\"sb-btn-default\">");
    builderContext.append(webr.framework.function.HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("General.Cancel", new Object[]{})));
    builderContext.append("</button>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // This decrease and the one that follows close the content div and then the outer dialog div,
    // which returns the indent to where the method began.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  @Override
  public void render(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
    super.render(builderContext, new IRenderable() {
      public void render(TemplateBuilderContext builderContext, IRenderable __ignore) {
        doRenderEditColumn(builderContext, callback);
      }
    });
  }

  public static EditColumnTemplate build(BaseTemplate.Builder builder) {
    EditColumnTemplate template = (EditColumnTemplate) builder.template;
    template.init((EditColumnBuilder) builder);
    return template;
  }

  public static class EditColumnBuilder extends BaseTemplate.Builder {
    protected EditColumnBuilder(EditColumnTemplate template) {
      super(template);
    }

    public EditColumnBuilder agile(Entity value) {
      ((EditColumnTemplate) template).agile = value;
      return this;
    }

    /**
     * Each call pairs a new template with its builder, so the agile set on one builder does not
     * leak into another.
     */
    public static EditColumnBuilder create() {
      return new EditColumnBuilder(new EditColumnTemplate());
    }
  }
}
