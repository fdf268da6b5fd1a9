/*
 * Renders one paragraph that sums up export progress from the "entity", "extracted", "total" and
 * "message" parameters. While extracted is below total it shows "extracted of total entity" in
 * bold; otherwise it shows "All total entity". Then comes "is" or "are", and then the message. The
 * paragraph id is built from "export_stat_of" and the entity, and is also set as the refresh
 * element id.
 */
package jetbrains.youtrack.ring.settings;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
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

  /**
   * The refresh element id is set before tryRenderHidden, so it also applies when that call takes
   * over and returns early.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    String id = ParameterUtil.getParameterString("export_stat_of", ((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("entity")));
    setRefreshElementId(id);
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<p id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("export_stat_of", ((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("entity")))));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // "extracted" and "total" are unboxed, so a missing value throws a NullPointerException. For
    // example, extracted 3 and total 10 with entity "issues" gives bold "3 of 10 issues".
    // Extracted 10, or 12, with total 10 gives "All 10 issues".
    if (((int) ((((Integer) (builderContext.getCurrentTemplateComponent().getTemplateParameters().get("extracted")))))) < ((int) ((((Integer) (builderContext.getCurrentTemplateComponent().getTemplateParameters().get("total"))))))) {
      builderContext.appendIndent();
      builderContext.append("<strong>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append(HtmlStringUtil.html((Integer) (builderContext.getCurrentTemplateComponent().getTemplateParameters().get("extracted"))));
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("of");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append(HtmlStringUtil.html((Integer) (builderContext.getCurrentTemplateComponent().getTemplateParameters().get("total"))));
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append(HtmlStringUtil.html((String) (builderContext.getCurrentTemplateComponent().getTemplateParameters().get("entity"))));
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</strong>");
      builderContext.appendNewLine();
    } else {
      builderContext.appendIndent();
      builderContext.append("All ");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<strong>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append(HtmlStringUtil.html((Integer) (builderContext.getCurrentTemplateComponent().getTemplateParameters().get("total"))));
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append(HtmlStringUtil.html((String) (builderContext.getCurrentTemplateComponent().getTemplateParameters().get("entity"))));
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</strong>");
      builderContext.appendNewLine();
    }
    // The verb follows extracted, not total. Extracted 1 with total 5 gives "1 of 5 issues is …",
    // and extracted 0 with total 0 gives "All 0 issues are …".
    if (((int) ((((Integer) (builderContext.getCurrentTemplateComponent().getTemplateParameters().get("extracted")))))) == 1) {
      builderContext.append("is ");
    } else {
      builderContext.append("are ");
    }
    builderContext.appendIndent();
    // The message is HTML-escaped like the entity and the counts, and closes the paragraph.
    builderContext.append(HtmlStringUtil.html((String) (builderContext.getCurrentTemplateComponent().getTemplateParameters().get("message"))));
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</p>");
    builderContext.appendNewLine();
  }
}
