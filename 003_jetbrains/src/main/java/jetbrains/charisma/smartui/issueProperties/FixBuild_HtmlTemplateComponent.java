/*
 * Renders the fix-build attribute of one issue, plus a combobox for changing it when the issue
 * passes the PRIVATE_UPDATE access check. The issue comes from the "issue" template parameter and
 * the field from the "issueFixBuild" bean's prototype, and every read looks both up again.
 * Rendering registers the current build as the bound value of the "issueBuild" input; its
 * populator later writes the submitted build back to the issue. On the input's Load event the
 * component sends the browser a script that lists the project's builds for the combobox. The
 * static factory reuses or creates the component and installs its parameters before rendering.
 */
package jetbrains.charisma.smartui.issueProperties;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.database.exceptions.EntityFieldHandler;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistence.security.OperationImpl;
import jetbrains.charisma.customfields.complex.build.BuildDecorator;
import jetbrains.charisma.customfields.complex.build.BuildDecorators;
import jetbrains.charisma.customfields.predefined.IssueBuildSuppliedField;
import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.service.IssueBuildService;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.BoundValue;
import jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.ValuePopulator;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.SortOperations;
import jetbrains.exodus.query.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;

public class FixBuild_HtmlTemplateComponent extends TemplateComponent {
  public FixBuild_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public FixBuild_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public FixBuild_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public FixBuild_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public FixBuild_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "FixBuild", templateParameters);
  }

  /**
   * With no parent, controller or name given, the template name is "FixBuild".
   */
  public FixBuild_HtmlTemplateComponent() {
    super(null, null, "FixBuild");
  }

  protected void createExecutor() {
    executor = new InheritTransactionExecutor();
  }

  protected void doBeforeRender(TBuilderContext builderContext) {
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    builderContext.appendIndent();
    // Registers the issue's current fix build (custom field) as the bound value of the
    // "issueBuild" input. On populate, the chosen build is set as the field's value. A field
    // binding keyed by the issue id and the prototype id is also recorded. The returned value feeds _valueId below.
    final jetbrains.exodus.entitystore.Entity value = builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(DnqUtils.cast(((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(((IssueBuildSuppliedField) ServiceLocator.getBean("issueFixBuild")).getPrototype(), "CustomFieldPrototype")).getValue(jetbrains.exodus.entitystore.Entity.class.cast(((FixBuild_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("issue")), ((IssueBuildSuppliedField) ServiceLocator.getBean("issueFixBuild")).getPrototype()), "Build"), new ValuePopulator() {
      // This runs when input is populated, not while rendering. It reads the issue from the
      // component tcp currently points to, and the cast throws unless that is a FixBuild
      // component.
      public void populate(BoundValue boundValue, ITemplateComponentProvider tcp) {
        BoundValue<jetbrains.exodus.entitystore.Entity> bv = (BoundValue<jetbrains.exodus.entitystore.Entity>) boundValue;

        // e is the submitted parameter read as an Entity. The next line writes it unchanged as the
        // issue's fix build through the prototype's setValue.
        jetbrains.exodus.entitystore.Entity e = bv.getParameterValue(jetbrains.exodus.entitystore.Entity.class);
        ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(((IssueBuildSuppliedField) ServiceLocator.getBean("issueFixBuild")).getPrototype(), "CustomFieldPrototype")).setValue(jetbrains.exodus.entitystore.Entity.class.cast(((FixBuild_HtmlTemplateComponent) tcp.getCurrentTemplateComponent()).getTemplateParameters().get("issue")), e, ((IssueBuildSuppliedField) ServiceLocator.getBean("issueFixBuild")).getPrototype());
        // The field binding is recorded only after the value is set. It pairs the issue's entity
        // id with the id the abstract prototype reports for itself.
        bv.addFieldBinding(EntityFieldHandler.create(jetbrains.exodus.entitystore.Entity.class.cast(((FixBuild_HtmlTemplateComponent) tcp.getCurrentTemplateComponent()).getTemplateParameters().get("issue")).getId(), ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(((IssueBuildSuppliedField) ServiceLocator.getBean("issueFixBuild")).getPrototype(), "AbstractCustomFieldPrototype")).getId(((IssueBuildSuppliedField) ServiceLocator.getBean("issueFixBuild")).getPrototype())));
      }
    }), ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issueBuild")), false);
    builderContext.appendIndent();
    // Both branches write the same title, name and decorations. Only this editable branch adds the
    // regCC2 click handler and the combobox div bound to "issueBuild".
    if (IssueImpl.class.cast(DnqUtils.getPersistentClassInstance(jetbrains.exodus.entitystore.Entity.class.cast(builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).isAccessible(OperationImpl.PRIVATE_UPDATE.get(), jetbrains.exodus.entitystore.Entity.class.cast(builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))) {
      builderContext.appendIndent();
      builderContext.append("<div onclick=\"");
      builderContext.appendIndent();
      builderContext.appendIndent();
      // The onclick attribute returns regCC2's result to the browser, and a false return cancels
      // the click's default action.
      builderContext.append("return regCC2(this, event);");
      builderContext.appendNewLine();
      builderContext.appendNewLine();
      builderContext.append("\"><div");
      builderContext.append(" title=\"");
      // "Next build" is the fallback name when no fix build is set, so the title then reads
      // "<field name>: Next build". The same fallback is used for the visible name and for
      // the empty combobox entry.
      builderContext.append(HtmlStringUtil.html(((IssueBuildSuppliedField) ServiceLocator.getBean("issueFixBuild")).getFieldName() + (": " + String.class.cast(PrimitiveAssociationSemantics.get(DnqUtils.cast(((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(((IssueBuildSuppliedField) ServiceLocator.getBean("issueFixBuild")).getPrototype(), "CustomFieldPrototype")).getValue(jetbrains.exodus.entitystore.Entity.class.cast(builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), ((IssueBuildSuppliedField) ServiceLocator.getBean("issueFixBuild")).getPrototype()), "Build"), "name", String.class, "Next build")))));
      builderContext.append("\"");
      builderContext.append(" class=\"attribute ");
      // The access check runs again here rather than reusing the branch condition. The class gets
      // "disabled" only when this second call returns false.
      if (!(IssueImpl.class.cast(DnqUtils.getPersistentClassInstance(jetbrains.exodus.entitystore.Entity.class.cast(builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).isAccessible(OperationImpl.PRIVATE_UPDATE.get(), jetbrains.exodus.entitystore.Entity.class.cast(builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))))) {
        builderContext.append("disabled");
      }
      builderContext.append("\"");
      builderContext.append("><span class=\"attribute-name\">");
      // The visible name uses the same "Next build" fallback as the title and is HTML-escaped the
      // same way.
      builderContext.append(HtmlStringUtil.html(String.class.cast(PrimitiveAssociationSemantics.get(DnqUtils.cast(((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(((IssueBuildSuppliedField) ServiceLocator.getBean("issueFixBuild")).getPrototype(), "CustomFieldPrototype")).getValue(jetbrains.exodus.entitystore.Entity.class.cast(builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), ((IssueBuildSuppliedField) ServiceLocator.getBean("issueFixBuild")).getPrototype()), "Build"), "name", String.class, "Next build"))));
      builderContext.append("</span>");
      // Decorators run only when a fix build is set. With none, only the fallback name appears
      // before the shader span.
      if (!(EntityOperations.equals(DnqUtils.cast(((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(((IssueBuildSuppliedField) ServiceLocator.getBean("issueFixBuild")).getPrototype(), "CustomFieldPrototype")).getValue(jetbrains.exodus.entitystore.Entity.class.cast(builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), ((IssueBuildSuppliedField) ServiceLocator.getBean("issueFixBuild")).getPrototype()), "Build"), null))) {
        builderContext.appendIndent();
        builderContext.append("");
        // Each decorator from the "buildDecorators" bean adds its output for the current build, in
        // the order the list returns them, each on its own indented line.
        for (BuildDecorator bd : ((BuildDecorators) ServiceLocator.getBean("buildDecorators")).getBuildDecorators()) {
          builderContext.appendIndent();
          builderContext.append(bd.decorate(DnqUtils.cast(((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(((IssueBuildSuppliedField) ServiceLocator.getBean("issueFixBuild")).getPrototype(), "CustomFieldPrototype")).getValue(jetbrains.exodus.entitystore.Entity.class.cast(builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), ((IssueBuildSuppliedField) ServiceLocator.getBean("issueFixBuild")).getPrototype()), "Build")));
          builderContext.appendNewLine();
        }
        builderContext.appendNewLine();
      }
      builderContext.append("<span class=\"shader\">&nbsp;</span></div></div><div cn=\"");
      // cn ties this div to the reference path of the "issueBuild" input registered at the top of
      // renderTemplate.
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("issueBuild"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issueBuild"))));
      builderContext.append("\" _valueId=\"");
      // _valueId holds the registered value as a typeConvertManager string. The Load handler
      // builds option ids with the same conversion, so the current build and its option share one
      // form.
      builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(value)));
      builderContext.append("\" class=\"combobox bind\"></div>");
      builderContext.appendNewLine();
      {
        builderContext.appendNewLine();
        builderContext.appendNewLine();
      }
    } else
    {
      // Read-only rendering: the same attribute markup as above, but without the onclick wrapper
      // and without the combobox div.
      builderContext.appendIndent();
      builderContext.append("<div><div");
      builderContext.append(" title=\"");
      builderContext.append(HtmlStringUtil.html(((IssueBuildSuppliedField) ServiceLocator.getBean("issueFixBuild")).getFieldName() + (": " + String.class.cast(PrimitiveAssociationSemantics.get(DnqUtils.cast(((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(((IssueBuildSuppliedField) ServiceLocator.getBean("issueFixBuild")).getPrototype(), "CustomFieldPrototype")).getValue(jetbrains.exodus.entitystore.Entity.class.cast(builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), ((IssueBuildSuppliedField) ServiceLocator.getBean("issueFixBuild")).getPrototype()), "Build"), "name", String.class, "Next build")))));
      builderContext.append("\"");
      builderContext.append(" class=\"attribute ");
      // This branch is reached when the outer check failed. Unless the access result differs
      // between calls, the class becomes "attribute disabled".
      if (!(IssueImpl.class.cast(DnqUtils.getPersistentClassInstance(jetbrains.exodus.entitystore.Entity.class.cast(builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).isAccessible(OperationImpl.PRIVATE_UPDATE.get(), jetbrains.exodus.entitystore.Entity.class.cast(builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))))) {
        builderContext.append("disabled");
      }
      builderContext.append("\"");
      builderContext.append("><span class=\"attribute-name\">");
      builderContext.append(HtmlStringUtil.html(String.class.cast(PrimitiveAssociationSemantics.get(DnqUtils.cast(((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(((IssueBuildSuppliedField) ServiceLocator.getBean("issueFixBuild")).getPrototype(), "CustomFieldPrototype")).getValue(jetbrains.exodus.entitystore.Entity.class.cast(builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), ((IssueBuildSuppliedField) ServiceLocator.getBean("issueFixBuild")).getPrototype()), "Build"), "name", String.class, "Next build"))));
      builderContext.append("</span>");
      if (!(EntityOperations.equals(DnqUtils.cast(((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(((IssueBuildSuppliedField) ServiceLocator.getBean("issueFixBuild")).getPrototype(), "CustomFieldPrototype")).getValue(jetbrains.exodus.entitystore.Entity.class.cast(builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), ((IssueBuildSuppliedField) ServiceLocator.getBean("issueFixBuild")).getPrototype()), "Build"), null))) {
        builderContext.appendIndent();
        builderContext.append("");
        for (BuildDecorator bd : ((BuildDecorators) ServiceLocator.getBean("buildDecorators")).getBuildDecorators()) {
          builderContext.appendIndent();
          builderContext.append(bd.decorate(DnqUtils.cast(((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(((IssueBuildSuppliedField) ServiceLocator.getBean("issueFixBuild")).getPrototype(), "CustomFieldPrototype")).getValue(jetbrains.exodus.entitystore.Entity.class.cast(builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), ((IssueBuildSuppliedField) ServiceLocator.getBean("issueFixBuild")).getPrototype()), "Build")));
          builderContext.appendNewLine();
        }
        builderContext.appendNewLine();
      }
      // Only the shader span and the two divs are closed here, since no combobox follows.
      builderContext.append("<span class=\"shader\">&nbsp;</span></div></div>");
      builderContext.appendNewLine();
      {
        builderContext.appendNewLine();
        builderContext.appendNewLine();
      }
    }
  }

  protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters populateParameters) {
  }

  protected void initEventHandlers() {
    // The Submit action body is empty. The only logic is the Boolean function below, which repeats
    // the PRIVATE_UPDATE check the render uses to decide whether the combobox is shown.
    addEventHandler(new TemplateEventHandler(getWidget("issueBuild").getEventName("Submit"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        // This reads the issue through FixBuild_HtmlTemplateComponent.this, not through a builder
        // context, so it uses this component's own parameters.
        return IssueImpl.class.cast(DnqUtils.getPersistentClassInstance(jetbrains.exodus.entitystore.Entity.class.cast(FixBuild_HtmlTemplateComponent.this.getTemplateParameters().get("issue")), "Issue")).isAccessible(OperationImpl.PRIVATE_UPDATE.get(), jetbrains.exodus.entitystore.Entity.class.cast(FixBuild_HtmlTemplateComponent.this.getTemplateParameters().get("issue")));
      }
    }));
    // Builds the combobox option list from the builds of the issue's project fix-build bundle,
    // sorted by assembleDate.
    addEventHandler(new TemplateEventHandler(getWidget("issueBuild").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // getProjectBuilds gets the issue's "project" link. The sort reads assembleDate as a Long
        // with a null default, so a build without one gives the comparator a null key.
        Iterable<jetbrains.exodus.entitystore.Entity> records = SortOperations.sort("Build", "assembleDate", IssueBuildService.getProjectBuilds(AssociationSemantics.getToOne(jetbrains.exodus.entitystore.Entity.class.cast(FixBuild_HtmlTemplateComponent.this.getTemplateParameters().get("issue")), "project")), SortOperations.toComparator(new ISelector<jetbrains.exodus.entitystore.Entity, Comparable>() {
          public Comparable select(jetbrains.exodus.entitystore.Entity it) {
            return Long.class.cast(PrimitiveAssociationSemantics.get(it, "assembleDate", null));
          }
        }), false);
        boolean remote = false;
        int step = 25;
        // size is computed once and reused in the script. from=0 and to=size select every record:
        // 40 builds give skip(0) and then take(40).
        final int size = QueryOperations.getSize(records);
        final Wrappers._int to = new Wrappers._int(QueryOperations.getSize(records));
        final Wrappers._int from = new Wrappers._int(0);
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            // The array always opens with the empty entry: text "Next build", id "", empty set to
            // true and style class "empty".
            builderContext.append("var resultArray = [");
            builderContext.append("{text: \"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral("Next build"));
            builderContext.append("\", id: \"\", empty: true, styleClass: \"empty\"}");
            // first starts false and is never set true, so a comma is written before every record.
            // The empty entry always comes first, so builds A and B give [{empty},{A},{B}].
            boolean first = false;
            final _FunctionTypes._return_P1_E0<? extends String, ? super jetbrains.exodus.entitystore.Entity> renderer = new _FunctionTypes._return_P1_E0<String, jetbrains.exodus.entitystore.Entity>() {
              public String invoke(jetbrains.exodus.entitystore.Entity b) {
                // A build without a name is listed as "Next build", the same text as the empty
                // entry.
                return String.class.cast(PrimitiveAssociationSemantics.get(b, "name", String.class, "Next build"));
              }
            };
            for (jetbrains.exodus.entitystore.Entity r : Sequence.fromIterable(QueryOperations.take(QueryOperations.skip(records, from.value), to.value - from.value))) {
              if (!(first)) {
                builderContext.append(",");
              } else {
                first = false;
              }
              builderContext.append("{text: \"");
              // Both the text and the id pass through stringLiteral before going between double
              // quotes in the emitted script.
              builderContext.append(BaseHtmlStringUtil.stringLiteral(renderer.invoke(r)));
              builderContext.append("\", id: \"");
              // Option ids use the typeConvertManager string form of each build entity, the same
              // conversion used for _valueId during rendering.
              builderContext.append(BaseHtmlStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(r)));
              builderContext.append("\", empty: false, styleClass: \"\"}");
            }
            builderContext.append("];");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("if (");
            builderContext.append(Boolean.toString(false));
            builderContext.append(") {");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            builderContext.appendIndent();
            builderContext.append("cr.findGlobal(\"");
            // The client widget is found by the widget id of "issueBuild". It is the same input
            // whose Load event triggered this handler.
            builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("issueBuild").getWidgetId()));
            builderContext.append("\", []).update(resultArray, ");
            builderContext.append(String.valueOf(size));
            builderContext.append(", ");
            builderContext.append(String.valueOf(from.value));
            builderContext.append(", ");
            builderContext.append(String.valueOf(to.value));
            builderContext.append(", ");
            builderContext.append(Boolean.toString(size < 25));
            builderContext.append(");");
            builderContext.appendNewLine();
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("} else {");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            builderContext.appendIndent();
            // In the else branch the widget's update receives only resultArray, without size or
            // range arguments.
            builderContext.append("cr.findGlobal(\"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("issueBuild").getWidgetId()));
            builderContext.append("\", []).update(resultArray);");
            builderContext.appendNewLine();
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("}");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, FixBuild_HtmlTemplateComponent.this)));
      }
    }));
  }

  /**
   * Under a current component, a child already held under this template name is reused, and a new
   * child is created only if none exists. With no current component, a root named "FixBuild" is
   * created and templateName is ignored. Either way the given parameters are installed before the
   * component is returned, which renderTemplate and the event handlers need, since they read
   * "issue" from them.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent templateComponent;
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent == null) {
        templateComponent = new FixBuild_HtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    } else {
      templateComponent = new FixBuild_HtmlTemplateComponent();
    }
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }
}
