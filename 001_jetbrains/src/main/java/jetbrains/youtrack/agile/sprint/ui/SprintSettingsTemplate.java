/*
 * Renders the markup for a sprint settings popup: a sprint name text field, start and end date
 * components, a checkbox with a sprint combobox for moving unresolved issues, and a row of
 * buttons. Callers create a builder with SprintSettingsBuilder.create(), set sprint, and pass it
 * to build(); render() then writes everything into the TemplateBuilderContext through
 * doRenderSprintSettings. Labels are fetched from the "localizer" bean through ServiceLocator each
 * time one is needed, and written straight into the context, while button captions from
 * localizedMsg are HTML-escaped before appending. Which action links and buttons appear depends on
 * permission checks made against the sprint and the agile it links to. The element ids and names
 * emitted here are fixed literals that other code can look up.
 */
package jetbrains.youtrack.agile.sprint.ui;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.agile.common.components.CustomComponentTemplate;
import jetbrains.youtrack.agile.common.components.TextComponentTemplate;
import jetbrains.youtrack.agile.common.persistence.AgileImpl;
import jetbrains.youtrack.agile.sprint.persistent.SprintImpl;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import webr.framework.function.HtmlStringUtil;

public class SprintSettingsTemplate extends BaseTemplate {

  /**
   * Sprint entity read only for permission checks: its "agile" link decides whether the new sprint
   * link appears, and the sprint itself decides whether Delete and Archive appear.
   */
  private Entity sprint;

  protected SprintSettingsTemplate() {
  }

  protected void init(SprintSettingsBuilder builder) {
    super.init(builder);
  }

  /**
   * Emits the whole dialog as nested divs, raising the indent after each opening tag and lowering
   * it before the matching closing tag, so the four trailing closing divs rely on this pairing
   * staying balanced.
   */
  private final void doRenderSprintSettings(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable inheritor) {
    if (builderContext == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "builderContext", "jetbrains/youtrack/agile/sprint/ui/SprintSettingsTemplate", "doRenderSprintSettings"));
    }
    builderContext.appendIndent();
    builderContext.append("<div id=\"sprintSettingsDlg\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div id=\"sprintSettingsPopup\" class=\"jt-panel popupComponent sb-sprint-settings-popup\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // The href runs javascript:void(0), so clicking the close link never navigates away from the
    // page.
    builderContext.append("<a class=\"jt-dialog-close\" href=\"javascript:void(0)\">&nbsp;</a>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"sb-sprint-name\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label class=\"sb-sprint-date-label\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForStatelessTemplateContent("SprintSettings.Sprint_name", builderContext);
    builderContext.append("</label>");
    builderContext.appendNewLine();

    // The text component is identified only by the name "sprintname"; the markup it emits comes
    // from TextComponentTemplate.
    include(TextComponentTemplate.build(TextComponentTemplate.TextComponentBuilder.create().name("sprintname")), builderContext);

    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"sb-sprint-dates\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"sb-sprint-date-start\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"sb-sprint-date-label\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForStatelessTemplateContent("SprintSettings.Sprint_start", builderContext);
    builderContext.append("</div>");
    builderContext.appendNewLine();

    // Start date input comes from CustomComponentTemplate under the name "sprintstart"; the end
    // date below uses "sprintfinish".
    include(CustomComponentTemplate.build(CustomComponentTemplate.CustomComponentBuilder.create().name("sprintstart")), builderContext);

    builderContext.appendIndent();
    // Shadow element made of two empty divs, written after the date component inside the same
    // start date block.
    builderContext.append("<div class=\"sb-sprint-datepicker-shadow\"><div></div><div></div></div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"sb-sprint-date-end\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"sb-sprint-date-label\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForStatelessTemplateContent("SprintSettings.Sprint_end", builderContext);
    builderContext.append("</div>");
    builderContext.appendNewLine();

    include(CustomComponentTemplate.build(CustomComponentTemplate.CustomComponentBuilder.create().name("sprintfinish")), builderContext);

    builderContext.appendIndent();
    builderContext.append("<div class=\"sb-sprint-datepicker-shadow\"><div></div><div></div></div>");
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
    builderContext.append("<div class=\"sb-sprint-settings-move-to-next\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // The checkbox carries its own onclick that calls
    // charisma.LabeledCheckboxComponent.toggleState with the element itself, and the label below
    // points at it through for="moveUnresolvedToNextSprint".
    builderContext.append("<input type=\"checkbox\" id=\"moveUnresolvedToNextSprint\" onclick=\"charisma.LabeledCheckboxComponent.toggleState(this);\" class=\"jt-input sb-checkbox\"/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<span class=\"sb-custom-checkbox\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<span></span>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</span>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<label for=\"moveUnresolvedToNextSprint\" class=\"sb-custom-checkbox-label\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForStatelessTemplateContent("SprintSettings.js.Move_all_unresolved_issues_from_sprint_{sprint_name}_to_new_sprint", builderContext, new _FunctionTypes._void_P1_E0<TemplateBuilderContext>() {
      // Closure passed to the localizer with a message key that mentions {sprint_name}; it writes
      // an empty anchor with id sourceSprintWithUnresolvedIssues into the same context.
      public void invoke(TemplateBuilderContext builderContext) {
        builderContext.append("<a id=\"sourceSprintWithUnresolvedIssues\"></a>");
      }
    });
    builderContext.append("</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // Combobox with id selectSourceSprint, placed after the checkbox label inside the move-to-next
    // block.
    builderContext.append("<div id=\"selectSourceSprint\" class=\"combobox bind\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<input class=\"jt-input\"/>");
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
    builderContext.append("<div class=\"sb-sprint-settings-buttons\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // Looks up the persistent class instance for the sprint's agile under "Agile" and asks
    // canCreateSprint for that same agile; the new sprint link is written only when this returns
    // true, and getToOne is called once for each of the two uses.
    if (((AgileImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(sprint, "agile"), "Agile")).canCreateSprint(AssociationSemantics.getToOne(sprint, "agile"))) {
      builderContext.appendIndent();
      builderContext.append("<a id=\"createSprint\" class=\"sb-sprint-settings-create\" href=\"javascript:void(0)\">");
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForStatelessTemplateContent("SprintSettings.New_sprint", builderContext);
      builderContext.append("</a>");
      builderContext.appendNewLine();
    }
    builderContext.appendIndent();
    builderContext.append("<div class=\"sb-sprint-settings-r\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // Delete button appears only when the "Sprint" persistent class reports canUpdateSprint for
    // this sprint.
    if (((SprintImpl) DnqUtils.getPersistentClassInstance(sprint, "Sprint")).canUpdateSprint(sprint)) {
      builderContext.appendIndent();
      builderContext.append("<button id=\"deleteSprint\" class=\"sb-btn-default sb-border3\">");
      // localizedMsg returns a plain string, so the caption is escaped here, unlike the labels
      // written directly into the context.
      builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("General.Delete")));
      builderContext.append("</button>");
      builderContext.appendNewLine();
    }
    // Archive is gated by the same canUpdateSprint check, which runs a second time rather than
    // reusing the result from the Delete button.
    if (((SprintImpl) DnqUtils.getPersistentClassInstance(sprint, "Sprint")).canUpdateSprint(sprint)) {
      builderContext.appendIndent();
      builderContext.append("<button id=\"archiveSprint\" class=\"sb-btn-default sb-border3\">");
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForStatelessTemplateContent("SprintSettings.Archive", builderContext);
      builderContext.append("</button>");
      builderContext.appendNewLine();
    }
    builderContext.appendIndent();
    // Save and Cancel are written on every render whatever the permissions; only Cancel carries an
    // id, closeSprintSettingsPopup.
    builderContext.append("<button class=\"sb-btn-submit sb-border3\">");
    builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("General.Save")));
    builderContext.append("</button>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<button id=\"closeSprintSettingsPopup\" class=\"sb-btn-default sb-border3\">");
    builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("General.Cancel")));
    builderContext.append("</button>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // The closing divs that follow end, in order, the buttons block, the popup panel and the outer
    // dialog, leaving the indent level where it began.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // Appending an empty string before the newline leaves the output ending in a blank line that
    // holds only the current indent.
    builderContext.append("");
    builderContext.appendNewLine();
  }

  @Override
  public void render(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
    if (builderContext == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "builderContext", "jetbrains/youtrack/agile/sprint/ui/SprintSettingsTemplate", "render"));
    }
    // The wrapper ignores its second argument and passes the outer callback on as inheritor.
    super.render(builderContext, new IRenderable() {
      public void render(TemplateBuilderContext builderContext, IRenderable __ignore) {
        doRenderSprintSettings(builderContext, callback);
      }
    });  // calls doRenderSprintSettings
  }

  /**
   * Casts the builder's template, so passing any builder other than a SprintSettingsBuilder throws
   * ClassCastException.
   */
  public static SprintSettingsTemplate build(Builder builder) {
    SprintSettingsTemplate template = (SprintSettingsTemplate) builder.template;
    template.init((SprintSettingsBuilder) builder);
    return template;
  }

  public static class SprintSettingsBuilder extends Builder {

    protected SprintSettingsBuilder(SprintSettingsTemplate template) {
      super(template);
    }

    public SprintSettingsBuilder sprint(Entity value) {
      ((SprintSettingsTemplate) template).sprint = value;
      return this;
    }

    /**
     * Each call builds a new template, so the sprint set on one builder never affects another.
     */
    public static SprintSettingsBuilder create() {
      return new SprintSettingsBuilder(new SprintSettingsTemplate());
    }
  }
}
