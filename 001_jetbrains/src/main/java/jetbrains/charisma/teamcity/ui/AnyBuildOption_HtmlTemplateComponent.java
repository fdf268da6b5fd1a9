/*
 * Renders one HTML fragment for an "any build" option: an outer div whose id comes from the "id"
 * parameter, falling back to the full labeled input name "anyBuild". When the "bc" template
 * parameter has a build field, the div also holds a checkbox, its label and a localized
 * description. The checkbox is bound to the DTO's addEachBuild flag through a BoundValue whose
 * populator writes the posted value back into that same DTO. Every constructor passes its
 * arguments to TemplateComponent, and the ones with no name use "AnyBuildOption" as the template
 * name.
 */
package jetbrains.charisma.teamcity.ui;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.BoundValue;
import jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider;
import jetbrains.mps.webr.runtime.templateComponent.InputUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.ValuePopulator;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class AnyBuildOption_HtmlTemplateComponent extends TemplateComponent {
  public AnyBuildOption_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public AnyBuildOption_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public AnyBuildOption_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public AnyBuildOption_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * With only parameters given, there is no action controller and no parent, and the name is the
   * default "AnyBuildOption".
   */
  public AnyBuildOption_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "AnyBuildOption", templateParameters);
  }

  public AnyBuildOption_HtmlTemplateComponent() {
    super(null, null, "AnyBuildOption");
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The id is looked up under "id", and the labeled input name for "anyBuild" is passed as the
    // fallback.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("anyBuild"));
    // The refresh element id is recorded before the hidden check, so it is set even when the
    // method returns early below.
    this.setRefreshElementId(id);
    // When tryRenderHidden reports it has handled the output, this method writes no markup of its
    // own.
    if (this.tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    // The cn attribute carries the component's ref path for "anyBuild", next to the template
    // parameter attributes added after it.
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("anyBuild"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // The id goes through checkId and is HTML-escaped before it is written into the attribute.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("anyBuild"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-fieldset-data\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The "bc" parameter is cast to TeamcityBuildConfMappingDTO, so a missing value fails with
    // NullPointerException and another type fails with ClassCastException. The whole checkbox
    // block is written only when the build field is not null; otherwise the outer div is left
    // empty.
    if (!(EntityOperations.equals(((TeamcityBuildConfMappingDTO)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bc")).getBuildField(), null))) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-right\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<input");
      builderContext.append(" name=\"");
      // The input name comes from the posted parameter for "addAnyBuild" and is HTML-escaped.
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("addAnyBuild"))));
      builderContext.append("\"");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("addAnyBuild"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("addAnyBuild"))));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-input\"");
      builderContext.append(" type=\"checkbox\"");
      // registerInputValue registers a bound value that starts from the DTO's current
      // addEachBuild. Its populator later applies the posted value. The result, checked with the
      // posted "addAnyBuild" parameter, goes through InputUtil.toBoolean, and "checked" is added
      // only when that gives true.
      if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.<Boolean>create((((TeamcityBuildConfMappingDTO)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bc")).getAddEachBuild()), new ValuePopulator() {
        // The builderContext parameter here is the provider passed at populate time, not the outer
        // builder. The "bc" DTO is fetched again through that provider's current component.
        public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
          BoundValue<Boolean> typedBoundValue = (BoundValue<Boolean>)boundValue;

          ((TeamcityBuildConfMappingDTO)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bc")).setAddEachBuild((Boolean)typedBoundValue.getParameterValue(boolean.class));
        }

      }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("addAnyBuild"), true), false))) {
        builderContext.append(" checked=\"checked\"");
      }
      builderContext.append("/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<label");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("addAnyBuildLabel"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("addAnyBuildLabel"))));
      builderContext.append("\"");
      builderContext.append(" for=\"");
      // The for attribute is built from the "id" parameter with the same "addAnyBuild" labeled
      // name as the checkbox id, so the label points at that checkbox.
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("addAnyBuild"))));
      builderContext.append("\">");
      ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("AnyBuildOption.Add_each_build_to_list", builderContext);
      builderContext.append("</label>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-fieldset-descr\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();

      ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("AnyBuildOption.Update_bundle_{0}_regardless_of_whether_any_issue_is_mentioned_in_TeamCity_build", builderContext,
        new Object[]{HtmlStringUtil.html(PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(((TeamcityBuildConfMappingDTO)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bc")).getBuildField(), "bundle"), "name", String.class, null))}
      );

      builderContext.appendNewLine();
      // Each decreaseIndent undoes one increaseIndent, closing first the description div and then
      // the pair div. The last one, after this block, matches the increase made for the outer div.
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }
}
