/*
 * Renders a folder chooser for a form. When no folder is given and the current user can read
 * issues in no project, it writes a box holding a localized no-projects message; otherwise it
 * includes a simple combobox named folder. The caller sets folder and classes through
 * FolderSelectBuilder, calls build() to run init, and then renders. doRenderFolderSelect reads
 * both fields only at render time, so the setters must run before rendering.
 */
package jetbrains.youtrack.common.ui;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.smartui.watchFolder.SpecialFolders;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.agile.common.components.SimpleComboboxTemplate;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FolderSelectTemplate extends BaseTemplate {
  /**
   * Folder to show. It stays null unless folder() is called on the builder, and null is one half
   * of the placeholder condition.
   */
  private Entity folder;
  /**
   * CSS class names added to the outer element in both branches. In the placeholder branch they
   * are appended into the class attribute as given.
   */
  private String classes;

  protected FolderSelectTemplate() {
  }

  protected void init(FolderSelectBuilder builder) {
    super.init(builder);
  }

  private final void doRenderFolderSelect(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable inheritor) {
    if (builderContext == null) {
      throw new IllegalArgumentException("Argument for @NotNull parameter '" + "builderContext" + "' of " + "jetbrains/youtrack/common/ui/FolderSelectTemplate" + "." + "doRenderFolderSelect" + " must not be null");
    }
    // Because of &&, the current user's READ_ISSUE project lookup runs only when folder is null.
    // For example, a null folder with an empty project list gives the placeholder, while a null
    // folder with one readable project gives the combobox.
    if (EntityOperations.equals(this.folder, null) && ((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getProjects(Permission.READ_ISSUE, CurrentUserResidence.getResident()).isEmpty()) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"combobox ");
      builderContext.append(this.classes);
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<div class=\"inputWrapper\" style=\"font-size: 14px;padding: 4px 3px\">");
      ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForStatelessTemplateContent("FolderSelect.No_Projects", builderContext);
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    } else {
      // The combobox gets the same classes, tab index 1 and form name folder. Its value is the
      // display name that SpecialFolders computes from the folder together with the localized
      // Folders.Everything text.
      BaseTemplate.include(SimpleComboboxTemplate.build(SimpleComboboxTemplate.SimpleComboboxBuilder.create().classes(this.classes).value(SpecialFolders.getDisplayName(this.folder, ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("Folders.Everything"))).tabIndex(1).name("folder")), builderContext);
    }
  }

  @Override
  public void render(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
    if (builderContext == null) {
      throw new IllegalArgumentException("Argument for @NotNull parameter '" + "builderContext" + "' of " + "jetbrains/youtrack/common/ui/FolderSelectTemplate" + "." + "render" + " must not be null");
    }
    super.render(builderContext, new IRenderable() {
      public void render(TemplateBuilderContext builderContext, IRenderable __ignore) {
        FolderSelectTemplate.this.doRenderFolderSelect(builderContext, callback);
      }
    });
  }

  /**
   * Casts the builder's template to this class and runs init; the template keeps whatever folder
   * and classes the setters stored.
   */
  public static FolderSelectTemplate build(BaseTemplate.Builder builder) {
    FolderSelectTemplate template = (FolderSelectTemplate)builder.template;
    template.init((FolderSelectBuilder)builder);
    return template;
  }



  public static class FolderSelectBuilder extends BaseTemplate.Builder {
    protected FolderSelectBuilder(FolderSelectTemplate template) {
      super(template);
    }

    /**
     * Each setter writes into the template this builder wraps and returns the builder, so calls
     * can be chained before build().
     */
    public FolderSelectBuilder folder(final Entity value) {
      ((FolderSelectTemplate)this.template).folder = value;
      return this;
    }

    public FolderSelectBuilder classes(final String value) {
      ((FolderSelectTemplate)this.template).classes = value;
      return this;
    }

    public static FolderSelectBuilder create() {
      return new FolderSelectBuilder(new FolderSelectTemplate());
    }
  }
}
