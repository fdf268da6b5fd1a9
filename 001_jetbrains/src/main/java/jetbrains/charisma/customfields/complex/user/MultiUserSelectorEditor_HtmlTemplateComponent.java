/*
 * Renders and serves a combobox editor for a custom field that holds several users on an issue.
 * onEnter takes the "issue" and "cf" template parameters and resolves a MultiUserFieldWrapper from
 * them, along with a category prefix. The wrapper supplies the value, the presentations, the
 * candidate users and write access to every later step. Before each render, a handler caches write
 * access in a field. renderTemplate then emits the field's link and, when the field is writable, a
 * combobox div bound to the wrapper's value. The combobox's "Load" event and the inline list both
 * call getmultiSelectorData, which writes a JavaScript update call listing the matching users. The
 * "change" event flushes the transient session and returns JavaScript that resets the link's
 * title.
 */
package jetbrains.charisma.customfields.complex.user;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.plugins.DetalizationLevel;
import jetbrains.charisma.service.UserFilterService;
import jetbrains.charisma.smartui.dto.IssueRequestDataHolder;
import jetbrains.exodus.entitystore.Entity;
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

public class MultiUserSelectorEditor_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Prefix for the link title, made of the field prototype's name followed by ": ". With a name of
   * "Reviewers" the title starts with "Reviewers: ".
   */
  private String category;
  /**
   * Set in onEnter and read by the render, the event handlers and getmultiSelectorData, so each of
   * them depends on onEnter having run first.
   */
  private MultiUserFieldWrapper wrapper;
  /**
   * Set by the before-render handler so that every branch in renderTemplate sees the same answer
   * during one render.
   */
  private boolean isWriteAccessible;

  public MultiUserSelectorEditor_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public MultiUserSelectorEditor_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public MultiUserSelectorEditor_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public MultiUserSelectorEditor_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Without an explicit template name, the component uses "MultiUserSelectorEditor".
   */
  public MultiUserSelectorEditor_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "MultiUserSelectorEditor", templateParameters);
  }

  public MultiUserSelectorEditor_HtmlTemplateComponent() {
    super(null, null, "MultiUserSelectorEditor");
  }

  /**
   * Registers three handlers: before-render, the combobox "change" event and the combobox "Load"
   * event.
   */
  protected void initEventHandlers() {
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        MultiUserSelectorEditor_HtmlTemplateComponent.this.isWriteAccessible = MultiUserSelectorEditor_HtmlTemplateComponent.this.wrapper.isWriteAccessible();
      }
    };
    // Flushing the transient session first means the presentation read below is built after
    // pending changes have been written out.
    addEventHandler(new TemplateEventHandler(getWidget("multiSelector").getEventName("change"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        DnqUtils.getCurrentTransientSession().flush();
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            // Builds the new title on the client by joining the category and the wrapper's full
            // presentation. Both are escaped as JavaScript string literals.
            builderContext.append("var title = \"");
            builderContext.append(JsStringUtil.stringLiteral(category));
            builderContext.append("\" + \"");
            builderContext.append(JsStringUtil.stringLiteral(wrapper.getFullPresentation()));
            builderContext.append("\";");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("$(cr.findGlobal(\"");
            // Targets the "groupValue" link emitted by renderTemplate, whose title attribute was
            // built from the same two parts.
            builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "groupValue"))));
            builderContext.append("\", [])).attr(\"title\", title);");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, MultiUserSelectorEditor_HtmlTemplateComponent.this)));
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      // Gates the change handler on write access, checked against the wrapper when the event
      // arrives rather than taken from the cached field.
      public Boolean invoke() {
        return MultiUserSelectorEditor_HtmlTemplateComponent.this.wrapper.isWriteAccessible();
      }
    }));

    addEventHandler(new TemplateEventHandler(getWidget("multiSelector").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Reads prefix and skip from the event parameters. A null prefix is later treated as the
        // empty string by getmultiSelectorData.
        String data = getmultiSelectorData((String)ControllerOperations.getEventParameter("prefix", String.class), (Integer)ControllerOperations.getEventParameter("skip", Integer.class));
        MultiUserSelectorEditor_HtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(data));
      }
    }));
  }

  protected void onEnter() {
    // Defaults the flag to false because getFullPresentation casts it to Boolean and unboxes it,
    // which would throw on a missing entry.
    if (this.getTemplateParameters().get("previewFirstOnly") == null) {
      this.getTemplateParameters().put("previewFirstOnly", false);
    }
    // Asks the request's custom field type for the "cf" entity to build a wrapper for this issue.
    // The cast throws ClassCastException if that type returns another wrapper class.
    wrapper = (MultiUserFieldWrapper)IssueRequestDataHolder.get().getCustomFieldType((Entity)this.getTemplateParameters().get("cf")).getFieldWrapper((Entity)this.getTemplateParameters().get("issue"), (Entity)this.getTemplateParameters().get("cf"));
    category = PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(wrapper.getProjectCustomField(), "prototype"), "name", String.class, null) + ": ";
    // Captured for the callback, which may run after this method returns.
    final MultiUserSelectorEditor_HtmlTemplateComponent editor = this;
    wrapper.registerCallback(new _FunctionTypes._void_P1_E0<String>() {
      public void invoke(String message) {
        // When the wrapper reports a message, it is attached to the multiSelector combobox as a
        // highlight command response.
        Widget.addCommandResponseSafe(editor.getWidget(ParameterUtil.getParameterString("multiSelector")), HtmlComboBoxComponent.highlight(editor.getWidget(ParameterUtil.getParameterString("multiSelector")).getWidgetId(), message));
      }
    });
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    builderContext.appendIndent();
    // A writable field wraps the link in a div whose onclick calls regMBC2. A read-only field
    // emits the bare link only.
    if (isWriteAccessible) {
      builderContext.append("<div class=\"regCC\" onclick=\"");
      builderContext.appendIndent();
      builderContext.appendIndent();
      builderContext.append("return regMBC2(this, event);");
      builderContext.appendNewLine();
      builderContext.appendNewLine();
      builderContext.append("\"><a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("groupValue"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      // The element id comes from checkId with the labeled input name of "groupValue",
      // HTML-escaped.
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("groupValue")})));
      builderContext.append("\"");
      builderContext.append(" title=\"");
      // The title always uses the wrapper's full presentation. The link text below uses this
      // component's getFullPresentation, which honours previewFirstOnly.
      builderContext.append(HtmlStringUtil.html(category + wrapper.getFullPresentation()));
      builderContext.append("\"");
      builderContext.append(" class=\"attribute ");
      // In this branch isWriteAccessible is true, so the class stays "attribute " and the caret
      // icon below is always added.
      if (!(isWriteAccessible)) {
        builderContext.append("disabled");
      }
      builderContext.append("\"");
      builderContext.append(" href=\"javascript:void(0)\">");
      builderContext.append(HtmlStringUtil.html(((MultiUserSelectorEditor_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getFullPresentation()));
      if (isWriteAccessible) {
        builderContext.append("<span class=\"ring-font-icon ring-font-icon_caret-down\"></span>");
      }
      builderContext.append("</a></div>");
    } else {
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("groupValue"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("groupValue")})));
      builderContext.append("\"");
      builderContext.append(" title=\"");
      builderContext.append(HtmlStringUtil.html(category + wrapper.getFullPresentation()));
      builderContext.append("\"");
      builderContext.append(" class=\"attribute ");
      // In this branch isWriteAccessible is false, so the class always becomes "attribute
      // disabled" and the caret icon is never emitted.
      if (!(isWriteAccessible)) {
        builderContext.append("disabled");
      }
      builderContext.append("\"");
      builderContext.append(" href=\"javascript:void(0)\">");
      builderContext.append(HtmlStringUtil.html(((MultiUserSelectorEditor_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getFullPresentation()));
      if (isWriteAccessible) {
        builderContext.append("<span class=\"ring-font-icon ring-font-icon_caret-down\"></span>");
      }
      builderContext.append("</a>");
    }

    if (isWriteAccessible) {
      // Binds the wrapper's current value to the request parameter named after the multiSelector
      // input. On submit, the populator passes the posted entities to wrapper.setValue. The
      // returned value feeds _valueId.
      Iterable<Entity> value = (Iterable)builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(wrapper.getValue(), new ValuePopulator() {
        public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
          BoundValue<Iterable<Entity>> typedValue = boundValue;
          wrapper.setValue((Iterable)typedValue.getParameterValues(Entity.class));
        }
      }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("multiSelector"), true), true);
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("multiSelector"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("multiSelector")})));
      builderContext.append("\"");
      builderContext.append(" class=\"combobox bind\" _valueId=\"");
      // Holds the current selection converted to text by TypeConverterUtil, HTML-escaped for the
      // attribute.
      builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value)));
      builderContext.append("\"");
      // When lazyLoadValues() returns true, the div is marked local and the full option list is
      // embedded below it. That list is built with an empty prefix and a null skip, then
      // HTML-escaped into a hidden div.
      if (wrapper.lazyLoadValues()) {
        builderContext.append(" local=\"true\"");
      }
      builderContext.append(">");
      if (wrapper.lazyLoadValues()) {
        builderContext.append("<div style=\"display: none\" class=\"comboboxList\">");
        builderContext.append(HtmlStringUtil.html(((MultiUserSelectorEditor_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getmultiSelectorData("", null)));
        builderContext.append("</div>");
      }
      builderContext.append("</div>");
      builderContext.appendNewLine();

    }
    builderContext.appendNewLine();
  }

  /**
   * When previewFirstOnly is true, renders only the first value through the project custom field's
   * value renderer at FULL detail. Otherwise it returns the wrapper's own full presentation.
   */
  private String getFullPresentation() {
    if ((Boolean)this.getTemplateParameters().get("previewFirstOnly")) {
      return ((ProjectCustomFieldImpl)DnqUtils.getPersistentClassInstance((Entity)this.getTemplateParameters().get("cf"), "ProjectCustomField")).getValueRenderer((Entity)this.getTemplateParameters().get("cf")).getPresentation(QueryOperations.singleton(QueryOperations.getFirst(wrapper.getValue())), DetalizationLevel.FULL);

    }
    return wrapper.getFullPresentation();
  }

  /**
   * Returns the wrapper resolved in onEnter, which is null before onEnter runs.
   */
  public MultiUserFieldWrapper getWrapper() {
    return wrapper;
  }

  /**
   * Produces JavaScript of the form cr.findGlobal("<id>", []).update([...]); with one entry per
   * matching user. The Load handler sends it as an eval response, and renderTemplate embeds it for
   * local lists.
   */
  public String getmultiSelectorData(final String prefix, final Integer skip) {
    String data = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.appendIndent();
        builderContext.append("cr.findGlobal(\"");
        builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "multiSelector"))));
        builderContext.append("\", []).update([");
        boolean first = true;
        // Registers the same value binding as renderTemplate and keeps the current selection, so
        // each listed user can be marked checked when the selection contains it.
        final Iterable<Entity> checkedItems = InputUtil.toSequence((Iterable)builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(wrapper.getValue(), new ValuePopulator() {
          public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
            BoundValue<Iterable<Entity>> typedValue = boundValue;
            wrapper.setValue((Iterable)typedValue.getParameterValues(Entity.class));
          }
        }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("multiSelector"), true), true));
        _FunctionTypes._return_P1_E0<? extends String, ? super Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
          public String invoke(Entity u) {
            // Each user's label comes from the ME_VISIBLE_NAME_LOGIN render style of
            // UserFilterService.
            return UserFilterService.RenderStyle.ME_VISIBLE_NAME_LOGIN.render(u);
          }
        };
        for (Entity r : Sequence.fromIterable(new _FunctionTypes._return_P1_E0<Iterable<Entity>, String>() {
          public Iterable<Entity> invoke(String prefix) {
            // Candidates are the wrapper's possible values filtered by the userFilterService
            // search with the given prefix. A null prefix becomes "".
            return ((UserFilterService)ServiceLocator.getBean("userFilterService")).search(prefix, wrapper.getPossibleValues());
          }
        }.invoke((prefix == null ? "" : prefix)))) {
          String v = (String)renderer.invoke(r);
          // The first flag places commas only between entries. Two users give {...},{...}, and an
          // empty search result gives update([]).
          if (!(first)) {
            builderContext.append(",");
          } else {
            first = false;
          }
          // Each entry has the shape {checked: true, text: "<label>", id: "<id>"}, with text and
          // id escaped as JavaScript string literals.
          builderContext.append("{checked: ");
          builderContext.append(Boolean.toString(QueryOperations.contains(checkedItems, r)));
          builderContext.append(", text: \"");
          builderContext.append(JsStringUtil.stringLiteral(v));
          builderContext.append("\", id: \"");
          // The id is the user entity converted to a string by the typeConvertManager bean.
          builderContext.append(JsStringUtil.stringLiteral(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(r)));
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
