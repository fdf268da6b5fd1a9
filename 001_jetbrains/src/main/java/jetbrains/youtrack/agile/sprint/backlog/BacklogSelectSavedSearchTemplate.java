/*
 * Renders a select element listing the current user's saved queries, with one option per query
 * whose value and label are both the query name. It follows the same builder flow as the other
 * templates: create(), build(), then render. render wraps the body in an IRenderable for the base
 * class.
 */
package jetbrains.youtrack.agile.sprint.backlog;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.charisma.smartui.watchFolder.SavedQueryImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import webr.framework.function.HtmlStringUtil;

public class BacklogSelectSavedSearchTemplate extends BaseTemplate {
  private Backlog backlog;

  protected BacklogSelectSavedSearchTemplate() {
  }

  protected void init(BacklogSelectSavedSearchBuilder builder) {
    super.init(builder);
  }

  @SuppressWarnings("UnusedParameters")
  private void doRenderBacklogSelectSavedSearch(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable inheritor) {
    if (builderContext == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "builderContext", "jetbrains/youtrack/agile/sprint/backlog/BacklogSelectSavedSearchTemplate", "doRenderBacklogSelectSavedSearch"));
    }
    builderContext.appendIndent();
    builderContext.append("<select id=\"backogSavedSearch\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // Options keep the order returned by SavedQueryImpl.getSavedQueries for the current user; if
    // it returns nothing, the select is left empty.
    for (Entity savedSearches : SavedQueryImpl.getSavedQueries(CurrentUserResidence.getResident())) {
      builderContext.appendIndent();
      builderContext.append("<option value=\"");
      // The name is read with IssueFolderImpl.getNullName() as the fallback value and escaped,
      // because it goes inside an attribute value.
      builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(savedSearches, "name", String.class, IssueFolderImpl.getNullName())));
      builderContext.append("\">");
      // The same name again, escaped for element text, serves as the visible label.
      builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(savedSearches, "name", String.class, IssueFolderImpl.getNullName())));
      builderContext.append("</option>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</select>");
    builderContext.appendNewLine();
  }

  @Override
  public void render(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable __callback) {
    if (builderContext == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "builderContext", "jetbrains/youtrack/agile/sprint/backlog/BacklogSelectSavedSearchTemplate", "render"));
    }
    // The anonymous IRenderable forwards the body to doRenderBacklogSelectSavedSearch when the
    // base class runs it.
    super.render(builderContext, new IRenderable() {
      public void render(TemplateBuilderContext builderContext, IRenderable __ignore) {
        doRenderBacklogSelectSavedSearch(builderContext, __callback);
      }
    });
  }

  /**
   * Initializes the template held by the builder; the builder must be a
   * BacklogSelectSavedSearchBuilder.
   */
  public static BacklogSelectSavedSearchTemplate build(BaseTemplate.Builder builder) {
    BacklogSelectSavedSearchTemplate template = ((BacklogSelectSavedSearchTemplate) builder.template);
    template.init(((BacklogSelectSavedSearchBuilder) builder));
    return template;
  }

  public static class BacklogSelectSavedSearchBuilder extends BaseTemplate.Builder {
    protected BacklogSelectSavedSearchBuilder(BacklogSelectSavedSearchTemplate template) {
      super(template);
    }

    public BacklogSelectSavedSearchBuilder backlog(final Backlog value) {
      ((BacklogSelectSavedSearchTemplate) template).backlog = value;
      return this;
    }

    public static BacklogSelectSavedSearchBuilder create() {
      return new BacklogSelectSavedSearchBuilder(new BacklogSelectSavedSearchTemplate());
    }
  }
}
