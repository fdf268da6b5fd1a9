/*
 * Renders a form fragment for picking one SSL key entity and answers the client's request for the
 * list of choices. renderTemplate writes an outer div, a label, a combobox input holding the
 * current key, and a nested SslKeySelectDescription component; doBuildComponentTree creates the
 * same child without writing markup. The template parameters labelOnTop, show, currentKey and
 * onChange are shared by rendering and the event handlers, and onEnter must give labelOnTop a
 * value before either tree-building method reads it. On the widget's Load event,
 * getentrySelectData builds JavaScript that fills the combobox from the entries of the first
 * KeyStorage entity; on change, the chosen entity goes to the onChange callback.
 */
package jetbrains.youtrack.ssl.ui;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Iterator;
import java.util.Map;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.htmlComponent.runtime.TypeConverterUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.InputValue;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class SslKeySelect_HtmlTemplateComponent extends TemplateComponent {
  private boolean enabled;
  /**
   * Constructors taking a parent or a controller pass both to TemplateComponent and leave the
   * other null, so the component can be nested in a template or driven by an action controller.
   */
  public SslKeySelect_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public SslKeySelect_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public SslKeySelect_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public SslKeySelect_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * With no parent and no controller the template name is fixed to "SslKeySelect", the same name
   * the factory's no-argument create relies on.
   */
  public SslKeySelect_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "SslKeySelect", templateParameters);
  }

  public SslKeySelect_HtmlTemplateComponent() {
    super(null, null, "SslKeySelect");
  }


  /**
   * Both handlers are tied to event names of the entrySelect widget, so that widget must exist
   * when this runs.
   */
  protected void initEventHandlers() {
    // The selected input value is read back as an Entity and passed to the onChange parameter,
    // which must be a one-argument callback taking an Entity; if the caller supplied none, the
    // cast succeeds but invoke throws NullPointerException.
    this.addEventHandler(new TemplateEventHandler(this.getWidget("entrySelect").getEventName("change"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((_FunctionTypes._void_P1_E0<? super Entity>)SslKeySelect_HtmlTemplateComponent.this.getTemplateParameters().get("onChange")).invoke(ControllerOperations.getLabeledInputValue(SslKeySelect_HtmlTemplateComponent.this.getWidget(ParameterUtil.getParameterString("entrySelect")).getWidgetId(), Entity.class));
      }
    }));
    // The client fires Load to fetch the option list; the generated script is sent back as an eval
    // response, so it runs in the browser and updates the widget directly.
    this.addEventHandler(new TemplateEventHandler(this.getWidget("entrySelect").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // prefix and skip come from the event parameters and are handed to getentrySelectData
        // unchanged.
        String data = SslKeySelect_HtmlTemplateComponent.this.getentrySelectData(ControllerOperations.<String>getEventParameter("prefix", String.class), ControllerOperations.<Integer>getEventParameter("skip", Integer.class));
        SslKeySelect_HtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(data));
      }
    }));
  }

  /**
   * renderTemplate and doBuildComponentTree unbox labelOnTop with a plain Boolean cast, so a
   * missing value would throw NullPointerException; defaulting it here to false picks the
   * side-by-side layout instead. A value the caller supplied is kept.
   */
  protected void onEnter() {
    if (this.getTemplateParameters().get("labelOnTop") == null) {
      this.getTemplateParameters().put("labelOnTop", false);
    }
  }

  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The outer div's id is the "id" request parameter if present, otherwise the full labeled
    // input name of sslSettings; registering it as the refresh element lets partial refreshes
    // replace this whole fragment.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("sslSettings"));
    this.setRefreshElementId(id);
    // If the component is rendered hidden, no visible markup is written and the method stops here.
    if (this.tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("sslSettings"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("sslSettings"))));
    builderContext.append("\"");
    builderContext.append(" class=\"ssl-keys\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // Both branches write the same markup; the only difference is the extra jt-fs-pair-left class
    // on the pair div when labelOnTop is true, so a change to one branch must be copied to the
    // other.
    if ((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("labelOnTop")) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-left\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<label");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("entrySelectLabel"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("entrySelectLabel"))));
      builderContext.append("\"");
      builderContext.append(" class=\"");
      // show is a zero-argument function returning Boolean, evaluated on every use rather than
      // once; when it yields false the label gets lightText here and the input below gets
      // disabled, so both always agree.
      if (!(Boolean)((_FunctionTypes._return_P0_E0<? extends Boolean>)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("show")).invoke()) {
        builderContext.append("lightText");
      }
      builderContext.append("\"");
      builderContext.append(" for=\"");
      // The for attribute uses the same "id" parameter and entrySelect name as the combobox div
      // below, which links the label to that widget.
      builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("entrySelect")));
      builderContext.append("\">");
      builderContext.append(HtmlStringUtil.html(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("ssl.key_select.select_key")));
      builderContext.append("</label>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      // currentKey is registered as the initial value of the entrySelect input under its post
      // name; the Entity returned, which may be null, drives the valueId attributes, the empty
      // class and the shown text below.
      final Entity value = (Entity)builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("currentKey")), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("entrySelect"), true), false);
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("entrySelect"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("entrySelect"))));
      builderContext.append("\"");
      builderContext.append(" class=\"combobox\" _valueId=\"");
      // The entity is converted to its string id here and again in valueId on the input, so the
      // client script can map the visible name back to the entity that is posted.
      builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value)));
      builderContext.append("\"><div class=\"inputWrapper\"><input");
      if (!(Boolean)((_FunctionTypes._return_P0_E0<? extends Boolean>)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("show")).invoke()) {
        builderContext.append(" disabled=\"true\"");
      }
      builderContext.append(" name=\"");
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("entrySelect"))));
      builderContext.append("\" autocomplete=\"off\" class=\"");
      // A null key gives the input the empty class; the same test picks the placeholder text
      // below.
      if (EntityOperations.equals(value, null)) {
        builderContext.append("empty");
      }
      builderContext.append("\" value=\"");
      // Example: with no current key the input shows the localized no_key message; with a key it
      // shows that entity's name property, or null if the property is unset; either way the text
      // is HTML-escaped before it is written.
      builderContext.append(HtmlStringUtil.html((EntityOperations.equals(value, null) ?
        ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("ssl.key_select.no_key") :
        new _FunctionTypes._return_P1_E0<String, Entity>() {
          public String invoke(Entity e) {
            return PrimitiveAssociationSemantics.<String>get(e, "name", String.class, null);
          }
        }.invoke(value)
      )));
      builderContext.append("\" valueId=\"");
      builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value)));
      builderContext.append("\"/></div><a class=\"arrow\">&nbsp;</a></div>");
      builderContext.appendNewLine();
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-fieldset-descr\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      // The description child is looked up by name among the previous children so its state
      // survives re-rendering; a reused child gets a fresh, empty parameter map, and a new one is
      // created only when none is found.
      TemplateComponent childTemplateComponent = null;
      Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
      TemplateComponent parentComponent = builderContext.getCurrentTemplateComponent();
      if (parentComponent != null) {
        String childTemplateName = "SslKeySelectDescription";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new SslKeySelectDescription_HtmlTemplateComponent(parentComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        // Without a current component the child is created fully detached, with no controller,
        // parent or name.
        childTemplateComponent = new SslKeySelectDescription_HtmlTemplateComponent(null, null, null, childTemplateParameters);
      }
      // The ref name is set before the child is attached, so its getRefPath values include
      // SslKeySelectDescription.
      childTemplateComponent.setRefName("SslKeySelectDescription");
      {
        TemplateComponent currentComponent = builderContext.getCurrentTemplateComponent();
        if (currentComponent != null) {
          currentComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
      }
      // The child writes into the same builder context, so its markup lands inside the
      // jt-fieldset-descr div opened above.
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    } else {
      builderContext.appendIndent();
      // Side-by-side layout: identical to the branch above apart from the pair div lacking
      // jt-fs-pair-left.
      builderContext.append("<div class=\"jt-fieldset-pair\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<label");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("entrySelectLabel"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("entrySelectLabel"))));
      builderContext.append("\"");
      builderContext.append(" class=\"");
      if (!(Boolean)((_FunctionTypes._return_P0_E0<? extends Boolean>)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("show")).invoke()) {
        builderContext.append("lightText");
      }
      builderContext.append("\"");
      builderContext.append(" for=\"");
      builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("entrySelect")));
      builderContext.append("\">");
      builderContext.append(HtmlStringUtil.html(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("ssl.key_select.select_key")));
      builderContext.append("</label>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      final Entity value = (Entity)builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("currentKey")), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("entrySelect"), true), false);
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("entrySelect"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("entrySelect"))));
      builderContext.append("\"");
      builderContext.append(" class=\"combobox\" _valueId=\"");
      builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value)));
      builderContext.append("\"><div class=\"inputWrapper\"><input");
      if (!(Boolean)((_FunctionTypes._return_P0_E0<? extends Boolean>)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("show")).invoke()) {
        builderContext.append(" disabled=\"true\"");
      }
      builderContext.append(" name=\"");
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("entrySelect"))));
      builderContext.append("\" autocomplete=\"off\" class=\"");
      if (EntityOperations.equals(value, null)) {
        builderContext.append("empty");
      }
      builderContext.append("\" value=\"");
      builderContext.append(HtmlStringUtil.html((EntityOperations.equals(value, null) ?
        ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("ssl.key_select.no_key") :
        new _FunctionTypes._return_P1_E0<String, Entity>() {
          public String invoke(Entity e) {
            return PrimitiveAssociationSemantics.<String>get(e, "name", String.class, null);
          }
        }.invoke(value)
      )));
      builderContext.append("\" valueId=\"");
      builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value)));
      builderContext.append("\"/></div><a class=\"arrow\">&nbsp;</a></div>");
      builderContext.appendNewLine();
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-fieldset-descr\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      // Same reuse-or-create steps for the description child as in the labelOnTop branch.
      TemplateComponent childTemplateComponent = null;
      Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
      TemplateComponent parentComponent = builderContext.getCurrentTemplateComponent();
      if (parentComponent != null) {
        String childTemplateName = "SslKeySelectDescription";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new SslKeySelectDescription_HtmlTemplateComponent(parentComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        childTemplateComponent = new SslKeySelectDescription_HtmlTemplateComponent(null, null, null, childTemplateParameters);
      }
      childTemplateComponent.setRefName("SslKeySelectDescription");
      {
        TemplateComponent currentComponent = builderContext.getCurrentTemplateComponent();
        if (currentComponent != null) {
          currentComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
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
    // Closes the outer ssl-keys div opened at the start; the indent change matches the increase
    // made after it.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Builds the component tree without writing HTML, so that the SslKeySelectDescription child
   * exists and is registered before rendering or event handling. labelOnTop must already be set by
   * onEnter, because it is unboxed directly.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    TemplateComponent childTemplateComponent = null;
    if ((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("labelOnTop")) {
      Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
      TemplateComponent parentComponent = builderContext.getCurrentTemplateComponent();
      if (parentComponent != null) {
        String childTemplateName = "SslKeySelectDescription";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        // An existing child is reused with an empty parameter map, as in renderTemplate, so both
        // passes hold the same child instance under the same name.
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new SslKeySelectDescription_HtmlTemplateComponent(parentComponent, childTemplateName, childTemplateParameters);
        }
        parentComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        // With no current component the child is created from its parameter map alone and is not
        // attached to any parent.
        childTemplateComponent = new SslKeySelectDescription_HtmlTemplateComponent(childTemplateParameters);
      }
      // Recurses into the child so its own subtree is built as well.
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    } else {
      Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
      TemplateComponent parentComponent = builderContext.getCurrentTemplateComponent();
      if (parentComponent != null) {
        String childTemplateName = "SslKeySelectDescription";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new SslKeySelectDescription_HtmlTemplateComponent(parentComponent, childTemplateName, childTemplateParameters);
        }
        parentComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new SslKeySelectDescription_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
  }

  /**
   * Builds a script that assigns an array of option objects to a and passes it to the client
   * widget's update. The options are the entries of the first KeyStorage entity, read when this
   * method runs.
   */
  public String getentrySelectData(String prefix, Integer skip) {
    final Iterable<Entity> records = AssociationSemantics.getToMany(QueryOperations.getFirst(QueryOperations.queryGetAll("KeyStorage")), "entries");
    final boolean remote = false;
    final int size = 20;
    // The counters are held in Wrappers so the anonymous builder below can change them, since it
    // may only capture effectively final locals.
    final Wrappers._int _size = new Wrappers._int();
    final Wrappers._int to = new Wrappers._int();
    final Wrappers._int from = new Wrappers._int();
    final Wrappers._boolean exactSize = new Wrappers._boolean(false);
    // from starts at 0 and to equals the total entry count, so the loop bound never cuts the list
    // short. Example: with 3 entries, to is 3, all 3 are written, and the iterator is exhausted
    // afterwards.
    _size.value = QueryOperations.getSize(records);
    to.value = _size.value;
    from.value = 0;

    String data = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.appendIndent();
        builderContext.append("var a = [");
        boolean first = true;
        // A leading no-key option with an empty id and empty set to true is added only when the
        // localized message is non-empty; first then goes false so the next option gets a comma
        // before it.
        String emptyValue = ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("ssl.key_select.no_key");
        if (emptyValue != null && emptyValue.length() > 0) {
          builderContext.append("{text: \"");
          builderContext.append(JsStringUtil.stringLiteral(emptyValue));
          builderContext.append("\", id: \"\", empty: true, styleClass: \"empty\"}");
          first = false;
        }
        // Options show each entry's name property, the same text the input displays for a selected
        // key.
        _FunctionTypes._return_P1_E0<? extends String, ? super Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
          public String invoke(Entity e) {
            return PrimitiveAssociationSemantics.<String>get(e, "name", String.class, null);
          }
        };
        int count = 0;
        // from.value entries are skipped before iteration starts.
        Iterator<Entity> iter = Sequence.<Entity>fromIterable(QueryOperations.skip(records, from.value)).iterator();
        // count stops the loop once to.value options have been written, even if more entries
        // remain.
        while (iter.hasNext() && count < to.value) {
          count++;
          Entity r = iter.next();
          if (!first) {
            builderContext.append(",");
          } else {
            first = false;
          }
          builderContext.append("{text: \"");
          // Both the name and the string id from typeConvertManager are escaped as JavaScript
          // string literals, so quotes or backslashes in a name cannot end the string early.
          builderContext.append(JsStringUtil.stringLiteral(renderer.invoke(r)));
          builderContext.append("\", id: \"");
          builderContext.append(JsStringUtil.stringLiteral(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(r)));
          builderContext.append("\", empty: false}");
        }
        // If entries remain after the limit, the size stays at the bound; otherwise it becomes the
        // exact number seen. With 3 entries from 0 that is 0 + 3 = 3, and exactSize turns true.
        if (iter.hasNext()) {
          _size.value = to.value;
        } else {
          _size.value = from.value + count;
          to.value = _size.value;
          exactSize.value = true;
        }
        builderContext.append("];");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        // The client widget is found by the full id of entrySelect, with an empty argument list,
        // and update(a) loads the new options into it.
        builderContext.append("cr.findGlobal(\"");
        builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "entrySelect"))));
        builderContext.append("\", []).update(a)");

        builderContext.append(";");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
      }
    }, false, this);
    return data;
  }

}
