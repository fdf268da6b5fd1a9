/*
 * Renders a read-only HTML block for the agreement entity passed in the "agreement" template
 * parameter. The block is an outer div labeled "props" that holds two label and input pairs: one
 * shows the agreement's senderUrl, the other shows the name of its linked status entity. Both
 * inputs are disabled and no event handlers are registered, so nothing here changes the entity.
 * The markup is written in order into the builder context. Indent is raised after each opening div
 * and lowered before its closing div, and each label text is written by the "localizer" bean.
 */
package jetbrains.youtrack.integration.zendesk.ui;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class AgreementProperties_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Nested use: no action controller, so events go through the given parent component under the
   * given template name.
   */
  public AgreementProperties_HtmlTemplateComponent(final TemplateComponent parentTemplateComponent, final String templateName, final Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public AgreementProperties_HtmlTemplateComponent(final TemplateComponent parentTemplateComponent, final String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  /**
   * Top-level use driven by an action controller, with no parent component.
   */
  public AgreementProperties_HtmlTemplateComponent(final TemplateActionController templateActionController, final String templateName, final Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public AgreementProperties_HtmlTemplateComponent(final TemplateActionController templateActionController, final TemplateComponent parentTemplateComponent, final String templateName, final Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Standalone use under the fixed template name "AgreementProperties"; the no-argument form below
   * does the same without parameters.
   */
  public AgreementProperties_HtmlTemplateComponent(final Map<String, Object> templateParameters) {
    super(null, null, "AgreementProperties", templateParameters);
  }

  public AgreementProperties_HtmlTemplateComponent() {
    super(null, null, "AgreementProperties");
  }

  /**
   * Writes the whole block into builderContext. It reads the entity only from the "agreement"
   * parameter, and it assumes that parameter holds an Entity, because the value is cast.
   */
  @Override
  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The element id comes from the "id" request parameter under this component's full input name
    // for "props". It is stored as the refresh element id before any output is written.
    final String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("props"));
    setRefreshElementId(id);

    // If tryRenderHidden reports true, it has already handled rendering for this id, and none of
    // the markup below is emitted.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }

    builderContext.appendIndent();
    builderContext.append("<div");

    // The cn attribute carries the reference path of the "props" element, which the component
    // runtime uses to locate it.
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("props")); //props
    builderContext.append("\"");

    HtmlComponentUtil.addTemplateParamAttributes(builderContext);

    builderContext.append(" id=\"");
    // checkId resolves the same "id" parameter as the lookup above, and the result is HTML-escaped
    // before it goes into the attribute.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("props"))));
    builderContext.append("\"");

    builderContext.append(">");
    builderContext.appendNewLine();
    
    // Each increaseIndent here is matched by a decreaseIndent before its closing tag. The three
    // raises are matched by three lowers, so the output stays nested.
    builderContext.increaseIndent();

    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair\">");
    builderContext.appendNewLine();
    
    builderContext.increaseIndent();
    
    builderContext.appendIndent();
    builderContext.append("<label>");
    {
      // The localizer is fetched from ServiceLocator by bean name and writes the localized label
      // straight into the builder, instead of returning a string.
      Localizer localizer = (Localizer) ServiceLocator.getBean("localizer");

      localizer.localizedMsgForTemplateContent("AgreementProperties.Sender_url", builderContext);
    }
    builderContext.append("</label>");
    builderContext.appendNewLine();
    
    builderContext.appendIndent();
    builderContext.append("<input class=\"jt-input\" type=\"text\" disabled=\"true\" value=\"");
    // Reads the primitive "senderUrl" property as a String, with null as the default. It is
    // escaped, because the value lands inside a quoted attribute.
    builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("agreement"), "senderUrl", String.class, null)));
    builderContext.append("\"/>");
    builderContext.appendNewLine();
    
    builderContext.decreaseIndent();
    
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair\">");
    builderContext.appendNewLine();
    
    builderContext.increaseIndent();
    
    builderContext.appendIndent();
    builderContext.append("<label>");
    {
      Localizer localizer = (Localizer) ServiceLocator.getBean("localizer");

      localizer.localizedMsgForTemplateContent("AgreementProperties.Status", builderContext);
    }
    builderContext.append("</label>");
    builderContext.appendNewLine();
    
    builderContext.appendIndent();
    builderContext.append("<input class=\"jt-input\" type=\"text\" disabled=\"true\" value=\"");
    // Follows the to-one "status" link of the agreement, then reads that entity's "name" property,
    // with null as the default.
    builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("agreement"), "status"), "name", String.class, null)));
    builderContext.append("\"/>");
    builderContext.appendNewLine();
    
    builderContext.decreaseIndent();
    
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    
    // Lowers the indent back to the outer div's level before closing it.
    builderContext.decreaseIndent();
    
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }
}
