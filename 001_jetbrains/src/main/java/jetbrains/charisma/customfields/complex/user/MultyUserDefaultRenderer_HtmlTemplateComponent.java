/*
 * Renders the default users of a multi-user project custom field and, in editable mode, lets them
 * be changed through a combobox. onEnter sets a default for the editable flag and resolves the
 * field entity from the projectCF parameter. renderTemplate, getDefaultValuesPresentation and
 * getvalueSelectorData all read that entity, so onEnter has to run first. renderTemplate emits a
 * link showing the current defaults and, when editable, registers a bound input whose populator
 * rewrites the stored defaults on submit. The combobox loads its options on demand: its Load event
 * calls getvalueSelectorData, and the resulting JavaScript goes back to the client as an eval
 * response.
 */
package jetbrains.charisma.customfields.complex.user;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.persistence.user.UserImpl;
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

public class MultyUserDefaultRenderer_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Project custom field resolved in onEnter as a UserProjectCustomField; it is null until onEnter
   * runs, and every defaultUsers or bundle lookup in this class goes through it.
   */
  private Entity userField = null;

  public MultyUserDefaultRenderer_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public MultyUserDefaultRenderer_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public MultyUserDefaultRenderer_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public MultyUserDefaultRenderer_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Uses the fixed template name MultyUserDefaultRenderer with no controller or parent; the
   * no-argument constructor below does the same without a parameter map.
   */
  public MultyUserDefaultRenderer_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "MultyUserDefaultRenderer", templateParameters);
  }

  public MultyUserDefaultRenderer_HtmlTemplateComponent() {
    super(null, null, "MultyUserDefaultRenderer");
  }

  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(getWidget("valueSelector").getEventName("change"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
      }
    }));

    // Answers the combobox's Load request: reads the prefix and skip event parameters, builds the
    // option-list script and hands it back for the client to evaluate.
    addEventHandler(new TemplateEventHandler(getWidget("valueSelector").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        final String data = getvalueSelectorData((String) ControllerOperations.getEventParameter("prefix", String.class), (Integer) ControllerOperations.getEventParameter("skip", Integer.class));
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(data));
      }
    }));
  }

  protected void onEnter() {
    // Stores false for a missing editable parameter so the (Boolean) casts in renderTemplate never
    // unbox null, which would throw a NullPointerException.
    if (getTemplateParameters().get("editable") == null) {
      getTemplateParameters().put("editable", false);
    }
    // DnqUtils.cast views projectCF as a UserProjectCustomField; the later defaultUsers,
    // nullValueText and bundle lookups rely on that type.
    userField = DnqUtils.<Entity>cast(((Entity) getTemplateParameters().get("projectCF")), "UserProjectCustomField");
  }

  /**
   * Both branches write the same link markup; the editable one only wraps it in a regCC div whose
   * onclick calls regMBC2. The link text is the HTML-escaped default-values presentation, and the
   * id passes through checkId on the link's full labeled input name.
   */
  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    builderContext.appendIndent();
    if (((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("editable")) == true) {
      builderContext.append("<div class=\"regCC\" onclick=\"");
      builderContext.appendIndent();
      builderContext.appendIndent();
      builderContext.append("return regMBC2(this, event);");
      builderContext.appendNewLine();
      builderContext.appendNewLine();
      builderContext.append("\"><a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("link"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("link")})));
      builderContext.append("\"");
      builderContext.append(" href=\"javascript:void(0)\">");
      builderContext.append(HtmlStringUtil.html(((MultyUserDefaultRenderer_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getDefaultValuesPresentation()));
      builderContext.append("</a></div>");
    } else {
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("link"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("link")})));
      builderContext.append("\"");
      builderContext.append(" href=\"javascript:void(0)\">");
      builderContext.append(HtmlStringUtil.html(((MultyUserDefaultRenderer_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getDefaultValuesPresentation()));
      builderContext.append("</a>");
    }
    // The bound input and the combobox container are emitted only when editable, so read-only
    // rendering registers no input value here.
    if (((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("editable")) == true) {
      // Registers the current defaults, sorted by each user's element order, under the
      // valueSelector input name as a POST parameter; the returned value is what gets written into
      // _valueId below.
      final Iterable<Entity> value = (Iterable<Entity>) builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(QueryOperations.query(AssociationSemantics.getToMany(userField, "defaultUsers"), "User", new SortByProperty(null, "_int_element_order_UserProjectCustomField_defaultUsers", true)), new ValuePopulator() {
        public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
          // The submission counts as unchanged only when the disjunction between submitted and
          // stored users, taken each way, is empty; then the association and its order counters
          // are left as they are.
          final BoundValue<Iterable<Entity>> __bv = ((BoundValue<Iterable<Entity>>) _bv);
          // replace the stored default users only when the submitted selection differs
          if (!((QueryOperations.isEmpty(Sequence.<Entity>fromIterable(((Iterable<Entity>) __bv.getParameterValues(Entity.class))).disjunction(Sequence.<Entity>fromIterable(QueryOperations.query(AssociationSemantics.getToMany(userField, "defaultUsers"), "User", new SortByProperty(null, "_int_element_order_UserProjectCustomField_defaultUsers", true)))))) && QueryOperations.isEmpty(Sequence.<Entity>fromIterable(QueryOperations.query(AssociationSemantics.getToMany(userField, "defaultUsers"), "User", new SortByProperty(null, "_int_element_order_UserProjectCustomField_defaultUsers", true))).disjunction(Sequence.<Entity>fromIterable(((Iterable<Entity>) __bv.getParameterValues(Entity.class))))))) {
            // Clears every default user and resets the association order counter to 0, so
            // numbering restarts for the new selection.
            new _FunctionTypes._return_P0_E0<Comparable>() {
              public Comparable invoke() {
                DirectedAssociationSemantics.clearToMany(userField, "defaultUsers");
                return PrimitiveAssociationSemantics.set(userField, "_int_association_order_UserProjectCustomField_defaultUsers", 0, Integer.class);
              }
            }.invoke();

            // Adds the submitted users in submission order. Each add raises the counter by 256 and
            // stores the value returned by setting the counter as that user's element order. For
            // example, three users get 256, 512 and 768, which is the order the sorted queries
            // return.
            Sequence.<Entity>fromIterable(((Iterable<Entity>) __bv.getParameterValues(Entity.class))).visitAll(new IVisitor<Entity>() {
              public void visit(final Entity __addallit__) {
                new _FunctionTypes._return_P0_E0<Comparable>() {
                  public Comparable invoke() {
                    final Entity addend = __addallit__;
                    DirectedAssociationSemantics.createToMany(userField, "defaultUsers", addend);
                    return PrimitiveAssociationSemantics.set(addend, "_int_element_order_UserProjectCustomField_defaultUsers", PrimitiveAssociationSemantics.set(userField, "_int_association_order_UserProjectCustomField_defaultUsers", ((Integer) PrimitiveAssociationSemantics.get(userField, "_int_association_order_UserProjectCustomField_defaultUsers", Integer.class, null)) + 256, Integer.class), Integer.class);
                  }
                }.invoke();
              }
            });
          }
          __bv.addFieldBinding(null);
        }
      }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("valueSelector"), true), true);
      // The container carries the combobox and bind classes and the registered value as _valueId,
      // converted by TypeConverterUtil and HTML-escaped; its options arrive later through the Load
      // event.
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("valueSelector"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("valueSelector")})));
      builderContext.append("\"");
      builderContext.append(" class=\"combobox bind\" _valueId=\"");
      builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value)));
      builderContext.append("\"></div>");
      builderContext.appendNewLine();
    }
    builderContext.appendNewLine();
  }

  /**
   * Returns the field's nullValueText when there are no defaults. Otherwise it returns each
   * default user's visible name with login, in element order, joined by ", ", so two users give
   * "first, second" with no trailing separator.
   */
  public String getDefaultValuesPresentation() {
    if (QueryOperations.isEmpty(QueryOperations.query(AssociationSemantics.getToMany(userField, "defaultUsers"), "User", new SortByProperty(null, "_int_element_order_UserProjectCustomField_defaultUsers", true)))) {
      return (String) PrimitiveAssociationSemantics.get(userField, "nullValueText", String.class, null);
    }
    return IterableUtils.join(Sequence.<Entity>fromIterable(QueryOperations.query(AssociationSemantics.getToMany(userField, "defaultUsers"), "User", new SortByProperty(null, "_int_element_order_UserProjectCustomField_defaultUsers", true))).<String>select(new ISelector<Entity, String>() {
      public String select(final Entity it) {
        return ((UserImpl) DnqUtils.getPersistentClassInstance(it, "User")).getVisibleNameWithLogin(it);
      }
    }), ", ");
  }

  /**
   * Builds the script cr.findGlobal("<widget id>", []).update([...]); that fills the combobox
   * options on the client. The body runs through ContentBuilder.toString with this component
   * passed in, so getCurrentTemplateComponent inside it refers here.
   */
  public String getvalueSelectorData(final String prefix, final Integer skip) {
    final String data = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(final TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.appendIndent();
        builderContext.append("cr.findGlobal(\"");
        builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "valueSelector"))));
        builderContext.append("\", []).update([");
        // first keeps a comma from being written before the first entry; an empty user list yields
        // update([]);.
        boolean first = true;
        // Registers the same bound input with the same populator as renderTemplate, and uses its
        // value as the set of users to mark checked.
        final Iterable<Entity> checkedItems = InputUtil.toSequence(((Iterable<Entity>) builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(QueryOperations.query(AssociationSemantics.getToMany(userField, "defaultUsers"), "User", new SortByProperty(null, "_int_element_order_UserProjectCustomField_defaultUsers", true)), new ValuePopulator() {
          public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
            final BoundValue<Iterable<Entity>> __bv = ((BoundValue<Iterable<Entity>>) _bv);
            // replace the stored default users only when the submitted selection differs
            if (!((QueryOperations.isEmpty(Sequence.<Entity>fromIterable(((Iterable<Entity>) __bv.getParameterValues(Entity.class))).disjunction(Sequence.<Entity>fromIterable(QueryOperations.query(AssociationSemantics.getToMany(userField, "defaultUsers"), "User", new SortByProperty(null, "_int_element_order_UserProjectCustomField_defaultUsers", true)))))) && QueryOperations.isEmpty(Sequence.<Entity>fromIterable(QueryOperations.query(AssociationSemantics.getToMany(userField, "defaultUsers"), "User", new SortByProperty(null, "_int_element_order_UserProjectCustomField_defaultUsers", true))).disjunction(Sequence.<Entity>fromIterable(((Iterable<Entity>) __bv.getParameterValues(Entity.class))))))) {
              new _FunctionTypes._return_P0_E0<Comparable>() {
                public Comparable invoke() {
                  DirectedAssociationSemantics.clearToMany(userField, "defaultUsers");
                  return PrimitiveAssociationSemantics.set(userField, "_int_association_order_UserProjectCustomField_defaultUsers", 0, Integer.class);
                }
              }.invoke();

              Sequence.<Entity>fromIterable(((Iterable<Entity>) __bv.getParameterValues(Entity.class))).visitAll(new IVisitor<Entity>() {
                public void visit(final Entity __addallit__) {
                  new _FunctionTypes._return_P0_E0<Comparable>() {
                    public Comparable invoke() {
                      final Entity addend = __addallit__;
                      DirectedAssociationSemantics.createToMany(userField, "defaultUsers", addend);
                      return PrimitiveAssociationSemantics.set(addend, "_int_element_order_UserProjectCustomField_defaultUsers", PrimitiveAssociationSemantics.set(userField, "_int_association_order_UserProjectCustomField_defaultUsers", ((Integer) PrimitiveAssociationSemantics.get(userField, "_int_association_order_UserProjectCustomField_defaultUsers", Integer.class, null)) + 256, Integer.class), Integer.class);
                    }
                  }.invoke();
                }
              });
            }
            __bv.addFieldBinding(null);
          }
        }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("valueSelector"), true), true)));
        // Option text uses the same visible-name-with-login format as
        // getDefaultValuesPresentation.
        final _FunctionTypes._return_P1_E0<? extends String, ? super Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
          public String invoke(final Entity user) {
            return ((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).getVisibleNameWithLogin(user);
          }
        };
        // Options are the users of the field's bundle after UserImpl.filterBanned with false. Each
        // becomes one object such as {checked: true, text: "...", id: "..."} for a user who is
        // already a default.
        for (final Entity r : Sequence.<Entity>fromIterable(UserImpl.filterBanned(((UsersBundleImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(userField, "bundle"), "UsersBundle")).getUsers(AssociationSemantics.getToOne(userField, "bundle")), false))) {
          final String v = renderer.invoke(r);
          if (!(first)) {
            builderContext.append(",");
          } else {
            first = false;
          }
          builderContext.append("{checked: ");
          // checked is true only when the user is among the registered defaults.
          builderContext.append(Boolean.toString(QueryOperations.contains(checkedItems, r)));
          builderContext.append(", text: \"");
          builderContext.append(JsStringUtil.stringLiteral(v));
          builderContext.append("\", id: \"");
          // The id is the entity's string form from the typeConvertManager bean, escaped as a
          // JavaScript string literal.
          builderContext.append(JsStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(r)));
          builderContext.append("\"}");
        }
        builderContext.append("]);");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
      }
    }, false, this);
    return data;
  }
}
