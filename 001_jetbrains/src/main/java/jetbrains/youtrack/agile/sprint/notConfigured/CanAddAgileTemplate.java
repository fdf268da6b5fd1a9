/*
 * Renders the HTML note for a project that is not yet set up for agile and offers a Configure now
 * link with id addAgile. A caller gets a builder from CanAddAgileBuilder.create(), sets the
 * project with project(...), and passes the builder to build(), which initializes the template;
 * render() then hands the private body method to the base template's render. The body first prints
 * the note. It then checks three things on the project: a supported columns field, a supported
 * version field, and a backlog for the current resident. It lists only the changes that enabling
 * agile would make.
 */
package jetbrains.youtrack.agile.sprint.notConfigured;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.youtrack.agile.common.persistence.AgileImpl;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import webr.framework.function.HtmlStringUtil;

public class CanAddAgileTemplate extends BaseTemplate {
  /**
   * Project whose name, fields and backlog drive the output; it is set only through
   * CanAddAgileBuilder.project, so it stays null unless the builder set it.
   */
  private Entity project;

  protected CanAddAgileTemplate() {
  }

  protected void init(CanAddAgileBuilder builder) {
    super.init(builder);
  }

  /**
   * Writes all markup through builderContext; every increaseIndent here is matched by a
   * decreaseIndent, so the indentation level is back where it started after the list.
   */
  private final void doRenderCanAddAgile(@NotNull TemplateBuilderContext builderContext, @Nullable IRenderable callback) {
    builderContext.appendIndent();
    builderContext.append("<p class=\"note\">Project <b>");
    // The project name is HTML-escaped before it is inserted; "<noname>" is passed as the fallback
    // value of the property read and goes through the same escaping.
    builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(project, "name", String.class, "<noname>")));
    builderContext.append("</b> is not configured for agile yet. <a href=\"javascript:void(0)\" id=\"addAgile\">Configure now</a>.</p>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<!--Project must have state and version vields-->");
    builderContext.appendNewLine();

    // The list block is shown when any one of three conditions holds: no project field's prototype
    // is a supported columns field, none is a supported version field, or the current resident has
    // no backlog for this project. For example, a project with a supported columns field and a
    // backlog but no supported version field enters the block and lists only the Version item.
    if (QueryOperations.isEmpty(Sequence.fromIterable(AssociationSemantics.getToMany(project, "fields")).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return AgileImpl.isSupportedColumnsField(AssociationSemantics.getToOne(it, "prototype"));
      }
    })) || QueryOperations.isEmpty(
        Sequence.fromIterable(AssociationSemantics.getToMany(project, "fields")).where(new IWhereFilter<Entity>() {
          public boolean accept(Entity it) {
            return AgileImpl.isSupportedVersionField(AssociationSemantics.getToOne(it, "prototype"));
          }
        })) || EntityOperations.equals(AgileImpl.getBacklog(project, CurrentUserResidence.getResident()), null)) {
      builderContext.appendIndent();
      builderContext.append("When agile support is enabled for the project, the following changes will be applied:");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<ul>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();

      // Each item repeats its own test from the outer condition, so the project's fields are
      // scanned again. The list holds exactly the items whose condition holds, and because at
      // least one held to enter the block, the list is never empty.
      if (QueryOperations.isEmpty(Sequence.fromIterable(AssociationSemantics.getToMany(project, "fields")).where(new IWhereFilter<Entity>() {
        public boolean accept(Entity it) {
          return AgileImpl.isSupportedColumnsField(AssociationSemantics.getToOne(it, "prototype"));
        }
      }))) {
        builderContext.appendIndent();
        builderContext.append("<li>Field <b>State</b> will be attached to project</li>");
        builderContext.appendNewLine();
      }

      if (QueryOperations.isEmpty(
          Sequence.fromIterable(AssociationSemantics.getToMany(project, "fields")).where(new IWhereFilter<Entity>() {
            public boolean accept(Entity it) {
              return AgileImpl.isSupportedVersionField(AssociationSemantics.getToOne(it, "prototype"));
            }
          }))) {
        builderContext.appendIndent();
        builderContext.append("<li>Field <b>Version</b> will be attached to project</li>");
        builderContext.appendNewLine();
      }

      // The backlog is looked up again for the current resident; when there is none, the item
      // shows the default backlog name computed for the project, HTML-escaped.
      if (EntityOperations.equals(AgileImpl.getBacklog(project, CurrentUserResidence.getResident()), null)) {
        builderContext.appendIndent();
        builderContext.append("<li>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<b>");
        builderContext.append(HtmlStringUtil.html(AgileImpl.getBacklogDefaultName(project)));
        builderContext.append("</b>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append(" saved search will be created");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</li>");
        builderContext.appendNewLine();
      }

      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</ul>");
      builderContext.appendNewLine();
    }
  }

  /**
   * Wraps the body in an anonymous IRenderable and hands it to the base render; the outer callback
   * is captured and forwarded to the body, while the callback the base passes in is ignored.
   */
  public void render(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
    super.render(builderContext, new IRenderable() {
      public void render(TemplateBuilderContext builderContext, IRenderable ignored) {
        CanAddAgileTemplate.this.doRenderCanAddAgile(builderContext, callback);
      }
    });
  }

  /**
   * Expects the builder made by CanAddAgileBuilder.create(); a builder for another template type
   * makes the casts throw ClassCastException.
   */
  public static CanAddAgileTemplate build(BaseTemplate.Builder builder) {
    CanAddAgileTemplate template = (CanAddAgileTemplate) builder.template;
    template.init((CanAddAgileBuilder) builder);
    return template;
  }

  public static class CanAddAgileBuilder extends BaseTemplate.Builder {
    protected CanAddAgileBuilder(CanAddAgileTemplate template) {
      super(template);
    }

    /**
     * Stores the project on the template this builder wraps and returns the builder, so calls can
     * be chained before build().
     */
    public CanAddAgileBuilder project(Entity value) {
      ((CanAddAgileTemplate) template).project = value;
      return this;
    }

    public static CanAddAgileBuilder create() {
      return new CanAddAgileBuilder(new CanAddAgileTemplate());
    }
  }
}
