/*
 * Renders and edits the single default user of a user custom field of a project. onEnter reads the
 * "projectCF" parameter into userField and picks the first default user into defaultValue.
 * renderTemplate writes a span that shows that user's name, or the field's null text. In editable
 * mode it also writes a combobox div bound to defaultValue. The combobox's Load event answers with
 * JavaScript built by getvalueSelectorData, and its change event rewrites the defaultUsers
 * association from defaultValue and refreshes the component. The handlers and rendering all read
 * the two fields that onEnter sets.
 */
package jetbrains.charisma.customfields.complex.user;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Iterator;
import java.util.Map;

import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.SortByProperty;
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
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class SingleUserDefaultRenderer_HtmlTemplateComponent extends TemplateComponent {
  /**
   * The "projectCF" template parameter cast to UserProjectCustomField; it owns the defaultUsers
   * association and the nullValueText, canBeEmpty and bundle values read below.
   */
  private Entity userField;
  /**
   * The default user currently shown, or null; set in onEnter and overwritten by the selector's
   * populator when a value is posted.
   */
  private Entity defaultValue;

  /**
   * Every constructor passes its arguments to TemplateComponent; those without a template name use
   * "SingleUserDefaultRenderer", and those without a controller or parent pass null for it.
   */
  public SingleUserDefaultRenderer_HtmlTemplateComponent() {
    super(null, null, "SingleUserDefaultRenderer");
  }


  public SingleUserDefaultRenderer_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "SingleUserDefaultRenderer", templateParameters);
  }

  public SingleUserDefaultRenderer_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public SingleUserDefaultRenderer_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public SingleUserDefaultRenderer_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public SingleUserDefaultRenderer_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Both handlers hang off the "valueSelector" widget, which is only rendered in editable mode.
   */
  protected void initEventHandlers() {
    // Clearing first and resetting the order counter to 0 means at most one default user remains
    // once the handler has finished.
    this.addEventHandler(new TemplateEventHandler(getWidget("valueSelector").getEventName("change"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {

        // replace the stored default users with the selected one
        new _FunctionTypes._return_P0_E0<Comparable>() {
          public Comparable invoke() {
            DirectedAssociationSemantics.clearToMany(userField, "defaultUsers");
            return PrimitiveAssociationSemantics.set(userField, "_int_association_order_UserProjectCustomField_defaultUsers", Integer.valueOf(0), Integer.class);
          }
        }.invoke();
        // A null selection leaves defaultUsers empty, which renderTemplate then shows as
        // nullValueText.
        if (!(EntityOperations.equals(defaultValue, null))) {

          new _FunctionTypes._return_P0_E0<Comparable>() {
            public Comparable invoke() {
              Entity addend = defaultValue;
              // The counter was reset to 0 just above, so it is read back as 0 here and set to
              // 256, the order onEnter sorts by.
              DirectedAssociationSemantics.createToMany(userField, "defaultUsers", addend);

              // the element order is taken from the association order counter, advanced by 256
              return PrimitiveAssociationSemantics.set(
                addend,
                "_int_element_order_UserProjectCustomField_defaultUsers",
                PrimitiveAssociationSemantics.set(
                  userField, "_int_association_order_UserProjectCustomField_defaultUsers",
                  Integer.valueOf(((Integer) PrimitiveAssociationSemantics.get(
                    userField, "_int_association_order_UserProjectCustomField_defaultUsers", Integer.class, null
                  )).intValue() + 256),
                  Integer.class
                ),
                Integer.class
              );
            }
          }.invoke();
        }
        // The refresh re-renders the span under the element id set in renderTemplate, so the new
        // default is shown.
        Widget.addCommandResponseSafe(SingleUserDefaultRenderer_HtmlTemplateComponent.this, HtmlTemplate.refresh(SingleUserDefaultRenderer_HtmlTemplateComponent.this));
      }
    }));
    this.addEventHandler(new TemplateEventHandler(getWidget("valueSelector").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // The client sends "prefix" and "skip" with the event; the returned script is sent back as
        // an eval response.
        String js = getvalueSelectorData((String) ControllerOperations.getEventParameter("prefix", String.class), (Integer) ControllerOperations.getEventParameter("skip", Integer.class));
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(js));
      }
    }));
  }

  /**
   * Defaulting "editable" to false keeps the Boolean casts in renderTemplate from unboxing null.
   */
  protected void onEnter() {
    if (getTemplateParameters().get("editable") == null) {
      getTemplateParameters().put("editable", false);
    }
    userField = DnqUtils.cast((Entity) getTemplateParameters().get("projectCF"), "UserProjectCustomField");
    // Sorts defaultUsers ascending by element order and takes the first, or null when the
    // association is empty.
    defaultValue = QueryOperations.getFirst(QueryOperations.query(AssociationSemantics.getToMany(userField, "defaultUsers"), "User", new SortByProperty(null, "_int_element_order_UserProjectCustomField_defaultUsers", true)));
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // An explicit "id" parameter overrides the generated "selector" name; the result is both the
    // refresh target and the id passed to tryRenderHidden.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selector"));
    setRefreshElementId(id);
    // When tryRenderHidden returns true, nothing else of this template is written.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<span");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("selector"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selector")})));
    builderContext.append("\"");
    builderContext.append(">");
    // Editable mode wraps the link in a div whose onclick calls regCC2; read-only mode writes the
    // bare link.
    if ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("editable")) {
      builderContext.append("<div class=\"regCC\" onclick=\"");
      builderContext.appendIndent();
      builderContext.appendIndent();
      builderContext.append("return regCC2(this, event);");
      builderContext.appendNewLine();
      builderContext.appendNewLine();
      builderContext.append("\"><a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("content"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("content")})));
      builderContext.append("\"");
      builderContext.append(" href=\"javascript:void(0)\">");
      // The label is nullValueText when there is no default user, otherwise the user's visible
      // name with login, HTML-escaped.
      builderContext.append(HtmlStringUtil.html(EntityOperations.equals(defaultValue, null) ? (String) PrimitiveAssociationSemantics.get(userField, "nullValueText", String.class, null) : ((UserImpl) DnqUtils.getPersistentClassInstance(defaultValue, "User")).getVisibleNameWithLogin(defaultValue)));
      builderContext.append("</a></div>");
    } else {
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("content"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("content")})));
      builderContext.append("\"");
      builderContext.append(" href=\"javascript:void(0)\">");
      builderContext.append(HtmlStringUtil.html(EntityOperations.equals(defaultValue, null) ? (String) PrimitiveAssociationSemantics.get(userField, "nullValueText", String.class, null) : ((UserImpl) DnqUtils.getPersistentClassInstance(defaultValue, "User")).getVisibleNameWithLogin(defaultValue)));
      builderContext.append("</a>");
    }
    // registerInputValue binds defaultValue to the posted "valueSelector" parameter; the populator
    // writes the parsed Entity back into the field, which the change handler stores.
    if ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("editable")) {
      final Entity value = (Entity) builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(defaultValue, new ValuePopulator() {
        public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
          final BoundValue<Entity> __bv = _bv;
          defaultValue = (Entity) __bv.getParameterValue(Entity.class);
        }
      }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("valueSelector"), true), false);
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("valueSelector"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("valueSelector")})));
      builderContext.append("\"");
      // _valueId holds the bound value turned into a string by TypeConverterUtil.
      builderContext.append(" class=\"combobox bind\" _valueId=\"");
      builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value)));
      builderContext.append("\"></div>");
      builderContext.appendNewLine();
    }
    builderContext.append("</span>");
    builderContext.appendNewLine();
  }

  /**
   * Returns a script that builds an array "a" of option objects and passes it to update on the
   * client-side selector widget.
   */
  public String getvalueSelectorData(final String prefix, final Integer skip) {
    // Options come from the users of the field's bundle, passed through UserImpl.filterBanned.
    final Iterable<Entity> records = UserImpl.filterBanned(
      ((UsersBundleImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(userField, "bundle"), "UsersBundle")).getUsers(AssociationSemantics.getToOne(userField, "bundle")), false);
    final boolean remote = false;
    final int step = 20;
    final Wrappers._int size = new Wrappers._int();
    final Wrappers._int to = new Wrappers._int();
    final Wrappers._int from = new Wrappers._int();
    final Wrappers._boolean exactSize = new Wrappers._boolean(false);
    // With from at 0 and to at the full count, the loop below may emit every record.
    size.value = QueryOperations.getSize(records);
    to.value = size.value;
    from.value = 0;
    // ContentBuilder.toString runs the closure with a builder context for this component and
    // returns the text it appended.
    String data = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.appendIndent();
        builderContext.append("var a = [");
        boolean first = true;
        // An empty option comes first only when canBeEmpty is true and nullValueText is non-empty;
        // its id is "".
        String emptyValue = ((Boolean) PrimitiveAssociationSemantics.get(userField, "canBeEmpty", Boolean.class, null)).booleanValue() ? (String) PrimitiveAssociationSemantics.get(userField, "nullValueText", String.class, null) : null;
        if (emptyValue != null && emptyValue.length() > 0) {
          builderContext.append("{text: \"");
          builderContext.append(JsStringUtil.stringLiteral(emptyValue));
          builderContext.append("\", id: \"\", empty: true, styleClass: \"empty\"}");
          // first tracks whether a comma is needed before the next object.
          first = false;
        }
        _FunctionTypes._return_P1_E0<? extends String, ? super Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
          public String invoke(Entity u) {
            return ((UserImpl) DnqUtils.getPersistentClassInstance(u, "User")).getVisibleNameWithLogin(u);
          }
        };
        int c = 0;
        Iterator<Entity> iter = Sequence.fromIterable(QueryOperations.skip(records, from.value)).iterator();
        // c counts emitted users and stops at to.value; for example, with 45 users, from 0 and to
        // 45, all 45 are written.
        while (iter.hasNext() && c < to.value) {
          c++;
          Entity r = iter.next();
          if (!(first)) {
            builderContext.append(",");
          } else {
            first = false;
          }
          builderContext.append("{text: \"");
          builderContext.append(JsStringUtil.stringLiteral(renderer.invoke(r)));
          builderContext.append("\", id: \"");
          // The option id is the user converted to a string by the typeConvertManager bean,
          // escaped as a JavaScript string literal.
          builderContext.append(JsStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(r)));
          builderContext.append("\", empty: false}");
        }
        // If items remain, the cap was hit and size stays at to; otherwise size becomes from + c,
        // for example 0 + 45 = 45, and exactSize is set.
        if (iter.hasNext()) {
          size.value = to.value;
        } else {
          size.value = from.value + c;
          to.value = size.value;
          exactSize.value = true;
        }
        builderContext.append("];");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("cr.findGlobal(\"");
        // cr.findGlobal looks up the selector by its widget id and hands it the array.
        builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "valueSelector"))));
        builderContext.append("\", []).update(a);");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
      }
    }, false, this);
    return data;
  }
}
