/*
 * Shows and edits the default values of a bundle-based custom field that can hold several values.
 * onEnter reads the field entity from the "projectCF" parameter into bundleField, and every later
 * step uses it, so onEnter has to run before rendering or any event. renderTemplate shows a link
 * whose text is the default values joined with commas. When "editable" is true it also renders a
 * combobox, and a submitted selection replaces the field's stored defaults. The combobox fills
 * itself through its Load event, which getvalueSelectorData answers with JavaScript listing the
 * bundle's options; its change event rewrites the link text in the browser.
 */
package jetbrains.charisma.customfields.complex.common;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IterableUtils;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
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

public class MultyBundleDefaultRenderer_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Holds the "projectCF" entity cast to BundleProjectCustomField in onEnter. Its "defaultValues"
   * and "bundle" associations feed every query here, so it is null until onEnter has run.
   */
  private Entity bundleField;

  public MultyBundleDefaultRenderer_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public MultyBundleDefaultRenderer_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public MultyBundleDefaultRenderer_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public MultyBundleDefaultRenderer_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Uses the fixed template name "MultyBundleDefaultRenderer" when there is no parent or
   * controller; the no-argument form below does the same without parameters.
   */
  public MultyBundleDefaultRenderer_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "MultyBundleDefaultRenderer", templateParameters);
  }

  public MultyBundleDefaultRenderer_HtmlTemplateComponent() {
    super(null, null, "MultyBundleDefaultRenderer");
  }

  /**
   * Registers two server-side handlers on the "valueSelector" widget; each one answers with a
   * JavaScript snippet that the client evaluates.
   */
  protected void initEventHandlers() {
    // After a change, the script finds the "link" widget by its id and replaces its text with a
    // freshly computed presentation, so the label matches the stored defaults without a page
    // reload. The id and the text are both escaped as JavaScript string literals before they go
    // inside the quotes.
    addEventHandler(new TemplateEventHandler(getWidget("valueSelector").getEventName("change"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("$(cr.findGlobal(\"");
            builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "link"))));
            builderContext.append("\", [])).text(\"");
            builderContext.append(JsStringUtil.stringLiteral(MultyBundleDefaultRenderer_HtmlTemplateComponent.this.getDefaultValuesPresentation()));
            builderContext.append("\");");
            builderContext.appendNewLine();
            builderContext.appendNewLine();

          }
        }, false, MultyBundleDefaultRenderer_HtmlTemplateComponent.this)));

      }
    }));
    // The Load event's "prefix" and "skip" request parameters are passed to getvalueSelectorData,
    // and the returned script is sent back unchanged.
    addEventHandler(new TemplateEventHandler(getWidget("valueSelector").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        String data = MultyBundleDefaultRenderer_HtmlTemplateComponent.this.getvalueSelectorData((String) ControllerOperations.getEventParameter("prefix", String.class), (Integer) ControllerOperations.getEventParameter("skip", Integer.class));
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(data));

      }
    }));
  }

  protected void onEnter() {
    // A missing "editable" parameter becomes false, so the Boolean casts in renderTemplate do not
    // unbox null.
    if (getTemplateParameters().get("editable") == null) {
      getTemplateParameters().put("editable", false);
    }
    // DnqUtils.cast views the "projectCF" entity as a BundleProjectCustomField; the result is kept
    // in the field for the rest of this component's work.
    bundleField = DnqUtils.cast(((Entity) getTemplateParameters().get("projectCF")), "BundleProjectCustomField");
  }

  /**
   * Emits the link and, in editable mode, a clickable wrapper plus the bound combobox. The two
   * link branches differ only in the surrounding div, whose onclick calls regMBC2.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    builderContext.appendIndent();

    // Reads the parameter that onEnter made non-null.
    if ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("editable")) {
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
      builderContext.append(HtmlStringUtil.html(((MultyBundleDefaultRenderer_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getDefaultValuesPresentation()));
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
      builderContext.append(HtmlStringUtil.html(((MultyBundleDefaultRenderer_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getDefaultValuesPresentation()));
      builderContext.append("</a>");
    }

    // Only editable renders register the input, so the submit-time populator below exists only in
    // that mode.
    if ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("editable")) {
      // registerInputValue binds the current defaults, sorted by their element-order property, to
      // the POST parameter named after the "valueSelector" input. The populator runs when a
      // submission is processed, and the returned value is what the combobox carries in _valueId.
      Iterable<Entity> value = (Iterable<Entity>) builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(QueryOperations.query(AssociationSemantics.getToMany(bundleField, "defaultValues"), "Field", new SortByProperty(null, "_int_element_order_BundleProjectCustomField_defaultValues", true)), new ValuePopulator() {
        public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
          BoundValue<Iterable<Entity>> typedBoundValue = boundValue;
          // Compares the submitted entities with the stored defaults using disjunction in both
          // directions. When both results are empty, nothing is written and the stored order stays
          // as it is. Example: stored {A, B} and submitted {B, A} give empty results, so there is
          // no rewrite; submitted {A} leaves B in one result and triggers the rewrite.
          if (!(QueryOperations.isEmpty(Sequence.fromIterable((typedBoundValue.getParameterValues(Entity.class))).disjunction(Sequence.fromIterable(QueryOperations.query(AssociationSemantics.getToMany(bundleField, "defaultValues"), "Field", new SortByProperty(null, "_int_element_order_BundleProjectCustomField_defaultValues", true))))) && QueryOperations.isEmpty(Sequence.fromIterable(QueryOperations.query(AssociationSemantics.getToMany(bundleField, "defaultValues"), "Field", new SortByProperty(null, "_int_element_order_BundleProjectCustomField_defaultValues", true))).disjunction(Sequence.fromIterable((typedBoundValue.getParameterValues(Entity.class))))))) {
            new _FunctionTypes._return_P0_E0<Comparable>() {
              public Comparable invoke() {
                // Drops all current defaults and resets the association-order counter to 0, so the
                // re-added values are numbered from scratch.
                DirectedAssociationSemantics.clearToMany(bundleField, "defaultValues");
                return PrimitiveAssociationSemantics.set(bundleField, "_int_association_order_BundleProjectCustomField_defaultValues", 0, Integer.class);
              }
            }.invoke();

            // Re-adds the submitted entities in the order the submission yields them.
            Sequence.fromIterable((typedBoundValue.getParameterValues(Entity.class))).visitAll(new IVisitor<Entity>() {
              public void visit(final Entity element) {
                new _FunctionTypes._return_P0_E0<Comparable>() {
                  public Comparable invoke() {
                    Entity addend = element;
                    DirectedAssociationSemantics.createToMany(bundleField, "defaultValues", addend);
                    // Each addition raises the bundle field's association-order counter by 256 and
                    // passes the result of that counter update on as the element's order property,
                    // the one the queries sort by. With two entities the counter goes 0, 256, 512.
                    return PrimitiveAssociationSemantics.set(addend, "_int_element_order_BundleProjectCustomField_defaultValues", PrimitiveAssociationSemantics.set(bundleField, "_int_association_order_BundleProjectCustomField_defaultValues", ((Integer) PrimitiveAssociationSemantics.get(bundleField, "_int_association_order_BundleProjectCustomField_defaultValues", Integer.class, null)) + 256, Integer.class), Integer.class);
                  }
                }.invoke();
              }
            });
          }

          // Runs whether or not the defaults changed, with a null binding.
          typedBoundValue.addFieldBinding(null);
        }
      }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("valueSelector"), true, new Object[0]), true);
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("valueSelector"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("valueSelector")})));
      builderContext.append("\"");
      // _valueId carries the bound value converted to a string by TypeConverterUtil, then
      // HTML-escaped for the attribute.
      builderContext.append(" class=\"combobox bind\" _valueId=\"");
      builderContext.append(HtmlStringUtil.html((TypeConverterUtil.toString(value))));
      builderContext.append("\"></div>");
      builderContext.appendNewLine();

    }

    builderContext.appendNewLine();

  }

  /**
   * Returns the localized "No default value" text when the field has no defaults. Otherwise it
   * returns their presentations in element-order sequence, joined with ", ", for example "Major,
   * Critical".
   */
  public String getDefaultValuesPresentation() {
    if (QueryOperations.isEmpty(QueryOperations.query(AssociationSemantics.getToMany(bundleField, "defaultValues"), "Field", new SortByProperty(null, "_int_element_order_BundleProjectCustomField_defaultValues", true)))) {
      return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("MultyBundleDefaultRenderer_TemplateController.No_default_value", new Object[0]);
    }
    // Renders each default through the Field persistent class, the same way getvalueSelectorData
    // labels its options, so the link text and the combobox entries agree.
    return IterableUtils.join(Sequence.fromIterable(QueryOperations.query(AssociationSemantics.getToMany(bundleField, "defaultValues"), "Field", new SortByProperty(null, "_int_element_order_BundleProjectCustomField_defaultValues", true))).select(new ISelector<Entity, String>() {
      public String select(Entity option) {
        return ((FieldImpl) DnqUtils.getPersistentClassInstance(option, "Field")).getPresentation(option);
      }
    }), ", ");
  }

  /**
   * Builds the script that fills the combobox, with one entry for each child of the field's
   * bundle, flagged checked when it is among the registered defaults. Example output:
   * cr.findGlobal("id", []).update([{checked: true, text: "Major", id: "..."},{checked: false,
   * text: "Minor", id: "..."}]);
   */
  public String getvalueSelectorData(String prefix, Integer skip) {

    String data = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.appendIndent();
        builderContext.append("cr.findGlobal(\"");
        builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "valueSelector"))));
        builderContext.append("\", []).update([");
        // Tracks whether an entry has been written yet, so commas go only between entries, never
        // before the first one or after the last.
        boolean first = true;
        // Registers the same "valueSelector" input with the same populator as renderTemplate, and
        // turns the returned value into a sequence for the checked test.
        Iterable<Entity> checkedItems = InputUtil.toSequence((Iterable<Entity>) builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(QueryOperations.query(AssociationSemantics.getToMany(bundleField, "defaultValues"), "Field", new SortByProperty(null, "_int_element_order_BundleProjectCustomField_defaultValues", true)), new ValuePopulator() {
          public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
            BoundValue<Iterable<Entity>> typedBoundValue = boundValue;
            if (!(QueryOperations.isEmpty(Sequence.fromIterable((typedBoundValue.getParameterValues(Entity.class))).disjunction(Sequence.fromIterable(QueryOperations.query(AssociationSemantics.getToMany(bundleField, "defaultValues"), "Field", new SortByProperty(null, "_int_element_order_BundleProjectCustomField_defaultValues", true))))) && QueryOperations.isEmpty(Sequence.fromIterable(QueryOperations.query(AssociationSemantics.getToMany(bundleField, "defaultValues"), "Field", new SortByProperty(null, "_int_element_order_BundleProjectCustomField_defaultValues", true))).disjunction(Sequence.fromIterable((typedBoundValue.getParameterValues(Entity.class))))))) {
              new _FunctionTypes._return_P0_E0<Comparable>() {
                public Comparable invoke() {
                  DirectedAssociationSemantics.clearToMany(bundleField, "defaultValues");
                  return PrimitiveAssociationSemantics.set(bundleField, "_int_association_order_BundleProjectCustomField_defaultValues", 0, Integer.class);
                }
              }.invoke();

              Sequence.fromIterable((typedBoundValue.getParameterValues(Entity.class))).visitAll(new IVisitor<Entity>() {
                public void visit(final Entity element) {
                  new _FunctionTypes._return_P0_E0<Comparable>() {
                    public Comparable invoke() {
                      Entity addend = element;
                      DirectedAssociationSemantics.createToMany(bundleField, "defaultValues", addend);
                      return PrimitiveAssociationSemantics.set(addend, "_int_element_order_BundleProjectCustomField_defaultValues", PrimitiveAssociationSemantics.set(bundleField, "_int_association_order_BundleProjectCustomField_defaultValues", ((Integer) PrimitiveAssociationSemantics.get(bundleField, "_int_association_order_BundleProjectCustomField_defaultValues", Integer.class, null)) + 256, Integer.class), Integer.class);
                    }
                  }.invoke();
                }
              });
            }

            typedBoundValue.addFieldBinding(null);
          }
        }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("valueSelector"), true, new Object[0]), true));
        _FunctionTypes._return_P1_E0<? extends String, ? super Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
          public String invoke(Entity field) {
            return ((FieldImpl) DnqUtils.getPersistentClassInstance(field, "Field")).getPresentation(field);
          }
        };

        // Options come from the "children" of the field's "bundle", in that association's
        // iteration order; an empty bundle yields update([]).
        for (Entity item : Sequence.fromIterable(AssociationSemantics.getToMany(AssociationSemantics.getToOne(bundleField, "bundle"), "children"))) {
          String presentation = renderer.invoke(item);
          if (!(first)) {
            builderContext.append(",");
          } else {
            first = false;
          }
          builderContext.append("{checked: ");
          // Membership is tested against checkedItems, so the check marks show the defaults as
          // they were registered, not the whole bundle.
          builderContext.append(Boolean.toString(QueryOperations.contains(checkedItems, item)));
          builderContext.append(", text: \"");
          builderContext.append(JsStringUtil.stringLiteral(presentation));
          builderContext.append("\", id: \"");
          // The entry id is the entity converted by the "typeConvertManager" bean and escaped as a
          // JavaScript string.
          builderContext.append(JsStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(item)));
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
