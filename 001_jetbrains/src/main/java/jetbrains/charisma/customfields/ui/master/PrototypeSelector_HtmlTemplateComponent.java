/*
 * Renders a combobox for picking a custom field prototype, and serves its option list as
 * JavaScript. onEnter defaults the "disabled" parameter and seeds selectedPrototype from
 * "initialField" unless that entity is new. renderTemplate then writes the label and input markup
 * and registers selectedPrototype as a bound input, so a posted value is written back through the
 * populator. When the combobox fires its Load event, the handler builds the option script with
 * getselectPrototypeData and sends it back as an eval response. setDisabled changes the flag and
 * queues a refresh of the component.
 */
package jetbrains.charisma.customfields.ui.master;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Iterator;
import java.util.Map;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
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

public class PrototypeSelector_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Current choice, or null when nothing is chosen or the initial field is still new. It is
   * written by onEnter and by the bound-value populator on post, and read by renderTemplate and
   * getSelectedPrototype.
   */
  private Entity selectedPrototype;



  /**
   * Child of a parent component; the action controller is left null.
   */
  public PrototypeSelector_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public PrototypeSelector_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public PrototypeSelector_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public PrototypeSelector_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Standalone instance named "PrototypeSelector" with neither controller nor parent.
   */
  public PrototypeSelector_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "PrototypeSelector", templateParameters);
  }

  public PrototypeSelector_HtmlTemplateComponent() {
    super(null, null, "PrototypeSelector");
  }

  protected void initEventHandlers() {
    // The Load handler of the selectPrototype widget reads prefix and skip from the event
    // parameters, builds the option script and queues it as a JavaScript eval response.
    addEventHandler(new TemplateEventHandler(getWidget("selectPrototype").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        String data = getselectPrototypeData(((String)ControllerOperations.getEventParameter("prefix", String.class)), ((Integer)ControllerOperations.getEventParameter("skip", Integer.class)));
        PrototypeSelector_HtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(data));
      }
    }));
  }

  protected void onEnter() {
    // Defaults disabled to false because renderTemplate casts this parameter to Boolean and
    // unboxes it, which would throw on null.
    if (getTemplateParameters().get("disabled") == null) {
      getTemplateParameters().put("disabled", false);
    }
    // A new, unsaved initialField counts as no selection, so the combobox renders empty instead of
    // showing an unsaved entity.
    selectedPrototype = (EntityOperations.isNew((Entity)(getTemplateParameters().get("initialField"))) ? null : (Entity)getTemplateParameters().get("initialField"));
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext __context) {
    // The outer element id is resolved from the "id" parameter, with the labeled selectInput name
    // as the fallback. The same id becomes the refresh target, so a later refresh replaces this
    // element.
    final String id = ParameterUtil.getParameterString("id", __context.getCurrentTemplateComponent().getFullLabeledInputName("selectInput"));
    setRefreshElementId(id);
    {
      // If tryRenderHidden handles the component, nothing else is written.
      if (tryRenderHidden(rootMap, __context, id)) {
        return;
      }
    }
    __context.appendIndent();
    __context.append("<div");
    __context.append(" cn=\"");
    __context.append(__context.getCurrentTemplateComponent().getRefPath("selectInput"));
    __context.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(__context);
    __context.append(" id=\"");
    __context.append(HtmlStringUtil.html(__context.checkId("id", __context.getCurrentTemplateComponent().getFullLabeledInputName("selectInput"))));
    __context.append("\"");
    __context.append(">");
    __context.appendNewLine();
    __context.increaseIndent();
    {
      __context.appendIndent();
      __context.append("<div class=\"jt-fieldset-pair\"");
      __context.append(">");
      __context.appendNewLine();
      __context.increaseIndent();
      {
        __context.appendIndent();
        __context.append("<label");
        __context.append(" cn=\"");
        __context.append(__context.getCurrentTemplateComponent().getRefPath("selectPrototypeLabel"));
        __context.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(__context);
        __context.append(" id=\"");
        __context.append(HtmlStringUtil.html(__context.checkId("id", __context.getCurrentTemplateComponent().getFullLabeledInputName("selectPrototypeLabel"))));
        __context.append("\"");
        __context.append(" for=\"");
        // The label's for attribute is resolved the same way as the selectPrototype element id, so
        // the label is tied to the combobox.
        __context.append(ParameterUtil.getParameterString("id", __context.getCurrentTemplateComponent().getFullLabeledInputName("selectPrototype")));
        __context.append("\">Select custom field</label>");
        __context.appendNewLine();
        // Registers selectedPrototype under the posted selectPrototype name. On post, the
        // populator writes the submitted entity into the field of the current PrototypeSelector
        // component. The returned value drives the class, text and ids written below.
        final Entity value = __context.getCurrentTemplateComponent().registerInputValue(BoundValue.create(((PrototypeSelector_HtmlTemplateComponent)__context.getCurrentTemplateComponent()).selectedPrototype, new ValuePopulator() {
          public void populate(BoundValue boundValue, ITemplateComponentProvider componentProvider) {
            BoundValue<Entity> typedBoundValue = boundValue;
            ((PrototypeSelector_HtmlTemplateComponent)componentProvider.getCurrentTemplateComponent()).selectedPrototype = typedBoundValue.getParameterValue(Entity.class);
          }
        }), ParameterUtil.getParameterStringWithPost(__context.getCurrentTemplateComponent().getFullLabeledInputName("selectPrototype"), true), false);
        {
          __context.appendIndent();
          __context.append("<div");
          __context.append(" cn=\"");
          __context.append(__context.getCurrentTemplateComponent().getRefPath("selectPrototype"));
          __context.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(__context);
          __context.append(" id=\"");
          __context.append(HtmlStringUtil.html(__context.checkId("id", __context.getCurrentTemplateComponent().getFullLabeledInputName("selectPrototype"))));
          __context.append("\"");
          // Both _valueId here and valueId on the input hold the selected entity converted to a
          // string by TypeConverterUtil, so the two stay in step.
          __context.append(" class=\"combobox\" _valueId=\"");
          __context.append(HtmlStringUtil.html(TypeConverterUtil.toString(value)));
          __context.append("\">");
          __context.appendNewLine();
          __context.increaseIndent();
          {
            __context.appendIndent();
            __context.append("<div class=\"inputWrapper\">");
            __context.appendNewLine();
            __context.increaseIndent();
            {
              __context.appendIndent();
              __context.append("<input");
              // Relies on onEnter having set the flag; only a true value adds the disabled
              // attribute.
              if ((Boolean)__context.getCurrentTemplateComponent().getTemplateParameters().get("disabled")) {
                __context.append(" disabled=\"true\"");
              }
              __context.append(" name=\"");
              __context.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(__context.getCurrentTemplateComponent().getFullLabeledInputName("selectPrototype"))));
              __context.append("\" autocomplete=\"off\" class=\"");
              // With no selection the input gets class "empty" and an empty value. Otherwise the
              // value is the prototype's "name" property, HTML-escaped.
              if (EntityOperations.equals(value, null)) {
                __context.append("empty");
              }
              __context.append("\" value=\"");
              __context.append(HtmlStringUtil.html((EntityOperations.equals(value, null) ? "" : new _FunctionTypes._return_P1_E0<String, Entity>() {
                public String invoke(Entity prototype) {
                  return PrimitiveAssociationSemantics.<String>get(prototype, "name", String.class, null);
                }
              }.invoke(value))));
              __context.append("\" valueId=\"");
              __context.append(HtmlStringUtil.html(TypeConverterUtil.toString(value)));
              __context.append("\"/>");
              __context.appendNewLine();
            }
            __context.decreaseIndent();
            __context.appendIndent();
            __context.append("</div>");
            __context.appendNewLine();
            __context.appendIndent();
            __context.append("<a class=\"arrow\">&nbsp;</a>");
            __context.appendNewLine();
          }
          __context.decreaseIndent();
          __context.appendIndent();
          __context.append("</div>");
          __context.appendNewLine();
        }
      }
      __context.decreaseIndent();
      __context.appendIndent();
      __context.append("</div>");
      __context.appendNewLine();
    }
    __context.decreaseIndent();
    __context.appendIndent();
    __context.append("</div>");
    __context.appendNewLine();
  }

  /**
   * Stores the new flag and queues a refresh, so the input is re-rendered with or without the
   * disabled attribute.
   */
  public void setDisabled(boolean value) {
    getTemplateParameters().put("disabled", value);
    Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
  }

  public Entity getSelectedPrototype() {
    return selectedPrototype;
  }

  /**
   * Returns a script that builds an array a of {text, id, empty: false} entries, one per candidate
   * prototype. The script then hands a to update on the client object found by the selectPrototype
   * widget id.
   */
  public String getselectPrototypeData(final String prefix, final Integer skip) {
    // Candidates are all CustomFieldPrototype entities minus the distinct prototypes already
    // referenced by the project's fields, so a prototype attached to the project is not offered
    // again.
    final Iterable<Entity> records = QueryOperations.exclude(QueryOperations.queryGetAll("CustomFieldPrototype"), QueryOperations.selectDistinct(AssociationSemantics.<Entity>getToMany(((Entity)getTemplateParameters().get("project")), "fields"), "prototype"));
    final boolean remote = false;
    final int step = 20;
    // The counters are wrapped so the anonymous builder below can read and update them.
    final Wrappers._int size = new Wrappers._int(0), to = new Wrappers._int(0), from = new Wrappers._int(0);
    final Wrappers._boolean exactSize = new Wrappers._boolean(false);
    // With from at 0 and to equal to the full size, every candidate goes out in one response. For
    // example, 45 candidates give size 45, to 45 and from 0.
    size.value = QueryOperations.getSize(records);
    to.value = size.value;
    from.value = 0;
    String data = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext __context) {
              __context.appendIndent();
              {
                __context.appendIndent();
                __context.append("var a = [");
                boolean first = true;
                final _FunctionTypes._return_P1_E0<? extends String, ? super Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
                  public String invoke(Entity prototype) {
                    return PrimitiveAssociationSemantics.<String>get(prototype, "name", String.class, null);
                  }
                };
                int count = 0;
                Iterator<Entity> iter = Sequence.fromIterable(QueryOperations.skip(records, from.value)).iterator();
                // Emits at most to.value records, starting after from.value skipped ones. With 45
                // candidates the loop runs 45 times and stops when the iterator runs dry.
                while (iter.hasNext() && count < to.value) {
                  count++;
                  Entity r = iter.next();
                  // A comma goes before every entry but the first, so the array literal has no
                  // trailing comma.
                  if (!(first)) {
                    __context.append(",");
                  } else {
                    first = false;
                  }
                  __context.append("{text: \"");
                  // Name and id both pass through JsStringUtil.stringLiteral, so quotes or
                  // backslashes in them cannot break the double-quoted JavaScript strings.
                  __context.append(JsStringUtil.stringLiteral(renderer.invoke(r)));
                  __context.append("\", id: \"");
                  // The id string comes from the typeConvertManager bean looked up through
                  // ServiceLocator.
                  __context.append(JsStringUtil.stringLiteral(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(r)));
                  __context.append("\", empty: false}");
                }
                // If records remain past the limit, size is capped at to. Otherwise the exact
                // total from + count is recorded and marked exact. With from 0 and 45 records
                // nothing remains, so size and to become 45 and exactSize is true.
                if (iter.hasNext()) {
                  size.value = to.value;
                } else {
                  size.value = from.value + count;
                  to.value = size.value;
                  exactSize.value = true;
                }
                __context.append("];");
                __context.appendNewLine();
                __context.appendIndent();
                __context.append("cr.findGlobal(\"");
                // The target is the global client object keyed by the selectPrototype widget's id,
                // escaped for a JavaScript string.
                __context.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(__context.getCurrentTemplateComponent(), "selectPrototype"))));
                __context.append("\", []).update(a)");
                __context.append(";");
                __context.appendNewLine();
                __context.appendNewLine();
              }
      }
    }, false, this);
    // The script text comes from ContentBuilder, which runs the builder above with this component
    // as context.
    return data;
  }
}
