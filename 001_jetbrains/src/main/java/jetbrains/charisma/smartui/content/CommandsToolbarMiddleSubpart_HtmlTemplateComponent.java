/*
 * Builds the middle toolbar span from up to two child components: a tags menu ("utt") and an
 * add-file menu ("afm"). renderTemplate writes the span and renders the children into it.
 * doBuildComponentTree creates the same children with the same parameters but writes no HTML, so
 * both methods must keep the same conditions and child set. A child from the previous build is
 * found by its reference name and reused with fresh parameters, which keeps its identity across
 * re-renders. The "hasTags" parameter must be present because it is unboxed, and "asLinks" feeds
 * both children.
 */
package jetbrains.charisma.smartui.content;

import java.util.Map;

import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Middle part of the commands toolbar: the tag menu (when the user has tags) and the add-file menu.
 */
public class CommandsToolbarMiddleSubpart_HtmlTemplateComponent extends TemplateComponent {

  public CommandsToolbarMiddleSubpart_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public CommandsToolbarMiddleSubpart_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public CommandsToolbarMiddleSubpart_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public CommandsToolbarMiddleSubpart_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public CommandsToolbarMiddleSubpart_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "CommandsToolbarMiddleSubpart", templateParameters);
  }

  public CommandsToolbarMiddleSubpart_HtmlTemplateComponent() {
    super(null, null, "CommandsToolbarMiddleSubpart");
  }

  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The span's id comes from the labeled input name "ctms" and is registered as the refresh
    // target, so a refresh redraws the whole middle part.
    final String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("ctms"));
    setRefreshElementId(id);
    builderContext.appendIndent();
    builderContext.append("<span");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("ctms"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("ctms"))));
    builderContext.append("\"");
    // The span's class is toolbar-middle, and the children render between its open and close tags.
    builderContext.append(" class=\"toolbar-middle\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    // The Boolean is unboxed here, so a missing "hasTags" value throws instead of being read as
    // false. When it is false, no tags child is created on this pass.
    if (((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("hasTags"))) {
      {
        Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
        // The tags child receives only "asLinks" and the "tagsChanged" callback, taken unchanged
        // from this component's parameters.
        childTemplateParameters.put("asLinks", (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("asLinks"));
        childTemplateParameters.put("tagsChanged", (_FunctionTypes._void_P0_E0) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("tagsChanged"));
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          // An existing child under "utt" from the previous build is reused with fresh parameters,
          // so state held by that component instance survives a redraw. A new child is made only
          // when none exists.
          childTemplateComponent = builderContext.getOldChildTemplateComponent("utt");
          if (childTemplateComponent == null) {
            childTemplateComponent = new UsersToolbarTags_HtmlTemplateComponent(currentTemplateComponent, "utt", childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
          // The child is registered under its template name so the next build can find it as an
          // old child.
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          // Without a current component, the child is built with no controller, parent or name, so
          // it cannot be found again on a later build.
          childTemplateComponent = new UsersToolbarTags_HtmlTemplateComponent(null, null, null, childTemplateParameters);
        }
        childTemplateComponent.setRefName("utt");
        // The reference name is set in both branches before the child renders into this builder.
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      }
    }
    {
      Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
      // The add-file menu always renders. Its "allowRegularUiUpdate" parameter takes the value of
      // this component's "asLinks".
      childTemplateParameters.put("allowRegularUiUpdate", (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("asLinks"));
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        // The add-file menu follows the same reuse pattern under the name "afm".
        childTemplateComponent = builderContext.getOldChildTemplateComponent("afm");
        if (childTemplateComponent == null) {
          childTemplateComponent = new AddFileMenu_HtmlTemplateComponent(currentTemplateComponent, "afm", childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new AddFileMenu_HtmlTemplateComponent(null, null, null, childTemplateParameters);
      }
      childTemplateComponent.setRefName("afm");
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }
    // The closing tag is written after both children, so they sit inside the span.
    builderContext.appendIndent();
    builderContext.append("</span>");
    builderContext.appendNewLine();
  }

  /**
   * Mirrors renderTemplate step for step, with the same "hasTags" condition and child parameters.
   * It calls buildComponentTree instead of buildTemplateComponent, so the children are created or
   * reused without output.
   */
  protected void doBuildComponentTree(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    if (((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("hasTags"))) {
      {
        Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
        childTemplateParameters.put("asLinks", (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("asLinks"));
        childTemplateParameters.put("tagsChanged", (_FunctionTypes._void_P0_E0) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("tagsChanged"));
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          childTemplateComponent = builderContext.getOldChildTemplateComponent("utt");
          if (childTemplateComponent == null) {
            childTemplateComponent = new UsersToolbarTags_HtmlTemplateComponent(currentTemplateComponent, "utt", childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          childTemplateComponent = new UsersToolbarTags_HtmlTemplateComponent(null, null, null, childTemplateParameters);
        }
        childTemplateComponent.setRefName("utt");
        // Recurses into the tags child's own tree without rendering it.
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
    }
    {
      Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
      childTemplateParameters.put("allowRegularUiUpdate", (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("asLinks"));
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        childTemplateComponent = builderContext.getOldChildTemplateComponent("afm");
        if (childTemplateComponent == null) {
          childTemplateComponent = new AddFileMenu_HtmlTemplateComponent(currentTemplateComponent, "afm", childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new AddFileMenu_HtmlTemplateComponent(null, null, null, childTemplateParameters);
      }
      childTemplateComponent.setRefName("afm");
      // Recurses into the add-file menu's tree, completing the same child set that renderTemplate
      // produces.
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
  }
}
