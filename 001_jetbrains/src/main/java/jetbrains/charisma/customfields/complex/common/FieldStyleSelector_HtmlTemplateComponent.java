/*
 * Embeds an indexed color picker as a child component named "cp" and ties it to this component's
 * "index" template parameter. The picker gets the current index, a sample letter "c", a CSS class,
 * a getter that turns an index into a color through FieldImpl.getIndexColor, and a setter that
 * writes a chosen index back into this component's parameters. Both renderTemplate and
 * doBuildComponentTree reuse the child left from the previous pass under "cp" when one exists and
 * replace its parameters; otherwise they create a new picker. The parameter map is the only state
 * the selector and the picker share.
 */
package jetbrains.charisma.customfields.complex.common;

import java.util.Map;

import jetbrains.charisma.smartui.colorPicker.IndexedColorPicker_HtmlTemplateComponent;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

import webr.framework.textBuilder.TBuilderContext;

public class FieldStyleSelector_HtmlTemplateComponent extends TemplateComponent {

  public FieldStyleSelector_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public FieldStyleSelector_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public FieldStyleSelector_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public FieldStyleSelector_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public FieldStyleSelector_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "FieldStyleSelector", templateParameters);
  }

  public FieldStyleSelector_HtmlTemplateComponent() {
    super(null, null, "FieldStyleSelector");
  }

  /**
   * Writes one indented line holding the picker's markup; buildTemplateComponent produces the
   * picker's output between the indent and the newline.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    builderContext.appendIndent();

    Map<String, Object> sampleLetter3 = new StringHashMap();
    sampleLetter3.put("sampleLetter", "c");
    // Cast to Integer, so the "index" parameter must be an Integer or absent; when it is absent
    // the picker gets null as its current value.
    sampleLetter3.put("current", (Integer) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("index"));
    // The current template component is cast to this class, so the closures bind to the selector
    // being rendered, which lets the setter update that selector's "index" parameter.
    sampleLetter3.put("setter", ((FieldStyleSelector_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).createColorSetter());
    sampleLetter3.put("getter", ((FieldStyleSelector_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).createIndexGetter());
    sampleLetter3.put("cssClass", "watchFolderDlg__picker");
    TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent sampleLetter3TemplateComponent;
    if (parentTemplateComponent != null) {
      String templateName = "cp";
      // Reusing the old child keeps the same picker object across re-renders; only its parameters
      // are replaced with the fresh map.
      sampleLetter3TemplateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (sampleLetter3TemplateComponent == null) {
        sampleLetter3TemplateComponent = new IndexedColorPicker_HtmlTemplateComponent(parentTemplateComponent, templateName, sampleLetter3);
      } else {
        sampleLetter3TemplateComponent.setTemplateParameters(sampleLetter3);
      }
    } else {
      // With no parent there is nowhere to look up an old child, so a standalone picker is built
      // with the controller, parent and name arguments all null.
      sampleLetter3TemplateComponent = new IndexedColorPicker_HtmlTemplateComponent(null, null, null, sampleLetter3);
    }
    // The ref name is set on both branches, so a standalone picker is still reachable as "cp".
    sampleLetter3TemplateComponent.setRefName("cp");
    TemplateComponent parentTemplateComponent3 = builderContext.getCurrentTemplateComponent();
    if (parentTemplateComponent3 != null) {
      // Registering the picker under its own template name lets the next pass find it through
      // getOldChildTemplateComponent.
      parentTemplateComponent3.addChildTemplateComponent(sampleLetter3TemplateComponent.getTemplateName(), sampleLetter3TemplateComponent);
    }
    TemplateComponent.buildTemplateComponent(sampleLetter3TemplateComponent, builderContext);

    builderContext.appendNewLine();
  }

  /**
   * Repeats renderTemplate's setup without writing any text. Unlike renderTemplate, it registers
   * the child only in the parent branch, sets no ref name, and builds a standalone picker from the
   * parameter map alone.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {

    Map<String, Object> sampleLetter3 = new StringHashMap();
    sampleLetter3.put("sampleLetter", "c");
    sampleLetter3.put("current", (Integer) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("index"));
    sampleLetter3.put("setter", ((FieldStyleSelector_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).createColorSetter());
    sampleLetter3.put("getter", ((FieldStyleSelector_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).createIndexGetter());
    sampleLetter3.put("cssClass", "watchFolderDlg__picker");
    TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent sampleLetter3TemplateComponent;
    if (parentTemplateComponent != null) {
      String templateName = "cp";
      sampleLetter3TemplateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (sampleLetter3TemplateComponent != null) {
        sampleLetter3TemplateComponent.setTemplateParameters(sampleLetter3);
      } else {
        sampleLetter3TemplateComponent = new IndexedColorPicker_HtmlTemplateComponent(parentTemplateComponent, templateName, sampleLetter3);
      }
      parentTemplateComponent.addChildTemplateComponent(sampleLetter3TemplateComponent.getTemplateName(), sampleLetter3TemplateComponent);
    } else {
      sampleLetter3TemplateComponent = new IndexedColorPicker_HtmlTemplateComponent(sampleLetter3);
    }

    TemplateComponent.buildComponentTree(sampleLetter3TemplateComponent, builderContext);

  }

  /**
   * The getter keeps no state: for any index it returns the color string FieldImpl.getIndexColor
   * gives. For example, a request for index 3 returns getIndexColor(3).
   */
  public _FunctionTypes._return_P1_E0<? extends String, ? super Integer> createIndexGetter() {
    return new _FunctionTypes._return_P1_E0<String, Integer>() {
      @Override
      public String invoke(Integer idx) {
        return FieldImpl.getIndexColor(idx);
      }
    };
  }

  public _FunctionTypes._void_P1_E0<? super Integer> createColorSetter() {
    return new _FunctionTypes._void_P1_E0<Integer>() {
      @Override
      public void invoke(Integer index) {
        // Writes into the live parameter map of the enclosing selector, so the next render reads
        // the new value back as "current".
        FieldStyleSelector_HtmlTemplateComponent.this.getTemplateParameters().put("index", index);
      }
    };
  }
}
