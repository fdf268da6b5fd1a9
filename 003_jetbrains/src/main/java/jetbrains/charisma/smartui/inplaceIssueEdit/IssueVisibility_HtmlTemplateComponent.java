/*
 * Renders one table row that lets a user pick which user group may see an issue, with the choice
 * bound to the issue's "permittedGroup" link. Rendering, the Load handler and the value populator
 * all read the same "issue" entry from the template parameters, so that entry must be set before
 * any of them runs. renderTemplate writes a label and a combobox showing the current group. When
 * the combobox raises its Load event, the handler sends back a JavaScript statement that fills the
 * combobox with an "All Users" entry and then the project's groups. getTemplateComponent builds or
 * reuses the component and sets its parameters.
 */
package jetbrains.charisma.smartui.inplaceIssueEdit;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.database.exceptions.EntityFieldHandler;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.BoundValue;
import jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.ValuePopulator;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;

public class IssueVisibility_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Each constructor forwards to TemplateComponent and passes null for whichever of controller or
   * parent it does not take.
   */
  public IssueVisibility_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public IssueVisibility_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public IssueVisibility_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public IssueVisibility_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * With no template name given, the component registers under "IssueVisibility".
   */
  public IssueVisibility_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "IssueVisibility", templateParameters);
  }

  public IssueVisibility_HtmlTemplateComponent() {
    super(null, null, "IssueVisibility");
  }

  protected void initEventHandlers() {
    // Fires when the client asks the visibility combobox to load its options; the reply is a
    // script that the client evaluates, not HTML.
    addEventHandler(new TemplateEventHandler(getWidget("visibilityCombo").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // The candidate groups come from the issue's project, ordered by
        // getSortedGroupsForVisibility, so an issue with no project gets whatever that method
        // returns for null.
        final Iterable<Entity> records = UserGroupImpl.getSortedGroupsForVisibility((Entity) AssociationSemantics.getToOne((Entity) getTemplateParameters().get("issue"), "project"));
        // Builds one statement of the form cr.findGlobal("<comboId>", []).update([...]), where the
        // array holds the option objects written below.
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("cr.findGlobal(\"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("visibilityCombo").getWidgetId()));
            builderContext.append("\", []).update([");
            // The leading option has an empty id and is flagged empty, standing for "no group"; a
            // null permittedGroup is rendered the same way in renderTemplate.
            builderContext.append("{text: \"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral("All Users"));
            builderContext.append("\", id: \"\", empty: true, styleClass: \"empty\"}");
            // Since first starts false and is never set true, a comma is written before every
            // group. This separates each group from the "All Users" entry or from the previous
            // group; for groups A and B the array becomes [AllUsers, A, B].
            boolean first = false;
            _FunctionTypes._return_P1_E0<? extends String, ? super Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
              public String invoke(Entity group) {
                // Reads the group's "name" as a String, passing "All Users" as the extra default
                // argument; the same lambda is repeated in renderTemplate for the selected value.
                return (String) PrimitiveAssociationSemantics.get(group, "name", String.class, "All Users");
              }
            };
            for (Entity record : Sequence.fromIterable(records)) {
              if (!(first)) {
                builderContext.append(",");
              } else {
                first = false;
              }
              builderContext.append("{text: \"");
              builderContext.append(BaseHtmlStringUtil.stringLiteral(renderer.invoke(record)));
              builderContext.append("\", id: \"");
              // The option id is the entity converted by the typeConvertManager bean, the same
              // conversion used for valueId in renderTemplate, so client ids and submitted values
              // match.
              builderContext.append(BaseHtmlStringUtil.stringLiteral(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(record)));
              builderContext.append("\", empty: false, styleClass: \"\"}");
            }
            builderContext.append("]);");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, IssueVisibility_HtmlTemplateComponent.this)));
      }
    }));
  }

  protected void createExecutor() {
    executor = new InheritTransactionExecutor();
  }

  protected void doBeforeRender(TBuilderContext builderContext) {

  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The row's element id comes from the "issueVisibility" request parameter and is recorded as
    // the refresh target so this row can be re-rendered by itself.
    String id = ParameterUtil.getParameterString("issueVisibility");
    this.setRefreshElementId(id);
    // If tryRenderHidden handles the component, none of the markup below is written.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<tr id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("issueVisibility")));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<td class=\"align-right\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("visibilityComboLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // The label id and its for attribute both derive from the full labeled input names, so the for
    // points at the combobox id written further down.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("visibilityComboLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("visibilityCombo")}));
    builderContext.append("\">Visible to Group</label>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<td>");
    // Registers the issue's current permittedGroup as a bound input under the combobox's parameter
    // name; the returned value (the current group, or null) drives the markup below.
    Entity value = builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.<Entity>create((Entity) AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "permittedGroup"), new ValuePopulator() {
      public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
        BoundValue<Entity> typedBoundValue = boundValue;
        // On submit, the populator writes the posted entity into the issue's permittedGroup,
        // reading the issue again from the template parameters.
        DirectedAssociationSemantics.setToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "permittedGroup", typedBoundValue.<Entity>getParameterValue(Entity.class));
        // Records the issue id and field name, presumably so a change to that field can be traced
        // back to this input.
        typedBoundValue.addFieldBinding(EntityFieldHandler.create(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")).getId(), "permittedGroup"));
      }
    }), ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("visibilityCombo")), false);
    builderContext.appendIndent();
    builderContext.append("<div cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("visibilityCombo"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("visibilityCombo"))));
    builderContext.append("\" _valueId=\"");
    // The outer _valueId and the inner valueId carry the same converted id of the current group.
    builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(value)));
    builderContext.append("\" class=\"combobox\"><div class=\"inputWrapper\"><input tabindex=\"");
    // The tab order position is fixed at 13.
    builderContext.append(HtmlStringUtil.html(Integer.valueOf(13)));
    builderContext.append("\" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("visibilityCombo"))));
    builderContext.append("\" autocomplete=\"off\" class=\"");
    // A null group gets the "empty" style, matching the styleClass of the "All Users" option in
    // the Load reply.
    if (EntityOperations.equals(value, null)) {
      builderContext.append("empty");
    }
    builderContext.append("\" value=\"");
    // Shows "All Users" when no group is set, otherwise the group's name with the same fallback.
    builderContext.append(HtmlStringUtil.html(EntityOperations.<Entity>equals(value, null) ? "All Users" : new _FunctionTypes._return_P1_E0<String, Entity>() {
      public String invoke(Entity group) {
        return (String) PrimitiveAssociationSemantics.get(group, "name", String.class, "All Users");
      }
    }.invoke(value)));
    builderContext.append("\" valueId=\"");
    builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(value)));
    builderContext.append("\"/></div><a class=\"arrow\">&nbsp;</a></div>");
    builderContext.appendNewLine();
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    builderContext.appendNewLine();
  }

  protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters populateParameters) {

  }

  /**
   * When rendering inside a parent, reuses the child component kept from the previous render under
   * templateName, so its state survives; otherwise it creates a new child. With no current
   * component it creates a stand-alone one named "IssueVisibility".
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent templateComponent;
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent == null) {
        templateComponent = new IssueVisibility_HtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    } else {
      templateComponent = new IssueVisibility_HtmlTemplateComponent();
    }
    // Parameters are replaced on both new and reused components, so the reused instance sees the
    // current "issue".
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }

}
