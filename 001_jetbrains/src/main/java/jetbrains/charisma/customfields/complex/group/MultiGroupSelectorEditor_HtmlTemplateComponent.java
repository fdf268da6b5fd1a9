/*
 * Renders an editor for a custom field that holds several user groups on an issue. onEnter
 * resolves the field wrapper and a "name: " title prefix from the "cf" and "issue" template
 * parameters. The before-render handler caches write access, and renderTemplate draws the current
 * value as a link. When the field is writable it adds a combobox bound to the wrapper's value,
 * with its option list built by getmultiSelectorData on the "Load" event or inline when values
 * load lazily. The "change" event flushes the session and sends script that refreshes the link's
 * title; handlers and rendering all use wrapper as set by onEnter.
 */
package jetbrains.charisma.customfields.complex.group;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Iterator;
import java.util.Map;

import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.charisma.smartui.dto.IssueRequestDataHolder;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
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

public class MultiGroupSelectorEditor_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Prefix for the link title: the prototype's name followed by ": ", so a prototype named
   * "Reviewers" gives "Reviewers: ".
   */
  private String category;
  /**
   * Field wrapper resolved in onEnter; it supplies the presentation text, the bound value, write
   * access and the lazy-load flag.
   */
  private MultiGroupFieldWrapper wrapper;
  /**
   * Cached only in the before-render handler, so renderTemplate sees the value from that moment,
   * while the change handler's guard asks the wrapper afresh.
   */
  private boolean isWriteAccessible;

  public MultiGroupSelectorEditor_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }
  public MultiGroupSelectorEditor_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }
  public MultiGroupSelectorEditor_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }
  public MultiGroupSelectorEditor_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }
  /**
   * Without an explicit template name, the component registers under "MultiGroupSelectorEditor".
   */
  public MultiGroupSelectorEditor_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "MultiGroupSelectorEditor", templateParameters);
  }
  public MultiGroupSelectorEditor_HtmlTemplateComponent() {
    super(null, null, "MultiGroupSelectorEditor");
  }

  protected void initEventHandlers() {
    this.beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        // Caching here lets renderTemplate test access several times without calling the wrapper
        // again.
        isWriteAccessible = wrapper.isWriteAccessible();

      }
    };

    // The third argument is a guard, so the change handler runs only while the wrapper reports the
    // field as writable.
    this.addEventHandler(new TemplateEventHandler(this.getWidget("multiSelector").getEventName("change"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Pending changes in the current transient session are flushed before the response script
        // is built.
        DnqUtils.getCurrentTransientSession().flush();
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            // The script joins two escaped JavaScript literals at runtime, for example "Reviewers:
            // " + "Developers", so each part is escaped separately.
            builderContext.append("var text = \"");
            builderContext.append(JsStringUtil.stringLiteral(category));

            builderContext.append("\" + \"");
            builderContext.append(JsStringUtil.stringLiteral(wrapper.getPresentation()));
            builderContext.append("\";");
            builderContext.appendNewLine();

            builderContext.appendIndent();
            // Only the title attribute of the groupValue link is updated; the link text shown to
            // the user is left as rendered.
            builderContext.append("$(cr.findGlobal(\"");
            builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "groupValue"))));
            builderContext.append("\", [])).attr(\"title\", text);");
            builderContext.appendNewLine();

            builderContext.appendNewLine();
          }
        }, false, MultiGroupSelectorEditor_HtmlTemplateComponent.this)));
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return wrapper.isWriteAccessible();
      }
    }));

    this.addEventHandler(new TemplateEventHandler(this.getWidget("multiSelector").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // The "prefix" and "skip" event parameters are read and passed on, and the returned script
        // is sent back for evaluation.
        String data = getmultiSelectorData((String)ControllerOperations.getEventParameter("prefix", String.class), ((Integer)ControllerOperations.getEventParameter("skip", Integer.class)));
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(data));
      };
    }));

  }

  protected void onEnter() {
    // The custom field type found for "cf" builds the wrapper for this issue and field; the cast
    // fails with ClassCastException if that type yields another wrapper class.
    this.wrapper = (MultiGroupFieldWrapper)IssueRequestDataHolder.get().getCustomFieldType((Entity)this.getTemplateParameters().get("cf")).getFieldWrapper(((Entity)this.getTemplateParameters().get("issue")), ((Entity)this.getTemplateParameters().get("cf")));
    // If the name lookup yields null, string concatenation gives "null: " as the prefix.
    this.category = PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(this.wrapper.getProjectCustomField(), "prototype"), "name", String.class, null) + ": ";
  }

  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    builderContext.appendIndent();
    // A writable field wraps the link in a clickable container whose onclick calls regMBC2; a
    // read-only field renders the bare link.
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
      // The element id comes from checkId over the full labeled input name of groupValue and is
      // HTML-escaped, the same id the change script looks up through cr.findGlobal.
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("groupValue")})));
      builderContext.append("\"");
      builderContext.append(" title=\"");
      // The title is the category prefix plus the presentation, escaped for an HTML attribute.
      builderContext.append(HtmlStringUtil.html(category + wrapper.getPresentation()));
      builderContext.append("\"");
      builderContext.append(" class=\"attribute ");
      if (!(isWriteAccessible)) {
        builderContext.append("disabled");
      }
      builderContext.append("\"");

      builderContext.append(" href=\"javascript:void(0)\">");
      builderContext.append(HtmlStringUtil.html(wrapper.getPresentation()));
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
      builderContext.append(HtmlStringUtil.html(category + wrapper.getPresentation()));
      builderContext.append("\"");
      builderContext.append(" class=\"attribute ");
      // In this branch isWriteAccessible is false, so the link always gets the "disabled" class
      // and never the caret icon.
      if (!(isWriteAccessible)) {
        builderContext.append("disabled");
      }
      builderContext.append("\"");

      builderContext.append(" href=\"javascript:void(0)\">");
      builderContext.append(HtmlStringUtil.html(wrapper.getPresentation()));
      if (isWriteAccessible) {
        builderContext.append("<span class=\"ring-font-icon ring-font-icon_caret-down\"></span>");
      }
      builderContext.append("</a>");
    }
    // The combobox and its bound input are emitted only for writable fields.
    if (isWriteAccessible) {
      // registerInputValue binds the wrapper's current value to the posted multiSelector
      // parameter; on submit the populator converts the posted ids back to entities and passes
      // them to wrapper.setValue. The returned value is written into _valueId.
      Iterable<Entity> value = (Iterable)builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(wrapper.getValue(),
        new ValuePopulator() {
        public void populate(BoundValue boundValue, ITemplateComponentProvider templateComponent) {
          BoundValue<Iterable<Entity>> typedBoundValue = (BoundValue<Iterable<Entity>>)boundValue;
          wrapper.setValue((Iterable)typedBoundValue.getParameterValues(Entity.class));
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
      builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value)));
      builderContext.append("\"");
      // With lazy loading, the combobox is marked local and its option script is embedded in a
      // hidden comboboxList div, built with an empty prefix and null skip and HTML-escaped because
      // script text sits inside markup.
      if (wrapper.lazyLoadValues()) {
        builderContext.append(" local=\"true\"");
      }
      builderContext.append(">");
      if (wrapper.lazyLoadValues()) {
        builderContext.append("<div style=\"display: none\" class=\"comboboxList\">");
        builderContext.append(HtmlStringUtil.html(((MultiGroupSelectorEditor_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getmultiSelectorData("", null)));
        builderContext.append("</div>");
      }
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    builderContext.appendNewLine();
  }

  /**
   * Builds a script that calls update on the multiSelector widget with one object per user group,
   * each carrying its checked state, display text and id.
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
        // Registering the same bound value again yields the currently selected groups, which
        // decide each option's checked flag.
        Iterable<Entity> checkedItems = InputUtil.<Entity>toSequence((Iterable)builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(wrapper.getValue(),
        new ValuePopulator() {
          public void populate(BoundValue boundValue, ITemplateComponentProvider templateComponent) {
            BoundValue<Iterable<Entity>> typedBoundValue = (BoundValue<Iterable<Entity>>)boundValue;
            wrapper.setValue((Iterable)typedBoundValue.getParameterValues(Entity.class));
          }
        }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("multiSelector"), true), true));
        // Uses the group's name, falling back to the localized all-users group name when the name
        // property is absent.
        _FunctionTypes._return_P1_E0<? extends String, ? super Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
          public String invoke(Entity g) {
            return PrimitiveAssociationSemantics.get(g, "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale());
          }
        };

        // Every UserGroup entity is listed, sorted by name in ascending order.
        for (Entity r : Sequence.fromIterable(QueryOperations.query(QueryOperations.queryGetAll("UserGroup"), "UserGroup", new SortByProperty(null, "name", true)))) {
          String v = renderer.invoke(r);
          // The first flag puts commas only between entries: three groups give "{…},{…},{…}", and
          // no groups give "update([]);".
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
          // The id is the entity converted to a string by the typeConvertManager bean, the same
          // conversion applied to posted ids.
          builderContext.append(JsStringUtil.stringLiteral(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(r)));
          builderContext.append("\"}");
        }
        builderContext.append("]);");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
      }
    }, false, this);
    // The returned script is sent as an eval response by the "Load" handler or embedded
    // HTML-escaped by renderTemplate.
    return data;
  }

}
