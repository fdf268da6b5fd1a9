/*
 * Renders the editor for a multi-valued enumeration custom field on an issue. It draws a div
 * showing the field's current presentation and, when the project custom field is write-accessible,
 * a combobox input. initTemplateVariables builds a MultiEnumFieldWrapper from the "issue" and "cf"
 * template parameters, and both rendering and the event handlers read that shared "wrapper"
 * variable back. On the input's "load" event the component sends JavaScript that fills the client
 * widget with the bundle's values and the currently selected ones, and registers a bound input
 * whose populator writes submitted entities back through the wrapper. On "submit" it refreshes the
 * parent component and, outside the full issue screen, moves focus back to the issues list.
 */
package jetbrains.charisma.customfields.complex.enumeration;

import jetbrains.exodus.entitystore.Entity;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Iterator;
import java.util.Map;

import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistence.security.OperationImpl;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.BoundValue;
import jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InputUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.ValuePopulator;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.SortOperations;
import jetbrains.exodus.query.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;

public class MultiSelectorEditor_HtmlTemplateComponent extends TemplateComponent {
  public MultiSelectorEditor_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public MultiSelectorEditor_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public MultiSelectorEditor_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public MultiSelectorEditor_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Standalone construction with no controller or parent, using the fixed template name
   * "MultiSelectorEditor".
   */
  public MultiSelectorEditor_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "MultiSelectorEditor", templateParameters);
  }

  public MultiSelectorEditor_HtmlTemplateComponent() {
    super(null, null, "MultiSelectorEditor");
  }

  /**
   * Both handlers hang off events of the "enumValues" widget, the input emitted by renderTemplate;
   * that input is only rendered when the custom field is write-accessible.
   */
  protected void initEventHandlers() {
    this.addEventHandler(new TemplateEventHandler(getWidget("enumValues").getEventName("submit"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // The refresh targets the parent template component rather than this one, so the parent's
        // markup is rebuilt after the submitted values are applied.
        Widget.addCommandResponseSafe(MultiSelectorEditor_HtmlTemplateComponent.this.getParentTemplateComponent(), HtmlTemplate.refresh(MultiSelectorEditor_HtmlTemplateComponent.this.getParentTemplateComponent()));
        // The generated script touches the issues list only when the client app object exists and
        // is not showing the full issue screen; otherwise it does nothing.
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("if (charisma.smartui.App.APP && !charisma.smartui.App.APP.fullIssueScreen) {");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            builderContext.appendIndent();
            builderContext.append("charisma.smartui.App.APP.issuesList.focus();");
            builderContext.appendNewLine();
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("}");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, MultiSelectorEditor_HtmlTemplateComponent.this)));
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      // Guard for the submit handler: it uses the same isWriteAccessible test on "cf" that decides
      // in renderTemplate whether the input exists at all.
      public Boolean invoke() {
        return ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance((Entity) getTemplateParameters().get("cf"), "ProjectCustomField")).isWriteAccessible((Entity) getTemplateParameters().get("cf"));
      }
    }));
    this.addEventHandler(new TemplateEventHandler(getWidget("enumValues").getEventName("load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            // Emits a script of the form cr.findGlobal("<widgetId>", []).update([options],
            // [selectedIds]); every inserted string goes through stringLiteral so quotes inside
            // values cannot end the JavaScript string early.
            builderContext.append("cr.findGlobal(\"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("enumValues").getWidgetId()));
            builderContext.append("\", []).update([");
            boolean first = true;
            // Options are the "children" of the field's "bundle", sorted by their stored
            // "_int_element_order_EnumFieldsBundle_children" integer, with true meaning ascending,
            // so the client sees them in bundle order.
            Iterable<Entity> sortedEnumFields = SortOperations.sort("EnumField", "_int_element_order_EnumFieldsBundle_children", new StaticTypedIterableDecorator("EnumField", AssociationSemantics.getToMany(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("cf"), "bundle"), "children")), SortOperations.toComparator(new ISelector<Entity, Comparable>() {
              public Comparable select(Entity it) {
                return (Integer) PrimitiveAssociationSemantics.get(it, "_int_element_order_EnumFieldsBundle_children", Integer.class, null);
              }
            }), true);
            // The option label is the value's "value" string property; the same value also serves
            // as the identity used in the selected list below.
            _FunctionTypes._return_P1_E0<String, Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
              public String invoke(Entity f) {
                return (String) PrimitiveAssociationSemantics.get(f, "value", String.class, null);
              }
            };
            // The first flag writes a comma before every entry except the first. For bundle values
            // "Low" and "High" the output is [{name: "Low", id: "…"},{name: "High", id: "…"}], and
            // an empty bundle yields [].
            for (Entity r : Sequence.fromIterable(sortedEnumFields)) {
              String v = renderer.invoke(r);
              if (!first) {
                builderContext.append(",");
              } else {
                first = false;
              }
              builderContext.append("{name: \"");
              builderContext.append(BaseHtmlStringUtil.stringLiteral(v));
              builderContext.append("\", id: \"");
              // Ids come from the "typeConvertManager" bean's string conversion of the entity. The
              // selected list uses the same conversion, so the client can match selected ids
              // against option ids.
              builderContext.append(BaseHtmlStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(r)));
              builderContext.append("\"}");
            }
            builderContext.append("], [");
            boolean _first = true;
            // Registers the wrapper's current value as a bound input under the labeled name of
            // "enumValues". The populator later calls setValue with the submitted entities, and
            // the registered value, turned into a sequence, supplies the selected entries written
            // here.
            Iterator selectedValues = Sequence.fromIterable(InputUtil.toSequence(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(((MultiEnumFieldWrapper) getTemplateVariables().get("wrapper")).getValue(), new ValuePopulator() {
              public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
                BoundValue<Iterable<Entity>> __bv = _bv;
                ((MultiEnumFieldWrapper) getTemplateVariables().get("wrapper")).setValue(__bv.getParameterValues(Entity.class));
              }
            }), ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enumValues")), true))).iterator();
            // The selected array uses its own _first flag with the same comma scheme; no selection
            // produces [].
            while (selectedValues.hasNext()) {
              Entity r = (Entity) selectedValues.next();
              if (!_first) {
                builderContext.append(",");
              } else {
                _first = false;
              }
              builderContext.append("\"");
              builderContext.append(BaseHtmlStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(r)));
              builderContext.append("\"");
            }
            builderContext.append("]);");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, MultiSelectorEditor_HtmlTemplateComponent.this)));
      }
    }));
  }

  protected void createExecutor() {
    this.executor = new InheritTransactionExecutor();
  }

  protected void doBeforeRender(final TBuilderContext builderContext) {
  }

  /**
   * Built fresh on each initialisation from the "issue" and "cf" parameters. renderTemplate and
   * the load handler cast the "wrapper" entry back, so they depend on this having run first.
   */
  protected void initTemplateVariables(final Map<String, Object> rootMap, TBuilderContext builderContext) {
    getTemplateVariables().put("wrapper", new MultiEnumFieldWrapper((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("cf")));
  }

  protected void renderTemplate(final Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The element id is derived from "enumValue" (singular), which is distinct from the input's
    // "enumValues". It also becomes the refresh target and the input's bid attribute.
    final String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enumValue")});
    setRefreshElementId(id);
    // When tryRenderHidden reports that it handled rendering, nothing else is written.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("enumValue"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enumValue"))));
    builderContext.append("\"");
    builderContext.append(" title=\"");
    // The title joins the prototype's name and the wrapper's presentation with a colon, then
    // escapes the result for HTML. For example, name "Versions" and presentation "1.0" give
    // "Versions:1.0".
    builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("cf"), "prototype"), "name", String.class, null) + ":" + ((MultiEnumFieldWrapper) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("wrapper")).getPresentation()));
    builderContext.append("\"");
    builderContext.append(" class=\"attribute ");
    // "disabled" is added when the issue is not accessible for PRIVATE_UPDATE. This check is
    // independent of the custom field's write access tested below, so the two can disagree.
    if (!((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).isAccessible(OperationImpl.PRIVATE_UPDATE.get(), (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))) {
      builderContext.append("disabled");
    }
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<span class=\"attribute-name\">");
    builderContext.append(HtmlStringUtil.html(((MultiEnumFieldWrapper) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("wrapper")).getPresentation()));
    builderContext.append("</span>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<span class=\"shader\">&nbsp;</span>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // The combobox input appears only for a write-accessible project custom field; the submit
    // handler's guard repeats this test.
    if (((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("cf"), "ProjectCustomField")).isWriteAccessible((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("cf"))) {
      builderContext.appendIndent();
      builderContext.appendIndent();
      builderContext.append("<div class=\"combobox multi bind\"><div class=\"inputWrapper\"><input cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("enumValues"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enumValues"))));
      builderContext.append("\" bid=\"");
      // bid points the input at the display div through the id derived from "enumValue", the same
      // name used for the div's id.
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getHtmlComponentId(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enumValue"))));
      builderContext.append("\"/></div></div>");
      builderContext.appendNewLine();
      builderContext.appendNewLine();
    }
  }

  protected void doPopulateBindings(final Map<String, Object> rootMap, PopulateParameters populateParameters) {
  }

  /**
   * Inside a parent, it reuses the old child component registered under templateName and creates a
   * new one only if none exists; without a parent it creates a root component with the default
   * name. In both cases the template parameters are replaced by the ones passed in.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent templateComponent;
    if (currentTemplateComponent != null) {
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent == null) {
        templateComponent = new MultiSelectorEditor_HtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    } else {
      templateComponent = new MultiSelectorEditor_HtmlTemplateComponent();
    }
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }
}
