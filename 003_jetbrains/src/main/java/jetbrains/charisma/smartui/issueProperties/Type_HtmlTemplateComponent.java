/*
 * Renders an issue's type as an HTML fragment: editable combobox markup when the current user may
 * update the issue, otherwise a read-only label. The issue entity is read from the "issue"
 * template parameter each time it is needed. renderTemplate registers the issue's current type as
 * a bound input value, and that value's populator writes a submitted entity back to the issue's
 * "type" link. The "issueType" widget gets a Submit handler and a Load handler; the Load handler
 * replies with JavaScript that fills the combobox with every issue type, sorted by name.
 * getTemplateComponent reuses an existing child component for the tag when one exists.
 */
package jetbrains.charisma.smartui.issueProperties;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.database.exceptions.EntityFieldHandler;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistence.security.OperationImpl;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.internal.collections.runtime.ISelector;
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
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.SortOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Template component whose default tag is "Type". Each constructor passes null for whichever of
 * action controller and parent it does not receive.
 */
public class Type_HtmlTemplateComponent extends TemplateComponent {
  public Type_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateTag, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateTag, templateParameters);
  }

  public Type_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateTag) {
    super(null, parentTemplateComponent, templateTag);
  }

  public Type_HtmlTemplateComponent(TemplateActionController actionController, String templateTag, Map<String, Object> templateParameters) {
    super(actionController, null, templateTag, templateParameters);
  }

  public Type_HtmlTemplateComponent(TemplateActionController actionController, TemplateComponent parentTemplateComponent, String templateTag, Map<String, Object> templateParameters) {
    super(actionController, parentTemplateComponent, templateTag, templateParameters);
  }

  /**
   * Top-level instance with parameters but no parent or action controller.
   */
  public Type_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "Type", templateParameters);
  }

  public Type_HtmlTemplateComponent() {
    super(null, null, "Type");
  }

  /**
   * Both handlers look up the issue from the template parameters when they run, so the parameters
   * must be set before an event fires.
   */
  protected void initEventHandlers() {
    // Submit handler. Its action body is empty; the second function returns the Boolean condition
    // below.
    addEventHandler(new TemplateEventHandler(getWidget("issueType").getEventName("Submit"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        // True when the user has UPDATE access to the issue or the issue is a draft. A draft
        // therefore passes here even without UPDATE permission, unlike the rendering test in
        // renderTemplate.
        return ((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) getTemplateParameters().get("issue"), "Issue")).isAccessible(OperationImpl.UPDATE.get(), (Entity) getTemplateParameters().get("issue")) || ((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) getTemplateParameters().get("issue"), "Issue")).isDraft((Entity) getTemplateParameters().get("issue"));
      }
    }));
    // Load handler. It adds an eval command response whose JavaScript lists all issue types for
    // the widget.
    addEventHandler(new TemplateEventHandler(getWidget("issueType").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Sorts every IssueType entity using a comparator built from its "name" property.
        final Iterable<Entity> records = SortOperations.sort("IssueType", "name", null, SortOperations.toComparator(new ISelector<Entity, Comparable>() {
          public Comparable select(Entity e) {
            return (String) PrimitiveAssociationSemantics.get(e, "name", String.class, null);
          }
        }), true);
        // The generated if condition is the literal false, so the script runs the else branch,
        // which calls update with the array alone.
        final boolean visual = false;
        int step = 25;
        int size = QueryOperations.getSize(records);
        // from starts at 0 and to equals the full size, so skip and take below cover the whole
        // list. For example, 7 types give skip(0) and take(7). Wrappers let the anonymous builder
        // read these values.
        final Wrappers._int to = new Wrappers._int(QueryOperations.getSize(records));
        final Wrappers._int from = new Wrappers._int(0);
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("var resultArray = [");
            // isFirst puts a comma before every entry except the first, so the result is a valid
            // JavaScript array literal, or [] when there are no types.
            boolean isFirst ;
            _FunctionTypes._return_P1_E0<String, Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
              public String invoke(Entity r) {
                return (String) PrimitiveAssociationSemantics.get(r, "name", String.class, null);
              }
            };{
              isFirst = true;
              for (Entity r : Sequence.fromIterable(QueryOperations.take(QueryOperations.skip(records, from.value), to.value - from.value))) {
                if (!(isFirst)) {
                  builderContext.append(",");
                } else {
                  isFirst = false;
                }
                // Each entry uses the type name as text and the typeConvertManager string form of
                // the entity as id. Both pass through stringLiteral so they can sit inside
                // double-quoted JavaScript strings.
                builderContext.append("{text: \"");
                builderContext.append(BaseHtmlStringUtil.stringLiteral(renderer.invoke(r)));
                builderContext.append("\", id: \"");
                builderContext.append(BaseHtmlStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(r)));
                builderContext.append("\", empty: false, styleClass: \"\"}");
              }
            }builderContext.append("];");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("if (");
            builderContext.append(Boolean.toString(visual));
            builderContext.append(") {");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            builderContext.appendIndent();
            // Paged variant. It passes the total size, the from and to bounds, and whether size is
            // below 25; with 7 types the last argument is true.
            builderContext.append("cr.findGlobal(\"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("issueType").getWidgetId()));
            builderContext.append("\", []).update(resultArray, ");
            builderContext.append(String.valueOf(size));
            builderContext.append(", ");
            builderContext.append(String.valueOf(from.value));
            builderContext.append(", ");
            builderContext.append(String.valueOf(to.value));
            builderContext.append(", ");
            builderContext.append(Boolean.toString(size < 25));
            builderContext.append(");");
            builderContext.appendNewLine();
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("} else {");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            builderContext.appendIndent();
            // Variant taken by the generated script, because the condition above is false.
            builderContext.append("cr.findGlobal(\"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("issueType").getWidgetId()));
            builderContext.append("\", []).update(resultArray);");
            builderContext.appendNewLine();
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("}");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, Type_HtmlTemplateComponent.this)));
      }
    }));
  }

  protected void createExecutor() {
    executor = new InheritTransactionExecutor();
  }

  protected void doBeforeRender(TBuilderContext builderContext) {
  }

  /**
   * The registered value is the issue's current type. It is reused below as the combobox's
   * _valueId, so the client sees the selected type.
   */
  protected void renderTemplate(Map<String, Object> contextMap, TBuilderContext builderContext) {
    builderContext.appendIndent();
    final Entity value = builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "type"), new ValuePopulator() {
      // Runs when a submitted value is populated. It sets the issue's "type" link to the submitted
      // entity and records a field binding keyed by the issue id and "type".
      public void populate(BoundValue bv, ITemplateComponentProvider templateComponentProvider) {
        final BoundValue<Entity> bv1 = (BoundValue<Entity>) bv;
        DirectedAssociationSemantics.setToOne((Entity) templateComponentProvider.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "type", bv1.getParameterValue(Entity.class));
        bv1.addFieldBinding(EntityFieldHandler.create(((Entity) templateComponentProvider.getCurrentTemplateComponent().getTemplateParameters().get("issue")).getId(), "type"));
      }
    }), ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issueType")), false);
    builderContext.appendIndent();
    // Editable branch, chosen only when the user has UPDATE access. Draft status is not considered
    // here.
    if (((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).isAccessible(OperationImpl.UPDATE.get(), (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))) {
      builderContext.appendIndent();
      // Clicking the label calls the client-side regCC2 function with the element and the event.
      builderContext.append("<div onclick=\"");
      builderContext.appendIndent();
      builderContext.appendIndent();
      builderContext.append("return regCC2(this, event);");
      builderContext.appendNewLine();
      builderContext.appendNewLine();
      builderContext.append("\"><div");
      builderContext.append(" title=\"");
      // Tooltip "Type: <name>", HTML-escaped. A type named Bug gives "Type: Bug".
      builderContext.append(HtmlStringUtil.html(("" + "Type" + ": " + ((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "type"), "name", String.class, null) + ""))));
      builderContext.append("\"");
      builderContext.append(" class=\"attribute ");
      if (!(((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).isAccessible(OperationImpl.UPDATE.get(), (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))) {
        builderContext.append("disabled");
      }
      builderContext.append("\"");
      builderContext.append("><span class=\"attribute-name\">");
      builderContext.append(HtmlStringUtil.html(((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "type"), "name", String.class, null))));
      // The second div is the combobox element. cn carries the widget's ref path, extra template
      // parameter attributes follow, and the class "combobox bind" completes it.
      builderContext.append("</span><span class=\"shader\">&nbsp;</span></div></div><div cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("issueType"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      // checkId is given the labeled input name for the "id" attribute, and the result is
      // HTML-escaped.
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issueType"))));
      builderContext.append("\" _valueId=\"");
      // Converts the bound type entity to its string form with the same typeConvertManager the
      // Load handler uses for ids. This lets the client match the current value against the loaded
      // entries.
      builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(value)));
      builderContext.append("\" class=\"combobox bind\"></div>");
      builderContext.appendNewLine();
    } else {
      builderContext.appendIndent();
      builderContext.append("<div><div");
      builderContext.append(" title=\"");
      builderContext.append(HtmlStringUtil.html(("" + "Type" + ": " + ((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "type"), "name", String.class, null) + ""))));
      builderContext.append("\"");
      builderContext.append(" class=\"attribute ");
      // The enclosing test failed, so this condition holds and "disabled" is always appended in
      // this branch.
      if (!(((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).isAccessible(OperationImpl.UPDATE.get(), (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))) {
        builderContext.append("disabled");
      }
      builderContext.append("\"");
      builderContext.append("><span class=\"attribute-name\">");
      builderContext.append(HtmlStringUtil.html(((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "type"), "name", String.class, null))));
      builderContext.append("</span><span class=\"shader\">&nbsp;</span></div></div>");
      builderContext.appendNewLine();
    }
    builderContext.appendNewLine();
    builderContext.appendNewLine();
  }

  protected void doPopulateBindings(Map<String, Object> contextMap, PopulateParameters parameters) {
  }

  /**
   * Factory used during rendering. Under a parent it reuses the parent's old child for this tag
   * when one exists, so the same component instance is kept across re-renders. Without a parent it
   * creates a new top-level "Type" component.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateTag, Map<String, Object> templateParameters) {
    TemplateComponent templateComponent;
    TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (parentTemplateComponent != null) {
      templateComponent = builderContext.getOldChildTemplateComponent(templateTag);
      if (templateComponent == null) {
        templateComponent = new Type_HtmlTemplateComponent(parentTemplateComponent, templateTag);
      }
    } else {
      templateComponent = new Type_HtmlTemplateComponent();
    }
    // Parameters are replaced on both reused and new components, so the "issue" seen by the
    // handlers and the renderer is always the one passed here.
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }
}
