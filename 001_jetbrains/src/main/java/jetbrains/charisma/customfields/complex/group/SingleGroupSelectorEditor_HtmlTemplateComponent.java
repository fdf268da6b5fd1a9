/*
 * Renders the desktop editor for a single user group custom field on an issue. onEnter resolves
 * the field wrapper from the "cf" and "issue" parameters, and the before-render handler copies its
 * write access into a field that renderTemplate reads. Render writes a link showing the current
 * value. When the field is writable, that link is wrapped in a clickable div and followed by a
 * combobox div bound to the field, whose posted value goes to wrapper.setValue.
 * getsingleSelectorData builds a script holding every group sorted by name and hands it to the
 * selector widget's update. That script is either embedded at render time when lazyLoadValues is
 * true, or returned as the answer to the selector's Load event.
 */
package jetbrains.charisma.customfields.complex.group;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Iterator;
import java.util.Map;

import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.charisma.smartui.dto.IssueRequestDataHolder;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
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

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class SingleGroupSelectorEditor_HtmlTemplateComponent extends TemplateComponent {

  private SingleGroupFieldWrapper wrapper;
  /**
   * Copy of wrapper.isWriteAccessible() taken by beforeRenderHandler just before rendering; every
   * check in renderTemplate reads this copy.
   */
  private boolean isWriteAccessible;

  public SingleGroupSelectorEditor_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public SingleGroupSelectorEditor_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public SingleGroupSelectorEditor_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public SingleGroupSelectorEditor_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public SingleGroupSelectorEditor_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "SingleGroupSelectorEditor", templateParameters);
  }

  public SingleGroupSelectorEditor_HtmlTemplateComponent() {
    super(null, null, "SingleGroupSelectorEditor");
  }

  protected void initEventHandlers() {
    // Runs before renderTemplate, and needs wrapper to be set already by onEnter.
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext ct) {
        {
          isWriteAccessible = wrapper.isWriteAccessible();
        }
      }
    };
    // The change handler's body is empty. In this file, the chosen group reaches the field only
    // through the populator registered during render, and the condition is live write access.
    addEventHandler(new TemplateEventHandler(getWidget("singleSelector").getEventName("change"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return SingleGroupSelectorEditor_HtmlTemplateComponent.this.wrapper.isWriteAccessible();
      }
    }));
    // Answers the Load event by reading "prefix" as a String and "skip" as an Integer from the
    // event parameters. It sends the generated script back as an eval response, and no
    // write-access condition is attached.
    addEventHandler(new TemplateEventHandler(getWidget("singleSelector").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        {
          String data = getsingleSelectorData((String) ControllerOperations.getEventParameter("prefix", String.class), (Integer) ControllerOperations.getEventParameter("skip", Integer.class));
          addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(data));
        }
      }
    }));
  }

  protected void onEnter() {
    {
      wrapper = (SingleGroupFieldWrapper) IssueRequestDataHolder.get().getCustomFieldType(((Entity) getTemplateParameters().get("cf"))).getFieldWrapper(((Entity) getTemplateParameters().get("issue")), ((Entity) getTemplateParameters().get("cf")));
    }
  }

  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {

    {
      builderContext.appendIndent();
      {
        // When writable, the link sits inside a div whose onclick returns regCC2(this, event).
        if (isWriteAccessible) {
          builderContext.append("<div class=\"regCC\" onclick=\"");
          {
            builderContext.appendIndent();
            builderContext.appendIndent();
            {
              builderContext.append("return regCC2(this, event);");
              builderContext.appendNewLine();
              builderContext.appendNewLine();
            }
          }
          builderContext.append("\"><a");
          builderContext.append(" title=\"");
          // The title is a localized message built with the field name and the current
          // presentation as arguments, and the result is HTML-escaped.
          builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("SingleGroupSelectorEditor.{0}_{1}", new Object[]{builderContext, HtmlStringUtil.html(wrapper.getFieldNamePresentation()), HtmlStringUtil.html(wrapper.getPresentation())})));
          builderContext.append("\"");
          builderContext.append(" class=\"attribute ");
          if (!isWriteAccessible) {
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
          // In the read-only branch isWriteAccessible is false, so the class attribute becomes
          // "attribute disabled" and no caret icon is added.
          builderContext.append("<a");
          builderContext.append(" title=\"");
          builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("SingleGroupSelectorEditor.{0}_{1}", new Object[]{builderContext, HtmlStringUtil.html(wrapper.getFieldNamePresentation()), HtmlStringUtil.html(wrapper.getPresentation())})));
          builderContext.append("\"");
          builderContext.append(" class=\"attribute ");
          if (!isWriteAccessible) {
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
        // Only a writable field gets the bound combobox element.
        if (isWriteAccessible) {

          // Registers the current group as a bound input under the posted name of singleSelector;
          // the populator converts the posted parameter to an Entity and calls wrapper.setValue.
          final Entity value = (Entity) builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(wrapper.getValue(), new ValuePopulator() {
            public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
              BoundValue<Entity> __bv = (BoundValue<Entity>) _bv;
              SingleGroupSelectorEditor_HtmlTemplateComponent.this.wrapper.setValue((Entity) __bv.<Entity>getParameterValue(Entity.class));
            }
          }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("singleSelector"), true, new Object[0]), false);
          {
            builderContext.appendIndent();
            {
              builderContext.append("<div");
              builderContext.append(" cn=\"");
              builderContext.append((builderContext.getCurrentTemplateComponent().<String>getRefPath((String) "singleSelector")));
              builderContext.append("\"");
              HtmlComponentUtil.addTemplateParamAttributes(builderContext);
              builderContext.append(" id=\"");
              builderContext.append(HtmlStringUtil.html(builderContext.<String>checkId((String) "id", new Object[]{(String) builderContext.getCurrentTemplateComponent().<String>getFullLabeledInputName("singleSelector")})));
              builderContext.append("\"");
              // _valueId carries the current value converted to a string by TypeConverterUtil,
              // HTML-escaped.
              builderContext.append(" class=\"combobox bind\" _valueId=\"");
              builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString((Object) value)));
              builderContext.append("\"");
              // When values load lazily, the combobox is marked local and the whole options script
              // is embedded in a hidden comboboxList div. Otherwise the div is left empty, and the
              // list is produced only by the Load event handler.
              if (wrapper.lazyLoadValues()) {
                builderContext.append(" local=\"true\"");
              }
              builderContext.append(">");
              if (wrapper.lazyLoadValues()) {
                builderContext.append("<div style=\"display: none\" class=\"comboboxList\">");
                // Calls getsingleSelectorData on the current template component with an empty
                // prefix and a null skip, and HTML-escapes the resulting script because it is
                // placed inside markup.
                builderContext.append(HtmlStringUtil.html(((SingleGroupSelectorEditor_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getsingleSelectorData("", null)));
                builderContext.append("</div>");
              }
              builderContext.append("</div>");
              builderContext.appendNewLine();
            }
          }
        }
        builderContext.appendNewLine();
      }
    }
  }

  /**
   * Builds script text that declares an array a of option objects and passes it to update on the
   * singleSelector widget looked up by id. The same text serves both the Load response and the
   * embedded list.
   */
  public String getsingleSelectorData(String prefix, Integer skip) {
    final Iterable<Entity> records = QueryOperations.query(QueryOperations.queryGetAll("UserGroup"), "UserGroup", new SortByProperty(null, "name", true));
    final boolean remote = false;
    final int step = 25;
    // The counters are wrapped in Wrappers holders because the anonymous builder below captures
    // them and must be able to change them; captured locals must be effectively final.
    final Wrappers._int size = new Wrappers._int();
    final Wrappers._int to = new Wrappers._int();
    final Wrappers._int from = new Wrappers._int();
    final Wrappers._boolean exactSize = new Wrappers._boolean(false);
    // from is 0 and to equals the total count, so the loop below writes every record. For example,
    // 3 groups give from 0 and to 3, and all three are written.
    size.value = QueryOperations.getSize(records);
    to.value = size.value;
    from.value = 0;
    String data = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        {
          builderContext.appendIndent();
          builderContext.appendIndent();
          {
            builderContext.append("var a = [");
            boolean first = true;
            {
              // An empty entry is written first only when the wrapper supplies non-empty text; it
              // has id "" and empty: true, and it clears first so a comma separates it from the
              // first group.
              String emptyValue = wrapper.getEmptyElementText();
              if (emptyValue != null && emptyValue.length() > 0) {
                builderContext.append("{text: \"");
                builderContext.append(JsStringUtil.stringLiteral(emptyValue));
                builderContext.append("\", id: \"\", empty: true, styleClass: \"empty\"}");
                first = false;
              }
            }
            // Each group's text is its name property, read with the locale-specific all-users
            // group name as the last argument.
            final _FunctionTypes._return_P1_E0<? extends String, ? super Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
              public String invoke(Entity g) {
                return (String) PrimitiveAssociationSemantics.get(g, "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale());
              }
            };

            int count = 0;
            // Starts the iteration after from.value records, which is 0 here.
            Iterator<Entity> iter = Sequence.<Entity>fromIterable(QueryOperations.skip(records, from.value)).iterator();
            // Stops after to.value records or when the records run out, whichever comes first.
            while (iter.hasNext() && count < to.value) {
              count++;
              Entity r = iter.next();
              // Commas are written only between entries. For example, empty text plus two groups
              // gives {empty},{g1},{g2} with no trailing comma.
              if (!first) {
                builderContext.append(",");
              } else {
                first = false;
              }
              {
                builderContext.append("{text: \"");
                // Text and id are escaped as JavaScript string literals because they are placed
                // inside double quotes in the script.
                builderContext.append(JsStringUtil.stringLiteral(renderer.invoke(r)));
                builderContext.append("\", id: \"");
                builderContext.append(JsStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString((Object) r)));
                builderContext.append("\", empty: false}");
              }
            }
            // If records remain, size is capped at to. Otherwise size and to become from plus
            // count and exactSize is set; for 3 groups from 0, that is 3.
            if (iter.hasNext()) {
              size.value = to.value;
            } else {
              size.value = from.value + count;
              to.value = size.value;
              exactSize.value = true;
            }
            {
              // Closes the array, then calls update(a) on the object that cr.findGlobal returns
              // for the singleSelector widget id, passing [] as its second argument.
              builderContext.append("];");
              builderContext.appendNewLine();
              builderContext.appendIndent();
              builderContext.append("cr.findGlobal(\"");
              builderContext.append(JsStringUtil.stringLiteral(Widget.<String>getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "singleSelector"))));
              builderContext.append("\", []).update(a)");
              builderContext.append(";");
              builderContext.appendNewLine();
              builderContext.appendNewLine();
            }
          }
        }
      }
    }, false, this);
    // Returns the script text; the Load handler sends it as an eval response, and render
    // HTML-escapes it into the hidden list.
    return data;
  }
}
