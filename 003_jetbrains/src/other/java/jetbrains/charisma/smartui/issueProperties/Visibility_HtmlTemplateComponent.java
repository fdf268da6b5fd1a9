/*
 * Renders an issue's visibility attribute as an HTML list that shows which group may see the
 * issue, and lets a user who can update the issue pick another group from a combobox. Everything
 * reads the Entity stored under the template parameter "issue". renderTemplate emits the markup
 * and registers a bound input whose populator writes the chosen group back to the issue's
 * permittedGroup. initEventHandlers wires the "issueVisibility" widget: its Load event sends
 * JavaScript that fills the combobox with the project's groups, and its Submit event refreshes the
 * component. getTemplateComponent reuses an existing child component of the same name when there
 * is one.
 */
package jetbrains.charisma.smartui.issueProperties;

import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.database.exceptions.EntityFieldHandler;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistent.OperationImpl;
import jetbrains.charisma.persistent.UserGroupImpl;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.BoundValue;
import jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.ValuePopulator;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Holds no fields of its own, so all per-render state lives in the template parameter map and the
 * builder context.
 */
public class Visibility_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Used when nested inside a parent component; no action controller is passed, unlike the
   * controller-taking constructors.
   */
  public Visibility_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {

    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public Visibility_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {

    super(null, parentTemplateComponent, templateName);
  }

  public Visibility_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {

    super(templateActionController, null, templateName, templateParameters);
  }

  public Visibility_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {

    super(templateActionController, parentTemplateComponent, templateName, templateParameters);

  }

  /**
   * Stand-alone form with the default template name "Visibility" and no parent or controller.
   */
  public Visibility_HtmlTemplateComponent(Map<String, Object> templateParameters) {

    super(null, null, "Visibility", templateParameters);
  }

  public Visibility_HtmlTemplateComponent() {
    super(null, null, "Visibility");
  }

  /**
   * Both handlers hang off events of the same "issueVisibility" widget that renderTemplate emits
   * as the combobox div.
   */
  protected void initEventHandlers() {

    // On Submit the only response is a refresh of this component, so the page re-renders with the
    // value just bound to permittedGroup.
    addEventHandler(new TemplateEventHandler(getWidget("issueVisibility").getEventName("Submit"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Widget.addCommandResponseSafe(Visibility_HtmlTemplateComponent.this, HtmlTemplate.refresh(Visibility_HtmlTemplateComponent.this));
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        // Second closure given to the handler: it reports whether the issue is accessible for
        // UPDATE, the same test renderTemplate uses to choose the editable markup.
        return ((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) getTemplateParameters().get("issue"), "Issue")).isAccessible(OperationImpl.UPDATE, (Entity) getTemplateParameters().get("issue"));
      }
    }));
    // On Load, a script is built that hands the combobox its option list through an eval response.
    addEventHandler(new TemplateEventHandler(getWidget("issueVisibility").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // The candidate groups come from the issue's project, already sorted by UserGroupImpl, and
        // are counted and paged below.
        final Iterable<Entity> records = UserGroupImpl.getSortedGroupsForVisibility(AssociationSemantics.getToOne((Entity) getTemplateParameters().get("issue"), "project"));
        final boolean remote = false;

        final int step = 25;

        // size and to both hold the full count and from is 0, so the window skips nothing and
        // takes every group: with 40 groups, skip(records, 0) then take 40.
        int size = QueryOperations.getSize(records);
        final Wrappers._int to = new Wrappers._int(QueryOperations.getSize(records));
        final Wrappers._int from = new Wrappers._int(0);
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("var resultArray = [");
            // The first option is always "All Users" with an empty id and empty: true; it stands
            // for no permitted group.
            builderContext.append("{text: \"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral("All Users"));
            builderContext.append("\", id: \"\", empty: true, styleClass: \"empty\"}");

            // Since first starts false, the test below is true for every group, so each entry gets
            // a leading comma that separates it from the All Users entry or the previous group.
            boolean first = false;
            // Option text is the group's name, with "All Users" given as the fallback value.
            _FunctionTypes._return_P1_E0<String, Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
              public String invoke(Entity group) {
                return (String) PrimitiveAssociationSemantics.get(group, "name", String.class, "All Users");
              }
            };
            // Walks the records inside the from..to window; with the values above this is the
            // whole sequence.
            for (Entity r : Sequence.fromIterable(QueryOperations.take(QueryOperations.skip(records, from.value), to.value - from.value))) {
              if (!first) {
                builderContext.append(",");
              } else {
                first = false;
              }
              builderContext.append("{text: \"");
              builderContext.append(BaseHtmlStringUtil.stringLiteral(renderer.invoke(r)));
              builderContext.append("\", id: \"");
              // The option id uses the same typeConvertManager conversion as the _valueId
              // attribute in renderTemplate, so the client can match the current value to an
              // option.
              builderContext.append(BaseHtmlStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(r)));
              builderContext.append("\", empty: false, styleClass: \"\"}");
            }

            builderContext.append("];");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            // The literal false is written into the script, so the client takes the else branch
            // and calls update with only the array; the paged branch would also pass size, from,
            // to and a flag.
            builderContext.append("if (");
            builderContext.append(Boolean.toString(false));
            builderContext.append(") {");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            builderContext.appendIndent();
            builderContext.append("cr.findGlobal(\"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("issueVisibility").getWidgetId()));
            builderContext.append("\", []).update(resultArray, ");
            builderContext.append(String.valueOf(size));
            builderContext.append(", ");
            builderContext.append(String.valueOf(from.value));
            builderContext.append(", ");
            builderContext.append(String.valueOf(to.value));
            builderContext.append(", ");
            // The flag is true when fewer than 25 groups exist; for 40 groups it is false.
            builderContext.append(Boolean.toString(size < 25));
            builderContext.append(");");
            builderContext.appendNewLine();
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("} else {");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            builderContext.appendIndent();
            builderContext.append("cr.findGlobal(\"");
            // The widget id is looked up through the current template component so it matches the
            // id the combobox div was rendered with.
            builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("issueVisibility").getWidgetId()));
            builderContext.append("\", []).update(resultArray);");
            builderContext.appendNewLine();
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("}");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, Visibility_HtmlTemplateComponent.this)));
      }
    }));
  }

  protected void createExecutor() {

    // Sets the executor field used by TemplateComponent for this component's work.
    executor = new InheritTransactionExecutor();
  }

  protected void doBeforeRender(TBuilderContext builderContext) {

  }

  /**
   * The request parameter "visibility" becomes the refresh element id; when tryRenderHidden
   * reports it handled the render, no markup is written.
   */
  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    String id = ParameterUtil.getParameterString("visibility");
    setRefreshElementId(id);
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    // generate content according to template body
    builderContext.appendIndent();
    builderContext.append("<ul id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("visibility")));
    builderContext.append("\" class=\"attributeList links issuePermission\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<li class=\"listCaption ");
    // The caption gets the issue-permission class only when the issue has a permitted group; with
    // no group it stays plain.
    if (!(EntityOperations.equals(AssociationSemantics.getToOne((Entity) ((Visibility_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("issue"), "permittedGroup"), null))) {
      builderContext.append("issue-permission");
    }
    builderContext.append("\">Visible to:</li>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<li>");
    // Registers the bound input: its starting value is the issue's current permittedGroup, the
    // submitted string is read under the widget's full labeled input name, and the populator later
    // stores the submitted Entity in permittedGroup and records a field binding keyed by the issue
    // id. The returned value feeds _valueId.
    Entity value = builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(AssociationSemantics.getToOne((Entity) ((Visibility_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("issue"), "permittedGroup"), new ValuePopulator() {
      public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
        BoundValue<Entity> __bv = _bv;
        DirectedAssociationSemantics.setToOne((Entity) ((Visibility_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("issue"), "permittedGroup", __bv.getParameterValue(Entity.class));
        __bv.addFieldBinding(EntityFieldHandler.create(((Entity) ((Visibility_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("issue")).getId(), "permittedGroup"));
      }
    }), ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issueVisibility")), false);
    builderContext.appendIndent();
    // Users who may update the issue get the clickable label plus the combobox; everyone else gets
    // the label alone.
    if (((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) ((Visibility_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("issue"), "Issue")).isAccessible(OperationImpl.UPDATE, (Entity) ((Visibility_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("issue"))) {
      builderContext.appendIndent();
      // The click handler is written inline into the onclick attribute, with indentation and
      // newlines inside the attribute value.
      builderContext.append("<div onclick=\"");
      builderContext.appendIndent();
      builderContext.appendIndent();
      builderContext.append("return regCC2(this, event);");
      builderContext.appendNewLine();
      builderContext.appendNewLine();
      builderContext.append("\"><div");
      builderContext.append(" title=\"");
      // The tooltip shows the group name, or "All Users" when no group is set, and is HTML-escaped
      // like the visible label.
      builderContext.append(HtmlStringUtil.html("Visible to group: " + (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne((Entity) ((Visibility_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("issue"), "permittedGroup"), "name", String.class, "All Users")));
      builderContext.append("\"");
      builderContext.append(" class=\"attribute ");
      // Repeats the enclosing branch's access check; with the same answer, "disabled" is added
      // only in the read-only branch.
      if (!(((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) ((Visibility_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("issue"), "Issue")).isAccessible(OperationImpl.UPDATE, (Entity) ((Visibility_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("issue")))) {
        builderContext.append("disabled");
      }
      builderContext.append("\"");
      builderContext.append("><span class=\"attribute-name\">");
      builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne((Entity) ((Visibility_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("issue"), "permittedGroup"), "name", String.class, "All Users")));
      builderContext.append("</span></div></div><div cn=\"");
      // The cn attribute carries the widget's ref path, followed by the template parameter
      // attributes, tying this div to the "issueVisibility" widget whose events initEventHandlers
      // registered.
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("issueVisibility"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      // The id comes from the same full labeled input name under which the submitted value is read
      // when the bound input is registered.
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issueVisibility"))));
      builderContext.append("\" _valueId=\"");
      // Initial selection id, converted with the same converter used for the option ids in the
      // Load script.
      builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(value)));
      builderContext.append("\" class=\"combobox bind\"></div>");
      builderContext.appendNewLine();
    } else {
      // Read-only branch: same label and tooltip, without the click wrapper or the combobox div.
      builderContext.appendIndent();
      builderContext.append("<div><div");
      builderContext.append(" title=\"");
      builderContext.append(HtmlStringUtil.html("Visible to group: " + (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne((Entity) ((Visibility_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("issue"), "permittedGroup"), "name", String.class, "All Users")));
      builderContext.append("\"");
      builderContext.append(" class=\"attribute ");
      if (!(((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) ((Visibility_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("issue"), "Issue")).isAccessible(OperationImpl.UPDATE, (Entity) ((Visibility_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("issue")))) {
        builderContext.append("disabled");
      }
      builderContext.append("\"");
      builderContext.append("><span class=\"attribute-name\">");
      builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne((Entity) ((Visibility_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("issue"), "permittedGroup"), "name", String.class, "All Users")));
      builderContext.append("</span></div></div>");
      builderContext.appendNewLine();
    }
    builderContext.appendNewLine();
    builderContext.append("</li>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</ul>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();

  }

  /**
   * Binding is handled by the populator registered during rendering, so nothing is populated here.
   */
  protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters populateParameters) {

  }

  /**
   * Inside a parent, an old child with this template name is reused and a new one is created only
   * when none exists; at the top level a fresh component is always made. In every case the given
   * parameters replace the component's parameters, so a reused child renders with the new issue.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent result;
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      result = builderContext.getOldChildTemplateComponent(templateName);
      if (result == null) {
        result = new Visibility_HtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    } else {
      result = new Visibility_HtmlTemplateComponent();
    }
    result.setTemplateParameters(templateParameters);

    return result;
  }
}
