/*
 * Renders a form for editing an agreement entity and handles its events. The form has a title,
 * sharing and property child components, a project combobox, optional project-related settings and
 * a row of buttons. setAgreement stores the agreement and copies its stored project into the
 * project field; the form edits that field, and only save writes it back to the agreement. Before
 * each render the pending flag is recomputed from the agreement's status; it selects the note,
 * title and button shown and whether the project input is enabled. Changing the combobox on a
 * pending agreement updates project and refreshes the component; accept sets the status to
 * accepted and then saves.
 */
package jetbrains.youtrack.integration.zendesk.ui;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Iterator;
import java.util.Map;

import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.database.exceptions.UserConstraintValidationException;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.htmlComponent.runtime.TypeConverterUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.InputValue;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.integration.zendesk.persistence.AgreementStatusImpl;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Template component named "EditAgreement". Its state is the three fields below, which persist
 * between event handling and re-rendering of the same instance.
 */
public class EditAgreement_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Project currently chosen in the form. It starts as the agreement's stored project in
   * setAgreement and changes through the combobox change handler. It can differ from the
   * agreement's "project" association until save copies it over. It may be null, in which case no
   * project-related child is built.
   */
  private Entity project;
  /**
   * True when the agreement's status equals AgreementStatusImpl.PENDING. It is set by the
   * before-render handler and read by renderTemplate and getPanelTitle, so it reflects the status
   * at the start of the current render.
   */
  private boolean pending;
  /**
   * Agreement entity being edited. It is set through setAgreement and passed as the "agreement"
   * parameter to each of the child template components.
   */
  private Entity agreement;

  /**
   * Constructor for use as a child of another template component, with no action controller of its
   * own.
   */
  public EditAgreement_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public EditAgreement_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public EditAgreement_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public EditAgreement_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Root-level constructors use the fixed template name "EditAgreement" and have neither a
   * controller nor a parent.
   */
  public EditAgreement_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "EditAgreement", templateParameters);
  }

  public EditAgreement_HtmlTemplateComponent() {
    super(null, null, "EditAgreement");
  }

  protected void initEventHandlers() {
    // Recomputed before every render, so a status change made by accept is reflected on the next
    // refresh: the title, note and buttons switch from their pending to their non-pending form.
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        EditAgreement_HtmlTemplateComponent.this.pending = EntityOperations.equals(AssociationSemantics.getToOne(EditAgreement_HtmlTemplateComponent.this.agreement, "status"), AgreementStatusImpl.PENDING.get());
      }
    };
    // On a combobox change, the project field is updated only if the agreement is still pending
    // and the newly selected entity differs from the current project. The component is then
    // refreshed, which re-renders it and may add or replace the project-related settings child. If
    // the status is not pending the change is ignored, matching the disabled input rendered in
    // that case.
    addEventHandler(new TemplateEventHandler(getWidget("selectProject").getEventName("change"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        if (EntityOperations.equals(AssociationSemantics.getToOne(EditAgreement_HtmlTemplateComponent.this.agreement, "status"), AgreementStatusImpl.PENDING.get()) && !(EntityOperations.equals((Entity) ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("selectProject")).getWidgetId(), Entity.class), project))) {
          project = (Entity) ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("selectProject")).getWidgetId(), Entity.class);
          Widget.addCommandResponseSafe(EditAgreement_HtmlTemplateComponent.this, HtmlTemplate.refresh(EditAgreement_HtmlTemplateComponent.this));
        }
      }
    }));
    // Answers the combobox's "Load" event. It builds the option list with getselectProjectData and
    // returns it as a JavaScript eval response, so the client runs the generated script that fills
    // the dropdown.
    addEventHandler(new TemplateEventHandler(getWidget("selectProject").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        String data = EditAgreement_HtmlTemplateComponent.this.getselectProjectData((String) ControllerOperations.getEventParameter("prefix", String.class), (Integer) ControllerOperations.getEventParameter("skip", Integer.class));
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(data));
      }
    }));
    // Method-call events from the rendered save and accept buttons dispatch to the public save and
    // accept methods.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_save")) {
      public void handle() {
        save();
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_accept")) {
      public void handle() {
        accept();
      }
    });
  }

  /**
   * Writes the component's HTML through builderContext in document order. The children
   * SharingSettings and AgreementProperties are always built, and "prs" is built only when project
   * is non-null. The same children and conditions appear in doBuildComponentTree, so the component
   * tree and the rendered markup contain the same child names.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The element id defaults to the full labeled input name "ea" unless an "id" parameter
    // overrides it. The same id is registered as the refresh target, so HtmlTemplate.refresh
    // replaces this element.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("ea"));
    setRefreshElementId(id);
    // When tryRenderHidden reports it has handled rendering, nothing else is written for this
    // component.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("ea"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("ea"))));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<strong>");
    builderContext.append(HtmlStringUtil.html(((EditAgreement_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getPanelTitle()));
    builderContext.append("</strong>");
    builderContext.appendNewLine();
    // The note about not being able to change the project and status after acceptance is shown
    // only while the agreement is pending.
    if (this.pending) {
      builderContext.appendIndent();
      builderContext.append("<p class=\"infoNote\">");
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EditAgreement.Please_note_that_you_will_not_be_able_to_change_selected_project_and_status_field_once_you_ve_accepted_agreement", builderContext);
      builderContext.append("</p>");
      builderContext.appendNewLine();
    }
    builderContext.appendIndent();
    builderContext.append("<div class=\"block-delimiter\"></div>");
    builderContext.appendNewLine();
    // Each child receives a fresh parameter map holding the current agreement.
    final Map<String, Object> childTemplateParameters = new StringHashMap();
    childTemplateParameters.put("agreement", ((EditAgreement_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).agreement);
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      final String childTemplateName = "SharingSettings";
      // An instance from the previous render is reused if one exists, with only its parameters
      // replaced; otherwise a new SharingSettings component is created under this component. The
      // child is then registered under its template name and rendered in place.
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent == null) {
        childTemplateComponent = new SharingSettings_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      } else {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    } else {
      // Without a current template component the child is created with no controller and no
      // parent, and it is not registered as anyone's child.
      childTemplateComponent = new SharingSettings_HtmlTemplateComponent(null, null, null, childTemplateParameters);
    }
    childTemplateComponent.setRefName("SharingSettings");
    TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent1 != null) {
      currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    // Same reuse-or-create pattern as above, for the AgreementProperties child.
    final Map<String, Object> childTemplateParameters1 = new StringHashMap();
    childTemplateParameters1.put("agreement", ((EditAgreement_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).agreement);
    TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent1;
    if (currentTemplateComponent2 != null) {
      final String childTemplateName1 = "AgreementProperties";
      childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName1);
      if (childTemplateComponent1 == null) {
        childTemplateComponent1 = new AgreementProperties_HtmlTemplateComponent(currentTemplateComponent2, childTemplateName1, childTemplateParameters1);
      } else {
        childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
      }
    } else {
      childTemplateComponent1 = new AgreementProperties_HtmlTemplateComponent(null, null, null, childTemplateParameters1);
    }
    childTemplateComponent1.setRefName("AgreementProperties");
    TemplateComponent currentTemplateComponent3 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent3 != null) {
      currentTemplateComponent3.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
    }
    TemplateComponent.buildTemplateComponent(childTemplateComponent1, builderContext);
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("selectProjectLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectProjectLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectProject")));
    builderContext.append("\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EditAgreement.Project", builderContext);
    builderContext.append("</label>");
    builderContext.appendNewLine();
    // Registers the current project as the value of the selectProject input under its posted
    // parameter name. The returned entity, value, drives both the displayed text and the _valueId
    // and valueId attributes below.
    final Entity value = (Entity) builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue(((EditAgreement_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).project), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectProject"), true), false);
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("selectProject"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectProject"))));
    builderContext.append("\"");
    builderContext.append(" class=\"combobox\" _valueId=\"");
    builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value)));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"inputWrapper\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<input");
    // the project can only be changed while the agreement is pending
    if (!(EntityOperations.equals(AssociationSemantics.getToOne(this.agreement, "status"), AgreementStatusImpl.PENDING.get()))) {
      builderContext.append(" disabled=\"true\"");
    }
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectProject"))));
    builderContext.append("\" autocomplete=\"off\" class=\"");
    // The "empty" CSS class marks the input when no project is selected. In that case the text
    // value is an empty string.
    if (EntityOperations.equals(value, null)) {
      builderContext.append("empty");
    }
    builderContext.append("\" value=\"");
    // The displayed text is the project's "name" property, falling back to
    // IssueFolderImpl.getNullName() when the property is absent.
    builderContext.append(HtmlStringUtil.html(EntityOperations.equals(value, null) ? "" : new _FunctionTypes._return_P1_E0<String, Entity>() {
      public String invoke(Entity it) {
        return (String) PrimitiveAssociationSemantics.get(it, "name", String.class, IssueFolderImpl.getNullName());
      }
    }.invoke(value)));
    builderContext.append("\" valueId=\"");
    builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value)));
    builderContext.append("\"/>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<a class=\"arrow\">&nbsp;</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-descr\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EditAgreement.Project_to_create_issues_from_shared_tickets", builderContext);
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // Project-related settings need both the agreement and a chosen project. For example, a
    // pending agreement with no project shows no such section; picking a project fires the change
    // handler, sets project and refreshes, and this branch then builds the "prs" child.
    if (!(EntityOperations.equals(this.project, null))) {
      final Map<String, Object> childTemplateParameters2 = new StringHashMap();
      childTemplateParameters2.put("agreement", ((EditAgreement_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).agreement);
      childTemplateParameters2.put("project", ((EditAgreement_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).project);
      TemplateComponent currentTemplateComponent4 = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent2;
      if (currentTemplateComponent4 != null) {
        final String childTemplateName2 = "prs";
        childTemplateComponent2 = builderContext.getOldChildTemplateComponent(childTemplateName2);
        if (childTemplateComponent2 == null) {
          childTemplateComponent2 = new ProjectRelatedSettings_HtmlTemplateComponent(currentTemplateComponent4, childTemplateName2, childTemplateParameters2);
        } else {
          childTemplateComponent2.setTemplateParameters(childTemplateParameters2);
        }
      } else {
        childTemplateComponent2 = new ProjectRelatedSettings_HtmlTemplateComponent(null, null, null, childTemplateParameters2);
      }
      childTemplateComponent2.setRefName("prs");
      TemplateComponent currentTemplateComponent5 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent5 != null) {
        currentTemplateComponent5.addChildTemplateComponent(childTemplateComponent2.getTemplateName(), childTemplateComponent2);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent2, builderContext);
    }
    builderContext.appendIndent();
    builderContext.append("<div class=\"buttons-left-align\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("backToAgreements"));
    builderContext.append("\"");
    builderContext.append(" p0=\"");
    // The back button carries the "agreementParameterName" template parameter as p0, converted to
    // a string by the typeConvertManager bean. The same parameter is also passed to checkId for
    // the button's id.
    builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("agreementParameterName"))));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("backToAgreements"), (String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("agreementParameterName"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button\"");
    builderContext.append(">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EditAgreement.Back_to_the_list", builderContext);
    builderContext.append("</button>");
    builderContext.appendNewLine();
    // A pending agreement gets an "Accept agreement" button, which fires methodCall_accept; any
    // other status gets a "Save" button, which fires methodCall_save.
    if (this.pending) {
      builderContext.appendIndent();
      builderContext.append("<button");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("accept"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("accept"))));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-button ring-btn ring-btn_blue\"");
      builderContext.append(">");
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EditAgreement.Accept_agreement", builderContext);
      builderContext.append("</button>");
      builderContext.appendNewLine();
    } else {
      builderContext.appendIndent();
      builderContext.append("<button");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("save"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("save"))));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-button ring-btn ring-btn_blue\"");
      builderContext.append(">");
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EditAgreement.Save", builderContext);
      builderContext.append("</button>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Builds the child component tree without producing markup. It uses the same children,
   * parameters and project condition as renderTemplate, so child components such as "prs" can be
   * found by name when events are handled. Existing children from the previous tree are reused,
   * with their parameters replaced.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    Map<String, Object> childTemplateParameters = new StringHashMap();
    childTemplateParameters.put("agreement", ((EditAgreement_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).agreement);
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      final String childTemplateName = "SharingSettings";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new SharingSettings_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      // With no current template component, the one-argument constructor is used and the child is
      // not registered with a parent.
      childTemplateComponent = new SharingSettings_HtmlTemplateComponent(childTemplateParameters);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);

    Map<String, Object> childTemplateParameters1 = new StringHashMap();
    childTemplateParameters1.put("agreement", ((EditAgreement_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).agreement);
    TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent1;
    if (currentTemplateComponent1 != null) {
      final String childTemplateName1 = "AgreementProperties";
      childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName1);
      if (childTemplateComponent1 != null) {
        childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
      } else {
        childTemplateComponent1 = new AgreementProperties_HtmlTemplateComponent(currentTemplateComponent1, childTemplateName1, childTemplateParameters1);
      }
      currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
    } else {
      childTemplateComponent1 = new AgreementProperties_HtmlTemplateComponent(childTemplateParameters1);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent1, builderContext);

    // "prs" exists in the tree only when project is non-null, the same condition renderTemplate
    // uses.
    if (!(EntityOperations.equals(this.project, null))) {
      Map<String, Object> childTemplateParameters2 = new StringHashMap();
      childTemplateParameters2.put("agreement", ((EditAgreement_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).agreement);
      childTemplateParameters2.put("project", ((EditAgreement_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).project);
      TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent2;
      if (currentTemplateComponent2 != null) {
        final String childTemplateName2 = "prs";
        childTemplateComponent2 = builderContext.getOldChildTemplateComponent(childTemplateName2);
        if (childTemplateComponent2 != null) {
          childTemplateComponent2.setTemplateParameters(childTemplateParameters2);
        } else {
          childTemplateComponent2 = new ProjectRelatedSettings_HtmlTemplateComponent(currentTemplateComponent2, childTemplateName2, childTemplateParameters2);
        }
        currentTemplateComponent2.addChildTemplateComponent(childTemplateComponent2.getTemplateName(), childTemplateComponent2);
      } else {
        childTemplateComponent2 = new ProjectRelatedSettings_HtmlTemplateComponent(childTemplateParameters2);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent2, builderContext);
    }
  }

  /**
   * Saves the project-related settings child first, then stores the form's project on the
   * agreement and flushes the current transient session so both changes are written together. It
   * looks up the "prs" child by name, which is present only after a tree build or render with a
   * non-null project.
   */
  public void save() {
    ((ProjectRelatedSettings_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("prs")).save();
    // This is the only place where the project chosen in the combobox is written back to the
    // agreement entity.
    DirectedAssociationSemantics.setToOne(this.agreement, "project", this.project);
    DnqUtils.getCurrentTransientSession().flush();
  }

  /**
   * Accepting requires a chosen project. With none, it throws a ConstraintsValidationException
   * carrying the localized message "Project should be selected". Otherwise it sets the status to
   * accepted and delegates to save, so the status change is flushed in the same session flush as
   * the project and the child's settings.
   */
  public void accept() {
    if (EntityOperations.equals(this.project, null)) {
      // EntityOperations.isRemoved decides which variant of the exception is thrown: one with only
      // the message, or one that also references the project entity.
      throw EntityOperations.isRemoved(this.project) ? new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("EditAgreement.Project_should_be_selected"))) : new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("EditAgreement.Project_should_be_selected"), (TransientEntity) this.project));
    }
    // The status is changed before save is called so the following flush includes it. On the next
    // render, pending is false, the project input is disabled and the Save button replaces Accept.
    DirectedAssociationSemantics.setToOne(this.agreement, "status", AgreementStatusImpl.ACCEPTED.get());
    save();
  }

  /**
   * Stores the agreement and initializes project from its current "project" association. This
   * resets any unsaved combobox choice, and a null association leaves project null.
   */
  public void setAgreement(Entity agreement) {
    this.agreement = agreement;
    this.project = AssociationSemantics.getToOne(agreement, "project");
  }

  /**
   * Chooses between the "Configure and accept" title and the "Edit" title by the pending flag. The
   * agreement's name, or null if it is unset, is substituted into the localized message.
   */
  private String getPanelTitle() {
    if (this.pending) {
      return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("EditAgreement_TemplateController.Configure_and_accept_{agreement_name}_agreement", PrimitiveAssociationSemantics.get(this.agreement, "name", String.class, null));
    } else {
      return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("EditAgreement_TemplateController.Edit_{agreement_name}_agreement", PrimitiveAssociationSemantics.get(this.agreement, "name", String.class, null));
    }
  }

  /**
   * Builds a JavaScript snippet that defines an array a of combobox options, one per Project
   * entity. It then calls update(a) on the client-side widget found by the selectProject widget
   * id. The script is produced as a string through ContentBuilder, with this component as the
   * current template component.
   */
  public String getselectProjectData(String prefix, Integer skip) {
    final Iterable<Entity> records = QueryOperations.queryGetAll("Project");
    boolean remote = false;
    int step = 20;
    // Wrappers hold size, to, from and exactSize because the anonymous builder below assigns to
    // them, which a captured local variable could not do.
    final Wrappers._int size = new Wrappers._int();
    final Wrappers._int to = new Wrappers._int();
    final Wrappers._int from = new Wrappers._int();
    final Wrappers._boolean exactSize = new Wrappers._boolean(false);
    // to starts at the total number of projects and from at 0. The loop therefore reads the query
    // from the start and stops after at most size entries.
    size.value = QueryOperations.getSize(records);
    to.value = size.value;
    from.value = 0;
    String data = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.appendIndent();
        builderContext.append("var a = [");
        // A single-element array acts as a mutable flag inside the anonymous class. It puts a
        // comma before every entry except the first.
        final boolean[] first = new boolean[]{true};
        // Option text uses the same name-or-null-name rule as the combobox's displayed value, so
        // the selected project's text matches its entry in the list.
        final _FunctionTypes._return_P1_E0<? extends String, ? super Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
          public String invoke(Entity it) {
            return (String) PrimitiveAssociationSemantics.get(it, "name", String.class, IssueFolderImpl.getNullName());
          }
        };
        int count = 0;
        Iterator<Entity> iter = Sequence.fromIterable(QueryOperations.skip(records, from.value)).iterator();
        // Each option is written as {text: "...", id: "...", empty: false}. Both the text and the
        // converted entity id are passed through JsStringUtil.stringLiteral before being placed
        // inside the double quotes.
        while (iter.hasNext() && count < to.value) {
          count++;
          Entity r = iter.next();
          if (!(first[0])) {
            builderContext.append(",");
          } else {
            first[0] = false;
          }
          builderContext.append("{text: \"");
          builderContext.append(JsStringUtil.stringLiteral(renderer.invoke(r)));
          builderContext.append("\", id: \"");
          builderContext.append(JsStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(r)));
          builderContext.append("\", empty: false}");
        }
        // If entries remain after the loop, size is capped at to. Otherwise the exact count is
        // known: for example, with from 0 and 3 projects read, size and to both become 3 and
        // exactSize becomes true.
        if (iter.hasNext()) {
          size.value = to.value;
        } else {
          size.value = from.value + count;
          to.value = size.value;
          exactSize.value = true;
        }
        builderContext.append("];");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("cr.findGlobal(\"");
        // The target widget is looked up by the id of this component's selectProject widget,
        // escaped as a JavaScript string literal.
        builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "selectProject"))));
        builderContext.append("\", []).update(a)");
        builderContext.append(";");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
      }
    }, false, this);
    return data;
  }
}
