/*
 * Renders the warning shown with an agile board's column settings about the field that defines the
 * columns. While the bundle is being copied, only a message that the columns cannot be edited
 * appears. Otherwise, if the field is used by projects outside the board, a warning with a help
 * link appears, followed by a copy offer when copying is allowed. With neither flag set, nothing
 * is rendered. ColumnsFieldUsagesBuilder supplies the four inputs, and build runs init before
 * render.
 */
package jetbrains.youtrack.agile.settings;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import jetbrains.charisma.main.YouTrackInit;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import webr.framework.function.HtmlStringUtil;

public class ColumnsFieldUsagesTemplate extends BaseTemplate {
  /**
   * Read only to count the board's projects inside the copy offer, so it is used only when
   * canCopyColumnBundle and hasExternalProjects are both true.
   */
  private Entity agile;

  /**
   * Like the two flags below, this defaults to false when the builder never sets it.
   */
  private boolean canCopyColumnBundle;

  private boolean hasExternalProjects;

  private boolean bundleIsBeingCopied;

  protected ColumnsFieldUsagesTemplate() {
  }

  protected void init(ColumnsFieldUsagesBuilder builder) {
    super.init(builder);
  }

  @SuppressWarnings("unchecked")
  private final void doRenderColumnsFieldUsages(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable inheritor) {
    if (builderContext == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "builderContext", ColumnsFieldUsagesTemplate.class.getName().replace('.', '/'), "doRenderColumnsFieldUsages"));
    }
    {
      // bundleIsBeingCopied is checked first and takes priority over hasExternalProjects, so no
      // copy offer appears while a copy is running.
      if (bundleIsBeingCopied) {
        builderContext.appendIndent();

        builderContext.append("<p class=\"sb-settings-states-warning\">");

        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForStatelessTemplateContent("ColumnsFieldUsages.You_can_not_edit_columns_because_they_are_being_copied_right_now", builderContext, new Object[0]);

        builderContext.append("</p>");

        builderContext.appendNewLine();

      } else if (hasExternalProjects) {
        builderContext.appendIndent();

        builderContext.append("<p class=\"sb-settings-states-warning\">");

        builderContext.appendNewLine();

        {
          builderContext.increaseIndent();

          ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForStatelessTemplateContent("ColumnsFieldUsages.Column_field_is_used_in_some_projects_that_are_not_added_to_agile", builderContext, new Object[0]);

          builderContext.appendIndent();

          // A non-breaking space on its own line separates the two localized sentences in the
          // output.
          builderContext.append("&nbsp;");

          builderContext.appendNewLine();

          ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForStatelessTemplateContent("ColumnsFieldUsages.Renaming_or_adding_new_columns_will_affect_all_projects_that_use_selected_field_{0}", builderContext, new Object[]{new _FunctionTypes._void_P1_E0<TemplateBuilderContext>() {
              public void invoke(TemplateBuilderContext builderContext) {
                builderContext.append("<a target=\"_blank\" href=\"");

                builderContext.append(HtmlStringUtil.html(YouTrackInit.helpBaseUrl + "Configuring+Agile+Board#ConfiguringAgileBoard-ConfiguringBoardColumns"));

                builderContext.append("\">");

                ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForStatelessTemplateContent("ColumnsFieldUsages.Read_more", builderContext, new Object[0]);

                builderContext.append("</a>");

              }
            }});

          builderContext.decreaseIndent();

          builderContext.appendIndent();

          // The paragraph closes before the copy offer, so the offer text is written after the
          // closing p tag rather than inside it.
          builderContext.append("</p>");

          builderContext.appendNewLine();

          {
            if (canCopyColumnBundle && hasExternalProjects) {
              // Exactly one project on the board selects the singular message. Any other count,
              // such as 0 or 3, selects the plural message, whose link text uses the Create_copy2
              // key.
              if (AssociationSemantics.getToManySize(agile, "projects") == 1) {
                ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForStatelessTemplateContent("ColumnsFieldUsages.{Create_copy}_of_this_bundle_for_project_to_avoid_described_effects", builderContext, new Object[]{new _FunctionTypes._void_P1_E0<TemplateBuilderContext>() {
                    public void invoke(TemplateBuilderContext builderContext) {
                      // The href performs no navigation. The fixed id createStatesBundleCopy is
                      // the same in both branches, so page script finds the link whichever message
                      // was chosen.
                      builderContext.append("<a id=\"createStatesBundleCopy\" class=\"sb-settings-link sb-border3\" href=\"javascript:void(0)\">");

                      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForStatelessTemplateContent("ColumnsFieldUsages.Create_copy", builderContext, new Object[0]);

                      builderContext.append("</a>");

                    }
                  }});

              } else {
                ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForStatelessTemplateContent("ColumnsFieldUsages.{Create_copy}_of_this_bundle_for_projects_to_avoid_described_effects", builderContext, new Object[]{new _FunctionTypes._void_P1_E0<TemplateBuilderContext>() {
                    public void invoke(TemplateBuilderContext builderContext) {
                      builderContext.append("<a id=\"createStatesBundleCopy\" class=\"sb-settings-link sb-border3\" href=\"javascript:void(0)\">");

                      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForStatelessTemplateContent("ColumnsFieldUsages.Create_copy2", builderContext, new Object[0]);

                      builderContext.append("</a>");

                    }
                  }});

              }
            }
          }
        }
      }
    }
  }

  /**
   * The warning markup is handed to the base render as an anonymous IRenderable, and the outer
   * callback is forwarded as the inheritor argument.
   */
  public void render(@NotNull TemplateBuilderContext builderContext, @Nullable IRenderable callback) {
    if (builderContext == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "builderContext", ColumnsFieldUsagesTemplate.class.getName().replace('.', '/'), "render"));
    }
    super.render(builderContext, new IRenderable() {
      public void render(TemplateBuilderContext builderContext1, IRenderable callback1) {
        doRenderColumnsFieldUsages(builderContext1, callback);
      }
    }
    );
  }

  /**
   * Casts builder.template, so a builder from another template type throws ClassCastException.
   */
  public static ColumnsFieldUsagesTemplate build(Builder builder) {
    ColumnsFieldUsagesTemplate template = (ColumnsFieldUsagesTemplate) builder.template;
    template.init((ColumnsFieldUsagesBuilder) builder);
    return template;
  }

  /**
   * Each setter writes straight into the template it was created with, so a builder and its
   * template are used together for a single render.
   */
  public static class ColumnsFieldUsagesBuilder extends Builder {
    protected ColumnsFieldUsagesBuilder(ColumnsFieldUsagesTemplate template) {
      super(template);
    }

    public ColumnsFieldUsagesBuilder agile(Entity value) {
      ((ColumnsFieldUsagesTemplate) this.template).agile = value;
      return this;
    }

    public ColumnsFieldUsagesBuilder canCopyColumnBundle(boolean value) {
      ((ColumnsFieldUsagesTemplate) this.template).canCopyColumnBundle = value;
      return this;
    }

    public ColumnsFieldUsagesBuilder hasExternalProjects(boolean value) {
      ((ColumnsFieldUsagesTemplate) this.template).hasExternalProjects = value;
      return this;
    }

    public ColumnsFieldUsagesBuilder bundleIsBeingCopied(boolean value) {
      ((ColumnsFieldUsagesTemplate) this.template).bundleIsBeingCopied = value;
      return this;
    }

    public static ColumnsFieldUsagesBuilder create() {
      return new ColumnsFieldUsagesBuilder(new ColumnsFieldUsagesTemplate());
    }
  }
}
