/*
 * Renders the custom fields of an issue being edited as an HTML table, with one row per entity
 * from EditIssue.getCustomFieldsToEdit(). Each row has the field's name cell and a value cell. The
 * value cell's content comes from a component template supplied by the statelessFieldManager bean
 * when it has one for that field. Otherwise a TextComponentTemplate shows the field's presentation
 * string. As in the other templates, the builder's issue() must be called before build() and
 * render().
 */
package jetbrains.youtrack.agile.sprint.editIssue;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.agile.common.components.StatelessFieldsManager;
import jetbrains.youtrack.agile.common.components.TextComponentTemplate;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import webr.framework.function.HtmlStringUtil;

public class EditIssueCustomFieldsTemplate extends BaseTemplate {
  /**
   * Set only through EditIssueCustomFieldsBuilder.issue(). Rendering dereferences it, so it must
   * be non-null by then.
   */
  private EditIssue issue;

  protected EditIssueCustomFieldsTemplate() {
  }

  protected void init(EditIssueCustomFieldsBuilder builder) {
    super.init(builder);
  }

  /**
   * The table is opened and closed even when there are no fields to edit, giving an empty table.
   * Indentation increases and decreases are paired per nesting level.
   */
  private final void doRenderEditIssueCustomFields(@NotNull TemplateBuilderContext builderContext, @Nullable IRenderable inheritor) {
    if (builderContext == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "builderContext", "jetbrains/youtrack/agile/sprint/editIssue/EditIssueCustomFieldsTemplate", "doRenderEditIssueCustomFields"));
    }
    builderContext.appendIndent();
    builderContext.append("<table class=\"sb-issue-edit__fields-container\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    for (final Entity field : issue.getCustomFieldsToEdit()) {
      builderContext.appendIndent();
      builderContext.append("<tr>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<td class=\"sb-issue-edit-field-name\">");
      // The name cell uses the presentation name of the field's "prototype", not of the field
      // entity itself.
      builderContext.append(HtmlStringUtil.html(((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(field, "prototype"), "AbstractCustomFieldPrototype")).getNamePresentation(AssociationSemantics.getToOne(field, "prototype"))));
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<td class=\"sb-issue-edit-field-value\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<div>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // Choosing the value renderer: if the field manager reports a template for this field, that
      // template is built against the issue entity with EditIssue.CF_PARAMS. For a field without
      // one, the fallback shows getCustomFieldPresentation(field) through a plain
      // TextComponentTemplate.
      if (((StatelessFieldsManager)(ServiceLocator.getBean("statelessFieldManager"))).hasTemplate(field)) {
        // The bean is looked up again here rather than reused from the check above, so both calls
        // go to whatever the service locator returns for "statelessFieldManager".
        include(((StatelessFieldsManager)(ServiceLocator.getBean("statelessFieldManager"))).getTemplate(issue.getEntity(), field, EditIssue.CF_PARAMS), builderContext);
      } else {
        include(TextComponentTemplate.build(TextComponentTemplate.TextComponentBuilder.create().value(issue.getCustomFieldPresentation(field))), builderContext);
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</tr>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</table>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
  }

  @Override
  public void render(@NotNull TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
    if (builderContext == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "builderContext", "jetbrains/youtrack/agile/sprint/editIssue/EditIssueCustomFieldsTemplate", "render"));
    }
    // Defers the body to the base template's render, passing the caller's callback through as the
    // inheritor.
    super.render(builderContext, new IRenderable() {
      public void render(TemplateBuilderContext builderContext, IRenderable ignore) {
        doRenderEditIssueCustomFields(builderContext, callback);
      }
    });
  }

  /**
   * Completes the builder. The casts require a builder and template created by
   * EditIssueCustomFieldsBuilder.create().
   */
  public static EditIssueCustomFieldsTemplate build(BaseTemplate.Builder builder) {
    EditIssueCustomFieldsTemplate t = (EditIssueCustomFieldsTemplate) builder.template;
    t.init((EditIssueCustomFieldsBuilder) builder);
    return t;
  }

  public static class EditIssueCustomFieldsBuilder extends Builder {
    protected EditIssueCustomFieldsBuilder(EditIssueCustomFieldsTemplate template) {
      super(template);
    }

    public EditIssueCustomFieldsBuilder issue(EditIssue v) {
      ((EditIssueCustomFieldsTemplate) template).issue = v;
      return this;
    }

    public static EditIssueCustomFieldsBuilder create() {
      return new EditIssueCustomFieldsBuilder(new EditIssueCustomFieldsTemplate());
    }
  }
}
