/*
 * Renders an issue's stored description as wiki markup into the template output. A caller gets a
 * builder from create(), sets the issue entity with issue(), and passes the builder to build(),
 * which runs init and returns the template. render gives the base class a callback that calls
 * doRenderEditIssueDescriptionWiki, so the markup is produced only when the base rendering invokes
 * that callback. The issue field is read at render time, so it must be set before render is
 * called.
 */
package jetbrains.youtrack.agile.sprint.editIssue;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.wiki.CharismaWikiProcessor;
import jetbrains.charisma.wiki.CharismaWikiProcessorMarkup;
import jetbrains.charisma.wiki.tagCreators.AttrManufactures;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import webr.framework.textBuilder.TBuilderContext;

public class EditIssueDescriptionWikiTemplate extends BaseTemplate {
  /**
   * Entity whose "description" blob is rendered; it stays null unless the builder's issue method
   * is called.
   */
  private Entity issue;

  protected EditIssueDescriptionWikiTemplate() {
  }

  protected void init(final EditIssueDescriptionWikiBuilder builder) {
    super.init(builder);
  }

  /**
   * Writes the fragment into a separate text-builder context, turns it into a string with
   * ContentBuilder.toString, and appends that string to the template context. The inheritor
   * argument is not read here.
   */
  private final void doRenderEditIssueDescriptionWiki(@NotNull final TemplateBuilderContext builderContext, @Nullable IRenderable inheritor) {
    if(builderContext == null)
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "builderContext", "jetbrains/youtrack/agile/sprint/editIssue/EditIssueDescriptionWikiTemplate", "doRenderEditIssueDescriptionWiki"));

    builderContext.append(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        // Reads the description blob as a string and gives it to a processor from the shared
        // CharismaWikiProcessor instance. The processor is set up with the issue for issue links,
        // live-preview mode and an attribute filter built for this issue, and the result of
        // processSafe is appended.
        builderContext.append(((CharismaWikiProcessorMarkup)CharismaWikiProcessor.getInstance().createProcessor(PrimitiveAssociationSemantics.getBlobAsString(issue, "description"))).setIssueLinkissue(issue).setLivePreviewMode(true).setCharismaWikiProcessor_attrFilter(AttrManufactures.forIssue(issue)).processSafe(builderContext));
        builderContext.appendNewLine();
      }
    }, false));
  }

  /**
   * The base template keeps control of the surrounding output, and this class supplies only the
   * body through the anonymous IRenderable. The caller's callback is forwarded as the inheritor.
   */
  @Override
  public void render(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
    if(builderContext == null)
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "builderContext", "jetbrains/youtrack/agile/sprint/editIssue/EditIssueDescriptionWikiTemplate", "render"));

    super.render(builderContext, new IRenderable() {
      public void render(TemplateBuilderContext builderContext, IRenderable inheritor) {
        doRenderEditIssueDescriptionWiki(builderContext, callback);
      }
    });
  }

  /**
   * The builder must come from EditIssueDescriptionWikiBuilder.create; any other Builder subclass
   * fails the cast with a ClassCastException. Returns the same template instance the builder
   * wraps.
   */
  public static EditIssueDescriptionWikiTemplate build(final Builder builder) {
    EditIssueDescriptionWikiTemplate template = (EditIssueDescriptionWikiTemplate)builder.template;
    template.init((EditIssueDescriptionWikiBuilder)builder);
    return template;
  }

  public static class EditIssueDescriptionWikiBuilder extends Builder {
    protected EditIssueDescriptionWikiBuilder(final EditIssueDescriptionWikiTemplate template) {
      super(template);
    }

    /**
     * Stores the entity directly on the wrapped template and returns the builder for chaining.
     */
    public EditIssueDescriptionWikiBuilder issue(final Entity value) {
      ((EditIssueDescriptionWikiTemplate)template).issue = value;
      return this;
    }

    public static EditIssueDescriptionWikiBuilder create() {
      return new EditIssueDescriptionWikiBuilder(new EditIssueDescriptionWikiTemplate());
    }
  }
}
