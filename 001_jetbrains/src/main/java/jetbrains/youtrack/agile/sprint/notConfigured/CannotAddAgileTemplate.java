/*
 * Renders the HTML message for a project that is not yet set up for agile when the viewer lacks
 * rights to enable it, and points them to the project lead or a project admin. It follows the same
 * builder path: CannotAddAgileBuilder.create() makes a fresh template, project(...) sets the
 * project, and build() initializes it. render() then passes the private body method to the base
 * template's render. The body reads the project's name and its leader's full name and email, and
 * HTML-escapes each value before writing it.
 */
package jetbrains.youtrack.agile.sprint.notConfigured;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import webr.framework.function.HtmlStringUtil;

public class CannotAddAgileTemplate extends BaseTemplate {
  /**
   * Project whose name and leader are shown; assigned only via CannotAddAgileBuilder.project.
   */
  private Entity project;

  protected CannotAddAgileTemplate() {
  }

  protected void init(CannotAddAgileBuilder builder) {
    super.init(builder);
  }

  /**
   * Indentation is raised once for each paragraph and once more around the leader's name, and each
   * raise is undone before the matching closing tag, so the level ends where it started.
   */
  private final void doRenderCannotAddAgile(@NotNull TemplateBuilderContext builderContext, @Nullable IRenderable callback) {
    builderContext.appendIndent();
    builderContext.append("<p>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("Project ");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The name is HTML-escaped; "<noname>" is the fallback value passed to the property read and
    // is escaped too.
    builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(project, "name", String.class, "<noname>")));
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append(" is not configured for agile yet. ");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</p>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<p>You do not have rights to enable agile.</p>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<p>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("Ask project lead ");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<b>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // The leader's full name is read with null as the fallback and written inside the bold
    // element.
    builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(project, "leader"), "fullName", String.class, null)));
    builderContext.appendNewLine();
    // The parenthesized email appears only when isNotEmpty holds; otherwise the bold element holds
    // just the name. The email is read a second time for output rather than reused from this test.
    if (isNotEmpty(PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(project, "leader"), "email", String.class, null))) {
      builderContext.appendIndent();
      builderContext.append("(");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(project, "leader"), "email", String.class, null)));
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append(")");
      builderContext.appendNewLine();
    }
    // Closes the indent opened for the bold element before its closing tag is written.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</b>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append(" or project admin to configure agile support for this project.");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</p>");
    builderContext.appendNewLine();
  }

  /**
   * Wraps the body in an anonymous IRenderable for the base render; the outer callback is captured
   * and forwarded, and the one the base passes in is ignored.
   */
  public void render(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
    super.render(builderContext, new IRenderable() {
      public void render(TemplateBuilderContext builderContext, IRenderable ignored) {
        CannotAddAgileTemplate.this.doRenderCannotAddAgile(builderContext, callback);
      }
    });
  }

  /**
   * Expects the builder made by CannotAddAgileBuilder.create(); any other builder type makes the
   * casts throw ClassCastException.
   */
  public static CannotAddAgileTemplate build(BaseTemplate.Builder builder) {
    CannotAddAgileTemplate template = (CannotAddAgileTemplate) builder.template;
    template.init((CannotAddAgileBuilder) builder);
    return template;
  }

  /**
   * Returns true only for a non-null string with at least one character: null gives false, ""
   * gives false and "a" gives true; a string of spaces counts as non-empty.
   */
  public static boolean isNotEmpty(String v) {
    return v != null && v.length() > 0;
  }

  public static class CannotAddAgileBuilder extends BaseTemplate.Builder {
    protected CannotAddAgileBuilder(CannotAddAgileTemplate template) {
      super(template);
    }

    /**
     * Stores the project on the wrapped template and returns the builder for chaining before
     * build().
     */
    public CannotAddAgileBuilder project(Entity value) {
      ((CannotAddAgileTemplate) template).project = value;
      return this;
    }

    public static CannotAddAgileBuilder create() {
      return new CannotAddAgileBuilder(new CannotAddAgileTemplate());
    }
  }
}
