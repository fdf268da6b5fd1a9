/*
 * Renders a clickable palette of 21 swatches, laid out in 3 rows by 7 columns and indexed 0 to 20,
 * as a div wrapping a table. The caller supplies template parameters: "current" (the selected
 * index), "getter" (maps an index to a CSS class), "setter" (receives a clicked index),
 * "sampleLetter" (text shown in each swatch) and an optional "cssClass". Each swatch div carries
 * the "color" widget's ref path and its index as p0. The click handler reads that index back as
 * parameter 0 and passes it to setter. update swaps in a new selection and setter, then queues
 * load and refresh responses so the panel is redrawn.
 */
package jetbrains.charisma.smartui.colorPicker;

import java.util.ArrayList;
import java.util.Map;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class IndexedColorPicker_HtmlTemplateComponent extends TemplateComponent {

  /**
   * The constructors differ only in which of controller, parent, name and parameters they pass;
   * missing ones go to the superclass as null.
   */
  public IndexedColorPicker_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public IndexedColorPicker_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public IndexedColorPicker_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public IndexedColorPicker_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Without a given name the template is "IndexedColorPicker".
   */
  public IndexedColorPicker_HtmlTemplateComponent(final Map<String, Object> templateParameters) {
    super(null, null, "IndexedColorPicker", templateParameters);
  }

  public IndexedColorPicker_HtmlTemplateComponent() {
    super(null, null, "IndexedColorPicker");
  }

  @Override
  protected void initEventHandlers() {
    // Fires when a swatch div linked to the "color" widget is clicked; parameter 0 is the p0 index
    // written into that div.
    addEventHandler(new TemplateEventHandler(this.getWidget("color").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // With no setter in the parameters, clicks are ignored.
        if ((_FunctionTypes._void_P1_E0) getTemplateParameters().get("setter") != null) {
          ((_FunctionTypes._void_P1_E0) getTemplateParameters().get("setter")).invoke(HtmlComponentUtil.getParameter(0, int.class));
        }
      }
    }));
  }


  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The panel id depends on the current index, and refresh targets that same id.
    String id = ParameterUtil.getParameterString("colorPickerPanel", (Integer) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("current"));
    setRefreshElementId(id);
    // If the hidden rendering applies, nothing else is written.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("colorPickerPanel", (Integer) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("current"))));
    builderContext.append("\"");
    builderContext.append(" class=\"");
    // The class is "colorPicker" alone, or e.g. "colorPicker wide" when cssClass is "wide".
    builderContext.append(HtmlStringUtil.html("colorPicker" + (((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("cssClass")) != null ? " " + (String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("cssClass") : "")));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<table class=\"colorsTable\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The outer loop gives rows 0 to 2 and the inner loop columns 0 to 6; num turns each pair into
    // a single index.
    for (Integer i : ListSequence.<Integer>fromListAndArray(new ArrayList<Integer>(), 0, 1, 2)) {
      builderContext.appendIndent();
      builderContext.append("<tr>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      for (Integer j : ListSequence.<Integer>fromListAndArray(new ArrayList<Integer>(), 0, 1, 2, 3, 4, 5, 6)) {
        builderContext.appendIndent();
        builderContext.append("<td");
        builderContext.append(" class=\"");
        // num returns int, so the Integer "current" is unboxed and compared by value; current must
        // therefore be non-null.
        if (((IndexedColorPicker_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).num(i, j) == (Integer) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("current")) {
          builderContext.append("selectedTag");
        }
        builderContext.append("\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<div");
        builderContext.append(" cn=\"");
        // The cn attribute ties this div to the "color" widget, so clicking it raises the handler
        // registered in initEventHandlers.
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("color"));
        builderContext.append("\"");
        builderContext.append(" p0=\"");
        builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(((IndexedColorPicker_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).num(i, j))));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        // The index is part of the id, which keeps each cell's id distinct.
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("color"), ((IndexedColorPicker_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).num(i, j))));
        builderContext.append("\"");
        builderContext.append(" class=\"");
        // getter must be present; its result for this index is written as the swatch's class.
        builderContext.append((String) ((_FunctionTypes._return_P1_E0) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("getter")).invoke(((IndexedColorPicker_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).num(i, j)));
        builderContext.append("\"");
        builderContext.append(">");
        builderContext.append(HtmlStringUtil.html(((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("sampleLetter"))));
        builderContext.append("</div>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</td>");
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</tr>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</table>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Row-major index across 7 columns: row 2, column 3 gives 2*7+3 = 17, and the grid spans 0 to
   * 20.
   */
  public int num(final int i, final int j) {
    return (i * 7) + j;
  }

  /**
   * Replaces the selection and setter in place, then queues a load response before a refresh
   * response.
   */
  public void update(final int current, final _FunctionTypes._void_P1_E0<? super Integer> s) {
    getTemplateParameters().put("current", current);
    getTemplateParameters().put("setter", s);
    Widget.addCommandResponseSafe(this, HtmlTemplate.load(this));
    Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
  }
}
