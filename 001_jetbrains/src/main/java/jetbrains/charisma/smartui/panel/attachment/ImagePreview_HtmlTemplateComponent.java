/*
 * Renders one image attachment as a link that wraps a scaled-down copy of the image. Before
 * rendering, onEnter asks the ImageFilePreviewTemplate held in the template parameter for the
 * file's size and shrinks that size to fit an 800 by 800 box. renderTemplate then reads the scaled
 * size back through getWidth and getHeight for the img source and its width and height attributes,
 * while the link points at the full attachment URL. The template and file parameters must hold an
 * ImageFilePreviewTemplate and an Entity, because both are cast directly.
 */
package jetbrains.charisma.smartui.panel.attachment;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.awt.Dimension;
import java.util.Map;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.teamsys.dnq.runtime.files.PersistentFileImpl;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class ImagePreview_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Display size after scaling; it is set in onEnter and read by getWidth and getHeight, so it
   * stays null until onEnter has run.
   */
  private Dimension dimension;

  public ImagePreview_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public ImagePreview_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public ImagePreview_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public ImagePreview_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * With no parent or controller given, ImagePreview is used as the template name.
   */
  public ImagePreview_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "ImagePreview", templateParameters);
  }

  public ImagePreview_HtmlTemplateComponent() {
    super(null, null, "ImagePreview");
  }

  protected void onEnter() {
    calculateDimensions();
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // An explicit id parameter wins; otherwise the id comes from this component's labeled input
    // name imgPreview. It is registered as the refresh element before the hidden check, so it is
    // set even when tryRenderHidden handles the output and the method returns early.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("imgPreview"));
    setRefreshElementId(id);
    if (tryRenderHidden(rootMap, builderContext, id)) return;
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("imgPreview"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("imgPreview"))));
    builderContext.append("\"");
    builderContext.append(" class=\"show-img-attach\"");
    builderContext.append(" href=\"");
    // The link target is the full file URL with the stored size text appended, not the scaled
    // size.
    builderContext.append(HtmlStringUtil.html((((ImageFilePreviewTemplate) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("template"))).getAttachmentUrl(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("file")))));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<img src=\"");
    // The image source asks for the file at the scaled width and height computed in onEnter.
    builderContext.append(HtmlStringUtil.html(UrlUtil.getPersistentFileUrl((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("file"), ((ImagePreview_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getWidth(), ((ImagePreview_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getHeight(), false)));
    builderContext.append("\"");
    builderContext.append(" title=\"");
    // title shows the file's base name, while alt uses the raw name property.
    builderContext.append(HtmlStringUtil.html(((PersistentFileImpl) DnqUtils.getPersistentClassInstance(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("file")), "PersistentFile")).getBaseName((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("file"))));
    builderContext.append("\"");
    builderContext.append(" alt=\"");
    builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.<String>get(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("file")), "name", String.class, null)));
    builderContext.append("\"");
    builderContext.append(" width=\"");
    builderContext.append(HtmlStringUtil.html(((ImagePreview_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getWidth()));
    builderContext.append("\"");
    builderContext.append(" height=\"");
    builderContext.append(HtmlStringUtil.html(((ImagePreview_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getHeight()));
    builderContext.append("\"");
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</a>");
    builderContext.appendNewLine();
  }

  /**
   * Casting to int drops the fraction, so 533.33 becomes 533; onEnter must have run first or
   * dimension is null.
   */
  public int getWidth() {
    return (int) dimension.getWidth();
  }

  public int getHeight() {
    return (int) dimension.getHeight();
  }

  /**
   * Uses the smaller of the two 800-pixel ratios, capped at 1, so positive sizes keep their aspect
   * ratio and never grow. For 1600 by 1200 the ratios are 0.5 and 0.667, giving 800 by 600. For
   * 400 by 300 both ratios exceed 1, so the size stays 400 by 300.
   */
  private void calculateDimensions() {
    dimension = ((ImageFilePreviewTemplate) getTemplateParameters().get("template")).getDimention((Entity) getTemplateParameters().get("file"));

    double xRatio = 800d / dimension.getWidth();
    double yRation = 800d / dimension.getHeight();
    double ratio = Math.min(1, Math.min(xRatio, yRation));
    dimension.setSize(dimension.getWidth() * ratio, dimension.getHeight() * ratio);
  }
}
