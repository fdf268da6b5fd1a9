/*
 * Writes a script tag that, once the document is ready, calls charisma.ComboBoxHelper.create with
 * byid(id), the current value's id and an options object. Here the whole options object goes
 * through JSONBuilder; properties whose values are raw JavaScript (bind, load, save) are written
 * straight to builderContext between a name call and endValue. Besides multi and bind, the object
 * gets either a REST load function or an inline values array, and optionally a save handler. The
 * builder fills model, binded and name, and build runs init.
 */
package jetbrains.youtrack.agile.common.components;

import java.util.List;

import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ComboboxScriptTemplate extends ComponentScriptTemplate {
  public IComboDataModel model;
  public boolean binded = false;
  public String name;

  protected ComboboxScriptTemplate() {
    super();
  }

  protected void init(ComboboxScriptBuilder builder) {
    super.init(builder);
  }

  private final void doRenderComboboxScript(@NotNull TemplateBuilderContext builderContext, @Nullable IRenderable inheritor) {
    builderContext.appendIndent();
    builderContext.append("<script type=\"text/javascript\">");
    builderContext.appendIndent();
    builderContext.append("$(function () {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("var id = \"");
    builderContext.append(JsStringUtil.stringLiteral(name));
    builderContext.append("\";");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("charisma.ComboBoxHelper.create(byid(id), \"");
    builderContext.append(JsStringUtil.stringLiteral(model.getCurrentValueId()));
    builderContext.append("\", ");
    // This builder shares builderContext with the surrounding text, so what it writes lands in the
    // create call's third argument.
    JSONBuilder jsonBuilder = new JSONBuilder(builderContext);
    jsonBuilder.obj();
    jsonBuilder.name("multi").value(model.isMulti());
    if (binded) {
      // Raw JavaScript is appended directly, so the property is closed with endValue instead of a
      // value call.
      jsonBuilder.name("bind");
      builderContext.append("byid(\"link_\" + id)");
      jsonBuilder.endValue();
    }
    // The load URL decides between load and values: with a URL the client fetches the options over
    // REST and gets the empty label along with it; without one, the options from getComboOptions
    // are embedded.
    if (model.getLoadUrl() != null) {
      jsonBuilder.name("load");
      builderContext.append("function (helper) {");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("return helper.loadValuesFromRest(\"");
      builderContext.append(JsStringUtil.stringLiteral(model.getLoadUrl()));
      builderContext.append("\", \"");
      builderContext.append(JsStringUtil.stringLiteral(model.getEmptyValue()));
      builderContext.append("\");");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("}");
      jsonBuilder.endValue();
    } else {
      jsonBuilder.name("values");
      jsonBuilder.arr();
      List<ComboOption> comboOptions = model.getComboOptions();
      for (ComboOption comboOption : comboOptions) {
        jsonBuilder.obj();
        jsonBuilder.name("text").value(comboOption.getText());
        jsonBuilder.name("id").value(comboOption.getId());
        jsonBuilder.name("styleClass").value(comboOption.getStyleClass());
        // The empty and checked keys appear only when true, so false flags add nothing to an
        // entry.
        if (comboOption.getEmpty()) {
          jsonBuilder.name("empty").value(comboOption.getEmpty());
        }
        if (comboOption.getChecked()) {
          jsonBuilder.name("checked").value(comboOption.getChecked());
        }
        jsonBuilder.end();
      }
      // Closes the values array; the options object stays open for save.
      jsonBuilder.end();
    }
    // A save property is written when either the save URL or onSave is set, and onSave wins when
    // both are. For example, saveUrl "/s" with onSave null gives function (helper) { return
    // helper.saveValuesToRest("/s"); }.
    if (model.getSaveUrl() != null || model.getOnSave() != null) {
      jsonBuilder.name("save");
      if (model.getOnSave() == null) {
        builderContext.append("function (helper) {");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("return helper.saveValuesToRest(\"");
        builderContext.append(JsStringUtil.stringLiteral(model.getSaveUrl()));
        builderContext.append("\");");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("}");
      } else {
        builderContext.append("function (helper) {");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("return function () {");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("eval(\"");
        builderContext.append(JsStringUtil.stringLiteral(model.getOnSave()));
        builderContext.append("\")(helper.getCommand(\"");
        builderContext.append(JsStringUtil.stringLiteral(model.getTitle()));
        builderContext.append("\", \"");
        builderContext.append(JsStringUtil.stringLiteral(model.getEmptyValue()));
        builderContext.append("\"));");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("};");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("}");
      }
      jsonBuilder.endValue();
    }
    // Closes the options object, and the following ");" closes the create call.
    jsonBuilder.end();
    builderContext.append(");");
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
        doRenderComboboxScript(builderContext, callback);
      }
    });
  }

  /**
   * Casts the builder's template and runs init; the builder must have been made by
   * ComboboxScriptBuilder.create.
   */
  public static ComboboxScriptTemplate build(BaseTemplate.Builder builder) {
    ComboboxScriptTemplate template = (ComboboxScriptTemplate) builder.template;
    template.init((ComboboxScriptBuilder) builder);
    return template;
  }

  public static class ComboboxScriptBuilder extends ComponentScriptTemplate.ComponentScriptBuilder {
    protected ComboboxScriptBuilder(ComboboxScriptTemplate template) {
      super(template);
    }

    public ComboboxScriptBuilder model(IComboDataModel value) {
      ((ComboboxScriptTemplate) template).model = value;
      return this;
    }

    public ComboboxScriptBuilder binded(boolean value) {
      ((ComboboxScriptTemplate) template).binded = value;
      return this;
    }

    public ComboboxScriptBuilder name(String value) {
      ((ComboboxScriptTemplate) template).name = value;
      return this;
    }

    public static ComboboxScriptBuilder create() {
      // Each create call makes a fresh template, and the setters write directly into its public
      // fields.
      return new ComboboxScriptBuilder(new ComboboxScriptTemplate());
    }
  }
}
