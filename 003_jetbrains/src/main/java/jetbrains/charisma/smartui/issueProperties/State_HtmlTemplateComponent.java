/*
 * Shows an issue's state as an HTML attribute block. When the viewer has PRIVATE_UPDATE access on
 * the issue, it also shows a combobox bound to the issue's state custom field. renderTemplate
 * writes the markup and registers the combobox input, whose populator writes the submitted state
 * back to the issue. renderTemplate reads the "duplicate" template variable that doBeforeRender
 * stores, and uses it to decide whether to add a link to the duplicated issue. The Load handler
 * sends the client a JavaScript array of the project's states to fill the combobox. The Submit
 * handler reacts only for issues that IssueStateService reports as duplicates. Every part reads
 * the issue entity from the "issue" template parameter.
 */
package jetbrains.charisma.smartui.issueProperties;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.database.exceptions.EntityFieldHandler;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.main._FormatTables;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.customfields.predefined.IssueStateSuppliedField;
import jetbrains.charisma.persistence.security.OperationImpl;
import jetbrains.charisma.customfields.complex.common.FieldBundleImpl;
import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.service.IssueStateService;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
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
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * The widget named "issueState" ties the parts together: both event handlers hang on its events,
 * its labeled input name carries the bound value, and its ref path and id are written onto the
 * combobox div.
 */
public class State_HtmlTemplateComponent extends TemplateComponent {


  /**
   * The constructors differ only in which action controller and parent they hand to the base
   * class. The two that take no name use the fixed template name "State".
   */
  public State_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public State_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);

  }

  public State_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public State_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public State_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "State", templateParameters);
  }

  public State_HtmlTemplateComponent() {
      super(null, null, "State");
  }

  @Override
  protected void initEventHandlers() {
    // The second function given to this handler checks PRIVATE_UPDATE access on the issue.
    // renderTemplate uses the same check to decide whether the combobox is rendered at all.
    addEventHandler(new TemplateEventHandler(getWidget("issueState").getEventName("Submit"), new _FunctionTypes._void_P0_E0() {
        public void invoke() {
          // For issues that are not reported as duplicates, this handler adds no command response.
          if (IssueStateService.isDuplicate(((Entity) getTemplateParameters().get("issue")))) {
            // Aborts the changes held in the current transient session so far. The dialog response
            // below is queued only after that.
            DnqUtils.getCurrentTransientSession().intermediateAbort();
            // The JavaScript is built as text and sent back as an eval response. It opens the
            // command dialog with the DUPLICATE keyword followed by one space as its text.
            addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
              public void invoke(TBuilderContext builderContext) {
                builderContext.appendIndent();
                builderContext.appendIndent();
                builderContext.append("charisma.smartui.NewCommandDialog.instance.show(\"");
                // stringLiteral escapes the keyword so that it cannot break out of the
                // double-quoted JavaScript string around it.
                builderContext.append(BaseHtmlStringUtil.stringLiteral(IssueStateSuppliedField.DUPLICATE + " "));
                builderContext.append("\");");
                builderContext.appendNewLine();
                builderContext.appendNewLine();
              }
            }, false, State_HtmlTemplateComponent.this)));
          }
        }
      }, new _FunctionTypes._return_P0_E0<Boolean>() {
        public Boolean invoke() {
          return ((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) getTemplateParameters().get("issue"), "Issue")).isAccessible(OperationImpl.PRIVATE_UPDATE.get(), (Entity) getTemplateParameters().get("issue"));
        }
      }));
    // On Load the combobox receives all states that the issue's project offers. These arrive as
    // one JavaScript array, which is handed to the client-side widget's update call.
    addEventHandler(new TemplateEventHandler(getWidget("issueState").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
        public void invoke() {
          // States come in the order of the state bundle of the issue's project, and that order
          // becomes the combobox order.
          final Entity field = ((IssueStateSuppliedField) ServiceLocator.getBean("issueState")).getProjectField(AssociationSemantics.getToOne((Entity) getTemplateParameters().get("issue"), "project"), false);
          // Only a project field that is a BundleProjectCustomField yields states: its bundle's
          // getSorted list. Any other field falls back to an empty State query, so the emitted
          // array is "[]" and the combobox gets no items.
          final Iterable<Entity> records = (DnqUtils._instanceOf(field, "BundleProjectCustomField") ? ((FieldBundleImpl) DnqUtils.getPersistentClassInstance(((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(field, "ProjectCustomField")).getBundle(field), "FieldBundle")).getSorted(((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(field, "ProjectCustomField")).getBundle(field)) : QueryOperations.<Entity>empty("State"));
          // remote is fixed at false, so the generated script always takes its else branch. step
          // is used only to compute the completeness flag in the remote branch.
          final boolean remote = false;
          final int step = 25;
          final int size = QueryOperations.getSize(records);
          // The int wrappers let the anonymous builder below read from and to as effectively final
          // captures. from 0 and to equal to size select the whole list. For example, with 7
          // states, skip(records, 0) and take(..., 7 - 0) yield all 7.
          final Wrappers._int to = new Wrappers._int(QueryOperations.getSize(records));
          final Wrappers._int from = new Wrappers._int(0);
          // The script body is produced by ContentBuilder through the builder callback and sent as
          // a single eval response.
          State_HtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            public void invoke(TBuilderContext builderContext) {
              builderContext.appendIndent();
              builderContext.appendIndent();
              builderContext.append("var resultArray = [");
              // Tracks the first element, so a comma is written before every element except the
              // first. The array therefore never has a leading or trailing comma.
              boolean first = true;
              // The display text of each item is the state's "name" property, read as a String.
              _FunctionTypes._return_P1_E0<String, Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
                public String invoke(Entity s) {
                  return (String) PrimitiveAssociationSemantics.get(s, "name", String.class, null);
                }
              };
              // Iterates the window from..to of the records, which here is every record.
              for (Entity r : Sequence.fromIterable(QueryOperations.take(QueryOperations.skip(records, from.value), (to.value - from.value)))) {
                if (!first) {
                  builderContext.append(",");
                } else {
                  first = false;
                }

                // Each state becomes one object literal. For states named A and B the output reads
                // [{text: "A", id: "<idA>", empty: false, styleClass: ""},{text: "B", ...}]. Both
                // text and id are escaped through stringLiteral.
                builderContext.append("{text: \"");
                builderContext.append(BaseHtmlStringUtil.stringLiteral(renderer.invoke(r)));
                builderContext.append("\", id: \"");
                // The id is the state entity converted by TypeConvertManager. renderTemplate uses
                // the same conversion for the _valueId attribute, which lets the client match the
                // current value to an item.
                builderContext.append(BaseHtmlStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(r)));
                builderContext.append("\", empty: " + false + ", styleClass: \"" + "" + "\"}");
              }
              builderContext.append("];");
              builderContext.appendNewLine();

              builderContext.appendIndent();
              // The remote flag is printed as the literal true or false into the script, so the
              // choice of branch happens in the browser.
              builderContext.append("if (");
              builderContext.append(Boolean.toString(remote));
              builderContext.append(") {");
              builderContext.appendNewLine();

              builderContext.increaseIndent();
              builderContext.appendIndent();
              // In the remote form the widget also receives the total size, the from and to
              // bounds, and a flag that is true when size is below step. For example, 7 states and
              // a step of 25 give true.
              builderContext.append("cr.findGlobal(\"");
              // The widget is located by its global id. The id is escaped because it is placed
              // inside a JavaScript string.
              builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("issueState").getWidgetId()));
              builderContext.append("\", []).update(resultArray, ");
              builderContext.append(String.valueOf(size));
              builderContext.append(", ");
              builderContext.append(String.valueOf(from.value));
              builderContext.append(", ");
              builderContext.append(String.valueOf(to.value));
              builderContext.append(", ");
              builderContext.append(Boolean.toString(size < step));
              builderContext.append(");");
              builderContext.appendNewLine();

              builderContext.decreaseIndent();
              builderContext.appendIndent();
              builderContext.append("} else {");
              builderContext.appendNewLine();

              builderContext.increaseIndent();
              builderContext.appendIndent();
              // The local form passes only the array, so the widget gets the full list at once.
              builderContext.append("cr.findGlobal(\"");
              builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("issueState").getWidgetId()));
              builderContext.append("\", []).update(resultArray);");
              builderContext.appendNewLine();

              builderContext.decreaseIndent();
              builderContext.appendIndent();
              builderContext.append("}");
              builderContext.appendNewLine();

              builderContext.appendNewLine();
              builderContext.appendNewLine();
            }
          }, false, State_HtmlTemplateComponent.this)));
        }
      }));
  }

  @Override
  protected void createExecutor() {
    // Replaces the base executor with an InheritTransactionExecutor.
    this.executor = new InheritTransactionExecutor();
  }

  @Override
  protected void doBeforeRender(TBuilderContext builderContext) {
    // Fills the "duplicate" variable before rendering. For a duplicate issue it holds
    // getDuplicates' result, and otherwise it holds null.
    if (IssueStateService.isDuplicate(((Entity) getTemplateParameters().get("issue")))) {
      getTemplateVariables().put("duplicate", ((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) getTemplateParameters().get("issue"), "Issue")).getDuplicates((Entity) getTemplateParameters().get("issue")));
    } else {
      // The null is stored on purpose. getTemplateComponent can reuse an old child component, and
      // without this a value left from an earlier render would make renderTemplate draw a stale
      // duplicate link.
      getTemplateVariables().put("duplicate", null);
    }
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
      builderContext.appendIndent();
    // This binds the input named issueState to the issue's state custom field, and the returned
    // value is the current state. On submit the populator sets the submitted entity as the issue's
    // state and records a field binding on the issue id and the prototype id. The current value is written out later as
    // _valueId.
    Entity value = builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(DnqUtils.cast(((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(((IssueStateSuppliedField) ServiceLocator.getBean("issueState")).getPrototype(), "CustomFieldPrototype")).getValue(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), ((IssueStateSuppliedField) ServiceLocator.getBean("issueState")).getPrototype()), "State"), new ValuePopulator() {
        public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
          BoundValue<Entity> __bv = _bv;
          ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(((IssueStateSuppliedField) ServiceLocator.getBean("issueState")).getPrototype(), "CustomFieldPrototype")).setValue(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), __bv.<Entity> getParameterValue(Entity.class), ((IssueStateSuppliedField) ServiceLocator.getBean("issueState")).getPrototype());
          __bv.addFieldBinding(EntityFieldHandler.create(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")).getId(), ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(((IssueStateSuppliedField) ServiceLocator.getBean("issueState")).getPrototype(), "AbstractCustomFieldPrototype")).getId(((IssueStateSuppliedField) ServiceLocator.getBean("issueState")).getPrototype())));
        }
      }), ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issueState")), false);
    builderContext.appendIndent();
    // Viewers with PRIVATE_UPDATE access get a clickable wrapper plus the combobox div. All others
    // get the same attribute block with neither, so they have no input to submit.
    if ((((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).isAccessible(OperationImpl.PRIVATE_UPDATE.get(), (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))) {
        builderContext.appendIndent();
      // The wrapper's onclick calls regCC2 with the element and the event and returns its result.
      builderContext.append("<div onclick=\"");
      builderContext.appendIndent();
      builderContext.appendIndent();
      builderContext.append("return regCC2(this, event);");
      builderContext.appendNewLine();

      builderContext.appendNewLine();
      builderContext.append("\">");
        builderContext.append("<div");
      builderContext.append(" title=\"");
      // The tooltip reads "State: " plus the current state name. If isResolved holds, it adds "
      // resolved on " and the issue's "resolved" long value formatted with the humanDateTime
      // formatter. For example, a resolved issue in state X shows "State: X resolved on <date>".
      // The whole text is HTML-escaped.
      builderContext.append(HtmlStringUtil.html("State: " + (String) PrimitiveAssociationSemantics.get(DnqUtils.cast(((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(((IssueStateSuppliedField) ServiceLocator.getBean("issueState")).getPrototype(), "CustomFieldPrototype")).getValue(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), ((IssueStateSuppliedField) ServiceLocator.getBean("issueState")).getPrototype()), "State"), "name", String.class, null) + ((((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).isResolved((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))) ? " resolved on " + DateTimeOperations.print(((Long) PrimitiveAssociationSemantics.get(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "resolved", null)), _FormatTables.DATE_FORMATS.getFormatter("humanDateTime"), null, null) : "")));
      builderContext.append("\"");
      // "disabled" is appended to the class list only when the PRIVATE_UPDATE access check fails.
      builderContext.append(" class=\"attribute ");
        if (!((((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).isAccessible(OperationImpl.PRIVATE_UPDATE.get(), (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))))) {
        builderContext.append("disabled");
        }
        builderContext.append("\"");
        builderContext.append(">");
      builderContext.append("<span class=\"attribute-name\">");
      // The visible label is the current state's name, HTML-escaped.
      builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(DnqUtils.cast(((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(((IssueStateSuppliedField) ServiceLocator.getBean("issueState")).getPrototype(), "CustomFieldPrototype")).getValue(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), ((IssueStateSuppliedField) ServiceLocator.getBean("issueState")).getPrototype()), "State"), "name", String.class, null)));
      builderContext.append("</span>");
        // The duplicate link appears only when doBeforeRender stored a non-null "duplicate" value.
        if (!(EntityOperations.equals(((Entity) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("duplicate")), null))) {
        builderContext.appendIndent();
          builderContext.append("<span class=\"resolved\">");
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        // The cn attribute carries the ref path of "duplicate", and the id is built from its
        // labeled input name. These give the client a handle on the link.
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("duplicate"));
        builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("duplicate"))));
      builderContext.append("\"");
          builderContext.append(" title=\"");
      // The link tooltip joins the state name read for the "duplicate" entity and that entity's
      // "summary" with ": ".
      builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(DnqUtils.cast(((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(((IssueStateSuppliedField) ServiceLocator.getBean("issueState")).getPrototype(), "CustomFieldPrototype")).getValue(((Entity) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("duplicate")), ((IssueStateSuppliedField) ServiceLocator.getBean("issueState")).getPrototype()), "State"), "name", String.class, null) + ": " + (String) PrimitiveAssociationSemantics.get(((Entity) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("duplicate")), "summary", String.class, null)));
      builderContext.append("\"");
          builderContext.append(" class=\"inline\"");
          builderContext.append(" href=\"");
      // The href targets the Issue template with an issueId query parameter. The parameter holds
      // the duplicate's id, converted through TypeConvertManager. The link text is that same id.
      builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Issue", "issueId", new QueryParameter("issueId", ((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("duplicate"), "Issue")).getId(((Entity) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("duplicate"))), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")))));
      builderContext.append("\">");
      builderContext.append(HtmlStringUtil.html(((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("duplicate"), "Issue")).getId(((Entity) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("duplicate")))));
      builderContext.append("</a>");
          builderContext.append("</span>");
          builderContext.appendNewLine();
        }
        // A shader span with a non-breaking space closes the attribute block, before both
        // enclosing divs are closed.
        builderContext.append("<span class=\"shader\">&nbsp;</span>");
      builderContext.append("</div></div>");
      // The combobox div stays empty in the markup. Its items come from the Load handler's array,
      // and its class "combobox bind" sits next to the cn ref path and id of the issueState
      // widget.
      builderContext.append("<div cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("issueState"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issueState"))));
      builderContext.append("\"");
      builderContext.append(" _valueId=\"");
      // _valueId carries the value that registerInputValue returned. It is converted with the same
      // TypeConvertManager call that produces the item ids in the Load array.
      builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(value)));
      builderContext.append("\"");
      builderContext.append(" class=\"combobox bind\">");
      builderContext.append("</div>");
        builderContext.appendNewLine();
    } else {
        builderContext.appendIndent();
        builderContext.append("<div>");
      builderContext.append("<div");
      builderContext.append(" title=\"");
      builderContext.append(HtmlStringUtil.html("State: " + (String) PrimitiveAssociationSemantics.get(DnqUtils.cast(((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(((IssueStateSuppliedField) ServiceLocator.getBean("issueState")).getPrototype(), "CustomFieldPrototype")).getValue(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), ((IssueStateSuppliedField) ServiceLocator.getBean("issueState")).getPrototype()), "State"), "name", String.class, null) + ((((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).isResolved((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))) ? " resolved on " + DateTimeOperations.print(((Long) PrimitiveAssociationSemantics.get(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "resolved", null)), _FormatTables.DATE_FORMATS.getFormatter("humanDateTime"), null, null) : "")));
      builderContext.append("\"");
      builderContext.append(" class=\"attribute ");
        // Applies the same access test as the outer branch to decide whether "disabled" joins the
        // class list.
        if (!((((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).isAccessible(OperationImpl.PRIVATE_UPDATE.get(), (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))))) {
        builderContext.append("disabled");
        }
        builderContext.append("\"");
        builderContext.append(">");
      builderContext.append("<span class=\"attribute-name\">");
      builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(DnqUtils.cast(((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(((IssueStateSuppliedField) ServiceLocator.getBean("issueState")).getPrototype(), "CustomFieldPrototype")).getValue(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), ((IssueStateSuppliedField) ServiceLocator.getBean("issueState")).getPrototype()), "State"), "name", String.class, null)));
      builderContext.append("</span>");
        // This uses the same rule as the editable branch: the link is drawn only for a non-null
        // "duplicate" variable.
        if (!(EntityOperations.equals(((Entity) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("duplicate")), null))) {
        builderContext.appendIndent();
          builderContext.append("<span class=\"resolved\">");
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("duplicate"));
        builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("duplicate"))));
      builderContext.append("\"");
          builderContext.append(" title=\"");
      builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(DnqUtils.cast(((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(((IssueStateSuppliedField) ServiceLocator.getBean("issueState")).getPrototype(), "CustomFieldPrototype")).getValue(((Entity) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("duplicate")), ((IssueStateSuppliedField) ServiceLocator.getBean("issueState")).getPrototype()), "State"), "name", String.class, null) + ": " + (String) PrimitiveAssociationSemantics.get(((Entity) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("duplicate")), "summary", String.class, null)));
      builderContext.append("\"");
          builderContext.append(" class=\"inline\"");
          builderContext.append(" href=\"");
      builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Issue", "issueId", new QueryParameter("issueId", ((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("duplicate"), "Issue")).getId(((Entity) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("duplicate"))), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")))));
      builderContext.append("\">");
      builderContext.append(HtmlStringUtil.html(((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("duplicate"), "Issue")).getId(((Entity) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("duplicate")))));
      builderContext.append("</a>");
          builderContext.append("</span>");
          builderContext.appendNewLine();
        }
        // The shader span closes the block, and then the inner and outer divs are closed here,
        // since no combobox follows.
        builderContext.append("<span class=\"shader\">&nbsp;</span>");
      builderContext.append("</div>");
        builderContext.append("</div>");
        builderContext.appendNewLine();
    }
    builderContext.appendNewLine();
    builderContext.appendNewLine();
  }

    /**
     * Left empty. The state's write-back lives in the ValuePopulator registered in renderTemplate.
     */
    @Override
    protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters populateParameters) {
    }

  /**
   * Builds or reuses the component for a template call. Under a current component, an old child
   * with the same template name is reused if one exists, and otherwise a new child is created.
   * With no current component, a new top-level "State" component is made.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent templateComponent;
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent == null) {
        templateComponent = new State_HtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    } else {
        templateComponent = new State_HtmlTemplateComponent();
    }
    // The parameters are replaced in every case, so a reused child reads the new "issue" on its
    // next render and in its handlers.
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }

}
