/*
 * Renders and edits the ordered list of enumeration values belonging to the entity passed as the
 * "bundle" template parameter. onEnter loads the bundle's children into the "values" template
 * variable, doBeforeRender re-sorts that list by each value's ordinal, and renderTemplate emits
 * one row per value with a label, a text input bound to the value's "value" property, and remove,
 * up and down links. Click handlers on those links and two named method-call events lead into
 * swapEnumValue and deleteEnumValue. Both check the entity against "values" and run their changes
 * in the executor made by createExecutor. deleteEnumValue queues a refresh of the panel itself,
 * while the up and down handlers queue it after swapping.
 */
package jetbrains.charisma.customfields.complex.enumeration;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.database.exceptions.EntityFieldHandler;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.List;
import java.util.Map;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.BoundValue;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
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
import jetbrains.teamsys.dnq.runtime.queries.QueryTree;
import jetbrains.teamsys.dnq.runtime.queries.SortOperations;
import jetbrains.exodus.query.StaticTypedIterableDecorator;
import jetbrains.exodus.query.TreeKeepingEntityIterable;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;

/**
 * The working list of values lives in the "values" template variable and is shared by rendering,
 * the event handlers and isListedValue; after onEnter, everything here reads that list instead of
 * querying the bundle again.
 */
public class EnumValuesPanel_HtmlTemplateComponent extends TemplateComponent {
  /**
   * The constructors differ only in whether a controller, a parent component, a template name or
   * parameters are supplied; any that are missing are passed to the superclass as null.
   */
  public EnumValuesPanel_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public EnumValuesPanel_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public EnumValuesPanel_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public EnumValuesPanel_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Without an explicit template name the component uses "EnumValuesPanel".
   */
  public EnumValuesPanel_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "EnumValuesPanel", templateParameters);
  }

  public EnumValuesPanel_HtmlTemplateComponent() {
    super(null, null, "EnumValuesPanel");
  }

  /**
   * Registers five handlers: clicks on each row's remove, up and down links, plus two named method
   * calls that receive entities as event parameters and forward them to swapEnumValue or
   * deleteEnumValue.
   */
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(((Widget)getWidget("remove")).getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Counts EnumProjectCustomField entities whose bundle link equals the parent of the
        // clicked value, that is, project fields using the bundle this value belongs to; the
        // clicked entity arrives as parameter 0, matching the p0 attribute written on each link in
        // renderTemplate.
        final int usages = QueryOperations.getSize(new TreeKeepingEntityIterable(null, "EnumProjectCustomField", new QueryTree.LinkEqual("bundle", AssociationSemantics.getToOne(HtmlComponentUtil.getParameter(0, Entity.class), "parent"))));
        // a stored value of a bundle in use is only removed after the user confirms
        if (!(((TransientEntity)HtmlComponentUtil.getParameter(0, Entity.class)).isNew()) && usages > 0) {
          // Instead of deleting, sends a script back to the browser; after the user confirms, it
          // calls the methodCall_deleteEnumValue event, whose handler below performs the deletion
          // in a second request.
          addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            public void invoke(TBuilderContext builderContext) {
              builderContext.appendIndent();
              builderContext.appendIndent();
              builderContext.append("if (window.confirm(\"Existing values will be cleared. Are you sure?\")) ");
              builderContext.append("{");
              builderContext.appendNewLine();
              builderContext.increaseIndent();
              builderContext.appendIndent();
              builderContext.append("Webr.Event.callMethod(");
              builderContext.append("\"");
              // The event path and the entity string are both escaped with stringLiteral because
              // they are placed inside double-quoted JavaScript strings.
              builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getEventPath("methodCall_deleteEnumValue")));
              builderContext.append("\"");
              builderContext.append(", {__param__value: ");
              builderContext.append("\"");
              // The entity is sent as text produced by the typeConvertManager bean and comes back
              // as an Entity through getEventParameter("__param__value", Entity.class) in the
              // deleteEnumValue handler.
              builderContext.append(BaseHtmlStringUtil.stringLiteral(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(HtmlComponentUtil.getParameter(0, Entity.class))));
              builderContext.append("\"");
              builderContext.append("}");
              builderContext.append(");");
              builderContext.appendNewLine();
              builderContext.decreaseIndent();
              builderContext.appendIndent();
              builderContext.append("}");
              builderContext.appendNewLine();
              builderContext.appendNewLine();
              builderContext.appendNewLine();
            }
          }, false, EnumValuesPanel_HtmlTemplateComponent.this)));
        } else {
          // Values that are still new, and values of a bundle that no project field uses, are
          // deleted at once without asking.
          deleteEnumValue(HtmlComponentUtil.getParameter(0, Entity.class));
        }
      }
    }));
    addEventHandler(new TemplateEventHandler(((Widget)getWidget("up")).getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Position of the clicked value in the current ordinal-sorted list; the up link is not
        // rendered for the first row, so here the index is normally at least 1.
        int index = QueryOperations.indexOf(((List<Entity>)getTemplateVariables().get("values")), HtmlComponentUtil.getParameter(0, Entity.class));
        // The neighbour is the first element left after skipping index - 1 entries; for example,
        // clicking up on the row at index 2 skips one entry and swaps ordinals with the entity at
        // index 1.
        swapEnumValue(HtmlComponentUtil.getParameter(0, Entity.class), QueryOperations.getFirst(QueryOperations.skip(((List<Entity>)getTemplateVariables().get("values")), index - 1)));
        // The refresh re-renders the panel, and doBeforeRender then sorts by the swapped ordinals,
        // so the two rows appear in their new order.
        Widget.addCommandResponseSafe(EnumValuesPanel_HtmlTemplateComponent.this, HtmlTemplate.refresh(EnumValuesPanel_HtmlTemplateComponent.this));
      }
    }));
    addEventHandler(new TemplateEventHandler(((Widget)getWidget("down")).getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        int index = QueryOperations.indexOf(((List<Entity>)getTemplateVariables().get("values")), HtmlComponentUtil.getParameter(0, Entity.class));
        // Mirror of the up case using index + 1; the down link is omitted for the last row, so a
        // following entry is expected here.
        swapEnumValue(HtmlComponentUtil.getParameter(0, Entity.class), QueryOperations.getFirst(QueryOperations.skip(((List<Entity>)getTemplateVariables().get("values")), index + 1)));
        Widget.addCommandResponseSafe(EnumValuesPanel_HtmlTemplateComponent.this, HtmlTemplate.refresh(EnumValuesPanel_HtmlTemplateComponent.this));
      }
    }));
    // Named method call that swaps two entities given as __param__first and __param__second;
    // swapEnumValue does nothing if either one is not in the current list.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_swapEnumValue")) {
      public void handle() {
        swapEnumValue(ControllerOperations.<Entity>getEventParameter("__param__first", Entity.class), ControllerOperations.<Entity>getEventParameter("__param__second", Entity.class));
      }
    });
    // Target of the confirmation script built by the remove handler; the entity is decoded from
    // __param__value.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_deleteEnumValue")) {
      public void handle() {
        deleteEnumValue(ControllerOperations.<Entity>getEventParameter("__param__value", Entity.class));
      }
    });
  }

  /**
   * The executor stored here is the one swapEnumValue and deleteEnumValue use to join a running
   * store session or open a new one.
   */
  protected void createExecutor() {
    executor = new InheritTransactionExecutor();
  }

  /**
   * Runs before each render and replaces "values" with a list sorted by the ordinal property, so
   * ordinal changes made by swapEnumValue show up as a new row order.
   */
  protected void doBeforeRender(TBuilderContext builderContext) {
    getTemplateVariables().put("values", Sequence.fromIterable(SortOperations.sort("EnumField", "ordinal", ((List<Entity>)getTemplateVariables().get("values")), SortOperations.toComparator(new ISelector<Entity, Comparable>() {
      public Comparable select(Entity it) {
        return (Integer)PrimitiveAssociationSemantics.get(it, "ordinal", Integer.class, null);
      }
    }), true)).toListSequence());
  }

  /**
   * On entering the component, builds "values" from the children link of the bundle template
   * parameter, ordered by the link's stored element order, as a list that deleteEnumValue can
   * later remove entries from.
   */
  protected void onEnter() {
    getTemplateVariables().put("values", Sequence.fromIterable(SortOperations.sort("EnumField", "_int_element_order_EnumFieldsBundle_children", new StaticTypedIterableDecorator("EnumField", AssociationSemantics.getToMany(((Entity)getTemplateParameters().get("bundle")), "children")), SortOperations.toComparator(new ISelector<Entity, Comparable>() {
      public Comparable select(Entity it) {
        return (Integer)PrimitiveAssociationSemantics.get(it, "_int_element_order_EnumFieldsBundle_children", Integer.class, null);
      }
    }), true)).toListSequence());
  }

  /**
   * Emits the panel markup; every row comes from the same "values" list, so row order is whatever
   * doBeforeRender left there.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enumValues")});
    // The same id is recorded as the refresh element id and checked into the outer div's id
    // attribute below.
    setRefreshElementId(id);
    // When tryRenderHidden reports that it handled the output, nothing else is written.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("enumValues"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enumValues"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(" style=\"padding-left: 0\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // One customFieldValue block is written per value; with an empty list, only the two wrapper
    // divs are written.
    for(Entity child : ((List<Entity>)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("values"))) {
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" class=\"customFieldValue\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<table>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<tr>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<td class=\"label\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<label");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("enumValueLabel"));
      builderContext.append("\"");
      builderContext.append(" p0=\"");
      // Every control in a row gets the same p0 entity string, and checkId with the child as an
      // extra key keeps element ids distinct across rows.
      builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(child)));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enumValueLabel"), child)));
      builderContext.append("\"");
      builderContext.append(" for=\"");
      // The for attribute points at the row's text input, built from the enumValue name plus the
      // child.
      builderContext.append(ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enumValue"), child}));
      builderContext.append("\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("Value ");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      // The number shown is the stored ordinal plus one, so ordinal 0 renders as "Value 1".
      builderContext.append(HtmlStringUtil.html(Integer.valueOf(((Integer)PrimitiveAssociationSemantics.get(child, "ordinal", Integer.class, null)) + 1)));
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</label>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<td>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<input");
      builderContext.append(" name=\"");
      // The input name combines the enumValue name with the child, so each row submits under its
      // own parameter name.
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enumValue"), new Object[]{child})));
      builderContext.append("\"");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("enumValue"));
      builderContext.append("\"");
      builderContext.append(" p0=\"");
      builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(child)));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enumValue"), child)));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-input\"");
      builderContext.append(" type=\"text\" value=\"");
      // Shows the current value property, and registerInputValue records a BoundValue under the
      // row's input name so the submitted text can later be written back through the populator.
      builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create((String)PrimitiveAssociationSemantics.get(child, "value", String.class, null), new ValuePopulator() {
        public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
          BoundValue<String> __bv = _bv;
          // Writes the submitted string into this row's value property, then records a field
          // binding for that entity id and property.
          PrimitiveAssociationSemantics.set(child, "value", __bv.getParameterValue(String.class), String.class);
          __bv.addFieldBinding(EntityFieldHandler.create(child.getId(), "value"));
        }
      }), ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enumValue"), new Object[]{child}), false)));
      builderContext.append("\"");
      builderContext.append("/>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<td>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      // The remove, up and down links use javascript:void(0) as their href; their clicks reach the
      // handlers registered in initEventHandlers under each widget's click event name.
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("remove"));
      builderContext.append("\"");
      builderContext.append(" p0=\"");
      builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(child)));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("remove"), child)));
      builderContext.append("\"");
      builderContext.append(" class=\"delete\"");
      builderContext.append(" href=\"javascript:void(0)\"");
      builderContext.append(">");
      builderContext.append("&nbsp;");
      builderContext.append("</a>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</td>");
      builderContext.appendNewLine();
      // no "up" link for the first value
      if (!(EntityOperations.equals(child, QueryOperations.getFirst((List<Entity>)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("values"))))) {
        builderContext.appendIndent();
        builderContext.append("<td>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("up"));
        builderContext.append("\"");
        builderContext.append(" p0=\"");
        builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(child)));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("up"), child)));
        builderContext.append("\"");
        builderContext.append(" class=\"jt-sort-up\"");
        builderContext.append(" href=\"javascript:void(0)\"");
        builderContext.append(">");
        builderContext.append("&nbsp;");
        builderContext.append("</a>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</td>");
        builderContext.appendNewLine();
      }
      // no "down" link for the last value
      if (!(EntityOperations.equals(child, QueryOperations.getLast((List<Entity>)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("values"))))) {
        builderContext.appendIndent();
        builderContext.append("<td>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("down"));
        builderContext.append("\"");
        builderContext.append(" p0=\"");
        builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(child)));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("down"), child)));
        builderContext.append("\"");
        builderContext.append(" class=\"jt-sort-down\"");
        builderContext.append(" href=\"javascript:void(0)\"");
        builderContext.append(">");
        builderContext.append("&nbsp;");
        builderContext.append("</a>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</td>");
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</tr>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</table>");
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
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters populateParameters) {
  }

  /**
   * Exchanges the ordinal properties of two listed values; the "values" list itself is not
   * reordered here, because that happens at the next render.
   */
  public void swapEnumValue(Entity first, Entity second) {
    // If either argument is missing or not in "values", the call ends with no change.
    if (!(isListedValue(first)) || !(isListedValue(second))) {
      return;
    }
    // Same session handling as deleteEnumValue: useExec records whether this call owns the session
    // and must therefore start it, report errors through the executor and close it.
    ITransactionExecutor exec = this.executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    // join the running session if it belongs to this executor, otherwise open a new one
    if (tran == null || tran != exec.getSession()) {
      tran = exec.prolog();
      useExec = true;
    } else {
      useExec = false;
    }
    try {
      if (useExec) {
        exec.start();
      }
      // Three-step swap through temp; for example, ordinals 1 and 2 become 2 and 1.
      int temp = (Integer)PrimitiveAssociationSemantics.get(first, "ordinal", Integer.class, null);
      PrimitiveAssociationSemantics.set(first, "ordinal", (Integer)PrimitiveAssociationSemantics.get(second, "ordinal", Integer.class, null), Integer.class);
      PrimitiveAssociationSemantics.set(second, "ordinal", Integer.valueOf(temp), Integer.class);
    } catch (Throwable ex) {
      // In an owned session, the executor handles the error and DoNothingException is thrown in
      // place of the original exception.
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else {
        // In a joined session, the error goes back to the caller: runtime exceptions are rethrown
        // unchanged and others are wrapped in RuntimeException.
        if (ex instanceof RuntimeException) {
          throw (RuntimeException)ex;
        }
        throw new RuntimeException(ex);
      }
    } finally {
      // epilog runs only for a session opened by prolog above.
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Removes a value from the working list and from the store, then queues a refresh of the panel,
   * all inside the executor's session.
   */
  public void deleteEnumValue(Entity value) {
    if (!(isListedValue(value))) {
      return;
    }
    ITransactionExecutor exec = this.executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    // join the running session if it belongs to this executor, otherwise open a new one
    if (tran == null || tran != exec.getSession()) {
      tran = exec.prolog();
      useExec = true;
    } else {
      useExec = false;
    }
    try {
      if (useExec) {
        exec.start();
      }
      // Removing the entry from "values" first keeps the following refresh from rendering a row
      // for the deleted entity.
      ListSequence.fromList(((List<Entity>)getTemplateVariables().get("values"))).removeElement(value);
      EntityOperations.remove(value);
      // The refresh is queued inside the try block, so if the removal throws, no refresh response
      // is added.
      Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException)ex;
        }
        throw new RuntimeException(ex);
      }
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Membership test against "values" using EntityOperations.equals rather than ==; a null value or
   * an absent list gives false, which makes the swap and delete entry points ignore entities that
   * are not in the list.
   */
  private boolean isListedValue(Entity value) {
    List<Entity> values = (List<Entity>)getTemplateVariables().get("values");
    if (value == null || values == null) {
      return false;
    }
    for (Entity it : values) {
      if (EntityOperations.equals(it, value)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Factory used during rendering: inside a parent, it reuses the child component the builder
   * context returns for this template name, if there is one, so that component's template
   * variables such as "values" carry over; otherwise it creates a new component.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent templateComponent;
    if (currentTemplateComponent != null) {
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent == null) {
        templateComponent = new EnumValuesPanel_HtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    } else {
      // With no current component, a top-level panel is created under the default template name.
      templateComponent = new EnumValuesPanel_HtmlTemplateComponent();
    }
    // Parameters are set on both new and reused components, so a reused panel sees the current
    // bundle parameter.
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }
}
