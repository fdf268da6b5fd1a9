/*
 * Renders a form fragment with a labelled combobox for choosing one bundle entity, and serves the
 * combobox's option list. The selected bundle lives in the "bundle" template parameter:
 * renderTemplate registers it as a bound input, so a posted value is written back there, and
 * getSelectedBundle reads it. When the combobox fires its Load event, the handler calls
 * getexistingBundleData, which turns the "fieldBundles" parameter into a JavaScript array of
 * name/id pairs. The handler sends that script back to be evaluated in the browser. setDisabled
 * changes the "disabled" parameter and queues a re-render so the input picks up the new state.
 */
package jetbrains.charisma.customfields.complex.common;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Iterator;
import java.util.Map;

import jetbrains.exodus.entitystore.Entity;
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
import jetbrains.mps.webr.runtime.templateComponent.BoundValue;
import jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.ValuePopulator;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class BundleSelector_HtmlTemplateComponent extends TemplateComponent {

    /**
     * Wires the combobox's Load event to getexistingBundleData, passing the request's "prefix" and
     * "skip" parameters. The script it returns goes back as an eval response, so the browser runs
     * it to fill the list.
     */
    protected void initEventHandlers() {
        addEventHandler(new TemplateEventHandler(this.getWidget("existingBundle").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
            public void invoke() {
                String data = BundleSelector_HtmlTemplateComponent.this.getexistingBundleData(ControllerOperations.<String>getEventParameter("prefix", String.class), ControllerOperations.<Integer>getEventParameter("skip", Integer.class));
                BundleSelector_HtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(data));
            }
        }));
    }

    protected void onEnter() {
        // Defaults "disabled" to false, because renderTemplate casts the value to Boolean and
        // tests it. A missing entry there would fail on unboxing null.
        if (this.getTemplateParameters().get("disabled") == null) {
            this.getTemplateParameters().put("disabled", false);
        }
    }

    protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
        // The outer element's id comes from an "id" parameter if one is given; otherwise it falls
        // back to the full labelled input name of "fbs". The same id is registered as the element
        // to replace on refresh.
        String id = ParameterUtil.getParameterString("id", (builderContext.getCurrentTemplateComponent().<String>getFullLabeledInputName("fbs")));
        this.setRefreshElementId(id);
        // When the component is to be rendered hidden, that helper has handled the output and
        // nothing below is emitted.
        if (this.tryRenderHidden(rootMap, builderContext, id)) {
            return;
        }
        builderContext.appendIndent();
        builderContext.append("<div");
        // CN
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("fbs"));
        builderContext.append("\"");
        // End of CN
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        // HTML ID
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.<String>checkId("id", (Object)builderContext.getCurrentTemplateComponent().<String>getFullLabeledInputName("fbs"))));
        builderContext.append("\"");
        // End of HTML ID
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<div class=\"jt-fieldset-pair\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<label");
        // CN
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("existingBundleLabel"));
        builderContext.append("\"");
        // End of CN
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        // HTML ID
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.<String>checkId("id", (Object)builderContext.getCurrentTemplateComponent().<String>getFullLabeledInputName("existingBundleLabel"))));
        builderContext.append("\"");
        // End of HTML ID
        builderContext.append(" for=\"");
        // The label's for attribute uses the same id rule as the combobox element further down, so
        // clicking the label targets that input.
        builderContext.append(ParameterUtil.getParameterString("id", (builderContext.getCurrentTemplateComponent().<String>getFullLabeledInputName("existingBundle"))));
        builderContext.append("\">");
        Localizer localizer = ((Localizer) ServiceLocator.getBean("localizer"));
        localizer.localizedMsgForTemplateContent("BundleSelector.Select_bundle", builderContext);
        builderContext.append("</label>");
        builderContext.appendNewLine();
        // Binding
        final Entity value = builderContext.getCurrentTemplateComponent().<Entity>registerInputValue(BoundValue.create(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundle")),new ValuePopulator() {public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {BoundValue<Entity> __bv = (BoundValue<Entity>) _bv; ((TemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().put("bundle", __bv.<Entity>getParameterValue(Entity.class));}}), ParameterUtil.getParameterStringWithPost((builderContext.getCurrentTemplateComponent().<String>getFullLabeledInputName("existingBundle")), true), false);
        builderContext.appendIndent();
        builderContext.append("<div");
        // CN
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("existingBundle"));
        builderContext.append("\"");
        // End of CN
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        // HTML ID
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.<String>checkId("id", (Object)builderContext.getCurrentTemplateComponent().<String>getFullLabeledInputName("existingBundle"))));
        builderContext.append("\"");
        // End of HTML ID
        builderContext.append(" class=\"combobox\" _valueId=\"");
        // _valueId and the input's valueId carry the entity's converted string id, while the
        // visible value carries its name. This keeps the displayed text and the submitted identity
        // separate.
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
        // Safe to unbox here only because onEnter has guaranteed a non-null entry.
        if (((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("disabled"))) {
            builderContext.append(" disabled=\"true\"");
        }
        builderContext.append(" name=\"");
        builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect((builderContext.getCurrentTemplateComponent().<String>getFullLabeledInputName("existingBundle")))));
        builderContext.append("\" autocomplete=\"off\" class=\"");
        // With no bundle selected, the input gets the "empty" class and an empty value instead of
        // a name.
        if (EntityOperations.equals(value, null)) {
            builderContext.append("empty");
        }
        builderContext.append("\" value=\"");
        // The name is read from the bundle's "name" property and HTML-escaped. A null value
        // short-circuits to "" before the property is read.
        builderContext.append(HtmlStringUtil.html((EntityOperations.equals(value, null) ? "" : (new _FunctionTypes._return_P1_E0<String, Entity>() {public String invoke(Entity bundle) { return (String)(PrimitiveAssociationSemantics.get(bundle, "name", String.class, null)); }}).invoke(value))));
        // HTML VALUEID
        builderContext.append("\" valueId=\"");
        builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value)));
        builderContext.append("\"");
        // End of HTML VALUEID
        builderContext.append("/>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        // Arrow anchor next to the input wrapper; the closing tags that follow unwind the four
        // nested divs in reverse order of opening.
        builderContext.append("<a class=\"arrow\">&nbsp;</a>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
    }

    public BundleSelector_HtmlTemplateComponent() {
        super(null, null, "BundleSelector");
    }

    public BundleSelector_HtmlTemplateComponent(Map<String, Object> templateParameters) {
        super(null, null, "BundleSelector", templateParameters);
    }

    public BundleSelector_HtmlTemplateComponent(TemplateActionController templateActionController, String componentName, Map<String, Object> templateParameters) {
        super(templateActionController, null, componentName, templateParameters);
    }

    public BundleSelector_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String componentName, Map<String, Object> templateParameters) {
        super(templateActionController, parentTemplateComponent, componentName, templateParameters);
    }

    public BundleSelector_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String componentName) {
        super(null, parentTemplateComponent, componentName);
    }

    public BundleSelector_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String componentName, Map<String, Object> templateParameters) {
        super(null, parentTemplateComponent, componentName, templateParameters);
    }

    /**
     * Stores the new flag and queues a refresh of this component. The re-rendered input then gains
     * or loses its disabled attribute without a full page reload.
     */
    public void setDisabled(boolean value) {
        this.getTemplateParameters().put("disabled", value);
        Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
    }

    /**
     * Returns whatever the binding last placed in "bundle", or the value passed in by the caller
     * if nothing was posted; it may be null.
     */
    public Entity getSelectedBundle() {
        return ((Entity) this.getTemplateParameters().get("bundle"));
    }

    /**
     * Builds a script that assigns every entity in "fieldBundles" to an array a, as {text: name,
     * id: converted id, empty: false}. It then calls update(a) on the combobox widget found by its
     * id. Names and ids go through JsStringUtil.stringLiteral, so quotes inside them do not break
     * the script.
     */
    public String getexistingBundleData(String prefix, Integer skip) {
        final Iterable<Entity> records = (Iterable<Entity>) this.getTemplateParameters().get("fieldBundles");
        boolean remote = false;
        final int step = 20;
        final Wrappers._int size = new Wrappers._int();
        final Wrappers._int to = new Wrappers._int();
        final Wrappers._int from = new Wrappers._int();
        final Wrappers._boolean exactSize = new Wrappers._boolean(false);
        // from is 0 and to is the full query size, so the loop below walks the whole collection
        // from its start.
        size.value = QueryOperations.getSize(records);
        to.value = size.value;
        from.value = 0;
        String data = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            public void invoke(TBuilderContext builderContext) {
                builderContext.appendIndent();
                builderContext.appendIndent();
                builderContext.append("var a = [");
                boolean first = true;
                _FunctionTypes._return_P1_E0<? extends String, ? super Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {public String invoke(Entity bundle) { return (String)(PrimitiveAssociationSemantics.get(bundle, "name", String.class, null)); }};
                int count = 0;
                // Walks the records after skipping from entries, stopping once count reaches to.
                // For example, with three bundles, from is 0 and to is 3, so all three are
                // emitted.
                Iterator<Entity> iter = Sequence.fromIterable(QueryOperations.skip(records, from.value)).iterator();
                while (iter.hasNext() && count < to.value) {
                    count++;
                    Entity r = iter.next();
                    // first makes sure commas appear only between objects, giving a valid array
                    // literal; with no records the script assigns an empty array.
                    if (!(first)) {
                        builderContext.append(",");
                    } else {
                        first = false;
                    }
                    builderContext.append("{text: \"");
                    builderContext.append(JsStringUtil.stringLiteral(renderer.invoke(r)));
                    builderContext.append("\", id: \"");
                    builderContext.append(JsStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).<Entity>toString(r)));
                    builderContext.append("\", empty: false}");
                }
                // If records remain after the limit, size is capped at to. Otherwise the exact
                // total is from plus count; in the three-bundle case that is 0 + 3 = 3, and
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
                // The widget id is escaped like the data, and the second argument to findGlobal is
                // an empty array.
                builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "existingBundle"))));
                builderContext.append("\", []).update(a)");
                builderContext.append(";");
                builderContext.appendNewLine();
                builderContext.appendNewLine();
            }
        }, false, this);
        return data;
    }
}
