/*
 * Renders the body of the agile board's main settings dialog into a TemplateBuilderContext. The
 * body holds an inline script that constructs the client-side dialog object, a required name
 * field, one checkbox per project the current user may create a board for, and an optional query
 * field. Users who can share boards also get two visibility comboboxes.
 * AgileMainSettingsDialogBuilder.create makes a fresh template, build runs init to apply a fixed
 * CSS class and id, and render passes the body to the base dialog template as a callback. The
 * current user is read through CurrentUserResidence at each permission check rather than stored.
 */
package jetbrains.youtrack.agile.settings;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.agile.common.components.BaseDialogTemplate;
import jetbrains.youtrack.agile.common.components.ComboboxInputComponentTemplate;
import jetbrains.youtrack.agile.common.components.LabeledCheckboxComponentTemplate;
import jetbrains.youtrack.agile.common.components.LabeledInputComponentTemplate;
import jetbrains.youtrack.agile.common.components.TextComponentTemplate;
import jetbrains.youtrack.agile.common.persistence.UserExt;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AgileMainSettingsDialogTemplate extends BaseDialogTemplate {
  protected AgileMainSettingsDialogTemplate() {
  }

  /**
   * Puts a fixed CSS class and element id on the builder and then delegates to the base dialog
   * init, so every dialog built here carries the same class and id.
   */
  protected void init(AgileMainSettingsDialogBuilder builder) {
    builder.css("sb-agile-dlg").id("editAgileDialog");
    super.init(builder);
  }

  @SuppressWarnings("unchecked")
  private final void doRenderAgileMainSettingsDialog(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable inheritor) {
    if (builderContext == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "builderContext", AgileMainSettingsDialogTemplate.class.getName().replace('.', '/'), "doRenderAgileMainSettingsDialog"));
    }
    {
      // The share permission is checked here and again before the comboboxes below, so the script
      // arguments and the presence of the visibility fields follow the same rule. With permission,
      // the client dialog is constructed with the project-based visibility option as its
      // arguments.
      if (UserExt.canShareAgile(CurrentUserResidence.getResident())) {
        builderContext.appendIndent();

        builderContext.append("<script type=\"text/javascript\">");

        builderContext.appendIndent();

        // Wrapping the constructor in $(function ...) defers it until the document is ready, so
        // the form elements rendered further down exist when it runs.
        builderContext.append("$(function () {");

        builderContext.appendNewLine();

        builderContext.increaseIndent();

        builderContext.appendIndent();

        builderContext.append("new agile.AgileMainSettingsDialog(\"");

        // The option text is escaped as a JavaScript string literal, so a quote or backslash in it
        // cannot end the surrounding "..." early.
        builderContext.append(JsStringUtil.stringLiteral(SelectVisibilityComboModel.getProjectBasedOption()));

        builderContext.append("\", \"");

        builderContext.append(JsStringUtil.stringLiteral(SelectVisibilityComboModel.getProjectBasedOption()));

        builderContext.append("\");");

        builderContext.appendNewLine();

        builderContext.decreaseIndent();

        builderContext.appendIndent();

        builderContext.append("});");

        builderContext.appendNewLine();

        builderContext.append("</script>");

        builderContext.appendNewLine();

      } else {
        // Without share permission both constructor arguments are undefined, which matches the
        // absence of the two comboboxes in this case.
        builderContext.appendIndent();

        builderContext.append("<script type=\"text/javascript\">");

        builderContext.appendIndent();

        builderContext.append("$(function () {");

        builderContext.appendNewLine();

        builderContext.increaseIndent();

        builderContext.appendIndent();

        builderContext.append("new agile.AgileMainSettingsDialog(undefined, undefined);");

        builderContext.appendNewLine();

        builderContext.decreaseIndent();

        builderContext.appendIndent();

        builderContext.append("});");

        builderContext.appendNewLine();

        builderContext.append("</script>");

        builderContext.appendNewLine();

      }
    }

    // Name field with an empty initial value, marked required, label on top, input named
    // editAgileName.
    include(LabeledInputComponentTemplate.build(LabeledInputComponentTemplate.LabeledInputComponentBuilder.create()
      .input(TextComponentTemplate.build(TextComponentTemplate.TextComponentBuilder.create().value("").inputClass("sb-agile-dlg-textarea").name("editAgileName")))
      .label(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("AgileMainSettingsDialog.Name"))
      .required(true)
      .lableOnTop(true))
      , builderContext);

    // Appending an empty string between appendIndent and appendNewLine emits a whitespace-only
    // line, which only separates blocks in the generated markup.
    builderContext.appendIndent();

    builderContext.append("");

    builderContext.appendNewLine();

    builderContext.appendIndent();

    builderContext.append("<div class=\"sb-agile-dlg-projects-title\">");

    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForStatelessTemplateContent("AgileMainSettingsDialog.For_projects", builderContext, new Object[0]);

    builderContext.append("</div>");

    builderContext.appendNewLine();

    builderContext.appendIndent();

    builderContext.append("<div class=\"sb-agile-dlg-projects\">");

    builderContext.appendNewLine();

    {
      // The indent raised here must be lowered after the loop; if the two calls get out of
      // balance, every later line is indented wrongly.
      builderContext.increaseIndent();

      // One checkbox for each project that canCreateAgileForProjects returns for the current user;
      // an empty result leaves the projects div empty. The label falls back to
      // IssueFolderImpl.getNullName() when the project has no name. Both the value and the input
      // name use the short name: short name ABC gives value ABC and name editAgileProjects_ABC, so
      // field names stay distinct as long as short names differ.
      for (Entity project : UserExt.canCreateAgileForProjects(CurrentUserResidence.getResident())) {
        builderContext.appendIndent();

        include(LabeledCheckboxComponentTemplate.build(LabeledCheckboxComponentTemplate.LabeledCheckboxComponentBuilder.create()
          .label((String) PrimitiveAssociationSemantics.get(project, "name", String.class, IssueFolderImpl.getNullName()))
          .labelCss("sb-agile-dlg-projects-label")
          .value((String) PrimitiveAssociationSemantics.get(project, "shortName", String.class, null))
          .name("editAgileProjects_" + ((String) PrimitiveAssociationSemantics.get(project, "shortName", String.class, null)))), builderContext);

        builderContext.appendNewLine();

      }

      builderContext.decreaseIndent();



    }

    builderContext.appendIndent();

    builderContext.append("</div>");

    builderContext.appendNewLine();

    builderContext.appendIndent();

    builderContext.append("");

    builderContext.appendNewLine();

    // Query field; unlike the name field it is not marked required, and its extra command-query
    // class sets it apart from the name input.
    include(LabeledInputComponentTemplate.build(LabeledInputComponentTemplate.LabeledInputComponentBuilder.create()
      .input(TextComponentTemplate.build(TextComponentTemplate.TextComponentBuilder.create().value("").inputClass("sb-agile-dlg-textarea command-query").name("editAgileQuery")))
      .label(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("AgileMainSettingsDialog.Query"))
      .description(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("AgileMainSettingsDialog.Optional_query_to_narrow_issues_to_be_shown_on_agile_board"))
      .lableOnTop(true))
      , builderContext);

    builderContext.appendIndent();

    builderContext.append("");

    builderContext.appendNewLine();

    {
      // Each combobox gets its own SelectVisibilityComboModel instance. The inputs are named
      // agileVisibleFor and agileUpdateableBy.
      if (UserExt.canShareAgile(CurrentUserResidence.getResident())) {
        include(LabeledInputComponentTemplate.build(LabeledInputComponentTemplate.LabeledInputComponentBuilder.create()
          .input(ComboboxInputComponentTemplate.build(ComboboxInputComponentTemplate.ComboboxInputComponentBuilder.create()
            .model(new SelectVisibilityComboModel())
            .name("agileVisibleFor")))
          .label(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("AgileMainSettingsDialog.Visible_for"))
          .lableOnTop(true))
          , builderContext);

        builderContext.appendIndent();

        builderContext.append("");

        builderContext.appendNewLine();

        include(LabeledInputComponentTemplate.build(LabeledInputComponentTemplate.LabeledInputComponentBuilder.create()
          .input(ComboboxInputComponentTemplate.build(ComboboxInputComponentTemplate.ComboboxInputComponentBuilder.create()
            .model(new SelectVisibilityComboModel())
            .name("agileUpdateableBy")))
          .label(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("AgileMainSettingsDialog.Updateable_by"))
          .lableOnTop(true))
          , builderContext);

      }
    }

    builderContext.appendIndent();

    builderContext.append("");

    builderContext.appendNewLine();

  }

  /**
   * The body is wrapped in an anonymous IRenderable and handed to the base render, which decides
   * where it goes inside the dialog frame. The outer callback is forwarded as the inheritor
   * argument.
   */
  public void render(@NotNull TemplateBuilderContext builderContext, @Nullable IRenderable callback) {
    if (builderContext == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "builderContext", AgileMainSettingsDialogTemplate.class.getName().replace('.', '/'), "render"));
    }
    super.render(builderContext, new IRenderable() {
      public void render(TemplateBuilderContext builderContext1, IRenderable callback1) {
        doRenderAgileMainSettingsDialog(builderContext1, callback);
      }
    }
    );
  }

  /**
   * Casts builder.template, so a builder created for another template type throws
   * ClassCastException. Calling render after build ensures init has put the CSS class and id on
   * the builder.
   */
  public static AgileMainSettingsDialogTemplate build(Builder builder) {
    AgileMainSettingsDialogTemplate template = (AgileMainSettingsDialogTemplate) builder.template;
    template.init((AgileMainSettingsDialogBuilder) builder);
    return template;
  }

  /**
   * Adds only the factory; every other setting comes from BaseDialogBuilder, and init fixes the
   * CSS class and id.
   */
  public static class AgileMainSettingsDialogBuilder extends BaseDialogBuilder {
    protected AgileMainSettingsDialogBuilder(AgileMainSettingsDialogTemplate template) {
      super(template);
    }

    public static AgileMainSettingsDialogTemplate.AgileMainSettingsDialogBuilder create() {
      return new AgileMainSettingsDialogTemplate.AgileMainSettingsDialogBuilder(new AgileMainSettingsDialogTemplate());
    }
  }
}
