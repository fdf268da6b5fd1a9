/*
 * Renders the new-issue dialog: a close link, an optional project chooser, a summary input, a
 * description textarea, and Save and Cancel buttons. The builder sets defaultProject, projects and
 * agile on the template. build runs init and returns the template, and render passes BaseTemplate
 * a callback that calls doRenderNewIssue. The project combobox is written only when the project
 * list has more than one entry, so with a single project no project field appears at all.
 * Placeholder and button texts come from the "localizer" bean and are HTML-escaped before being
 * written.
 */
package jetbrains.youtrack.agile.sprint.editIssue;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.List;

import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.youtrack.agile.common.components.ComboDataModel;
import jetbrains.youtrack.agile.common.components.ComboboxInputComponentTemplate;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import webr.framework.function.HtmlStringUtil;

public class NewIssueTemplate extends BaseTemplate {
  /**
   * Project passed to the combobox data model together with the project list; it is read only when
   * the chooser is rendered.
   */
  private Entity defaultProject;
  /**
   * Selectable projects; their count decides whether the chooser is written, and each entry
   * supplies a label and a value id.
   */
  private List<Entity> projects;
  private Entity agile;

  protected NewIssueTemplate() {
  }

  protected void init(final NewIssueBuilder builder) {
    super.init(builder);
  }

  /**
   * Writes the dialog markup directly, opening nested divs with increaseIndent and closing them
   * with matching decreaseIndent calls; these calls affect only whitespace. The inheritor argument
   * is not read.
   */
  private final void doRenderNewIssue(@NotNull final TemplateBuilderContext builderContext, @Nullable IRenderable inheritor) {
    if(builderContext == null)
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "builderContext", "jetbrains/youtrack/agile/sprint/editIssue/NewIssueTemplate", "doRenderNewIssue"));

    builderContext.appendIndent();
    // The dialog id and the input ids and names below are fixed literals, so changing them changes
    // the identities the rendered form exposes.
    builderContext.append("<div id=\"newIssueDialog\" class=\"jt-dialog sb-issue-new-dlg\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-tools\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // The "javascript:void(0)" href keeps the close link from navigating when clicked.
    builderContext.append("<a class=\"jt-dialog-close\" href=\"javascript:void(0)\">&nbsp;</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"sb-issue-edit-dlg-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"sb-issue-edit-handler\"></div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"sb-issue-new-title\"></div>");
    builderContext.appendNewLine();
    // QueryOperations.getSize counts the list. A list of one project skips this block entirely,
    // while two or more render the chooser.
    if(QueryOperations.getSize(projects) > 1) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"sb-issue-new-project\">");
      // Builds a ComboDataModel from the default project and the list. Its label function reads
      // each project's "name" and falls back to IssueFolderImpl.getNullName() when the name is
      // unset. The rendered combobox is named "newIssueProject".
      include(ComboboxInputComponentTemplate.build(ComboboxInputComponentTemplate.ComboboxInputComponentBuilder.create().model(new ComboDataModel<Entity>(defaultProject, projects, new _FunctionTypes._return_P1_E0<String, Entity>() {
        public String invoke(Entity p) {
          return PrimitiveAssociationSemantics.get(p, "name", String.class, IssueFolderImpl.getNullName());
        }
      }) {
        @Override
        protected String getValueId(Entity p) {
          // Option value ids are project short names, so a chosen option identifies its project by
          // "shortName" rather than by display name.
          return PrimitiveAssociationSemantics.get(p, "shortName", String.class, null);
        }
        @Override
        public String getCurrentValueId() {
          final Entity p = getCurrentValue();
          // Returns null when there is no current value, and otherwise the current project's short
          // name, matching the option ids from getValueId.
          return EntityOperations.equals(p, null) ? null : PrimitiveAssociationSemantics.get(p, "shortName", String.class, null);
        }
      }).name("newIssueProject")), builderContext);
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }

    builderContext.appendIndent();
    builderContext.append("<div class=\"sb-issue-new-summary\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // The summary input and the description textarea carry matching id and name pairs, and their
    // placeholders are filled in below.
    builderContext.append("<input id=\"newIssuesummary\" name=\"newIssuesummary\" class=\"jt-input\" type=\"input\" placeholder=\"");
    // The message is looked up through the "localizer" bean with an empty argument array and
    // HTML-escaped, because it is written inside an attribute value.
    builderContext.append(HtmlStringUtil.html(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("NewIssue.Summary", new Object[0])));
    builderContext.append("\"/>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"sb-issue-new-description\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<textarea id=\"newIssuedescription\" name=\"newIssuedescription\" class=\"jt-input\" placeholder=\"");
    builderContext.append(HtmlStringUtil.html(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("NewIssue.Description", new Object[0])));
    builderContext.append("\"></textarea>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"sb-issue-new-btns\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<button class=\"sb-btn-submit\">");
    // The button labels use the shared "General.Save" and "General.Cancel" messages rather than
    // keys specific to the dialog.
    builderContext.append(HtmlStringUtil.html(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("General.Save", new Object[0])));
    builderContext.append("</button>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<button class=\"sb-btn-default\">");
    builderContext.append(HtmlStringUtil.html(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("General.Cancel", new Object[0])));
    builderContext.append("</button>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // Closes the content wrapper and then the outer dialog div. Each decreaseIndent undoes an
    // increaseIndent made when that div was opened.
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
    if(builderContext == null)
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "builderContext", "jetbrains/youtrack/agile/sprint/editIssue/NewIssueTemplate", "render"));

    // The caller's callback is forwarded as the inheritor of doRenderNewIssue, and BaseTemplate
    // decides when the body is written.
    super.render(builderContext, new IRenderable() {
      public void render(TemplateBuilderContext builderContext, IRenderable inheritor) {
        doRenderNewIssue(builderContext, callback);
      }
    });
  }

  /**
   * The cast succeeds only for builders made by NewIssueBuilder.create; the template it returns is
   * the one the builder filled.
   */
  public static NewIssueTemplate build(final Builder builder) {
    NewIssueTemplate template = (NewIssueTemplate)builder.template;
    template.init((NewIssueBuilder)builder);
    return template;
  }

  public static class NewIssueBuilder extends Builder {
    protected NewIssueBuilder(final NewIssueTemplate template) {
      super(template);
    }

    /**
     * Each setter writes directly into the wrapped template's field and returns the builder for
     * chaining. The values are read only when render runs.
     */
    public NewIssueBuilder defaultProject(final Entity value) {
      ((NewIssueTemplate)template).defaultProject = value;
      return this;
    }

    public NewIssueBuilder projects(final List<Entity> value) {
      ((NewIssueTemplate)template).projects = value;
      return this;
    }

    public NewIssueBuilder agile(final Entity value) {
      ((NewIssueTemplate)template).agile = value;
      return this;
    }

    public static NewIssueBuilder create() {
      return new NewIssueBuilder(new NewIssueTemplate());
    }
  }
}
