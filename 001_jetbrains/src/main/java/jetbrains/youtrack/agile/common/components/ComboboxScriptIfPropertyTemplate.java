/*
 * Writes a script tag that, once the document is ready, calls charisma.ComboBoxHelper.create with
 * the element found by the component name, the current value's id, and an options object. The
 * options object is assembled by hand from string pieces: multi, an optional bind target, then
 * either a load function that reads values over REST or an inline values array written with
 * JSONBuilder. Unlike ComboboxScriptTemplate, it wraps the element with jQuery and writes no save
 * handler. The builder fills model, binded and name, and build runs init.
 */
package jetbrains.youtrack.agile.common.components;

import java.util.List;

import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ComboboxScriptIfPropertyTemplate extends ComponentScriptTemplate {
  public IComboDataModel model;
  public boolean binded = false;
  public String name;
  protected ComboboxScriptIfPropertyTemplate() {
    super();
  }

  protected void init(ComboboxScriptIfPropertyBuilder builder) {
    super.init(builder);
  }

  private final void doRenderComboboxScriptIfProperty(@NotNull TemplateBuilderContext builderContext, @Nullable IRenderable inheritor) {
    builderContext.appendIndent();
    builderContext.append("<script type=\"text/javascript\">");
    builderContext.appendIndent();
    builderContext.append("$(function () {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // The component name becomes the JavaScript variable id, which every later element lookup in
    // the script is based on.
    builderContext.append("var id = \"");
    builderContext.append(JsStringUtil.stringLiteral(name));
    builderContext.append("\";");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("charisma.ComboBoxHelper.create($(document.getElementById(id)), \"");
    builderContext.append(JsStringUtil.stringLiteral(model.getCurrentValueId()));
    builderContext.append("\", {multi: ");
    // multi is written as a bare true or false. Every optional property after it begins with ", "
    // because the object literal is built by plain string appends.
    builderContext.append(Boolean.toString(model.isMulti()));
    {
      boolean isBound = binded;
      if (isBound) {
        // The bind target is the element whose id is "link_" followed by the component name,
        // joined at run time in JavaScript.
        builderContext.append(", bind: $(document.getElementById(\"link_\" + id))");
      }
    }
    {
      // getLoadUrl is checked here and again below with the opposite test, so the object gets
      // exactly one of load or values. ComboDataModel returns null, so its options are always
      // embedded inline.
      boolean hasLoadUrl = model.getLoadUrl() != null;
      if (hasLoadUrl) {
        builderContext.append(", load: function (helper) {");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("return helper.loadValuesFromRest(\"");
        builderContext.append(JsStringUtil.stringLiteral(model.getLoadUrl()));
        builderContext.append("\", \"");
        // The model's empty label is passed to the REST loader together with the URL.
        builderContext.append(JsStringUtil.stringLiteral(model.getEmptyValue()));
        builderContext.append("\");");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("}");
      }
    }
    if (model.getLoadUrl() == null) {
      builderContext.append(", values: ");
      // JSONBuilder writes into the same builderContext, so the array appears directly after
      // "values: ".
      JSONBuilder jsonBuilder = new JSONBuilder(builderContext);
      jsonBuilder.arr();
      List<ComboOption> comboOptions = model.getComboOptions();
      for (ComboOption comboOption : comboOptions) {
        jsonBuilder.obj();
        jsonBuilder.name("text").value(comboOption.getText());
        jsonBuilder.name("id").value(comboOption.getId());
        jsonBuilder.name("styleClass").value(comboOption.getStyleClass());
        // The empty and checked keys are written only when true. For example, a selected entry A
        // becomes {text, id, styleClass, checked: true}, while an unselected one has just the
        // first three keys.
        if (comboOption.getEmpty()) {
          jsonBuilder.name("empty").value(comboOption.getEmpty());
        }
        if (comboOption.getChecked()) {
          jsonBuilder.name("checked").value(comboOption.getChecked());
        }
        jsonBuilder.end();
      }
      // This end closes the array; each inner end closes one option object.
      jsonBuilder.end();
    }
    // This closes the options object and the create call; the later "});" closes the ready
    // callback.
    builderContext.append("});");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("});");
    builderContext.appendNewLine();
    builderContext.append("</script>");
    builderContext.appendNewLine();
  }

  public void render(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
    super.render(builderContext, new IRenderable() {
      public void render(TemplateBuilderContext builderContext, IRenderable __ignore) {
        doRenderComboboxScriptIfProperty(builderContext, callback);
      }
    });
  }

  /**
   * Casts the builder's template and runs init; the builder must have been made by this class's
   * create.
   */
  public static ComboboxScriptIfPropertyTemplate build(BaseTemplate.Builder builder) {
    ComboboxScriptIfPropertyTemplate template = (ComboboxScriptIfPropertyTemplate) builder.template;
    template.init((ComboboxScriptIfPropertyBuilder) builder);
    return template;
  }

  public static class ComboboxScriptIfPropertyBuilder extends ComponentScriptTemplate.ComponentScriptBuilder {
    protected ComboboxScriptIfPropertyBuilder(ComboboxScriptIfPropertyTemplate template) {
      super(template);
    }

    public ComboboxScriptIfPropertyBuilder model(IComboDataModel value) {
      ((ComboboxScriptIfPropertyTemplate) template).model = value;
      return this;
    }

    public ComboboxScriptIfPropertyBuilder binded(boolean value) {
      ((ComboboxScriptIfPropertyTemplate) template).binded = value;
      return this;
    }

    public ComboboxScriptIfPropertyBuilder name(String value) {
      ((ComboboxScriptIfPropertyTemplate) template).name = value;
      return this;
    }

    /**
     * Each create call makes a fresh template, and the setters write directly into its public
     * fields.
     */
    public static ComboboxScriptIfPropertyBuilder create() {
      return new ComboboxScriptIfPropertyBuilder(new ComboboxScriptIfPropertyTemplate());
    }
  }
}
