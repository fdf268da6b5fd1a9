/*
 * Renders an issue's build custom field, either as a read-only display through an
 * AttachBuildContent child or, when the field wrapper reports write access, as a clickable block
 * plus a "valueSelector" combobox bound to the wrapper's fake value. onEnter must run before any
 * render, event or data call, because it resolves the SingleBundleFieldWrapper that they all
 * dereference. It also registers a callback that highlights the combobox with a message. The
 * "Load" event and the lazy-load render path both call getvalueSelectorData. That method emits a
 * script which fills the combobox with the field's possible values, sorted on ordinal.
 */
package jetbrains.charisma.customfields.complex.build;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Iterator;
import java.util.Map;

import jetbrains.charisma.customfields.complex.common.FieldImpl;
import jetbrains.charisma.customfields.complex.common.SingleBundleFieldWrapper;
import jetbrains.charisma.smartui.dto.IssueRequestDataHolder;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.htmlComponent.bl.HtmlComboBoxComponent;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.htmlComponent.runtime.TypeConverterUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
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
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class BuildFieldSelectorEditor_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Resolved in onEnter from the "cf" and "issue" template parameters. It stays null until then,
   * so rendering or handling events earlier fails on dereference.
   */
  private SingleBundleFieldWrapper wrapper;
  /**
   * Refreshed from the wrapper by the before-render handler, so it reflects the wrapper state at
   * the moment each render starts.
   */
  private String presentation;

  public BuildFieldSelectorEditor_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public BuildFieldSelectorEditor_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public BuildFieldSelectorEditor_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public BuildFieldSelectorEditor_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * The standalone constructors fix the template name to "BuildFieldSelectorEditor" and pass null
   * for both the action controller and the parent component.
   */
  public BuildFieldSelectorEditor_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "BuildFieldSelectorEditor", templateParameters);
  }

  public BuildFieldSelectorEditor_HtmlTemplateComponent() {
    super(null, null, "BuildFieldSelectorEditor");
  }

  /**
   * Wires a before-render hook and two widget events for the "valueSelector" combobox. The event
   * names come from the widget, so the widget must be resolvable at this point.
   */
  protected void initEventHandlers() {
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        presentation = wrapper.getPresentation();
      }
    };
    // The change action has an empty body. Its second function returns
    // wrapper.isWriteAccessible(), so the event's condition follows the field's write access.
    addEventHandler(new TemplateEventHandler(this.getWidget("valueSelector").getEventName("change"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return wrapper.isWriteAccessible();
      }
    }));
    // Answers a client request for the option list by evaluating the generated script in the
    // browser. The script rebuilds the array and pushes it into the combobox.
    addEventHandler(new TemplateEventHandler(this.getWidget("valueSelector").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
          // The prefix and skip event parameters are read as String and Integer. Either may be
          // absent, and getvalueSelectorData accepts a null skip, as the render path shows.
          String data = getvalueSelectorData((String) ControllerOperations.getEventParameter("prefix", String.class),
              (Integer) ControllerOperations.getEventParameter("skip", Integer.class));
          addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(data));
      }
    }));
  }

  protected void onEnter() {
    // Looks up the custom field type of the "cf" entity for the current request, then asks it for
    // the wrapper bound to this issue and field. The cast means a type that yields any other
    // wrapper class fails here with a ClassCastException.
    wrapper = (SingleBundleFieldWrapper) IssueRequestDataHolder.get().getCustomFieldType((Entity) getTemplateParameters().get("cf")).getFieldWrapper((Entity) getTemplateParameters().get("issue"), (Entity) getTemplateParameters().get("cf"));
    // Captures this component so the anonymous callback can reach its widgets.
    final BuildFieldSelectorEditor_HtmlTemplateComponent it = this;
    wrapper.registerCallback(new _FunctionTypes._void_P1_E0<String>() {
      public void invoke(String message) {
        // Each message from the wrapper becomes a highlight command for the combobox widget. It is
        // queued as a command response through the widget-safe helper.
        Widget.addCommandResponseSafe(it.getWidget(ParameterUtil.getParameterString("valueSelector")), HtmlComboBoxComponent.highlight(it.getWidget(ParameterUtil.getParameterString("valueSelector")).getWidgetId(), message));
      }
    });
  }

  /**
   * Both branches render the same AttachBuildContent child with the wrapper as its only parameter.
   * Only the writable branch wraps it in a div whose onclick returns regCC2(this, event), and only
   * that branch appends the combobox after it.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    builderContext.appendIndent();
    // Reads the wrapper through the builder's current template component rather than this. This
    // assumes the builder is positioned on this component while it renders.
    if (((BuildFieldSelectorEditor_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).wrapper.isWriteAccessible()) {
      builderContext.append("<div class=\"regCC\" onclick=\"");
      {
        builderContext.appendIndent();
        {
          builderContext.appendIndent();
          builderContext.append("return regCC2(this, event);");
          builderContext.appendNewLine();
          builderContext.appendNewLine();
        }
      }
      builderContext.append("\">");
      {
        // The child receives a fresh parameter map on every render, so any earlier parameters it
        // held are replaced, not merged.
        Map<String, Object> childTemplateParameters = new StringHashMap();
        childTemplateParameters.put("wrapper", wrapper);
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = "AttachBuildContent";
          // An existing child of the same name is reused with new parameters. This keeps its state
          // across re-renders; a new child is created only when none exists.
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent == null) {
            childTemplateComponent = new AttachBuildContent_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
        } else {
          // Without a current component, the child is built detached: no controller, no parent and
          // no template name.
          childTemplateComponent = new AttachBuildContent_HtmlTemplateComponent((TemplateActionController) null, (TemplateComponent) null, (String) null, childTemplateParameters);
        }
        childTemplateComponent.setRefName("AttachBuildContent");
        TemplateComponent currentComponent = builderContext.getCurrentTemplateComponent();
        if (currentComponent != null) {
          currentComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
        // Renders the child inline at the builder's current position, inside the regCC div.
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      }
      builderContext.append("</div>");
    }
    else {
      {
        Map<String, Object> childTemplateParameters = new StringHashMap();
        childTemplateParameters.put("wrapper", wrapper);
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = "AttachBuildContent";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent == null) {
            childTemplateComponent = new AttachBuildContent_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
        } else {
          childTemplateComponent = new AttachBuildContent_HtmlTemplateComponent((TemplateActionController) null, (TemplateComponent) null, (String) null, childTemplateParameters);
        }
        childTemplateComponent.setRefName("AttachBuildContent");
        TemplateComponent currentComponent = builderContext.getCurrentTemplateComponent();
        if (currentComponent != null) {
          currentComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      }
    }
    // The combobox is emitted only for writable fields, so read-only fields show just the child
    // content.
    if (((BuildFieldSelectorEditor_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).wrapper.isWriteAccessible()) {
      // Binds the posted "valueSelector" input to the wrapper. The initial value is
      // getFakeValue(), and on submit the populator converts the parameter to an Entity and stores
      // it back with setFakeValue. The bound value is also used below as the _valueId attribute.
      final Entity value = (Entity) builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(((BuildFieldSelectorEditor_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).wrapper.getFakeValue(), new ValuePopulator() {
        public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
          BoundValue<Entity> typedValue = (BoundValue<Entity>) boundValue;
          ((BuildFieldSelectorEditor_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).wrapper.setFakeValue((Entity) typedValue.getParameterValue(Entity.class));
        }
      }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("valueSelector"), true), false);
      {
        builderContext.appendIndent();
        builderContext.append("<div");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("valueSelector"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        // The element id is derived from the full labeled input name, passed through checkId, then
        // HTML-escaped, so it matches the registered input name.
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("valueSelector"))));
        builderContext.append("\"");
        builderContext.append(" class=\"combobox bind\" _valueId=\"");
        // Writes the current value's string form as _valueId, HTML-escaped, so the client can
        // preselect it. A null value goes through the same converter.
        builderContext.append(HtmlStringUtil.html(TypeConverterUtil.<Object>toString(value)));
        builderContext.append("\"");
        // With lazy loading on, the combobox is marked local and the option script is embedded in
        // the page. The list then arrives without a "Load" round trip.
        if (wrapper.lazyLoadValues()) {
          builderContext.append(" local=\"true\"");
        }
        builderContext.append(">");
        {
          if (wrapper.lazyLoadValues()) {
            builderContext.append("<div style=\"display: none\" class=\"comboboxList\">");
            // Generates the full list with an empty prefix and a null skip. The script is
            // HTML-escaped into a hidden div for the client to read.
            builderContext.append(HtmlStringUtil.html(((BuildFieldSelectorEditor_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getvalueSelectorData("", null)));
            builderContext.append("</div>");
          }
          builderContext.append("</div>");
          builderContext.appendNewLine();
        }
      }
    }
    builderContext.appendNewLine();
  }

  /**
   * Builds the child component tree without producing output, using the same reuse-or-create rule
   * as renderTemplate. Both branches build an identical child; the write-access check does not
   * change what is built here.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    if (((BuildFieldSelectorEditor_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).wrapper.isWriteAccessible()) {
      {
        Map<String, Object> childTemplateParameters = new StringHashMap();
        childTemplateParameters.put("wrapper", wrapper);
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = "AttachBuildContent";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new AttachBuildContent_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          // Registers the child under its template name, so later renders can find it through
          // getOldChildTemplateComponent.
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          childTemplateComponent = new AttachBuildContent_HtmlTemplateComponent(childTemplateParameters);
        }
        // Recurses into the child so its own subcomponents are registered before rendering.
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
    }
    else {
      {
        Map<String, Object> childTemplateParameters = new StringHashMap();
        childTemplateParameters.put("wrapper", wrapper);
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = "AttachBuildContent";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new AttachBuildContent_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          childTemplateComponent = new AttachBuildContent_HtmlTemplateComponent(childTemplateParameters);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
    }
  }

  /**
   * Produces JavaScript that assigns the option array to a and then calls update(a) on the global
   * object found for this widget's id. Every possible value is emitted, optionally preceded by an
   * empty entry.
   */
  public String getvalueSelectorData(String prefix, Integer skip) {
    // Possible values come from the wrapper, queried as "Field" entities and sorted on the ordinal
    // property.
    final Iterable<Entity> records = QueryOperations.query(wrapper.getPossibleValues(), "Field", new SortByProperty(null, "ordinal", true));
    boolean remote = false;
    int step = 25;
    // Mutable int boxes let the anonymous builder below write back the range and size it actually
    // used.
    final Wrappers._int size = new Wrappers._int();
    final Wrappers._int to = new Wrappers._int();
    final Wrappers._int from = new Wrappers._int();
    final Wrappers._boolean exactSize = new Wrappers._boolean(false);
    size.value = QueryOperations.getSize(records);
    // The range covers every record: from starts at 0 and to equals the total. For example, with
    // 30 possible values the loop may emit all 30.
    to.value = size.value;
    from.value = 0;
    // Passes this as the component the content is built for. The widget lookup near the end reads
    // it back through getCurrentTemplateComponent.
    String data = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        {
          builderContext.appendIndent();
          builderContext.append("var a = [");
          boolean first = true;
          String emptyValue = wrapper.getEmptyElementText();
          // The empty entry is added only for non-null, non-empty text. It has an empty id and
          // empty: true, and it clears first so the next entry gets a leading comma.
          if (emptyValue != null && emptyValue.length() > 0) {
            builderContext.append("{text: \"");
            builderContext.append(JsStringUtil.stringLiteral(emptyValue));
            builderContext.append("\", id: \"");
            builderContext.append("\", empty: true, styleClass: \"empty\"}");
            first = false;
          }
          _FunctionTypes._return_P1_E0<? extends String, ? super Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
            public String invoke(Entity it) {
              // The option text is the entity's "name" property, with null as the default.
              return (String) PrimitiveAssociationSemantics.get(it, "name", String.class, null);
            }
          };
          _FunctionTypes._return_P1_E0<? extends String, ? super Entity> styleRenderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
            public String invoke(Entity field) {
              // The style class is the color that the Field persistent class computes for this
              // entity.
              return ((FieldImpl) DnqUtils.getPersistentClassInstance(field, "Field")).getMyColor(field);
            }
          };
          int count = 0;

          Iterator<Entity> iter = Sequence.fromIterable(QueryOperations.skip(records, from.value)).iterator();
          // Stops at the end of the records or after to entries, whichever comes first. A comma is
          // written before every entry except the first.
          while (iter.hasNext() && count < to.value) {
            count++;
            Entity r = iter.next();
            if (!first) {
              builderContext.append(",");
            } else {
              first = false;
            }
            builderContext.append("{text: \"");
            builderContext.append(JsStringUtil.stringLiteral(renderer.invoke(r)));
            builderContext.append("\", id: \"");
            // The option id is the entity's string form from the typeConvertManager bean, escaped
            // as a JS string literal.
            builderContext.append(JsStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(r)));
            builderContext.append("\", empty: false, styleClass: \"");
            builderContext.append(JsStringUtil.stringLiteral(styleRenderer.invoke(r)));
            builderContext.append("\"}");
          }
          // If records remain, size is capped at to. Otherwise size becomes the exact count: with
          // from 0 and 30 records emitted, size and to become 30 and exactSize becomes true.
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
          // The widget id is escaped as a JS string literal, so the generated call cannot break
          // out of its quotes.
          builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "valueSelector"))));
          builderContext.append("\", []).update(a)");
          builderContext.append(";");
          builderContext.appendNewLine();
          builderContext.appendNewLine();
        }
      }
    }, false, this);
    return data;
  }
}
