/*
 * Renders the settings panel for one agile board into a TemplateBuilderContext as HTML, together
 * with a script that creates the client-side agile.AgileSettings object from the board's name,
 * query, projects and visibility groups. A caller gets a builder from
 * AgileSettingsBuilder.create(), sets the board and two flags, then calls build and render. render
 * passes doRenderAgileSettings to the base class as the body callback. That method reads the three
 * fields and writes, in a fixed order: the included dialogs, the script, the board summary, the
 * column settings, the board field pickers, the swimlane settings and the delete button. Each
 * increaseIndent on the context is matched by a decreaseIndent before the matching closing tag.
 */
package jetbrains.youtrack.agile.settings;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.charisma.smartui.watchFolder.SavedQueryImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IterableUtils;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.stateless.template.dependency.StaticJavascriptDependenciesTemplate;
import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.agile.common.components.BindedComboboxLightTemplate;
import jetbrains.youtrack.agile.common.components.ComboDataModel;
import jetbrains.youtrack.agile.common.components.ComboboxInputComponentTemplate;
import jetbrains.youtrack.agile.common.components.CustomScrollDivTemplate;
import jetbrains.youtrack.agile.common.components.LabeledCheckboxComponentTemplate;
import jetbrains.youtrack.agile.common.components.LabeledInputComponentTemplate;
import jetbrains.youtrack.agile.common.components.TextComponentTemplate;
import jetbrains.youtrack.agile.common.persistence.AgileExt;
import jetbrains.youtrack.agile.common.persistence.AgileImpl;
import jetbrains.youtrack.agile.common.persistence.ColorCodingWrapper;
import jetbrains.youtrack.agile.common.persistence.ProjectBasedColorCodingImpl;
import jetbrains.youtrack.agile.common.persistence.SwimlaneSettingsImpl;
import jetbrains.youtrack.agile.common.ui.AgileMultiProjectSwimlanesComboDateModel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import webr.framework.function.HtmlStringUtil;

/**
 * Holds the board entity and two flags that the markup depends on. They are written only through
 * AgileSettingsBuilder setters, so an instance is configured before build returns it.
 */
public class AgileSettingsTemplate extends BaseTemplate {
  /**
   * Board entity that every section reads, through property names such as "name", "query",
   * "projects" and "swimlaneSettings". It is not null-checked here, so it must be set before
   * render.
   */
  private Entity agile;
  /**
   * When true, a "create new column" link is written above the columns list. When false, that
   * block is skipped entirely.
   */
  private boolean canCreateNewColumn;
  /**
   * Used in two places: as the first, unquoted argument of the client-side AgileSettings
   * constructor, and as bundleIsBeingCopied for ColumnsFieldUsagesTemplate.
   */
  private boolean columnsBeingCopied;

  /**
   * Protected; instances are made by AgileSettingsBuilder.create, which pairs each new template
   * with its builder.
   */
  protected AgileSettingsTemplate() {
  }

  /**
   * Only forwards to the base init. The fields were already written by the builder setters before
   * build calls this.
   */
  protected void init(AgileSettingsTemplate.AgileSettingsBuilder builder) {
    super.init(builder);
  }

  /**
   * Writes the whole panel sequentially into builderContext. Nested templates are added with
   * include, and each localized sentence gets its inline markup from callbacks handed to the
   * localizer.
   */
  private final void doRenderAgileSettings(@NotNull TemplateBuilderContext builderContext, @Nullable final IRenderable inheritor) {
    // Enforces the @NotNull contract at runtime. A null context fails at once with an
    // IllegalArgumentException naming the parameter and method, instead of a later
    // NullPointerException.
    if (builderContext == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "builderContext", "jetbrains/youtrack/agile/settings/AgileSettingsTemplate", "doRenderAgileSettings"));
    }
    builderContext.appendIndent();
    builderContext.append("<div id=\"agileSettings\" class=\"noise sb-content sb-agile-settings\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // Uses getClass() on the running instance, so the dependency list is keyed by the actual
    // runtime class name rather than a fixed literal.
    include(StaticJavascriptDependenciesTemplate.build(StaticJavascriptDependenciesTemplate.StaticJavascriptDependenciesBuilder.create().templateClassName(AgileSettingsTemplate.this.getClass().getName())), builderContext);
    include(EditColumnTemplate.build(EditColumnTemplate.EditColumnBuilder.create().agile(agile)), builderContext);
    // The color settings dialog gets the board together with the per-project color mapping from
    // ProjectBasedColorCodingImpl.getProjectColorSettings for the same board.
    include(ProjectColorSettingsTemplate.build(ProjectColorSettingsTemplate.ProjectColorSettingsBuilder.create().agile(agile).projectToClass(ProjectBasedColorCodingImpl.getProjectColorSettings(agile))), builderContext);
    builderContext.appendIndent();
    builderContext.append("<script type=\"text/javascript\">");
    builderContext.appendIndent();
    builderContext.append("$(function () {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // Constructor arguments in order: columnsBeingCopied as a bare true/false literal, then name,
    // query, joined project short names, visible-for group and updatable-by group. Each string
    // argument passes through JsStringUtil.stringLiteral and is placed between the single quotes
    // written here.
    builderContext.append("agileSettings = new agile.AgileSettings(");
    builderContext.append(Boolean.toString(columnsBeingCopied));
    builderContext.append(", '");
    builderContext.append(JsStringUtil.stringLiteral(PrimitiveAssociationSemantics.get(agile, "name", String.class, null)));
    builderContext.append("', '");
    builderContext.append(JsStringUtil.stringLiteral(PrimitiveAssociationSemantics.get(agile, "query", String.class, null)));
    builderContext.append("', '");
    // Maps each project to its shortName and joins with commas. For example, projects with short
    // names A and B give 'A,B', and a board with no projects gives an empty literal ''.
    builderContext.append(JsStringUtil.stringLiteral(IterableUtils.join(Sequence.fromIterable(AssociationSemantics.getToMany(agile, "projects")).select(new ISelector<Entity, String>() {
      public String select(Entity it) {
        return PrimitiveAssociationSemantics.get(it, "shortName", String.class, null);
      }
    }), ",")));
    builderContext.append("', '");
    builderContext.append(JsStringUtil.stringLiteral(SelectVisibilityComboModel.getSelectedVisibleForGroup(agile)));
    builderContext.append("', '");
    builderContext.append(JsStringUtil.stringLiteral(SelectVisibilityComboModel.getSelectedUpdateableByGroup(agile)));
    builderContext.append("');");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("});");
    builderContext.appendNewLine();
    builderContext.append("</script>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"sb-agile-settings-arrow\"></div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"sb-agile-settings-arrow2\"></div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"sb-settings-states-note\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // The onclick handler calls the global agileSettings, which is assigned by the script written
    // above.
    builderContext.append("<a class=\"sb-settings-link sb-border3 sb-settings-agile-btn\" href=\"javascript:void(0)\" onclick=\"agileSettings.editMainSettings();\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // Here the same name goes through HtmlStringUtil.html for the HTML context, while the script
    // above uses JsStringUtil.stringLiteral for the JavaScript context.
    builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(agile, "name", String.class, null)));
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</a>");
    builderContext.appendNewLine();
    // Picks the sentence by query. A null or empty query selects the projects-only key with one
    // callback. Any other query selects the key with both {list} and {query}, and passes two
    // callbacks in that order.
    if (isEmpty_8jspmk_a0a0h0x0d0b(PrimitiveAssociationSemantics.get(agile, "query", String.class, null))) {
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForStatelessTemplateContent("AgileSettings._agile_board_shows_issues_from_projects_{list}", builderContext, new Object[]{
        new _FunctionTypes._void_P1_E0<TemplateBuilderContext>() {
          // Writes into the context the localizer passes in; this parameter shadows the outer
          // builderContext of the same name.
          public void invoke(TemplateBuilderContext builderContext) {
            builderContext.append("<strong class=\"sb-settings-criteria\">");
            builderContext.append(HtmlStringUtil.html(((AgileImpl) DnqUtils.getPersistentClassInstance(agile, "Agile")).getProjectsList(agile)));
            builderContext.append("</strong>");
          }
        }
      });
    } else {
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForStatelessTemplateContent("AgileSettings._agile_board_shows_issues_from_projects_{list}_filtered_by_query_{query}", builderContext, new Object[]{
        new _FunctionTypes._void_P1_E0<TemplateBuilderContext>() {
          public void invoke(TemplateBuilderContext builderContext) {
            builderContext.append("<strong class=\"sb-settings-criteria\">");
            builderContext.append(HtmlStringUtil.html(((AgileImpl) DnqUtils.getPersistentClassInstance(agile, "Agile")).getProjectsList(agile)));
            builderContext.append("</strong>");
          }
        }, 
        new _FunctionTypes._void_P1_E0<TemplateBuilderContext>() {
          public void invoke(TemplateBuilderContext builderContext) {
            builderContext.append("<strong class=\"sb-settings-criteria\">");
            builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(agile, "query", String.class, null)));
            builderContext.append("</strong>");
          }
        }
      });
      // Adds a warning icon only when AgileExt reports a non-empty query error message. The
      // message goes into the title attribute, so it is visible on hover.
      if (isNotEmpty_8jspmk_a0a0b0a0a0h0x0d0b(AgileExt.getQueryErrorMessage(agile))) {
        builderContext.appendIndent();
        builderContext.append("<span class=\"warning-ico-high\" title=\"");
        builderContext.append(HtmlStringUtil.html(AgileExt.getQueryErrorMessage(agile)));
        builderContext.append("\"></span>");
        builderContext.appendNewLine();
      }
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"sb-agile-settings-divider\"></div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"sb-settings-states-note\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForStatelessTemplateContent("AgileSettings.{Board_Columns}Board_Columns_are_identified_by_{1}_field", builderContext, new Object[]{
      new _FunctionTypes._void_P1_E0<TemplateBuilderContext>() {
        // Fills the {Board_Columns} placeholder with a bold span whose text is itself a nested
        // localized message.
        public void invoke(TemplateBuilderContext builderContext) {
          builderContext.append("<span class=\"bold\">");
          ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForStatelessTemplateContent("AgileSettings.Board_Columns", builderContext, new Object[]{
          });
          builderContext.append("</span>");
        }
      }, 
      new _FunctionTypes._void_P1_E0<TemplateBuilderContext>() {
        // Fills the field placeholder with a combobox. Its current value is the board's
        // statePrototype, its options come from AgileExt.getColumnsFields, and each option is
        // labeled by getNamePresentation. The field is submitted as "columnsField".
        public void invoke(TemplateBuilderContext builderContext) {
          AgileSettingsTemplate.include(ComboboxInputComponentTemplate.build(ComboboxInputComponentTemplate.ComboboxInputComponentBuilder.create().model(new ComboDataModel<Entity>(AssociationSemantics.getToOne(agile, "statePrototype"), AgileExt.getColumnsFields(agile), new _FunctionTypes._return_P1_E0<String, Entity>() {
            public String invoke(Entity f) {
              return ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(f, "AbstractCustomFieldPrototype")).getNamePresentation(f);
            }
          })).classes("sb-columns-field-combo").name("columnsField")), builderContext);
        }
      }
    });

    // Tells the usages block whether the column bundle can be copied, whether projects outside the
    // board are affected by column changes, and whether a copy is already running.
    include(ColumnsFieldUsagesTemplate.build(ColumnsFieldUsagesTemplate.ColumnsFieldUsagesBuilder.create().agile(agile).canCopyColumnBundle(((AgileImpl) DnqUtils.getPersistentClassInstance(agile, "Agile")).canCopyColumnBundle(agile)).hasExternalProjects(((AgileImpl) DnqUtils.getPersistentClassInstance(agile, "Agile")).hasExternalProjectsAffectedByColumns(agile)).bundleIsBeingCopied(columnsBeingCopied)), builderContext);
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"sb-settings-wrp sb-state_editable noSelect\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The link's onclick calls a global editStateDialog.createState, so the link is written only
    // when new columns may be created.
    if (canCreateNewColumn) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"sb-settings-r\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<div></div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<a class=\"sb-settings-link sb-settings-create-state sb-border3\" href=\"javascript:void(0)\" onclick=\"editStateDialog.createState();\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<span class=\"sb-settings-create-state-ico\"></span>");
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForStatelessTemplateContent("AgileSettings.create_new_column", builderContext, new Object[]{
      });
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</a>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    // Wraps the states list in a horizontally scrolling container with id statesList, passing
    // {"axis":"x"} as its JSON options and height 5.
    include(CustomScrollDivTemplate.build(CustomScrollDivTemplate.CustomScrollDivBuilder.create().id("statesList").json("{\"axis\":\"x\"}").content(StatesListTemplate.build(StatesListTemplate.StatesListBuilder.create().agile(agile))).horizontal(true).height(5)), builderContext);
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"sb-agile-settings-divider\"></div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"sb-settings-fields-note\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForStatelessTemplateContent("AgileSettings.{Board_Fields}Pick_fields_to_represent_specific_board_entities", builderContext, new Object[]{
      new _FunctionTypes._void_P1_E0<TemplateBuilderContext>() {
        public void invoke(TemplateBuilderContext builderContext) {
          builderContext.append("<span class=\"bold\">");
          ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForStatelessTemplateContent("AgileSettings.Board_Fields", builderContext, new Object[]{
          });
          builderContext.append("</span>");
        }
      }
    });
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"sb-settings-fields\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // Sprint field picker: the current value is versionPrototype, the options come from
    // AgileExt.getVersionFields, it is submitted as "versionField", and the label sits on top.
    include(LabeledInputComponentTemplate.build(LabeledInputComponentTemplate.LabeledInputComponentBuilder.create().input(ComboboxInputComponentTemplate.build(ComboboxInputComponentTemplate.ComboboxInputComponentBuilder.create().model(new ComboDataModel<Entity>(AssociationSemantics.getToOne(agile, "versionPrototype"), AgileExt.getVersionFields(agile), new _FunctionTypes._return_P1_E0<String, Entity>() {
      public String invoke(Entity p) {
        return ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(p, "AbstractCustomFieldPrototype")).getNamePresentation(p);
      }
    })).name("versionField"))).label(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("AgileSettings.Field_to_identify_sprints", new Object[]{
    })).lableOnTop(true)), builderContext);
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
    // Backlog picker. The options are the saved queries of the current resident user, so the list
    // differs between viewers. A query without a name is labeled with
    // IssueFolderImpl.getNullName(). The description is a hierarchy selector rendered to a string,
    // with value set to the negation of hideBacklogHierarhy, whose default is true. An unset
    // property therefore shows as false.
    include(LabeledInputComponentTemplate.build(LabeledInputComponentTemplate.LabeledInputComponentBuilder.create().input(ComboboxInputComponentTemplate.build(ComboboxInputComponentTemplate.ComboboxInputComponentBuilder.create().model(new ComboDataModel<Entity>(AssociationSemantics.getToOne(agile, "backlog"), SavedQueryImpl.getSavedQueries(CurrentUserResidence.getResident()), new _FunctionTypes._return_P1_E0<String, Entity>() {
      public String invoke(Entity query) {
        return PrimitiveAssociationSemantics.get(query, "name", String.class, IssueFolderImpl.getNullName());
      }
    })).name("backlogSavedQuery"))).label(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("AgileSettings.Saved_search_to_show_as_backlog", new Object[]{
    })).description(CompleteBackogHierarhySelectorTemplate.build(CompleteBackogHierarhySelectorTemplate.CompleteBackogHierarhySelectorBuilder.create().value(!PrimitiveAssociationSemantics.get(agile, "hideBacklogHierarhy", Boolean.class, true))).exludeDependencies(AgileSettingsTemplate.class).renderToString()).lableOnTop(true)), builderContext);
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
    // Estimation field picker; its options and current value come from a TimeFieldData built for
    // the board.
    include(LabeledInputComponentTemplate.build(LabeledInputComponentTemplate.LabeledInputComponentBuilder.create().input(ComboboxInputComponentTemplate.build(ComboboxInputComponentTemplate.ComboboxInputComponentBuilder.create().model(new TimeFieldData(agile)).name("complexityField"))).label(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("AgileSettings.Estimation_field", new Object[]{
    })).lableOnTop(true)), builderContext);
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
    // Color field picker over ColorCodingWrapper values, labeled by getPresentation. emptyValue
    // adds a localized "no color-coded cards" entry. The description is the link to the project
    // color settings, rendered to a string.
    include(LabeledInputComponentTemplate.build(LabeledInputComponentTemplate.LabeledInputComponentBuilder.create().input(ComboboxInputComponentTemplate.build(ComboboxInputComponentTemplate.ComboboxInputComponentBuilder.create().model(new ComboDataModel<ColorCodingWrapper>(AgileExt.getColorCodingWrapper(agile), AgileExt.getColorCodingValues(agile), new _FunctionTypes._return_P1_E0<String, ColorCodingWrapper>() {
      public String invoke(ColorCodingWrapper w) {
        return w.getPresentation();
      }
    }).emptyValue(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("AgileSettings.No_color-coded_cards", new Object[]{
    }))).name("colorField"))).label(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("AgileSettings.Field_for_color-coded_cards", new Object[]{
    })).description(EditProjectColorSettingsLinkTemplate.build(EditProjectColorSettingsLinkTemplate.EditProjectColorSettingsLinkBuilder.create().agile(agile)).renderToString()).lableOnTop(true)), builderContext);
    // Text input prefilled with getMaxSwimlines turned into text by String.valueOf, so 20 becomes
    // "20". The title gives a tooltip explaining that extra swimlanes are hidden.
    include(LabeledInputComponentTemplate.build(LabeledInputComponentTemplate.LabeledInputComponentBuilder.create().input(TextComponentTemplate.build(TextComponentTemplate.TextComponentBuilder.create().value(String.valueOf(((AgileImpl) DnqUtils.getPersistentClassInstance(agile, "Agile")).getMaxSwimlines(agile))).name("maxSwimlanes"))).label(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("AgileSettings.Max_swimlanes", new Object[]{
    })).lableOnTop(true).title(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("AgileSettings.Maximum_number_of_swimlanes_to_show_on_board_If_more_swimlanes_exist_they_will_be_hidden", new Object[]{
    }))), builderContext);
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
    // Same pattern for the per-column task limit, submitted as "maxTasksPerColumn".
    include(LabeledInputComponentTemplate.build(LabeledInputComponentTemplate.LabeledInputComponentBuilder.create().input(TextComponentTemplate.build(TextComponentTemplate.TextComponentBuilder.create().value(String.valueOf(((AgileImpl) DnqUtils.getPersistentClassInstance(agile, "Agile")).getMaxTasksPerColumn(agile))).name("maxTasksPerColumn"))).label(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("AgileSettings.Max_tasks_per_column", new Object[]{
    })).lableOnTop(true).title(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("AgileSettings.Maximum_number_of_tasks_in_swimlane_per_column_to_show_on_board_If_more_tasks_exist_they_will_be_hidden", new Object[]{
    }))), builderContext);
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"sb-agile-settings-divider\"></div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"sb-swimlane-settings-note\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The checkbox value is the text "true" or "false" produced by
    // Boolean.toString(isShowSwimlanes).
    include(LabeledCheckboxComponentTemplate.build(LabeledCheckboxComponentTemplate.LabeledCheckboxComponentBuilder.create().label(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("AgileSettings.Swimlanes", new Object[]{
    })).value(Boolean.toString(((AgileImpl) DnqUtils.getPersistentClassInstance(agile, "Agile")).isShowSwimlanes(agile))).name("showSwimlanes")), builderContext);
    // The hint is shown only when swimlanes are on. The same condition is checked again below to
    // decide whether the whole swimlane block is written.
    if (((AgileImpl) DnqUtils.getPersistentClassInstance(agile, "Agile")).isShowSwimlanes(agile)) {
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForStatelessTemplateContent("AgileSettings.Select_an_issue_field_and_its_value_to_identify_a_swimlane", builderContext, new Object[]{
      });
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();

    if (((AgileImpl) DnqUtils.getPersistentClassInstance(agile, "Agile")).isShowSwimlanes(agile)) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"sb-swimlane-settings\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      // The two toggle buttons use conditions that are negations of each other, so exactly one
      // carries sb-btn-pressed: Issue when swimlaneSettings is IssueBasedSwimlaneSettings, and
      // Attribute in every other case.
      builderContext.append("<div class=\"sb-swimlane-type-settings\"><input class=\"sb-btn sb-border-left3 ");
      builderContext.append(DnqUtils._instanceOf(AssociationSemantics.getToOne(agile, "swimlaneSettings"), "IssueBasedSwimlaneSettings") ? "sb-btn-pressed" : "");
      builderContext.append("\" type=\"button\" data-issuebased=\"true\" value=\"");
      builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("AgileSettings.Issue", new Object[]{
      })));
      builderContext.append("\"/><input class=\"sb-btn sb-border-right3 ");
      builderContext.append(!DnqUtils._instanceOf(AssociationSemantics.getToOne(agile, "swimlaneSettings"), "IssueBasedSwimlaneSettings") ? "sb-btn-pressed" : "");
      builderContext.append("\" type=\"button\" data-issuebased=\"false\" value=\"");
      builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("AgileSettings.Attribute", new Object[]{
      })));
      builderContext.append("\"/></div>");
      builderContext.appendNewLine();

      // The current value comes from SwimlaneSettingsImpl.getUsedField on the board's
      // swimlaneSettings. The options come from AgileExt.getSwimlaneSettingsFields, and the field
      // is submitted as "typeField".
      include(LabeledInputComponentTemplate.build(LabeledInputComponentTemplate.LabeledInputComponentBuilder.create().input(ComboboxInputComponentTemplate.build(ComboboxInputComponentTemplate.ComboboxInputComponentBuilder.create().model(new ComboDataModel<Entity>(((SwimlaneSettingsImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(agile, "swimlaneSettings"), "SwimlaneSettings")).getUsedField(AssociationSemantics.getToOne(agile, "swimlaneSettings")), AgileExt.getSwimlaneSettingsFields(agile), new _FunctionTypes._return_P1_E0<String, Entity>() {
        public String invoke(Entity proto) {
          return ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(proto, "AbstractCustomFieldPrototype")).getNamePresentation(proto);
        }
      })).name("typeField"))).label(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("AgileSettings.Field_to_identify_swimlane", new Object[]{
      })).lableOnTop(true)), builderContext);
      builderContext.appendIndent();
      builderContext.append("");
      builderContext.appendNewLine();

      // The value selector is written only when the board has a swimlaneSettings entity, compared
      // with EntityOperations.equals.
      if (!EntityOperations.equals(AssociationSemantics.getToOne(agile, "swimlaneSettings"), null)) {
        include(LabeledInputComponentTemplate.build(LabeledInputComponentTemplate.LabeledInputComponentBuilder.create().input(BindedComboboxLightTemplate.build(BindedComboboxLightTemplate.BindedComboboxLightBuilder.create().model(new AgileMultiProjectSwimlanesComboDateModel(agile)).css("combobox sb-agile-settings-multi").name("swimlaneType"))).label(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("AgileSettings.Field_values_to_identify_swimlane", new Object[]{
        })).lableOnTop(true)), builderContext);
      }

      builderContext.appendIndent();
      builderContext.append("<div class=\"sb-settings-orphans\">");
      // Orphans checkbox; it reads orphansAtTheTop as a Boolean with no default and unboxes it
      // with booleanValue.
      include(LabeledCheckboxComponentTemplate.build(LabeledCheckboxComponentTemplate.LabeledCheckboxComponentBuilder.create().label(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("AgileSettings.Show_orphans_row_at_the_top", new Object[]{
      })).value(Boolean.toString(((Boolean) PrimitiveAssociationSemantics.get(agile, "orphansAtTheTop", Boolean.class, null)).booleanValue())).name("orphansAtTheTop")), builderContext);
      builderContext.append("</div>");
      builderContext.appendNewLine();

      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    builderContext.append("<div class=\"sb-agile-settings-divider\"></div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"sb-settings-fields-note\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForStatelessTemplateContent("AgileSettings.You_may_disable_agile_support_for_the_project", builderContext, new Object[]{
    });
    builderContext.appendIndent();
    // The delete button has no inline handler; only its id, disableAgileButton, identifies it in
    // the page.
    builderContext.append("<button id=\"disableAgileButton\" class=\"sb-settings-link sb-disable-agile-btn sb-border3\"><span class=\"sb-disable-agile-ico\"></span>");
    builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("General.Delete", new Object[]{
    })));
    builderContext.append("</button>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // This decreaseIndent and the closing tag below balance the increaseIndent and the outer
    // agileSettings div opened at the start.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Passes the base class an IRenderable that runs doRenderAgileSettings, forwarding callback as
   * inheritor and ignoring the second argument that the base passes in.
   */
  public void render(@NotNull TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
    if (builderContext == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "builderContext", "jetbrains/youtrack/agile/settings/AgileSettingsTemplate", "render"));
    }
    super.render(builderContext, new IRenderable() {
      public void render(TemplateBuilderContext builderContext, IRenderable __ignore) {
        AgileSettingsTemplate.this.doRenderAgileSettings(builderContext, callback);
      }
    });
  }

  /**
   * Casts the builder's template and the builder itself. A Builder that is not an
   * AgileSettingsBuilder fails with a ClassCastException.
   */
  public static AgileSettingsTemplate build(Builder builder) {
    AgileSettingsTemplate template = ((AgileSettingsTemplate)builder.template);
    template.init(((AgileSettingsBuilder)builder));
    return template;
  }

  /**
   * True for null or length zero. For example, "" gives true, and " " gives false because
   * whitespace counts as content.
   */
  public static boolean isEmpty_8jspmk_a0a0h0x0d0b(String str) {
    return str == null || str.length() == 0;
  }

  /**
   * Exact complement of the check above: true only for a non-null string with at least one
   * character.
   */
  public static boolean isNotEmpty_8jspmk_a0a0b0a0a0h0x0d0b(String str) {
    return str != null && str.length() > 0;
  }

  /**
   * Each setter writes straight into the template held by the base Builder and returns this for
   * chaining. Fields never set keep the Java defaults: a null agile and false flags.
   */
  public static class AgileSettingsBuilder extends Builder {
    protected AgileSettingsBuilder(AgileSettingsTemplate template) {
      super(template);
    }

    public AgileSettingsTemplate.AgileSettingsBuilder agile(Entity value) {
      ((AgileSettingsTemplate)template).agile = value;
      return this;
    }

    public AgileSettingsTemplate.AgileSettingsBuilder canCreateNewColumn(boolean value) {
      ((AgileSettingsTemplate)template).canCreateNewColumn = value;
      return this;
    }

    public AgileSettingsTemplate.AgileSettingsBuilder columnsBeingCopied(boolean value) {
      ((AgileSettingsTemplate)template).columnsBeingCopied = value;
      return this;
    }

    /**
     * Every call creates a new template, so two builders never share the same board or flags.
     */
    public static AgileSettingsTemplate.AgileSettingsBuilder create() {
      return new AgileSettingsTemplate.AgileSettingsBuilder(new AgileSettingsTemplate());
    }
  }
}
