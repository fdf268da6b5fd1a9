/*
 * Renders one table row for a FeatureFlag, passed in the "flag" template parameter, and lets the
 * user choose the groups that flag is enabled for. The row has three parts: the flag's displayed
 * name, a link that shows the current groups, and a "userGroup" combobox listing every possible
 * group with a checked state. The shared groups field holds the selection. onEnter loads it from
 * the flag, and the bound-value populator overwrites it from the posted "userGroup" input. The
 * change handler then passes it to enableForGroups and refreshes the row. The "Load" event and the
 * hidden list inside the combobox both take their JavaScript from getuserGroupData.
 */
package jetbrains.charisma.maintenance;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.main.FeatureFlag;
import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IterableUtils;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.htmlComponent.runtime.TypeConverterUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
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

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class FeatureFlagLine_HtmlTemplateComponent extends TemplateComponent {
  /**
   * The working selection of groups, filled in onEnter and replaced by posted values; the change
   * handler applies whatever it holds at that moment.
   */
  private Iterable<Entity> groups;
  public FeatureFlagLine_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String refName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, refName, templateParameters);
  }

  public FeatureFlagLine_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String refName) {
    super(null, parentTemplateComponent, refName);
  }

  public FeatureFlagLine_HtmlTemplateComponent(TemplateActionController actionController, String refName, Map<String, Object> templateParameters) {
    super(actionController, null, refName, templateParameters);
  }

  public FeatureFlagLine_HtmlTemplateComponent(TemplateActionController actionController, TemplateComponent parentTemplateComponent, String refName, Map<String, Object> templateParameters) {
    super(actionController, parentTemplateComponent, refName, templateParameters);
  }

  public FeatureFlagLine_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    // With no ref name given, the component uses "FeatureFlagLine".
    super(null, null, "FeatureFlagLine", templateParameters);
  }

  public FeatureFlagLine_HtmlTemplateComponent() {
    super(null, null, "FeatureFlagLine");
  }

  @Override
  protected void initEventHandlers() {
    // Runs when the combobox changes: it stores the selected groups on the flag, then queues a
    // refresh so the link text is re-rendered from the flag's new groups.
    addEventHandler(new TemplateEventHandler(getWidget("userGroup").getEventName("change"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {

        ((FeatureFlag) getTemplateParameters().get("flag")).enableForGroups(groups);

        Widget.addCommandResponseSafe(FeatureFlagLine_HtmlTemplateComponent.this, HtmlTemplate.refresh(FeatureFlagLine_HtmlTemplateComponent.this));
      }
    }));
    addEventHandler(new TemplateEventHandler(getWidget("userGroup").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // The prefix and skip event parameters are passed on, and the generated script is sent
        // back to be evaluated on the client.
        String data = getuserGroupData((String) ControllerOperations.getEventParameter("prefix", String.class), (Integer) ControllerOperations.getEventParameter("skip", Integer.class));
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(data));
      }
    }));
  }

  @Override
  protected void onEnter() {
    // Starts the selection from the groups the flag's value currently holds, before any posted
    // input is applied.
    groups = ((FeatureFlag) getTemplateParameters().get("flag")).getValue().getUserGroups();
  }

  @Override
  protected void renderTemplate(Map<String, Object> templateParameters, TBuilderContext __builderContext__) {
    // The element id comes from an "id" parameter, or else defaults to the labeled input name of
    // "line". This id is also the refresh target, so a later refresh replaces this whole row.
    String id = ParameterUtil.getParameterString("id", ((TemplateComponent) __builderContext__.getCurrentTemplateComponent()).getFullLabeledInputName("line"));
    setRefreshElementId(id);
    // When the hidden render succeeds, no row markup is written at all.
    if (tryRenderHidden(templateParameters, __builderContext__, id)) {
      return;
    }
    __builderContext__.appendIndent();
    __builderContext__.append("<tr");
    __builderContext__.append(" cn=\"");
    __builderContext__.append(__builderContext__.getCurrentTemplateComponent().getRefPath("line"));
    __builderContext__.append("\"");    HtmlComponentUtil.addTemplateParamAttributes(__builderContext__);
    __builderContext__.append(" id=\"");
    __builderContext__.append(HtmlStringUtil.html(__builderContext__.checkId("id", ((TemplateComponent) __builderContext__.getCurrentTemplateComponent()).getFullLabeledInputName("line"))));
    __builderContext__.append("\"");
    __builderContext__.append(">");
    __builderContext__.appendNewLine();
    __builderContext__.increaseIndent();
    __builderContext__.appendIndent();
    __builderContext__.append("<td>");
    __builderContext__.append(((FeatureFlag) ((FeatureFlagLine_HtmlTemplateComponent) __builderContext__.getCurrentTemplateComponent()).getTemplateParameters().get("flag")).getDisplayedName());
    __builderContext__.append("</td>");
    __builderContext__.appendNewLine();
    __builderContext__.appendIndent();
    __builderContext__.append("<td>");
    __builderContext__.append("<div class=\"regCC\" onclick=\"");
    __builderContext__.appendIndent();
    __builderContext__.appendIndent();
    __builderContext__.append("return regMBC2(this, event);");
    __builderContext__.appendNewLine();
    __builderContext__.appendNewLine();
    __builderContext__.append("\"><a");
    __builderContext__.append(" cn=\"");
    __builderContext__.append(__builderContext__.getCurrentTemplateComponent().getRefPath("groupValue"));
    __builderContext__.append("\"");    HtmlComponentUtil.addTemplateParamAttributes(__builderContext__);
    __builderContext__.append(" id=\"");
    __builderContext__.append(HtmlStringUtil.html(__builderContext__.checkId("id", ((TemplateComponent) __builderContext__.getCurrentTemplateComponent()).getFullLabeledInputName("groupValue"))));
    __builderContext__.append("\"");
    __builderContext__.append(" title=\"");
    __builderContext__.append(HtmlStringUtil.html("Select groups"));
    __builderContext__.append("\"");
    __builderContext__.append(" href=\"javascript:void(0)\">");
    // The link text is HTML-escaped; it reads "Disabled" or a list of group names.
    __builderContext__.append(HtmlStringUtil.html(((FeatureFlagLine_HtmlTemplateComponent) __builderContext__.getCurrentTemplateComponent()).attachToContentPresentation()));
    __builderContext__.append("</a></div>");
    // Registers "userGroup" as a bound input. On post, the populator replaces groups with the
    // submitted entities. The returned value becomes the combobox's _valueId.
    Iterable<Entity> value = (Iterable<Entity>) __builderContext__.getCurrentTemplateComponent().registerInputValue(BoundValue.create(groups, new ValuePopulator() {
      public void populate(BoundValue _bv, ITemplateComponentProvider __builderContext__) {
        BoundValue<Iterable<Entity>> __bv = ((BoundValue<Iterable<Entity>>) _bv);
        FeatureFlagLine_HtmlTemplateComponent.this.groups = (Iterable) __bv.getParameterValues(Entity.class);
      }
    }), ParameterUtil.getParameterStringWithPost(((TemplateComponent) __builderContext__.getCurrentTemplateComponent()).getFullLabeledInputName("userGroup"), true), true);
    __builderContext__.appendIndent();
    __builderContext__.append("<div");
    __builderContext__.append(" cn=\"");
    __builderContext__.append(__builderContext__.getCurrentTemplateComponent().getRefPath("userGroup"));
    __builderContext__.append("\"");    HtmlComponentUtil.addTemplateParamAttributes(__builderContext__);
    __builderContext__.append(" id=\"");
    __builderContext__.append(HtmlStringUtil.html(__builderContext__.checkId("id", ((TemplateComponent) __builderContext__.getCurrentTemplateComponent()).getFullLabeledInputName("userGroup"))));
    __builderContext__.append("\"");
    __builderContext__.append(" class=\"combobox bind\" _valueId=\"");
    __builderContext__.append(HtmlStringUtil.html(TypeConverterUtil.toString(value)));
    __builderContext__.append("\"");
    __builderContext__.append(" local=\"true\"");
    __builderContext__.append(">");
    // The initial list is rendered here with an empty prefix and a null skip, then HTML-escaped
    // because it sits inside element content.
    __builderContext__.append("<div style=\"display: none\" class=\"comboboxList\">");
    __builderContext__.append(HtmlStringUtil.html(((FeatureFlagLine_HtmlTemplateComponent) __builderContext__.getCurrentTemplateComponent()).getuserGroupData("", null)));
    __builderContext__.append("</div>");
    __builderContext__.append("</div>");
    __builderContext__.appendNewLine();
    __builderContext__.append("</td>");
    __builderContext__.appendNewLine();
    __builderContext__.decreaseIndent();
    __builderContext__.appendIndent();
    __builderContext__.append("</tr>");
    __builderContext__.appendNewLine();
  }

  /**
   * Reads the groups from the flag's value, not from the groups field, so unsaved selections are
   * not shown. For example, an empty set gives "Disabled", and groups named A and B give "A, B".
   */
  private String attachToContentPresentation() {
    if (QueryOperations.isEmpty(((FeatureFlag) getTemplateParameters().get("flag")).getValue().getUserGroups())) {
      return "Disabled";
    }
    return IterableUtils.join(Sequence.fromIterable(((FeatureFlag) getTemplateParameters().get("flag")).getValue().getUserGroups()).select(new ISelector<Entity, String>() {
      public String select(Entity it) {
        // The all-users group name in the current locale is passed as the fallback value when
        // reading "name".
        return (String) PrimitiveAssociationSemantics.get(it, "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale());
      }
    }), ", ");
  }

  /**
   * Builds a script of the form cr.findGlobal("<widget id>", []).update([...]), with one object
   * per possible group. For example, with two groups where only the first is selected, the script
   * is update([{checked: true, text: "A", id: "..."},{checked: false, text: "B", id: "..."}]).
   */
  public String getuserGroupData(final String prefix, final Integer skip) {
    String data = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext __builderContext__) {
        __builderContext__.appendIndent();
        __builderContext__.appendIndent();
        __builderContext__.append("cr.findGlobal(\"");
        __builderContext__.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(__builderContext__.getCurrentTemplateComponent(), "userGroup"))));
        __builderContext__.append("\", []).update([");
        boolean first = true;
        // Registers the same bound input as renderTemplate, so the checked states follow any
        // posted selection as well as the groups field.
        Iterable<Entity> checkedItems = InputUtil.<Entity>toSequence((Iterable) __builderContext__.getCurrentTemplateComponent().registerInputValue(BoundValue.create(groups, new ValuePopulator() {
          public void populate(BoundValue _bv, ITemplateComponentProvider __builderContext__) {
            BoundValue<Iterable<Entity>> __bv = ((BoundValue<Iterable<Entity>>) _bv);
            FeatureFlagLine_HtmlTemplateComponent.this.groups = (Iterable) __bv.getParameterValues(Entity.class);
          }
        }), ParameterUtil.getParameterStringWithPost(((TemplateComponent) __builderContext__.getCurrentTemplateComponent()).getFullLabeledInputName("userGroup"), true), true));
        _FunctionTypes._return_P1_E0<? extends String, ? super Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
          public String invoke(Entity g) {
            return (String) PrimitiveAssociationSemantics.get(g, "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale());
          }
        };
        // Lists every group the flag allows, not only the selected ones; checked marks the
        // selected ones.
        for (Entity r : Sequence.fromIterable(((FeatureFlag) __builderContext__.getCurrentTemplateComponent().getTemplateParameters().get("flag")).getAllPossibleUserGroups())) {
          String v = renderer.invoke(r);
          // The first flag puts a comma before every item except the first, which keeps the
          // JavaScript array valid.
          if (!(first)) {
            __builderContext__.append(",");
          } else {
            first = false;
          }
          __builderContext__.append("{checked: ");
          __builderContext__.append(Boolean.toString(QueryOperations.contains(checkedItems, r)));
          __builderContext__.append(", text: \"");
          __builderContext__.append(JsStringUtil.stringLiteral(v));
          __builderContext__.append("\", id: \"");
          // Each item's id is the entity's string form from the typeConvertManager bean, escaped
          // as a JavaScript string literal, as the text is.
          __builderContext__.append(JsStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(r)));
          __builderContext__.append("\"}");
        }
        __builderContext__.append("]);");
        __builderContext__.appendNewLine();
        __builderContext__.appendNewLine();
      }
    }, false, this);
    return data;
  }
}
