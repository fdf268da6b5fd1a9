/*
 * Renders a panel that lets a user pick a custom field prototype for a project, or edit an
 * existing project custom field, and set the text shown when that field is empty. onEnter sets the
 * "edit" parameter to false when it is absent and lists the prototypes the project does not use
 * yet. initTemplateVariables then derives the "prototype" variable from the "pcf" parameter.
 * renderTemplate draws the prototype combobox only when not editing, then the empty-text input and
 * an optional child editor chosen by the prototype's type, and finally queues a focus script. The
 * combobox Submit handler turns a chosen prototype into "pcf" and refreshes, while the Load
 * handler sends the option list to the browser as JavaScript. doBuildComponentTree repeats the
 * child-creation step so the "cc" child exists in the component tree as well as in the rendered
 * output.
 */
package jetbrains.charisma.customfields.ui;

import jetbrains.exodus.util.StringHashMap;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.database.exceptions.EntityFieldHandler;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.AbstractWrapper;
import jetbrains.mps.webr.runtime.templateComponent.BoundValue;
import jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.LinkUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.ValuePopulator;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.QueryTree;
import jetbrains.exodus.query.StaticTypedIterableDecorator;
import jetbrains.exodus.query.TreeKeepingEntityIterable;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * Keeps no fields of its own: all state sits in the superclass's template parameters ("project",
 * "pcf", "edit") and template variables ("prototype", "availableCustomFields"), which the
 * handlers, hooks and render code below read and write.
 */
public class ContentProjectCFDialog_HtmlTemplateComponent extends TemplateComponent {


  /**
   * Constructors taking a parent component use templateName as given; getTemplateComponent passes
   * its own templateName argument here when it creates a child.
   */
  public ContentProjectCFDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public ContentProjectCFDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public ContentProjectCFDialog_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public ContentProjectCFDialog_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Constructors without a parent or controller always use the fixed template name
   * "ContentProjectCFDialog".
   */
  public ContentProjectCFDialog_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "ContentProjectCFDialog", templateParameters);
  }

  public ContentProjectCFDialog_HtmlTemplateComponent() {
    super(null, null, "ContentProjectCFDialog");
  }

  /**
   * Registers two handlers on the "prototypeCombobox" widget: one for its Submit event and one for
   * its Load event. Both read state that onEnter and the render code set up.
   */
  protected void initEventHandlers() {
    this.addEventHandler(new TemplateEventHandler(this.getWidget("prototypeCombobox").getEventName("Submit"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // intermediateAbort before submit active widget
        DnqUtils.getCurrentTransientSession().intermediateAbort();
        // If a prototype was chosen, its bound value has already written it to the "prototype"
        // variable. Its type supplies the project custom field for the "project" parameter and
        // that prototype, and the result is stored as "pcf". The refresh below then shows the
        // empty-text input and any custom creator for it.
        if (!(EntityOperations.equals(((Entity)ContentProjectCFDialog_HtmlTemplateComponent.this.getTemplateVariables().get("prototype")), null))) {
          ContentProjectCFDialog_HtmlTemplateComponent.this.getTemplateParameters().put("pcf", ((CustomFieldPrototypeImpl)DnqUtils.getPersistentClassInstance(((Entity)ContentProjectCFDialog_HtmlTemplateComponent.this.getTemplateVariables().get("prototype")), "CustomFieldPrototype")).getType(((Entity)ContentProjectCFDialog_HtmlTemplateComponent.this.getTemplateVariables().get("prototype"))).getProjectCustomField(((Entity)ContentProjectCFDialog_HtmlTemplateComponent.this.getTemplateParameters().get("project")), ((Entity)ContentProjectCFDialog_HtmlTemplateComponent.this.getTemplateVariables().get("prototype"))));
        } else {
          // With no prototype selected, the option list is rebuilt: all CustomFieldPrototype
          // entities minus the distinct prototypes referenced by the project's "fields". For
          // example, prototypes A, B and C, with two project fields both pointing at A, give a
          // distinct set {A} and leave {B, C} as the options.
          ContentProjectCFDialog_HtmlTemplateComponent.this.getTemplateVariables().put("availableCustomFields", QueryOperations.exclude(new TreeKeepingEntityIterable(null, "CustomFieldPrototype", new QueryTree.GetAll()), QueryOperations.<Entity>selectDistinct(new StaticTypedIterableDecorator("ProjectCustomField", AssociationSemantics.<Entity>getToMany(((Entity)ContentProjectCFDialog_HtmlTemplateComponent.this.getTemplateParameters().get("project")), "fields")), "prototype")));
        }
        // Re-renders this component through the refresh element id set in renderTemplate, so the
        // new "pcf" or list takes effect on the page.
        Widget.addCommandResponseSafe(ContentProjectCFDialog_HtmlTemplateComponent.this, HtmlTemplate.refresh(ContentProjectCFDialog_HtmlTemplateComponent.this));
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      // Enables the Submit handler only while "edit" is false, which matches renderTemplate
      // drawing the combobox only in that case. The cast unboxes, so "edit" must not be null;
      // onEnter makes sure of this.
      public Boolean invoke() {
        return !((Boolean)ContentProjectCFDialog_HtmlTemplateComponent.this.getTemplateParameters().get("edit"));
      }
    }));
    // Load handler: answers with a script that replaces the combobox items. It reads the list
    // stored by onEnter or by the Submit handler and does not query it again.
    this.addEventHandler(new TemplateEventHandler(this.getWidget("prototypeCombobox").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        final Iterable<Entity> records = (Iterable<Entity>)ContentProjectCFDialog_HtmlTemplateComponent.this.getTemplateVariables().get("availableCustomFields");
        ContentProjectCFDialog_HtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            // The emitted script has the form cr.findGlobal("<widget id>",
            // []).update([{...},{...}]); with one object per record. The widget id is escaped as a
            // JavaScript string literal.
            builderContext.append("cr.findGlobal(\"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("prototypeCombobox").getWidgetId()));
            builderContext.append("\", []).update([");
            // The first flag puts a comma only between entries, so two records give "{...},{...}"
            // and an empty list gives update([]).
            boolean first = true;
            // Each option's label is the prototype name followed by its type name in parentheses,
            // for example "Priority (enum)". It uses the same formula as the combobox input value
            // in renderTemplate, so the chosen option and the displayed text agree.
            final _FunctionTypes._return_P1_E0<? extends String, ? super Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
              public String invoke(Entity f) {
                return ((String) PrimitiveAssociationSemantics.get(f, "name", String.class, null)) + " (" + ((CustomFieldPrototypeImpl)DnqUtils.getPersistentClassInstance(f, "CustomFieldPrototype")).getType(f).getName() + ")";
              }
            };
            for (Entity r : Sequence.<Entity>fromIterable(records)) {
              if (!(first)) {
                builderContext.append(",");
              } else {
                first = false;
              }
              builderContext.append("{text: \"");
              builderContext.append(BaseHtmlStringUtil.stringLiteral(renderer.invoke(r)));
              builderContext.append("\", id: \"");
              // The option id is the entity turned into a string by the "typeConvertManager" bean.
              // The _valueId and valueId attributes in renderTemplate use the same conversion, so
              // a rendered selection can match an option id.
              builderContext.append(BaseHtmlStringUtil.stringLiteral(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(r)));
              builderContext.append("\", empty: false, styleClass: \"\"}");
            }
            builderContext.append("]);");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, ContentProjectCFDialog_HtmlTemplateComponent.this)));
      }
    }));
  }

  /**
   * Gives this component an InheritTransactionExecutor as its executor.
   */
  protected void createExecutor() {
    this.executor = new InheritTransactionExecutor();
  }

  protected void doBeforeRender(TBuilderContext builderContext) {
  }

  /**
   * Sets "prototype" to the "prototype" link of the "pcf" parameter, or to null when "pcf" is
   * absent. In edit mode "pcf" is passed in, so the prototype is known from the start. When
   * adding, it appears only after the Submit handler stores a "pcf".
   */
  protected void initTemplateVariables(Map<String, Object> rootMap, TBuilderContext builderContext) {
    this.getTemplateVariables().put("prototype", (EntityOperations.equals(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pcf")), null) ? null : AssociationSemantics.<Entity>getToOne(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pcf")), "prototype")));
  }

  /**
   * Sets "edit" to false when it is missing, so the Boolean casts of "edit" in the Submit
   * condition and in renderTemplate never unbox null. It needs the "project" parameter to be an
   * entity whose "fields" can be read.
   */
  protected void onEnter() {
    if (this.getTemplateParameters().get("edit") == null) {
      this.getTemplateParameters().put("edit", false);
    }
    // Uses the same exclusion query as the Submit handler's else-branch: every prototype not yet
    // referenced by one of the project's fields.
    this.getTemplateVariables().put("availableCustomFields", QueryOperations.exclude(new TreeKeepingEntityIterable(null, "CustomFieldPrototype", new QueryTree.GetAll()), QueryOperations.<Entity>selectDistinct(new StaticTypedIterableDecorator("ProjectCustomField", AssociationSemantics.<Entity>getToMany(((Entity)this.getTemplateParameters().get("project")), "fields")), "prototype")));
  }

  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // Builds the root div id from the full labeled input name "content" and registers it as the
    // refresh element, so HtmlTemplate.refresh in the Submit handler targets this div.
    String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("content")});
    this.setRefreshElementId(id);
    // When tryRenderHidden returns true, rendering stops here and none of the markup below is
    // written.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("content"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("content"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The prototype picker (label, combobox and "create it" hint) is drawn only when not editing.
    // An existing field keeps its prototype.
    if (!((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("edit"))) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-fieldset-pair\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<label");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("prototypeComboboxLabel"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("prototypeComboboxLabel"))));
      builderContext.append("\"");
      builderContext.append(" for=\"");
      builderContext.append(ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("prototypeCombobox")}));
      builderContext.append("\">Select custom field:</label>");
      builderContext.appendNewLine();
      // Binds the combobox to the "prototype" variable. Its initial value is the current
      // prototype, and on populate the submitted value is converted to an Entity and written back
      // into "prototype", where the Submit handler reads it.
      final BoundValue<Entity> prototypeComboboxValue = BoundValue.create(((Entity)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("prototype")), new ValuePopulator() {
        public void populate(BoundValue boundValue, ITemplateComponentProvider componentProvider) {
          BoundValue<Entity> typedBoundValue = (BoundValue<Entity>)boundValue;
          componentProvider.getCurrentTemplateComponent().getTemplateVariables().put("prototype", typedBoundValue.getParameterValue(Entity.class));
        }
      });
      // The entity returned by registerInputValue, not the variable itself, drives the _valueId,
      // the input class and the visible text below.
      Entity value = builderContext.getCurrentTemplateComponent().registerInputValue(prototypeComboboxValue, ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("prototypeCombobox")), false);
      builderContext.appendIndent();
      builderContext.append("<div cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("prototypeCombobox"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("prototypeCombobox"))));
      builderContext.append("\" _valueId=\"");
      // _valueId holds the selected entity as a string from the same converter the Load handler
      // uses for option ids.
      builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(value)));
      builderContext.append("\" class=\"combobox\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<div class=\"inputWrapper\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<input name=\"");
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("prototypeCombobox"))));
      builderContext.append("\" autocomplete=\"off\" class=\"");
      // With no selection the input gets the "empty" class and an empty value. Otherwise the value
      // is the "name (type)" label, HTML-escaped.
      if (EntityOperations.equals(value, null)) {
        builderContext.append("empty");
      }
      builderContext.append("\" value=\"");
      builderContext.append(HtmlStringUtil.html((EntityOperations.equals(value, null) ? "" : new _FunctionTypes._return_P1_E0<String, Entity>() {
        public String invoke(Entity f) {
          return ((String) PrimitiveAssociationSemantics.get(f, "name", String.class, null)) + " (" + ((CustomFieldPrototypeImpl)DnqUtils.getPersistentClassInstance(f, "CustomFieldPrototype")).getType(f).getName() + ")";
        }
      }.invoke(value))));
      builderContext.append("\" valueId=\"");
      builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(value)));
      builderContext.append("\"/>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<a class=\"arrow\">&nbsp;</a>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-fieldset-descr\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("If you didn&#39;t find any suitable custom field you can ");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" href=\"");
      // Links to the "CustomFieldsConfiguration" template page, where prototypes missing from the
      // list can be created.
      builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("CustomFieldsConfiguration", "")));
      builderContext.append("\">create it</a>");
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
    // The empty-text input and the custom creator appear only once a prototype is known: from
    // "pcf" in edit mode, or after a Submit that stored "pcf".
    if (!(EntityOperations.equals(((Entity)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("prototype")), null))) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-fieldset-pair\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<label");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("nullValueTextLabel"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("nullValueTextLabel"))));
      builderContext.append("\"");
      builderContext.append(" for=\"");
      builderContext.append(ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("nullValueText")}));
      builderContext.append("\">Empty field text:</label>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<input");
      builderContext.append(" name=\"");
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("nullValueText"))));
      builderContext.append("\"");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("nullValueText"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("nullValueText"))));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-input\"");
      builderContext.append(" type=\"text\" value=\"");
      // Binds the input to the "nullValueText" property of "pcf". Its initial value comes from
      // that property, and on populate the submitted string is written back onto "pcf" and a field
      // binding for the pcf id and "nullValueText" is added. This depends on "pcf" being set
      // whenever "prototype" is non-null, which initTemplateVariables keeps true by deriving one
      // from the other.
      final BoundValue<String> emptyFieldTextValue = BoundValue.create((String) PrimitiveAssociationSemantics.get(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pcf")), "nullValueText", String.class, null), new ValuePopulator() {
        public void populate(BoundValue boundValue, ITemplateComponentProvider componentProvider) {
          BoundValue<String> typedBoundValue = (BoundValue<String>)boundValue;
          PrimitiveAssociationSemantics.set(((Entity)componentProvider.getCurrentTemplateComponent().getTemplateParameters().get("pcf")), "nullValueText", typedBoundValue.getParameterValue(String.class), String.class);
          typedBoundValue.addFieldBinding(EntityFieldHandler.create(((Entity)componentProvider.getCurrentTemplateComponent().getTemplateParameters().get("pcf")).getId(), "nullValueText"));
        }
      });
      // Writes the registered value, HTML-escaped, into the input's value attribute.
      builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(emptyFieldTextValue, ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("nullValueText")), false)));
      builderContext.append("\"/>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      // When the prototype's type declares a custom creator, that creator's template is embedded
      // as child "cc", with "pcf" passed as its "field" parameter.
      if (((CustomFieldPrototypeImpl)DnqUtils.getPersistentClassInstance(((Entity)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("prototype")), "CustomFieldPrototype")).getType(((Entity)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("prototype"))).hasCustomCreator()) {
        builderContext.appendIndent();
        {
          Map<String, Object> childTemplateParameters = new StringHashMap<>();
          childTemplateParameters.put("field", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pcf")));
          TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
          String name = ((CustomFieldPrototypeImpl)DnqUtils.getPersistentClassInstance(((Entity)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("prototype")), "CustomFieldPrototype")).getType(((Entity)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("prototype"))).getCustomCreator();
          TemplateComponent childTemplateComponent;
          if (parentTemplateComponent != null) {
            String childTemplateRefName = "cc";
            // Reuses the "cc" child from the previous build and only replaces its parameters, so
            // the child survives refreshes. A new child is created only when none exists. Without
            // a parent component, a standalone component is created from the template name.
            childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateRefName);
            if (childTemplateComponent == null) {
              childTemplateComponent = TemplateComponent.create(name, parentTemplateComponent, childTemplateRefName, childTemplateParameters);
            } else {
              childTemplateComponent.setTemplateParameters(childTemplateParameters);
            }
          } else {
            childTemplateComponent = TemplateComponent.create(name);
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
          // Adds the dynamic template's script dependencies to the page before the child is built,
          // so its scripts are present when it renders.
          LinkUtil.addDynamicTemplateScriptDependencies(builderContext, name);
          final TemplateComponent component = childTemplateComponent;
          component.setRefName("cc");
          final TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          if (currentTemplateComponent != null) {
            // Registers the child under its template name with the current component before
            // building it.
            currentTemplateComponent.addChildTemplateComponent(component.getTemplateName(), component);
          }
          // Wraps the child in an AbstractWrapper that reports it should render unwrapped.
          new AbstractWrapper(component) {
            public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
              return true;
            }
          };
          TemplateComponent.buildTemplateComponent(component, builderContext);
          builderContext.appendNewLine();
        }
      }
    }
    // Queues a focus script in the "__JAVASCRIPT_CONTENT__" block rather than inline, deferred by
    // a 10 ms timeout. Edit mode focuses the empty-text input. Otherwise the combobox is focused
    // through ComboBoxComponent.safeFocus, since only the combobox is sure to be rendered then.
    if (((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("edit"))) {
      builderContext.appendIndent();
      builderContext.appendIndent();
      builderContext.appendNewLine();
      builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
      builderContext.appendIndent();
      builderContext.append("window.setTimeout(function () {");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("cr.findGlobal(\"");
      builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("nullValueText").getWidgetId()));
      builderContext.append("\", []).focus();");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("}, 10);");
      builderContext.appendNewLine();
      builderContext.endContentBlock();
      builderContext.appendNewLine();
    } else {
      builderContext.appendIndent();
      builderContext.appendIndent();
      builderContext.appendNewLine();
      builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
      builderContext.appendIndent();
      builderContext.append("window.setTimeout(function () {");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("Webr.component.ComboBoxComponent.safeFocus(cr.findGlobal(\"");
      builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("prototypeCombobox").getWidgetId()));
      builderContext.append("\", []));");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("}, 10);");
      builderContext.appendNewLine();
      builderContext.endContentBlock();
      builderContext.appendNewLine();
    }
    // Closes the "jt-panel-content" and "jt-panel" divs opened at the top, restoring the
    // indentation level for the enclosing template.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Builds the component tree without rendering. It uses the same condition, the same "cc"
   * reference name and the same "field" parameter as the child block in renderTemplate, but skips
   * script dependencies and output. Keep both blocks in step: a change to one alone would make the
   * tree and the rendered child differ.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    if (!(EntityOperations.equals(((Entity)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("prototype")), null))) {
      if (((CustomFieldPrototypeImpl)DnqUtils.getPersistentClassInstance(((Entity)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("prototype")), "CustomFieldPrototype")).getType(((Entity)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("prototype"))).hasCustomCreator()) {
        {
          Map<String, Object> childTemplateParameters = new StringHashMap<>();
          childTemplateParameters.put("field", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pcf")));
          TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
          String name = ((CustomFieldPrototypeImpl)DnqUtils.getPersistentClassInstance(((Entity)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("prototype")), "CustomFieldPrototype")).getType(((Entity)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("prototype"))).getCustomCreator();
          TemplateComponent childTemplateComponent;
          if (parentTemplateComponent != null) {
            String childTemplateRefName = "cc";
            childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateRefName);
            if (childTemplateComponent == null) {
              childTemplateComponent = TemplateComponent.create(name, parentTemplateComponent, childTemplateRefName, childTemplateParameters);
            } else {
              childTemplateComponent.setTemplateParameters(childTemplateParameters);
            }
          } else {
            childTemplateComponent = TemplateComponent.create(name);
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
          final TemplateComponent component = childTemplateComponent;
          component.setRefName("cc");
          // Builds the child's own component tree, which lets its inputs and handlers exist before
          // it is rendered.
          TemplateComponent.buildComponentTree(component, builderContext);
        }
      }
    }
  }

  protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters populateParameters) {
  }

  /**
   * Factory used by enclosing templates. Under a parent it reuses the old child registered under
   * templateName, or creates one with that name. Without a parent it uses the default-named
   * constructor. In every case the given templateParameters replace the component's parameters.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent templateComponent;
    if (parentTemplateComponent != null) {
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent == null) {
        templateComponent = new ContentProjectCFDialog_HtmlTemplateComponent(parentTemplateComponent, templateName);
      }
    } else {
      templateComponent = new ContentProjectCFDialog_HtmlTemplateComponent();
    }
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }

}
