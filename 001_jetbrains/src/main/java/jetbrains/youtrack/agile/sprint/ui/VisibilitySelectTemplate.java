/*
 * Renders an HTML select that lists the user groups available for an issue's visibility, marking
 * the group currently permitted on the issue as selected. A caller gets a builder from create(),
 * sets the issue, and passes the builder to build(), which initializes the template. The render
 * method hands the markup step to the base template as a callback. Changing the selection sends
 * the chosen option's value to a client-side controller.
 */
package jetbrains.youtrack.agile.sprint.ui;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import webr.framework.function.HtmlStringUtil;

public class VisibilitySelectTemplate extends BaseTemplate {
  /**
   * Read during rendering to find the issue's project and its permitted group. The builder's issue
   * method is the only place shown that sets it.
   */
  private Entity issue;

  protected VisibilitySelectTemplate() {
  }

  protected void init(VisibilitySelectTemplate.VisibilitySelectBuilder builder) {
    super.init(builder);
  }

  private final void doRenderVisibilitySelect(@NotNull TemplateBuilderContext builderContext, @Nullable IRenderable inheritor) {
    builderContext.appendIndent();
    builderContext.append("<select class=\"sb-visibility-select\" id=\"visibility\" onchange=\"sprintCommonController.changeProject($('#visibility').children('option:selected').get(0).value);\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // Groups come from the issue's project, in the order getSortedGroupsForVisibility returns
    // them, and each group produces one option.
    for (Entity group : UserGroupImpl.getSortedGroupsForVisibility(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getProject(issue))) {
      builderContext.appendIndent();
      builderContext.append("<option value=\"");
      // The value and the label both use the same HTML-escaped group name, with "All Users" passed
      // as the fallback. So the value sent on change is the group's name.
      builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(group, "name", String.class, "All Users")));
      builderContext.append("\"");
      // Only the group equal to the issue's permitted group is marked selected. If none matches,
      // the browser shows the first option.
      if (EntityOperations.equals(AssociationSemantics.getToOne(issue, "permittedGroup"), group)) {
        builderContext.append(" selected=\"true\"");
      }
      builderContext.append(">");
      builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(group, "name", String.class, "All Users")));
      builderContext.append("</option>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</select>");
    builderContext.appendNewLine();
  }

  public void render(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
    super.render(builderContext, new IRenderable() {
      // The inner callback argument is ignored. The outer callback is forwarded instead, and
      // doRenderVisibilitySelect does not use it.
      public void render(TemplateBuilderContext builderContext, IRenderable __ignore) {
        doRenderVisibilitySelect(builderContext, callback);
      }
    });
  }

  public static VisibilitySelectTemplate build(BaseTemplate.Builder builder) {
    // This cast succeeds only for builders made by VisibilitySelectBuilder.create. Any other
    // template type throws a ClassCastException.
    VisibilitySelectTemplate template = (VisibilitySelectTemplate) builder.template;
    template.init((VisibilitySelectTemplate.VisibilitySelectBuilder) builder);
    return template;
  }

  public static class VisibilitySelectBuilder extends BaseTemplate.Builder {
    protected VisibilitySelectBuilder(VisibilitySelectTemplate template) {
      super(template);
    }

    public VisibilitySelectTemplate.VisibilitySelectBuilder issue(Entity value) {
      ((VisibilitySelectTemplate) template).issue = value;
      return this;
    }

    public static VisibilitySelectTemplate.VisibilitySelectBuilder create() {
      return new VisibilitySelectTemplate.VisibilitySelectBuilder(new VisibilitySelectTemplate());
    }
  }
}
