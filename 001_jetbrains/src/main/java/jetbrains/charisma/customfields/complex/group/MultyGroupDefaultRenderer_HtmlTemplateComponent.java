/*
 * Renders the default values of a group-type project custom field and, when editable, lets the
 * user change them through a combobox. onEnter fixes the editable flag and casts the projectCF
 * parameter into groupField. renderTemplate, getDefaultValuesPresentation and getvalueSelectorData
 * all read groupField, so onEnter must run before them. renderTemplate writes a link showing the
 * comma-joined group names and, if editable, registers a bound input whose populator rewrites the
 * stored defaults on submit. The combobox is filled by a Load event, whose handler returns
 * JavaScript from getvalueSelectorData listing every user group with a checked flag.
 */
package jetbrains.charisma.customfields.complex.group;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IterableUtils;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.htmlComponent.runtime.TypeConverterUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.BoundValue;
import jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider;
import jetbrains.mps.webr.runtime.templateComponent.InputUtil;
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

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Template component known by the template name MultyGroupDefaultRenderer. The constructors only
 * choose which of controller, parent, name and parameters to pass up, with null for any not given.
 */
public class MultyGroupDefaultRenderer_HtmlTemplateComponent extends TemplateComponent {

  
  public MultyGroupDefaultRenderer_HtmlTemplateComponent(jetbrains.mps.webr.runtime.templateComponent.TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }
  
  public MultyGroupDefaultRenderer_HtmlTemplateComponent(jetbrains.mps.webr.runtime.templateComponent.TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }
  
  public MultyGroupDefaultRenderer_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }
  
  public MultyGroupDefaultRenderer_HtmlTemplateComponent(TemplateActionController templateActionController, jetbrains.mps.webr.runtime.templateComponent.TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }
  
  public MultyGroupDefaultRenderer_HtmlTemplateComponent(java.util.Map<String, Object> templateParameters) {
    super(null, null, "MultyGroupDefaultRenderer", templateParameters);
  }
  
  public MultyGroupDefaultRenderer_HtmlTemplateComponent() {
    super(null, null, "MultyGroupDefaultRenderer");
  }
  
  @Override
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(this.getWidget("valueSelector").getEventName("change"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
      }
    }));
    // On Load the combobox asks for its items. The prefix and skip event parameters are read and
    // handed to getvalueSelectorData, and the JavaScript it builds is sent back as an eval
    // response.
    addEventHandler(new TemplateEventHandler(this.getWidget("valueSelector").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        String prefix = (String) ControllerOperations.getEventParameter("prefix", String.class);
        Integer skip = (Integer) ControllerOperations.getEventParameter("skip", Integer.class);
        String data = getvalueSelectorData(prefix, skip);
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(data));
      }
    }));
  }
  
  /**
   * The project custom field seen as a GroupProjectCustomField. It is set in onEnter and read by
   * rendering and by the populators when posted values are bound back.
   */
  private Entity groupField;
  
  @Override
  protected void onEnter() {
    // renderTemplate casts editable to Boolean and unboxes it, so a missing flag is turned into
    // false here rather than failing there.
    if (getTemplateParameters().get("editable") == null) {
      getTemplateParameters().put("editable", false);
    }
    this.groupField = DnqUtils.<Entity>cast(((Entity)getTemplateParameters().get("projectCF")), "GroupProjectCustomField");
  }
  
  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    builderContext.appendIndent();
    // Editable mode wraps the link in a div whose click handler calls regMBC2, while read-only
    // mode emits the bare link. Both escape the presentation text with HtmlStringUtil.html.
    if ((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("editable")) {
      builderContext.append("<div class=\"regCC\" onclick=\"");
      builderContext.appendIndent();
      builderContext.appendIndent();
      builderContext.append("return regMBC2(this, event);");
      builderContext.appendNewLine();
      builderContext.appendNewLine();
      builderContext.append("\"><a");
      builderContext.append(" href=\"javascript:void(0)\">");
      builderContext.append(HtmlStringUtil.html(((MultyGroupDefaultRenderer_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getDefaultValuesPresentation()));
      builderContext.append("</a></div>");
    } else {
      builderContext.append("<a");
      builderContext.append(" href=\"javascript:void(0)\">");
      builderContext.append(HtmlStringUtil.html(((MultyGroupDefaultRenderer_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getDefaultValuesPresentation()));
      builderContext.append("</a>");
    }
    // Only editable fields get an input. The current defaults, sorted by each group's element
    // order, are registered as the bound value under the valueSelector input name, and the
    // populator below runs when that input is posted.
    if ((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("editable")) {
      Iterable<Entity> value = (Iterable<Entity>) builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(QueryOperations.<Entity>query(AssociationSemantics.getToMany(this.groupField, "defaultValues"), "UserGroup", new SortByProperty(null, "_int_element_order_GroupProjectCustomField_defaultValues", true)), new ValuePopulator() {
        public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
          BoundValue<Iterable<Entity>> typedValue = boundValue;
          // Rewrites the defaults only when the posted groups and the stored groups differ,
          // comparing them both ways. An unchanged selection leaves the association and its order
          // counter untouched.
          if (!QueryOperations.isEmpty(Sequence.fromIterable((Iterable<Entity>) typedValue.getParameterValues(Entity.class)).disjunction(Sequence.fromIterable(QueryOperations.<Entity>query(AssociationSemantics.getToMany(groupField, "defaultValues"), "UserGroup", new SortByProperty(null, "_int_element_order_GroupProjectCustomField_defaultValues", true)))))
           || !QueryOperations.isEmpty(Sequence.fromIterable(QueryOperations.<Entity>query(AssociationSemantics.getToMany(groupField, "defaultValues"), "UserGroup", new SortByProperty(null, "_int_element_order_GroupProjectCustomField_defaultValues", true))).disjunction(Sequence.fromIterable((Iterable<Entity>) typedValue.getParameterValues(Entity.class))))) {
            // Clearing the association and resetting the order counter to 0 must come before the
            // re-adding loop, so the new list starts from an empty set and fresh order values.
            new _FunctionTypes._return_P0_E0<Comparable>() {
              public Comparable invoke() {
                DirectedAssociationSemantics.clearToMany(groupField, "defaultValues");
                return PrimitiveAssociationSemantics.set(groupField, "_int_association_order_GroupProjectCustomField_defaultValues", 0, Integer.class);
              }
            }.invoke();
            // Each posted group is added in posted order. The field's counter is raised by 256
            // each time, reaching 256 for the first group and 512 for the second after the reset.
            // The value returned by that set is stored as the group's element order, the property
            // every defaultValues query here sorts by.
            Sequence.fromIterable((Iterable<Entity>) typedValue.getParameterValues(Entity.class)).visitAll(new IVisitor<Entity>() {
              public void visit(final Entity element) {
                new _FunctionTypes._return_P0_E0<Comparable>() {
                  public Comparable invoke() {
                    DirectedAssociationSemantics.createToMany(groupField, "defaultValues", element);
                    return PrimitiveAssociationSemantics.set(element, "_int_element_order_GroupProjectCustomField_defaultValues", PrimitiveAssociationSemantics.set(groupField, "_int_association_order_GroupProjectCustomField_defaultValues", (((Integer)PrimitiveAssociationSemantics.get(groupField, "_int_association_order_GroupProjectCustomField_defaultValues", Integer.class, null)) + 256), Integer.class), Integer.class);
                  }
                }.invoke();
              }
            });
          }
          typedValue.addFieldBinding(null);
        }
      }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("valueSelector"), true), true);
      // The combobox is written as an empty div. cn carries the widget's ref path, template
      // parameters are copied as attributes, and _valueId holds the bound value converted to text.
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("valueSelector"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("valueSelector"))));
      builderContext.append("\"");
      builderContext.append(" class=\"combobox bind\" _valueId=\"");
      builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value)));
      builderContext.append("\"></div>");
      builderContext.appendNewLine();
    }
    builderContext.appendNewLine();
  }
  
  /**
   * Returns the text shown in the link. With no defaults it is the field's nullValueText;
   * otherwise it is the group names in element order joined by comma and space, so Developers and
   * Testers give "Developers, Testers". A group with no name property shows the localized
   * all-users group name, which is the default passed to get.
   */
  public String getDefaultValuesPresentation() {
    if (QueryOperations.isEmpty(QueryOperations.<Entity>query(AssociationSemantics.getToMany(groupField, "defaultValues"), "UserGroup", new SortByProperty(null, "_int_element_order_GroupProjectCustomField_defaultValues", true)))) {
      return ((String)PrimitiveAssociationSemantics.get(groupField, "nullValueText", String.class, null));
    } else {
      return IterableUtils.<String>join(Sequence.fromIterable(QueryOperations.<Entity>query(AssociationSemantics.getToMany(groupField, "defaultValues"), "UserGroup", new SortByProperty(null, "_int_element_order_GroupProjectCustomField_defaultValues", true))).select(new ISelector<Entity, String>() {
        public String select(Entity it) {
          return (String)PrimitiveAssociationSemantics.get(it, "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale());
        }
      }), ", ");
    }
  }
  
  /**
   * Builds a JavaScript statement of the form cr.findGlobal("<widget id>", []).update([...]); with
   * one object per user group, each carrying checked, text and id. The body finds the widget and
   * the input name through the builder's current template component, and this component is passed
   * to ContentBuilder.
   */
  public String getvalueSelectorData(String prefix, final Integer skip) {
    String data = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.appendIndent();
        builderContext.append("cr.findGlobal(\"");
        builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "valueSelector"))));
        builderContext.append("\", []).update([");
        {
          boolean first = true;
          // The stored defaults are registered again as a bound input, with the same populator as
          // in renderTemplate, so a later post rewrites them the same way. The returned sequence
          // gives the groups to mark checked.
          final Iterable<Entity> checkedItems = InputUtil.toSequence((Iterable<Entity>) builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(QueryOperations.<Entity>query(AssociationSemantics.getToMany(groupField, "defaultValues"), "UserGroup", new SortByProperty(null, "_int_element_order_GroupProjectCustomField_defaultValues", true)), new ValuePopulator() {
            public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
              BoundValue<Iterable<Entity>> typedValue = boundValue;
              if (!QueryOperations.isEmpty(Sequence.fromIterable((Iterable<Entity>) typedValue.getParameterValues(Entity.class)).disjunction(Sequence.fromIterable(QueryOperations.<Entity>query(AssociationSemantics.getToMany(groupField, "defaultValues"), "UserGroup", new SortByProperty(null, "_int_element_order_GroupProjectCustomField_defaultValues", true)))))
               || !QueryOperations.isEmpty(Sequence.fromIterable(QueryOperations.<Entity>query(AssociationSemantics.getToMany(groupField, "defaultValues"), "UserGroup", new SortByProperty(null, "_int_element_order_GroupProjectCustomField_defaultValues", true))).disjunction(Sequence.fromIterable((Iterable<Entity>) typedValue.getParameterValues(Entity.class))))) {
                new _FunctionTypes._return_P0_E0<Comparable>() {
                  public Comparable invoke() {
                    DirectedAssociationSemantics.clearToMany(groupField, "defaultValues");
                    return PrimitiveAssociationSemantics.set(groupField, "_int_association_order_GroupProjectCustomField_defaultValues", 0, Integer.class);
                  }
                }.invoke();
                Sequence.fromIterable((Iterable<Entity>) typedValue.getParameterValues(Entity.class)).visitAll(new IVisitor<Entity>() {
                  public void visit(final Entity element) {
                    new _FunctionTypes._return_P0_E0<Comparable>() {
                      public Comparable invoke() {
                        DirectedAssociationSemantics.createToMany(groupField, "defaultValues", element);
                        return PrimitiveAssociationSemantics.set(element, "_int_element_order_GroupProjectCustomField_defaultValues", PrimitiveAssociationSemantics.set(groupField, "_int_association_order_GroupProjectCustomField_defaultValues", (((Integer)PrimitiveAssociationSemantics.get(groupField, "_int_association_order_GroupProjectCustomField_defaultValues", Integer.class, null)) + 256), Integer.class), Integer.class);
                      }
                    }.invoke();
                  }
                });
              }
              typedValue.addFieldBinding(null);
            }
          }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("valueSelector"), true), true));
          // Label for each item: the group's name, or the localized all-users group name when the
          // name is absent.
          _FunctionTypes._return_P1_E0<? extends String, ? super Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
            public String invoke(Entity userGroup) {
              return (String)PrimitiveAssociationSemantics.get(userGroup, "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale());
            }
          };
          // Every UserGroup is listed, not only the defaults. The first flag puts a comma before
          // each object except the first. With groups A (unchecked) and B (checked) the output is
          // {checked: false, text: "A", id: "..."},{checked: true, text: "B", id: "..."}.
          for (Entity r : Sequence.fromIterable(QueryOperations.queryGetAll("UserGroup"))) {
            String v = renderer.invoke(r);
            if (!(first)) {
              builderContext.append(",");
            } else {
              first = false;
            }
            builderContext.append("{checked: ");
            builderContext.append(Boolean.toString(QueryOperations.contains(checkedItems, r)));
            builderContext.append(", text: \"");
            builderContext.append(JsStringUtil.stringLiteral(v));
            builderContext.append("\", id: \"");
            // The id is the entity converted to text by the typeConvertManager bean. Both text and
            // id are escaped as JavaScript string literals.
            builderContext.append(JsStringUtil.stringLiteral(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(r)));
            builderContext.append("\"}");
          }
        }
        builderContext.append("]);");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
      }
    }, false, this);
    return data;
  }
}
