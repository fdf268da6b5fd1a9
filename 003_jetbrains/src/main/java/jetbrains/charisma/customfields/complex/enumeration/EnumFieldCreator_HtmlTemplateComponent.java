/*
 * Renders the bundle-selection part of a custom field editor for the entity passed as template
 * parameter "field". When that field is new or no issue holds a value for it, renderTemplate emits
 * a labelled combobox bound to the field's "bundle" link, plus a link to the custom fields
 * configuration page; otherwise it emits only a notice that the enumeration is locked. The
 * combobox's Load event answers with JavaScript that fills the widget with every EnumFieldsBundle
 * record. A second event lets the client call hasUsages, which runs its query inside a transaction
 * taken from the executor. When bindings are populated, the bound value's populator writes the
 * chosen bundle back to field.bundle.
 */
package jetbrains.charisma.customfields.complex.enumeration;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.database.exceptions.EntityFieldHandler;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.BoundValue;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.ValuePopulator;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.QueryTree;
import jetbrains.exodus.query.TreeKeepingEntityIterable;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class EnumFieldCreator_HtmlTemplateComponent extends TemplateComponent {

  /**
   * The constructors differ only in whether they receive an action controller, a parent component
   * or both; whichever is not given is passed to the superclass as null.
   */
  public EnumFieldCreator_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public EnumFieldCreator_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public EnumFieldCreator_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public EnumFieldCreator_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Without an explicit template name, the component uses its own name, "EnumFieldCreator".
   */
  public EnumFieldCreator_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "EnumFieldCreator", templateParameters);
  }

  public EnumFieldCreator_HtmlTemplateComponent() {
    super(null, null, "EnumFieldCreator");

  }

  protected void initEventHandlers() {
    // The Load handler builds a JavaScript snippet and sends it back as an eval response instead
    // of rendering HTML.
    addEventHandler(new TemplateEventHandler(this.getWidget("cfBundle").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Lazy query over all EnumFieldsBundle entities; it is only evaluated when the loop below
        // iterates it inside the builder callback.
        final Iterable<Entity> records = new TreeKeepingEntityIterable(null, "EnumFieldsBundle", new QueryTree.GetAll());
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {  public void invoke(TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.appendIndent();
          // fills the bundle combobox with all enumeration bundles
          builderContext.append("cr.findGlobal(\"");
          // The widget id is escaped as a JavaScript string literal because it is placed inside
          // the quoted argument of cr.findGlobal.
          builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("cfBundle").getWidgetId()));
          builderContext.append("\", []).update([");
          // The first flag puts a comma only between entries, so two bundles give "{...},{...}"
          // with no leading or trailing comma.
          boolean first = true;
          // Each combobox entry is labelled with the bundle's "name" property.
          _FunctionTypes._return_P1_E0<? extends String, ? super Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {public String invoke(Entity it) {return (String) PrimitiveAssociationSemantics.get(it, "name", String.class, null);}};
          for (Entity record : Sequence.fromIterable(records)) {
            if (!first) {
              builderContext.append(",");
            } else {
              first = false;
            }
            builderContext.append("{text: \"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(renderer.invoke(record)));
            builderContext.append("\", id: \"");
            // The entry id is the entity's string form from typeConvertManager, the same
            // conversion renderTemplate uses for _valueId and valueId, so the selected bundle can
            // be matched to a list entry.
            builderContext.append(BaseHtmlStringUtil.stringLiteral(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).<Entity>toString(record)));
            builderContext.append("\", empty: false, styleClass: \"\"}");
          }
          // With no bundles at all, the emitted call is update([]), which leaves the combobox
          // without choices.
          builderContext.append("]);");
          builderContext.appendNewLine();
          builderContext.appendNewLine();
        }}, false, EnumFieldCreator_HtmlTemplateComponent.this)));
      }
    }));
    // Exposes hasUsages as a client-callable event; this handler discards the boolean result.
    addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_hasUsages")) {
      public void handle() {
        hasUsages();
      }
    });
  }

  @Override
  protected void createExecutor() {
    // hasUsages checks this executor's session to decide whether it must open its own transaction
    // or can reuse the thread's current one.
    this.executor = new InheritTransactionExecutor();
  }

  protected void doBeforeRender(TBuilderContext builderContext) {
  }

  protected void renderTemplate(final Map<String, Object> rootMap_, final TBuilderContext builderContext) {
    // The bundle stays editable only for a new field or a field with no issue values. Because
    // isNew is tested first, the hasUsages query is skipped for new fields.
    if (((TransientEntity)(Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("field")).isNew() || !(((EnumFieldCreator_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).hasUsages())) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-fieldset-pair\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<label");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("cfBundleLabel"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("cfBundleLabel"))));
      builderContext.append("\"");
      builderContext.append(" for=\"");
      // The label's for attribute is built from the same "cfBundle" input name as the combobox id,
      // so it points at that element.
      builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("cfBundle")));
      builderContext.append("\">Select enumeration:</label>");
      builderContext.appendNewLine();
      // Registers the field's current bundle, which may be null, as the input's initial value
      // under the cfBundle parameter name; the returned value drives the _valueId, the text and
      // the empty class below.
      final Entity value = builderContext.getCurrentTemplateComponent().<Entity>registerInputValue(BoundValue.<Entity>create(AssociationSemantics.<Entity>getToOne(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("field")), "bundle"), new ValuePopulator() {  public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
        BoundValue<Entity> typedValue = (BoundValue<Entity>)boundValue;
  
        
        // setting up associations of entity 'field' which is created from template parameter (according to selected value of bundle info object)
  
        // bundle
        DirectedAssociationSemantics.<Entity>setToOne(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("field")), "bundle", typedValue.<Entity>getParameterValue(Entity.class)); // field.bundle = selectedBundle
        // Ties this input to the "bundle" property of the field entity, identified by the entity's
        // id.
        typedValue.addFieldBinding(EntityFieldHandler.create(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("field")).getId(), "bundle"));
      }
      }), ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("cfBundle")), false);
      builderContext.appendIndent();
      builderContext.append("<div cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("cfBundle"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("cfBundle"))));
      builderContext.append("\" _valueId=\"");
      builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).<Entity>toString(value)));
      builderContext.append("\" class=\"combobox\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<div class=\"inputWrapper\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<input name=\"");
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("cfBundle"))));
      builderContext.append("\" autocomplete=\"off\" class=\"");
      // With no bundle selected, the input gets the "empty" class and, below, an empty value text.
      if (EntityOperations.equals(value, null)) {
        builderContext.append("empty");
      }
      builderContext.append("\" value=\"");
      // The visible text is the bundle's name, matching the text used for the list entries in the
      // Load handler.
      builderContext.append(HtmlStringUtil.html((EntityOperations.equals(value, null) ? "" : new _FunctionTypes._return_P1_E0<String, Entity>() {public String invoke(Entity it) {return (String) PrimitiveAssociationSemantics.get(it, "name", String.class, null);}}.invoke(value))));
      builderContext.append("\" valueId=\"");
      builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).<Entity>toString(value)));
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
      builderContext.append("If you didn&#39;t find any suitable enumeration you can ");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" href=\"");
      // Links to the CustomFieldsConfiguration page with the fragment "#tab=1".
      builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("CustomFieldsConfiguration", "") + "#tab=1"));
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
    else {
      // Shown instead of the combobox when an existing field already has issue values.
      builderContext.appendIndent();
      builderContext.append("<span>Enumeration can&#39;t be changed while it has usages.</span>");
      builderContext.appendNewLine();
    }
  }

  protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters populateParameters) {
  }

  /**
   * Reuses the thread's session only when it is the executor's own session. Otherwise it opens one
   * with prolog and start and always closes it with epilog in the finally block. Inside its own
   * transaction, a failure goes to handleException and surfaces as DoNothingException; without
   * one, runtime exceptions are rethrown as they are and checked ones are wrapped in a
   * RuntimeException.
   */
  public boolean hasUsages() {
      ITransactionExecutor exec = executor;
      TransientStoreSession tran;
      boolean useExec;
  
      tran = exec.getThreadSession();
      if (tran == null || tran != exec.getSession()) {
        tran = exec.prolog();
        useExec = true;
      } else {
        useExec = false;
      }
  
      try {
        if (useExec) 
          exec.start();
        // True when the field's persistent class reports at least one issue with a value for this
        // field.
        return !QueryOperations.isEmpty(((ProjectCustomFieldImpl)DnqUtils.<Entity>getPersistentClassInstance(((Entity)this.getTemplateParameters().get("field")), "ProjectCustomField")).getIssuesWithValues(((Entity)this.getTemplateParameters().get("field"))));
} catch (Throwable ex_) {
        if (useExec) {
          exec.handleException(ex_);
          throw new DoNothingException();
        }
        if (ex_ instanceof RuntimeException) {
          throw (RuntimeException)ex_;
        }
        throw new RuntimeException(ex_);
      }  finally {
        if (useExec) {
          exec.epilog(tran);
        }
      }
  }

  /**
   * While rendering inside a parent, an existing child component with the same template name is
   * reused rather than created anew; the template parameters are replaced in every case.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent templateComponent;
    if (currentTemplateComponent != null) {
      templateComponent = builderContext.<EnumFieldCreator_HtmlTemplateComponent>getOldChildTemplateComponent(templateName);
      if (templateComponent == null) {
        templateComponent = new EnumFieldCreator_HtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    } else {
      templateComponent = new EnumFieldCreator_HtmlTemplateComponent();
    }
    
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }

}
