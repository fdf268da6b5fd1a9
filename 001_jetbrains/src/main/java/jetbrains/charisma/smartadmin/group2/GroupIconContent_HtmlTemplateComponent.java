/*
 * Renders a div that holds a group's icon. The id comes from ParameterUtil, with the full labeled
 * input name for "iconContent" as its second argument, and it is registered as the refresh element
 * id. Rendering stops early when tryRenderHidden reports that it handled the call. Otherwise the
 * div carries a cn reference path, the template parameter attributes, the escaped id and the
 * group-icon class. Inside it goes either an img for the groupData's uploaded-file URI or a plain
 * text note.
 */
package jetbrains.charisma.smartadmin.group2;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class GroupIconContent_HtmlTemplateComponent extends TemplateComponent {
  public GroupIconContent_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public GroupIconContent_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public GroupIconContent_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public GroupIconContent_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Used standalone, with no controller or parent; the template name is fixed to
   * "GroupIconContent".
   */
  public GroupIconContent_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "GroupIconContent", templateParameters);
  }

  public GroupIconContent_HtmlTemplateComponent() {
    super(null, null, "GroupIconContent");
  }

  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext __tBuilderContext__) {
    final String id = ParameterUtil.getParameterString("id", __tBuilderContext__.getCurrentTemplateComponent().getFullLabeledInputName("iconContent"));
    // Set before the hidden check, so the refresh id is recorded even when the visible markup is
    // skipped.
    setRefreshElementId(id);
    if (tryRenderHidden(rootMap, __tBuilderContext__, id)) {
      return;
    }
    __tBuilderContext__.appendIndent();
    __tBuilderContext__.append("<div");
    __tBuilderContext__.append(" cn=\"");
    __tBuilderContext__.append(__tBuilderContext__.getCurrentTemplateComponent().getRefPath("iconContent"));
    __tBuilderContext__.append("\"");
    jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil.addTemplateParamAttributes(__tBuilderContext__);
    __tBuilderContext__.append(" id=\"");
    // The value returned by checkId for the same key and default is HTML-escaped before it goes
    // into the attribute.
    __tBuilderContext__.append(HtmlStringUtil.html(__tBuilderContext__.checkId("id", __tBuilderContext__.getCurrentTemplateComponent().getFullLabeledInputName("iconContent"))));
    __tBuilderContext__.append("\"");
    __tBuilderContext__.append(" class=\"group-icon\"");
    __tBuilderContext__.append(">");
    __tBuilderContext__.appendNewLine();
    // The indent is raised here and lowered before the closing tag, so the img line sits one level
    // deeper than the div.
    __tBuilderContext__.increaseIndent();
    // groupData is read back from the current component's parameters and cast to GroupData; the
    // same lookup is repeated below to fetch the URI.
    if (jetbrains.charisma.misc.UploadedFiles.hasUri(((GroupData)((GroupIconContent_HtmlTemplateComponent)__tBuilderContext__.getCurrentTemplateComponent()).getTemplateParameters().get("groupData")))) {
      __tBuilderContext__.appendIndent();
      __tBuilderContext__.append("<img src=\"");
      __tBuilderContext__.append(HtmlStringUtil.html(jetbrains.charisma.misc.UploadedFiles.getUri(((GroupData)((GroupIconContent_HtmlTemplateComponent)__tBuilderContext__.getCurrentTemplateComponent()).getTemplateParameters().get("groupData")))));
      __tBuilderContext__.append("\"");
      __tBuilderContext__.append(" width=\"");
      // Width and height are fixed at 16; the int is passed through the escaper and written as
      // text.
      __tBuilderContext__.append(HtmlStringUtil.html(16));
      __tBuilderContext__.append("\"");
      __tBuilderContext__.append(" height=\"");
      __tBuilderContext__.append(HtmlStringUtil.html(16));
      __tBuilderContext__.append("\"");
      __tBuilderContext__.append("/>");
      __tBuilderContext__.appendNewLine();
    } else {
      // No appendIndent or appendNewLine is called here, so the text starts at column zero and the
      // closing tag's indent follows it on the same line.
      __tBuilderContext__.append("Group has no icon");
    }
    __tBuilderContext__.decreaseIndent();
    __tBuilderContext__.appendIndent();
    __tBuilderContext__.append("</div>");
    __tBuilderContext__.appendNewLine();
  }
}
