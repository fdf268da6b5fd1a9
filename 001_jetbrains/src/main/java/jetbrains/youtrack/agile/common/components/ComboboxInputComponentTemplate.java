/*
 * Writes the HTML for a combobox: a div carrying the extra classes, an inner input that shows the
 * model's current value string, and then the script produced by ComboboxScriptTemplate. The
 * builder writes model, classes and binded straight onto its template, and build runs init. render
 * hands the body to NameComponentTemplate.render as a callback, so the markup is written inside
 * the parent's output and name comes from the parent.
 */
package jetbrains.youtrack.agile.common.components;

import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ComboboxInputComponentTemplate extends NameComponentTemplate {
  public IComboDataModel model;
  private String classes = "";
  /**
   * When false, the input is wrapped and followed by an arrow link. When true, only the bare input
   * is written and the script is told to bind to a separate link element.
   */
  private boolean binded = false;
  protected ComboboxInputComponentTemplate() {
    super();
  }

  protected void init(ComboboxInputComponentBuilder builder) {
    super.init(builder);
  }

  /**
   * The inheritor's content is included first, before the div opens.
   */
  private final void doRenderComboboxInputComponent(@NotNull TemplateBuilderContext builderContext, @Nullable IRenderable inheritor) {
    BaseTemplate.include(inheritor, builderContext);
    builderContext.appendIndent();
    builderContext.append("<div class=\"combobox ");
    builderContext.append(classes);
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    if (!(binded)) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"inputWrapper\">");
      // The input gets the class "empty" only when the current value is null; in that case its
      // text is the model's emptyValue.
      BaseTemplate.include(InputComponentTemplate.build(InputComponentTemplate.InputComponentBuilder.create().value(model.getCurrentValueString()).inputClass((model.getCurrentValue() == null ? "empty" : null)).name(name)), builderContext);
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<a class=\"arrow\">&nbsp;</a>");
      builderContext.appendNewLine();
    } else {
      BaseTemplate.include(InputComponentTemplate.build(InputComponentTemplate.InputComponentBuilder.create().value(model.getCurrentValueString()).name(name)), builderContext);
    }
    // This matches the increaseIndent above, so the closing div lines up with the opening one.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // The script is written after the div closes and receives the same name, which it uses as the
    // id to look up the element.
    BaseTemplate.include(ComboboxScriptTemplate.build(ComboboxScriptTemplate.ComboboxScriptBuilder.create().model(model).binded(binded).name(name)), builderContext);
  }

  /**
   * The parent calls the anonymous IRenderable, and its second argument is ignored; the caller's
   * callback becomes the inheritor included at the top of the body.
   */
  public void render(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
    super.render(builderContext, new IRenderable() {
      public void render(TemplateBuilderContext builderContext, IRenderable __ignore) {
        doRenderComboboxInputComponent(builderContext, callback);
      }
    });
  }

  /**
   * The builder already holds the template, so build only casts it and runs init; a builder of any
   * other type causes a ClassCastException.
   */
  public static ComboboxInputComponentTemplate build(BaseTemplate.Builder builder) {
    ComboboxInputComponentTemplate template = (ComboboxInputComponentTemplate) builder.template;
    template.init((ComboboxInputComponentBuilder) builder);
    return template;
  }

  public static class ComboboxInputComponentBuilder extends NameComponentTemplate.NameComponentBuilder {
    protected ComboboxInputComponentBuilder(ComboboxInputComponentTemplate template) {
      super(template);
    }

    public ComboboxInputComponentBuilder model(IComboDataModel value) {
      ((ComboboxInputComponentTemplate) template).model = value;
      return this;
    }

    public ComboboxInputComponentBuilder classes(String value) {
      ((ComboboxInputComponentTemplate) template).classes = value;
      return this;
    }

    public ComboboxInputComponentBuilder binded(boolean value) {
      ((ComboboxInputComponentTemplate) template).binded = value;
      return this;
    }

    public static ComboboxInputComponentBuilder create() {
      // Each create call makes a fresh template, and the builder's setters write directly into it.
      return new ComboboxInputComponentBuilder(new ComboboxInputComponentTemplate());
    }
  }
}
