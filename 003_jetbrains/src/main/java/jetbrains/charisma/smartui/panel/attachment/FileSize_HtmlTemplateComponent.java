/*
 * Template component that renders a byte count as HTML-escaped text, formatted by
 * MaintenanceUtil.formatFileSize.
 */
package jetbrains.charisma.smartui.panel.attachment;

import java.util.Map;

import jetbrains.charisma.maintenance.MaintenanceUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * The size of a file (template parameter "size", a Long in bytes) in readable units; nothing when
 * the size is unknown.
 */
public class FileSize_HtmlTemplateComponent extends TemplateComponent {
  public FileSize_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public FileSize_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Standalone use: there is no action controller or parent, and the template name is fixed to
   * "FileSize".
   */
  public FileSize_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "FileSize", templateParameters);
  }

  /**
   * Same standalone form, but created without template parameters.
   */
  public FileSize_HtmlTemplateComponent() {
    super(null, null, "FileSize");
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The size is read from the component that is current in the builder context, not from
    // rootMap. A value that is not a Long fails the cast.
    Long size = (Long) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("size");
    if (size != null) {
      // The formatted text is escaped before it is appended, because it goes straight into the
      // page's HTML.
      builderContext.append(HtmlStringUtil.html(MaintenanceUtil.formatFileSize(size.longValue())));
    }
  }
}
