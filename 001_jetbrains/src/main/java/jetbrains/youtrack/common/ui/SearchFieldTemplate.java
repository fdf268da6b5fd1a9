/*
 * Writes one text input with id query, prefilled with a search string, for use inside a page
 * template. The only setting is the query. The builder's query setter writes it into the template,
 * build runs init, and render routes into doRenderSearchField, which escapes the value into the
 * input's value attribute.
 */
package jetbrains.youtrack.common.ui;

import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import webr.framework.function.HtmlStringUtil;

public class SearchFieldTemplate extends BaseTemplate {
  /**
   * May stay null. Rendering treats null as an empty string.
   */
  private String query;

  protected SearchFieldTemplate() {
  }

  protected void init(SearchFieldBuilder builder) {
    super.init(builder);
  }

  //start of render section

  private final void doRenderSearchField(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable inheritor) {
    builderContext.appendIndent();
    builderContext.append("<input id=\"query\" type=\"text\" class=\"jt-input searchQueryText\" value=\"");
    // Null becomes an empty string before escaping, so the attribute is always written, for
    // example as value="". Quotes or angle brackets in the query are HTML-escaped so they cannot
    // end the attribute.
    builderContext.append(HtmlStringUtil.html(query == null ? "" : query));
    // tabindex 2 fixes this field's place in keyboard focus order relative to other elements that
    // set a tabindex.
    builderContext.append("\" tabindex=\"2\"/>");
    builderContext.appendNewLine();
  }


  @Override()
  public void render(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
    super.render(builderContext, new IRenderable() {

      public void render(TemplateBuilderContext builderContext, IRenderable unused) {
        doRenderSearchField(builderContext, callback);
      }
    });
  }

  //end of render section

  public static SearchFieldTemplate build(Builder builder) {
    final SearchFieldTemplate template = (SearchFieldTemplate) builder.template;
    SearchFieldBuilder derivedBuilder = (SearchFieldBuilder) builder;
    template.init(derivedBuilder);
    return template;
  }

  public static class SearchFieldBuilder extends Builder {

    protected SearchFieldBuilder(SearchFieldTemplate template) {
      super(template);
    }

    /**
     * Sets the query that the input is prefilled with. Calling it again replaces the earlier
     * value.
     */
    public SearchFieldBuilder query(String value) {
      ((SearchFieldTemplate) this.template).query = value;
      return this;
    }

    public static SearchFieldBuilder create() {
      return new SearchFieldBuilder(new SearchFieldTemplate());
    }
  }

}
