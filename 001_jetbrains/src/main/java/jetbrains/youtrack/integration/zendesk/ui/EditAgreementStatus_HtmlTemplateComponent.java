/*
 * Shows an agreement's status in a panel and, only while that status is PENDING, offers a button
 * that accepts the agreement. Both renderTemplate and the click handler read the agreement from
 * the "agreement" template parameter. A click on the "accept" widget sets the agreement's status
 * link to ACCEPTED and queues a refresh of this component as the command response. On the
 * refreshed render the PENDING check fails, so the button is left out. Elements are tied together
 * by their labels "eas", "statusLabel", "status" and "accept": the label's for attribute and the
 * input's id both resolve from "status".
 */
package jetbrains.youtrack.integration.zendesk.ui;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.InputValue;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.integration.zendesk.persistence.AgreementStatusImpl;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class EditAgreementStatus_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Nested use: no action controller, with the given parent, template name and parameters.
   */
  public EditAgreementStatus_HtmlTemplateComponent(final TemplateComponent parentTemplateComponent, final String templateName, final Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public EditAgreementStatus_HtmlTemplateComponent(final TemplateComponent parentTemplateComponent, final String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  /**
   * Top-level use driven by an action controller, with no parent component.
   */
  public EditAgreementStatus_HtmlTemplateComponent(final TemplateActionController templateActionController, final String templateName, final Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public EditAgreementStatus_HtmlTemplateComponent(final TemplateActionController templateActionController, final TemplateComponent parentTemplateComponent, final String templateName, final Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Standalone use under the fixed template name "EditAgreementStatus".
   */
  public EditAgreementStatus_HtmlTemplateComponent(final Map<String, Object> templateParameters) {
    super(null, null, "EditAgreementStatus", templateParameters);
  }

  public EditAgreementStatus_HtmlTemplateComponent() {
    super(null, null, "EditAgreementStatus");
  }

  /**
   * Registers one handler, bound to the click event name of the widget labeled "accept". That is
   * the same label the render method uses for the button's cn and id.
   */
  @Override
  protected void initEventHandlers() {
    this.addEventHandler(new TemplateEventHandler(this.getWidget("accept").getEventName("click"), new _FunctionTypes._void_P0_E0() {

      public void invoke() {
        // Replaces the agreement's to-one "status" link with the ACCEPTED status entity, whatever
        // the previous status was.
        DirectedAssociationSemantics.setToOne((Entity) EditAgreementStatus_HtmlTemplateComponent.this.getTemplateParameters().get("agreement"), "status", AgreementStatusImpl.ACCEPTED.get());
        // Queues a refresh of this component as the response to the command, so the client
        // receives markup rendered after the status change.
        Widget.addCommandResponseSafe(EditAgreementStatus_HtmlTemplateComponent.this, HtmlTemplate.refresh(EditAgreementStatus_HtmlTemplateComponent.this));
      }
    }));
  }

  /**
   * Emits the panel, the status field and, conditionally, the accept button. The agreement
   * parameter is cast to Entity each time it is read.
   */
  @Override
  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The element id comes from the "id" request parameter under the full input name for "eas",
    // and it is recorded as the refresh element id before any output.
    final String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("eas"));
    setRefreshElementId(id);

    // When tryRenderHidden returns true, it has already handled this id, and the panel is not
    // written.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }

    builderContext.appendIndent();
    builderContext.append("<div");

    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("eas")); //eas
    builderContext.append("\"");

    HtmlComponentUtil.addTemplateParamAttributes(builderContext);

    // checkId is applied to the same "id" lookup as above, and the result is HTML-escaped.
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("eas"))));
    builderContext.append("\"");

    builderContext.append(" class=\"jt-panel\"");

    builderContext.append(">");
    builderContext.appendNewLine();

    builderContext.increaseIndent();

    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();

    // The panel uses three indent raises: the outer div, panel-content and the fieldset pair. All
    // three are lowered again before the matching closing tags further down.
    builderContext.increaseIndent();

    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair\"");

    builderContext.append(">");
    builderContext.appendNewLine();

    builderContext.increaseIndent();

    builderContext.appendIndent();
    builderContext.append("<label");

    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("statusLabel")); //statusLabel
    builderContext.append("\"");

    HtmlComponentUtil.addTemplateParamAttributes(builderContext);

    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("statusLabel"))));
    builderContext.append("\"");

    // The for attribute reads the "id" parameter for "status" without checkId. It points at the id
    // that the input below resolves from the same name.
    builderContext.append(" for=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("status"))));
    builderContext.append("\">");
    {
      Localizer localizer = (Localizer) ServiceLocator.getBean("localizer");

      localizer.localizedMsgForTemplateContent("EditAgreementStatus.Status", builderContext);
    }
    builderContext.append("</label>");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    builderContext.append("<input");

    builderContext.append(" name=\"");
    // The input's name comes from the posted form name for "status", escaped for the attribute.
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("status"))));
    builderContext.append("\"");

    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("status")); //status
    builderContext.append("\"");

    HtmlComponentUtil.addTemplateParamAttributes(builderContext);

    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("status"))));
    builderContext.append("\"");

    builderContext.append(" class=\"jt-input\"");

    builderContext.append(" type=\"text\" value=\"");
    // The current status name, read through the to-one "status" link with null as the default, is
    // wrapped in an InputValue and registered with the component together with the posted "status"
    // value. The string returned by registerInputValue is escaped and becomes the input's value.
    builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue(PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("agreement"), "status"), "name", String.class, null)), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("status"), true), false)));
    builderContext.append("\"/>");
    builderContext.appendNewLine();

    builderContext.decreaseIndent();

    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();

    // Compares the agreement's current status entity with the PENDING status using
    // EntityOperations.equals. The button is rendered only when they match, for example a pending
    // agreement shows it and an accepted one does not.
    if (EntityOperations.equals(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("agreement"), "status"), AgreementStatusImpl.PENDING.get())) {

      builderContext.appendIndent();
      builderContext.append("<button");

      builderContext.append(" cn=\"");
      // The ref path "accept" ties this button to the click handler registered in
      // initEventHandlers.
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("accept")); //accept
      builderContext.append("\"");

      HtmlComponentUtil.addTemplateParamAttributes(builderContext);

      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("accept"))));
      builderContext.append("\"");

      builderContext.append(" class=\"jt-button\"");

      builderContext.append(">");
      {
        Localizer localizer = (Localizer) ServiceLocator.getBean("localizer");

        localizer.localizedMsgForTemplateContent("EditAgreementStatus.Accept_this_agreement", builderContext);
      }
      builderContext.append("</button>");
      builderContext.appendNewLine();

    }
    // Lowers the indent to close panel-content. The button, when present, sits inside that div
    // after the fieldset pair.
    builderContext.decreaseIndent();

    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();

    // Lowers the indent to close the outer "eas" panel, which returns the indent to where it was
    // on entry.
    builderContext.decreaseIndent();

    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }
}
