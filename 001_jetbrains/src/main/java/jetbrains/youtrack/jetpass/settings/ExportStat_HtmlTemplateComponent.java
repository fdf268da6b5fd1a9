/*
 * Renders one paragraph that reports export progress for one kind of entity. It uses the template
 * parameters "entity", "extracted", "total" and "message". The element id, built from
 * "export_stat_of" and the entity, also serves as the refresh target. update changes only the
 * extracted count and queues a refresh, so the paragraph is redrawn from the same parameters with
 * the new number.
 */
package jetbrains.youtrack.jetpass.settings;

import java.util.Map;

import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class ExportStat_HtmlTemplateComponent extends TemplateComponent {

  private int current;

  public ExportStat_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public ExportStat_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public ExportStat_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public ExportStat_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public ExportStat_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "ExportStat", templateParameters);
  }

  public ExportStat_HtmlTemplateComponent() {
    super(null, null, "ExportStat");
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The id is set as this component's refresh element id so that HtmlTemplate.refresh in update
    // targets this paragraph. If tryRenderHidden returns true, rendering stops here and no
    // paragraph is emitted.
    String id = ParameterUtil.getParameterString("export_stat_of", (String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("entity"));
    setRefreshElementId(id);
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<");
    builderContext.append("p");

    // Id
    builderContext.append(" id=\"");
    // The id attribute is built from the same two values as the refresh id above.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("export_stat_of", (String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("entity"))));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // Both "extracted" and "total" must be present as Integers, since they are unboxed for this
    // comparison. For example, extracted 3, total 10 and entity "issues" give "3 of 10 issues" in
    // bold. extracted 10 with total 10, or any extracted count at or above total, gives "All"
    // followed by a bold "10 issues".
    if ((Integer) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("extracted") < (Integer) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("total")) {
      builderContext.appendIndent();
      builderContext.append("<");
      builderContext.append("strong");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append(HtmlStringUtil.html((Integer) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("extracted")));
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("of");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append(HtmlStringUtil.html((Integer) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("total")));
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append(HtmlStringUtil.html((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("entity")));
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</");
      builderContext.append("strong");
      builderContext.append(">");
      builderContext.appendNewLine();
    } else {
      builderContext.appendIndent();
      builderContext.append("All ");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<");
      builderContext.append("strong");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append(HtmlStringUtil.html((Integer) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("total")));
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append(HtmlStringUtil.html((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("entity")));
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</");
      builderContext.append("strong");
      builderContext.append(">");
      builderContext.appendNewLine();
    }
    // The verb depends on extracted, not on total. An extracted value of 1 gives "is". A value of
    // 0 or 2 gives "are", as in "All 2 issues are" followed by the message. The verb is appended
    // without an indent, directly before the message line.
    if ((Integer) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("extracted") == 1) {
      builderContext.append("is ");
    } else {
      builderContext.append("are ");
    }
    builderContext.appendIndent();
    builderContext.append(HtmlStringUtil.html((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("message")));
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</");
    builderContext.append("p");
    builderContext.append(">");
    builderContext.appendNewLine();
  }

  /**
   * Stores the new count in this component's own parameter map and leaves total, entity and
   * message unchanged. It then queues a refresh, so the paragraph is rendered again with the new
   * count, possibly switching to the "All" form.
   */
  public void update(int extracted) {
    this.getTemplateParameters().put("extracted", extracted);
    Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
  }

}
