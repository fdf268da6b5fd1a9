/*
 * Renders the sprint board's backlog panel as indented HTML into a TemplateBuilderContext. A
 * caller creates a BacklogBuilder, sets the backlog on it, and passes it to build, which casts the
 * builder's template and initialises it. render then hands the base template a callback that runs
 * doRenderBacklog. The panel shows one of two things. If the backlog has no saved query, it shows
 * a localized "not configured" message, with a settings link only when canUpdateAgileSettings
 * allows it. Otherwise it shows a header naming and linking the saved query, followed by the
 * included BacklogContentTemplate.
 */
package jetbrains.youtrack.agile.sprint.backlog;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.charisma.smartui.watchFolder.SpecialFolders;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.agile.common.persistence.AgileImpl;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import webr.framework.function.HtmlStringUtil;

public class BacklogTemplate extends BaseTemplate {
  /**
   * Set only through BacklogBuilder.backlog; doRenderBacklog dereferences it right away, so it
   * must be assigned before render is called.
   */
  private Backlog backlog;

  protected BacklogTemplate() {
  }

  protected void init(BacklogTemplate.BacklogBuilder builder) {
    super.init(builder);
  }


  private final void doRenderBacklog(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable inheritor) {
    builderContext.appendIndent();
    builderContext.append("<div id=\"");
    builderContext.append("backlog");
    builderContext.append("\" ");
    builderContext.append("class=\"");
    builderContext.append("sb-backlog");
    builderContext.append("\">");
    builderContext.appendNewLine();
    // This indent increase is matched by the decrease before the closing div, so the output of
    // either branch nests inside the outer backlog div.
    builderContext.increaseIndent();

    // Without a saved query there is nothing to list, so only localized guidance text is written
    // and BacklogContentTemplate is not included.
    if (EntityOperations.equals(this.backlog.getSavedQuery(), null)) {
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForStatelessTemplateContent("Backlog.Backlog_is_not_configured", builderContext, new Object[0]);
      // The sprint's "agile" association is read twice: once to get the Agile persistent class and
      // once as the entity that class is asked about.
      if (((AgileImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(this.backlog.getSprint(), "agile"), "Agile")).canUpdateAgileSettings(AssociationSemantics.getToOne(this.backlog.getSprint(), "agile"))) {
        builderContext.appendIndent();
        builderContext.append("<a href=\"javascript:void(0)\" onclick=\"sprintCommonController.trigAgileSettings();\">");
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForStatelessTemplateContent("Backlog.Click_to_configure", builderContext, new Object[0]);
        builderContext.append("</a>");
        builderContext.appendNewLine();
      } else {
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForStatelessTemplateContent("Backlog.Ask_project_admin_to_configure", builderContext, new Object[0]);
      }
    } else {
      builderContext.appendIndent();
      builderContext.append("<div class=\"");
      builderContext.append("sb-backlog-head");
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();

      builderContext.appendIndent();
      builderContext.append("<p title=\"");
      // The query name goes into a title attribute, so it is HTML-escaped;
      // IssueFolderImpl.getNullName() is the fallback when the name is not set.
      builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(this.backlog.getSavedQuery(), "name", String.class, IssueFolderImpl.getNullName())));
      builderContext.append("\" class=\"");
      builderContext.append("sb-backlog-title");
      builderContext.append("\">");
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForStatelessTemplateContent("Backlog.Backlog", builderContext, new Object[0]);
      builderContext.append("</p>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<p class=\"");
      builderContext.append("sb-backlog-wf");
      builderContext.append("\">");
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForStatelessTemplateContent("Backlog.From_{0}_saved_search", builderContext, new Object[]{new _FunctionTypes._void_P1_E0<TemplateBuilderContext>() {
        @Override
        public void invoke(TemplateBuilderContext builderContext) {
          builderContext.append("<a href=\"");
          // Both the URL and the link text are escaped, because they come from the saved query and
          // are written into markup.
          builderContext.append(HtmlStringUtil.html(SpecialFolders.getUrl(BacklogTemplate.this.backlog.getSavedQuery(), null)));
          builderContext.append("\">");
          builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(BacklogTemplate.this.backlog.getSavedQuery(), "name", String.class, IssueFolderImpl.getNullName())));
          builderContext.append("</a>");
        }
      }});
      builderContext.append("</p>");
      builderContext.appendNewLine();
      // Closes the sb-backlog-head div opened above, returning to the outer div's indent level.
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();

      // The issue list itself is rendered by BacklogContentTemplate with the same backlog, and
      // only when a saved query exists.
      include(jetbrains.youtrack.agile.sprint.backlog.BacklogContentTemplate.build(jetbrains.youtrack.agile.sprint.backlog.BacklogContentTemplate.BacklogContentBuilder.create().backlog(this.backlog)), builderContext);
    }


    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  @Override
  public void render(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
    // The outer callback is forwarded to doRenderBacklog as its inheritor, while the wrapper's own
    // second argument is ignored.
    super.render(builderContext, new IRenderable() {
      public void render(TemplateBuilderContext builderContext, IRenderable ignored) {
        BacklogTemplate.this.doRenderBacklog(builderContext, callback);
      }
    });
  }


  /**
   * The builder must be a BacklogBuilder holding a BacklogTemplate, otherwise the casts throw
   * ClassCastException.
   */
  public static BacklogTemplate build(final BaseTemplate.Builder builder) {
    BacklogTemplate template = (BacklogTemplate) builder.template;
    template.init((BacklogTemplate.BacklogBuilder) builder);
    return template;
  }

  public static class BacklogBuilder extends BaseTemplate.Builder {
    protected BacklogBuilder(BacklogTemplate template) {
      super(template);
    }

    /**
     * Returns the same builder so calls can be chained, as in create().backlog(b).
     */
    public BacklogTemplate.BacklogBuilder backlog(Backlog value) {
      ((BacklogTemplate) template).backlog = value;
      return this;
    }

    /**
     * The template constructor is protected, so outside callers obtain a fresh template through
     * this factory.
     */
    public static BacklogTemplate.BacklogBuilder create() {
      return new BacklogTemplate.BacklogBuilder(new BacklogTemplate());
    }
  }
}
