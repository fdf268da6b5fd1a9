/*
 * Renders the toolbar above a sprint page from four values: sprint, detail level, query and active
 * tab. Builder setters write these values into the template, and build() then runs init(). The
 * markup nests several sub-templates: a right-hand group with the detail-level picker (board tab
 * only) and the common toolbar, a sprint selector with previous and next sprints, the commands
 * toolbar (board tab only) and the sprint settings.
 */
package jetbrains.youtrack.agile.sprint.ui;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import jetbrains.charisma.plugins.IssueActionsProviders;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.agile.common.persistence.AgileImpl;
import jetbrains.youtrack.agile.sprint.persistent.SprintImpl;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SprintToolbarTemplate extends BaseTemplate {
  private Entity sprint;
  /**
   * Used only on the board tab, where it feeds the detail-level picker.
   */
  private int detailLevel;
  private String query;
  private SprintTab tab;


  protected SprintToolbarTemplate() {
  }

  /**
   * No fields are derived here; the builder setters have already filled them.
   */
  protected void init(SprintToolbarBuilder builder) {
    super.init(builder);
  }

  @Override
  public void render(@NotNull TemplateBuilderContext builderContext, @Nullable IRenderable callback) {
    super.render(builderContext, new IRenderable() {
      public void render(TemplateBuilderContext builderContext, IRenderable ignore) {
        doRenderSprintToolbar(builderContext, callback);
      }
    });
  }

  private void doRenderSprintToolbar(@NotNull TemplateBuilderContext builderContext, @Nullable IRenderable inheritor) {
    builderContext.appendIndent();
    builderContext.append("<div>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div id=\"sprintToolbar\" class=\"yt-toolbar sb-toolbar\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // This div is opened without a line break and closed right after the two includes, so it wraps
    // only the detail-level and common toolbars.
    builderContext.append("<div class=\"sb-toolbar-r\">");
    if(tab == SprintTab.BOARD) {
      include(DetailLevelToolbarTemplate.build(DetailLevelToolbarTemplate.DetailLevelToolbarBuilder.create().detailLevel(detailLevel)), builderContext);
    }
    include(SprintCommonToolbarTemplate.build(SprintCommonToolbarTemplate.SprintCommonToolbarBuilder.create().tab(tab).sprint(sprint).query(query)), builderContext);
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // The selector gets the previous and next sprints that the sprint's own implementation
    // reports.
    include(SprintSelectTemplate.build(SprintSelectTemplate.SprintSelectBuilder.create().sprint(sprint).prevNext(((SprintImpl) DnqUtils.getPersistentClassInstance(sprint, "Sprint")).getPrevNextSprints(sprint))), builderContext);
    if(tab == SprintTab.BOARD) {
      // Board-only command toolbar, listing every action that the registered action providers
      // offer for the projects of the sprint's agile.
      include(CommandsToolbarTemplate.build(CommandsToolbarTemplate.CommandsToolbarBuilder.create().setAgile(AssociationSemantics.getToOne(sprint, "agile")).actions(((IssueActionsProviders) ServiceLocator.getBean("actionProviders")).getAllActions(((AgileImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(sprint, "agile"), "Agile")).getProjects(AssociationSemantics.getToOne(sprint, "agile"))))), builderContext);
    }
    include(SprintSettingsTemplate.build(SprintSettingsTemplate.SprintSettingsBuilder.create().sprint(sprint)), builderContext);
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Expects the builder's template to be a SprintToolbarTemplate; fields left unset stay null (or
   * 0 for detailLevel).
   */
  public static SprintToolbarTemplate build(Builder builder) {
    SprintToolbarTemplate template = (SprintToolbarTemplate) builder.template;
    template.init((SprintToolbarBuilder) builder);
    return template;
  }

  public static class SprintToolbarBuilder extends Builder {
    protected SprintToolbarBuilder(SprintToolbarTemplate template) {
      super(template);
    }

    public SprintToolbarBuilder sprint(Entity value) {
      ((SprintToolbarTemplate) template).sprint = value;
      return this;
    }

    public SprintToolbarBuilder detailLevel(int value) {
      ((SprintToolbarTemplate) template).detailLevel = value;
      return this;
    }

    public SprintToolbarBuilder query(String value) {
      ((SprintToolbarTemplate) template).query = value;
      return this;
    }

    public SprintToolbarBuilder tab(SprintTab value) {
      ((SprintToolbarTemplate) template).tab = value;
      return this;
    }

    /**
     * Pairs each new builder with a new template instance.
     */
    public static SprintToolbarBuilder create() {
      return new SprintToolbarBuilder(new SprintToolbarTemplate());
    }
  }
}
