/*
 * Renders one issue field change as HTML: a "change-title" div holding the escaped field name,
 * then a "change-block" div with the previous value inside an "old" div followed by the next
 * value. Either value is skipped when it is null. A value equal to the "LOST_CHANGE" marker is
 * shown as a greyed "<lost change>" span with a tooltip instead of the value itself. The change
 * object is the "change" template parameter cast to IssueFieldChange, and the component builds no
 * children.
 */
package jetbrains.charisma.smartui.fullScreenIssue;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Template component whose only input is the "change" parameter; the standalone constructors use
 * the template name "UnitChangeDescriptor".
 */
public class UnitChangeDescriptor_HtmlTemplateComponent extends TemplateComponent {

public UnitChangeDescriptor_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
  super(null, parentTemplateComponent, templateName, templateParameters);
}
public UnitChangeDescriptor_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
  super(null, parentTemplateComponent, templateName);
}
public UnitChangeDescriptor_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
  super(templateActionController, null, templateName, templateParameters);
}
public UnitChangeDescriptor_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
  super(templateActionController, parentTemplateComponent, templateName, templateParameters);
}
public UnitChangeDescriptor_HtmlTemplateComponent(Map<String, Object> templateParameters) {
  super(null, null, "UnitChangeDescriptor", templateParameters);
}
public UnitChangeDescriptor_HtmlTemplateComponent() {
  super(null, null, "UnitChangeDescriptor");
}

@Override
protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
  builderContext.appendIndent();
  builderContext.append("<div");
  builderContext.append(" class=\"change-title\"");
  builderContext.append(">");
  builderContext.appendNewLine();
  builderContext.increaseIndent();
  builderContext.appendIndent();
  // The field name is HTML-escaped before it is written as the title text.
  builderContext.append(HtmlStringUtil.html(((IssueFieldChange)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("change")).getFieldName()));
  builderContext.appendNewLine();
  builderContext.decreaseIndent();
  builderContext.appendIndent();
  builderContext.append("</div>");
  builderContext.appendNewLine();
  builderContext.appendIndent();
  builderContext.append("<div");
  builderContext.append(" class=\"change-block\"");
  builderContext.append(">");
  builderContext.appendNewLine();
  builderContext.increaseIndent();
  // The "old" div is written only for a non-null previous value, so for example a change from null
  // to "Open" shows only "Open" in the block.
  if (((IssueFieldChange)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("change")).getPreviousValue() != null) {
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"old\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // the marker value is compared by reference
    if (((IssueFieldChange)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("change")).getPreviousValue() == "LOST_CHANGE") {
      builderContext.appendIndent();
      builderContext.append("<span");
      builderContext.append(" title=\"");
      builderContext.append(HtmlStringUtil.html("This change was lost after convertation"));
      builderContext.append("\"");
      builderContext.append(" class=\"light\"");
      // The angle brackets of the placeholder are written as literal entities, so the browser
      // shows the text "<lost change>".
      builderContext.append(">&lt;lost change&gt;</span>");
      builderContext.appendNewLine();
    } else {
      // A real previous value is escaped and appended without its own indent or newline.
      builderContext.append(HtmlStringUtil.html(((IssueFieldChange)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("change")).getPreviousValue()));
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }
  // The next value gets no wrapper div of its own; it sits directly in "change-block" after the
  // optional "old" div.
  if (((IssueFieldChange)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("change")).getNextValue() != null) {
    if (((IssueFieldChange)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("change")).getNextValue() == "LOST_CHANGE") {
      builderContext.appendIndent();
      builderContext.append("<span");
      builderContext.append(" title=\"");
      builderContext.append(HtmlStringUtil.html("This change was lost after convertation"));
      builderContext.append("\"");
      builderContext.append(" class=\"light\"");
      builderContext.append(">&lt;lost change&gt;</span>");
      builderContext.appendNewLine();
    } else {
      builderContext.append(HtmlStringUtil.html(((IssueFieldChange)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("change")).getNextValue()));
    }
  }
  // Closes "change-block", matching the increaseIndent made when it was opened; this runs even
  // when both values are null, leaving the block empty.
  builderContext.decreaseIndent();
  builderContext.appendIndent();
  builderContext.append("</div>");
  builderContext.appendNewLine();
}

}
