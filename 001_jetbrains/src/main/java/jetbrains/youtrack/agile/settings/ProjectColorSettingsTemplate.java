/*
 * Renders the body of a dialog for project-based color coding. The dialog has a color selector,
 * followed by one div for each project of the agile. Each project div carries the project's
 * shortName, its color index from the projectToClass map, a CSS class derived from that index, and
 * the project name. The id, title and hidden buttons of the dialog are set in init. Callers set
 * agile and projectToClass on the builder, then call build() and render().
 * BaseDialogTemplate.render receives the body as an IRenderable.
 */
package jetbrains.youtrack.agile.settings;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.customfields.complex.common.FieldImpl;
import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.agile.common.components.BaseDialogTemplate;
import jetbrains.youtrack.agile.common.components.ColorSelectorTemplate;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ProjectColorSettingsTemplate extends BaseDialogTemplate {
  private Entity agile;
  /**
   * Maps each project entity to its color index. It is looked up once for the attribute and once
   * for the CSS class of every project in the agile's projects.
   */
  private Map<Entity, Integer> projectToClass;

  protected ProjectColorSettingsTemplate() {
  }

  protected void init(ProjectColorSettingsBuilder builder) {
    // Sets the dialog options on the builder before super.init, so the base initialisation sees
    // them. These calls run after the caller has configured the builder, so they replace any id,
    // title or hideButtons value the caller set there.
    builder.id("editProjectBasedColorCoding").title(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("ProjectColorSettings.Project_based_color_coding", new Object[]{})).hideButtons(true);
    super.init(builder);
  }

  private void doRenderProjectColorSettings(@NotNull TemplateBuilderContext builderContext, @Nullable IRenderable inheritor) {
    builderContext.appendIndent();
    builderContext.append("<div class=\"sb-agile-project-color-coding-picker\">");
    // The selector gets the fixed id projectColorSelector and is wrapped in its own picker div,
    // apart from the project list.
    BaseTemplate.include(ColorSelectorTemplate.build(ColorSelectorTemplate.ColorSelectorBuilder.create()
        .id("projectColorSelector")), builderContext);
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div id=\"projectColorCoding\" class=\"sb-agile-project-color-coding-container\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // Walks the agile's "projects" to-many association. If the agile has no projects, the
    // container div is written empty.
    for (final Entity project : AssociationSemantics.<Entity>getToMany(agile, "projects")) {
      builderContext.appendIndent();
      builderContext.append("<div projectId=\"");
      // The shortName is read with a null default and escaped before it becomes the projectId
      // attribute.
      builderContext.append(webr.framework.function.HtmlStringUtil.html(PrimitiveAssociationSemantics.get(project, "shortName", String.class, null)));
      builderContext.append("\" colorIndex=\"");
      // The same index is written twice. It appears escaped as colorIndex, and it becomes a CSS
      // class through FieldImpl.getIndexColor. For an index of 3, the output is colorIndex="3"
      // plus the class that getIndexColor(3) returns.
      builderContext.append(webr.framework.function.HtmlStringUtil.html(MapSequence.fromMap(projectToClass).get(project)));
      builderContext.append("\" class=\"sb-agile-project-color-coding-project ");
      // The class name from getIndexColor is appended as it is, without the html escaping used for
      // the other values.
      builderContext.append(FieldImpl.getIndexColor(MapSequence.fromMap(projectToClass).get(project)));
      builderContext.append("\">");
      // If the project's name is unset, the text from IssueFolderImpl.getNullName() is shown
      // instead.
      builderContext.append(webr.framework.function.HtmlStringUtil.html(PrimitiveAssociationSemantics.get(project, "name", String.class, IssueFolderImpl.getNullName())));
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  @Override
  public void render(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
    // Only the body is supplied here. The markup around it comes from BaseDialogTemplate.render,
    // which uses the options set in init.
    super.render(builderContext, new IRenderable() {
      public void render(TemplateBuilderContext builderContext, IRenderable __ignore) {
        doRenderProjectColorSettings(builderContext, callback);
      }
    });
  }

  public static ProjectColorSettingsTemplate build(BaseTemplate.Builder builder) {
    ProjectColorSettingsTemplate template = (ProjectColorSettingsTemplate) builder.template;
    template.init((ProjectColorSettingsBuilder) builder);
    return template;
  }

  public static class ProjectColorSettingsBuilder extends BaseDialogTemplate.BaseDialogBuilder {
    protected ProjectColorSettingsBuilder(ProjectColorSettingsTemplate template) {
      super(template);
    }

    public ProjectColorSettingsBuilder agile(Entity value) {
      ((ProjectColorSettingsTemplate) template).agile = value;
      return this;
    }

    /**
     * The map is stored as given, so it must be filled before render runs and not only before this
     * call.
     */
    public ProjectColorSettingsBuilder projectToClass(Map<Entity, Integer> value) {
      ((ProjectColorSettingsTemplate) template).projectToClass = value;
      return this;
    }

    public static ProjectColorSettingsBuilder create() {
      return new ProjectColorSettingsBuilder(new ProjectColorSettingsTemplate());
    }
  }
}
