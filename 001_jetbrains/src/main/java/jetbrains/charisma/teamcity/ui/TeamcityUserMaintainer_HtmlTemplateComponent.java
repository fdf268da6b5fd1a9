/*
 * Renders a span element that wraps a user-info child component showing the maintainer of the
 * build configuration mapping passed in the "bc" template parameter. Both renderTemplate and
 * doBuildComponentTree set up the same child. The first writes HTML and builds the child inline,
 * and the second only constructs and registers the child without producing output. In both, an
 * existing child named "info" from an earlier build is reused with fresh parameters rather than
 * recreated.
 */
package jetbrains.charisma.teamcity.ui;

import java.util.Map;

import jetbrains.charisma.user.UserInfo_HtmlTemplateComponent;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class TeamcityUserMaintainer_HtmlTemplateComponent extends TemplateComponent {


  public TeamcityUserMaintainer_HtmlTemplateComponent(final TemplateComponent parentTemplateComponent, final String templateName, final Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }


  public TeamcityUserMaintainer_HtmlTemplateComponent(final TemplateComponent parentTemplateComponent, final String templateName) {
    super(null, parentTemplateComponent, templateName);
  }


  public TeamcityUserMaintainer_HtmlTemplateComponent(final TemplateActionController templateActionController, final String templateName, final Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }


  public TeamcityUserMaintainer_HtmlTemplateComponent(final TemplateActionController templateActionController, final TemplateComponent parentTemplateComponent, final String templateName, final Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }


  /**
   * Constructors lacking a controller or parent pass null for it to the superclass, and the
   * parameterless forms fall back to the template name "TeamcityUserMaintainer".
   */
  public TeamcityUserMaintainer_HtmlTemplateComponent(final Map<String, Object> templateParameters) {
    super(null, null, "TeamcityUserMaintainer", templateParameters);
  }


  public TeamcityUserMaintainer_HtmlTemplateComponent() {
    super(null, null, "TeamcityUserMaintainer");
  }


  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    {
      // The element id is derived from the full labeled input name of "tcUserMaintainer" and set
      // as the refresh element id before any output is written.
      final String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("tcUserMaintainer")});
      setRefreshElementId(id);
      // When tryRenderHidden returns true the method stops here, writing neither the span nor the
      // child.
      if (tryRenderHidden(rootMap, builderContext, id)) {
        return;
      }
      builderContext.appendIndent();
      builderContext.append("<span");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("tcUserMaintainer"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      // The id value is HTML-escaped before it goes into the attribute.
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("tcUserMaintainer")})));
      builderContext.append("\"");
      builderContext.append(">");
      {
        Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
        // Requires a "bc" template parameter of type TeamcityBuildConfMappingDTO: a missing value
        // makes getMaintainer throw a NullPointerException, and any other type fails the cast.
        childTemplateParameters.put("user", ((TeamcityBuildConfMappingDTO) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bc")).getMaintainer());
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          final String childTemplateName = "info";
          // A child left from the previous build under the name "info" is reused with the new
          // parameters; only when none exists is a new user-info component created under the
          // current parent.
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent == null) {
            childTemplateComponent = new UserInfo_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
        } else {
          // With no current component there is no parent to attach to, so a detached child is
          // created.
          childTemplateComponent = new UserInfo_HtmlTemplateComponent(null, null, null, childTemplateParameters);
        }
        childTemplateComponent.setRefName("info");
        TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent1 != null) {
          // Registering the child under its template name attaches it to the current component's
          // children.
          currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
        // The child writes its markup into the same builder, so it appears inside the span before
        // the closing tag.
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
        builderContext.append("</span>");
        builderContext.appendNewLine();
      }
    }
  }


  /**
   * Mirrors the child setup of renderTemplate without writing markup: the child is resolved or
   * created, registered with the current component, and then asked to build its own subtree.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    {
      Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
      childTemplateParameters.put("user", ((TeamcityBuildConfMappingDTO) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bc")).getMaintainer());
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        final String childTemplateName = "info";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new UserInfo_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        // Without a current component the child is created from its parameters alone and left
        // unregistered.
        childTemplateComponent = new UserInfo_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
  }

}
