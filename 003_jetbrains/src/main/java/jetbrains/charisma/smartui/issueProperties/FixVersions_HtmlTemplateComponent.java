/*
 * Renders an issue's fix-versions attribute and handles edits to it. renderTemplate writes a div
 * showing the value presentation of the issue's project fix-versions field. When the issue is
 * accessible for PRIVATE_UPDATE, it also writes a multi-select combobox input. The
 * issueFixedInVersion widget has two handlers that answer with JavaScript eval responses: load
 * fills the combobox with options and the selected ids and registers the input binding, and submit
 * refreshes the div's text and title. Every path reads the "issue" template parameter, so it must
 * be set before rendering or handling events, as getTemplateComponent does.
 */
package jetbrains.charisma.smartui.issueProperties;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.database.exceptions.EntityFieldHandler;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics;

import java.util.Iterator;
import java.util.Map;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistence.security.OperationImpl;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.charisma.customfields.complex.version.ProjectVersionsBundleImpl;
import jetbrains.charisma.customfields.predefined.IssueFixVersionsSuppliedField;
import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.service.IssueVersionsService;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.BoundValue;
import jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InputUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.ValuePopulator;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.exodus.query.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Template component for the "FixVersions" template; its state is the template parameters and
 * widgets held by TemplateComponent.
 */
public class FixVersions_HtmlTemplateComponent extends TemplateComponent {
  /**
   * The constructors pass the controller and parent as given and use null for whichever one is not
   * supplied; the two forms without a template name default it to "FixVersions".
   */
  public FixVersions_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public FixVersions_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public FixVersions_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public FixVersions_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public FixVersions_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "FixVersions", templateParameters);
  }

  public FixVersions_HtmlTemplateComponent() {
    super(null, null, "FixVersions");
  }

  /**
   * Registers two handlers on the issueFixedInVersion widget, one for its submit event and one for
   * its load event.
   */
  protected void initEventHandlers() {
    // The submit handler runs after the populator has copied the posted values into the issue, and
    // answers with script that updates the rendered link in place.
    this.addEventHandler(new TemplateEventHandler(this.getWidget("issueFixedInVersion").getEventName("submit"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // The intermediate commit runs before the response script is built, so the fixed-versions
        // text sent back reflects the values just stored by the populator.
        DnqUtils.getCurrentTransientSession().intermediateCommit();
        // The script built here has the form var response = "..."; followed by two statements that
        // push that text into the issueFixInVersionLink element.
        FixVersions_HtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("var response = \"");
            // The presentation comes from the fix-versions field of the issue's project, looked up
            // with false as the second argument. stringLiteral escapes it so it can sit inside the
            // double-quoted JavaScript string.
            builderContext.append(BaseHtmlStringUtil.stringLiteral(((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(IssueVersionsService.getFixVersionsField(AssociationSemantics.getToOne((Entity) FixVersions_HtmlTemplateComponent.this.getTemplateParameters().get("issue"), "project"), false), "ProjectCustomField")).getValuePresentation((Entity) FixVersions_HtmlTemplateComponent.this.getTemplateParameters().get("issue"), IssueVersionsService.getFixVersionsField(AssociationSemantics.getToOne((Entity) FixVersions_HtmlTemplateComponent.this.getTemplateParameters().get("issue"), "project"), false))));
            builderContext.append("\";");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            // Looks up the link div by its widget id and sets the text of its first child span,
            // the attribute-name span written by renderTemplate.
            builderContext.append("$(cr.findGlobal(\"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("issueFixInVersionLink").getWidgetId()));
            builderContext.append("\", [])).find(\"span:first-child\").text(response);");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            // The title is set to the bare presentation, without the "field name: " prefix that
            // renderTemplate writes into the initial title.
            builderContext.append("cr.findGlobal(\"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("issueFixInVersionLink").getWidgetId()));
            builderContext.append("\", []).title = response;");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, FixVersions_HtmlTemplateComponent.this)));
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      // Condition attached to the submit handler: it holds only when the issue is accessible for
      // PRIVATE_UPDATE, the same check renderTemplate uses before writing the combobox input.
      public Boolean invoke() {
        return ((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) FixVersions_HtmlTemplateComponent.this.getTemplateParameters().get("issue"), "Issue")).isAccessible(OperationImpl.PRIVATE_UPDATE.get(), (Entity) FixVersions_HtmlTemplateComponent.this.getTemplateParameters().get("issue"));
      }
    }));
    // The load handler has no condition. Its script both lists the options and, through
    // registerInputValue, binds the input whose values the submit handler later relies on.
    this.addEventHandler(new TemplateEventHandler(this.getWidget("issueFixedInVersion").getEventName("load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        FixVersions_HtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("cr.findGlobal(\"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("issueFixedInVersion").getWidgetId()));
            // Produces update([options], [selected ids]), for example update([{name: "1.0", id:
            // "x"},{name: "2.0", id: "y"}], ["y"]).
            builderContext.append("\", []).update([");
            // The flag puts a comma before every option except the first, so an empty bundle
            // yields update([], ...).
            boolean first = true;
            _FunctionTypes._return_P1_E0<String, Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
              // Labels each option with the version's name, or "<no version>" when the name
              // property yields nothing.
              public String invoke(Entity v) {
                return (String) PrimitiveAssociationSemantics.get(v, "name", String.class, "<no version>");
              }
            };
            // Options are the versions of the project's fix-versions bundle, listed in the order
            // getUnreleasedThenReleased returns them.
            Entity versionsField = IssueVersionsService.getFixVersionsField(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "project"), false);
            // The bundle is taken from the same project field that getFixVersionsField returns, so
            // the options match the field's values.
            Entity bundle = ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(versionsField, "ProjectCustomField")).getBundle(versionsField);
            for (Entity r : Sequence.fromIterable(((ProjectVersionsBundleImpl) DnqUtils.getPersistentClassInstance(bundle, "ProjectVersionsBundle")).getUnreleasedThenReleased(bundle))) {
              String v = renderer.invoke(r);
              if (!(first)) {
                builderContext.append(",");
              } else {
                first = false;
              }
              builderContext.append("{name: \"");
              builderContext.append(BaseHtmlStringUtil.stringLiteral(v));
              builderContext.append("\", id: \"");
              // The option id is the typeConvertManager string for the entity. The selected ids
              // below go through the same conversion, so the client can match selections against
              // options.
              builderContext.append(BaseHtmlStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(r)));
              builderContext.append("\"}");
            }
            builderContext.append("], [");
            // Separate flag for the selected-ids array, reset so its comma logic is independent of
            // the options loop.
            boolean _first = true;
            // Binds the input named issueFixedInVersion to the issue's fix versions through the
            // populator below. The values iterated here are the currently linked versions, written
            // as the selected ids.
            Iterator _itr = Sequence.fromIterable(InputUtil.toSequence(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(IssueVersionsService.getIssueFixedVersions((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), new ValuePopulator() {
              public void populate(final BoundValue _bv, final ITemplateComponentProvider builderContext) {
                // Example: with current versions A and B and submitted B, the comparisons are not
                // both empty, so the field is set to B alone; equal sets make both empty and skip
                // setValues.
                BoundValue<Iterable<Entity>> __bv = _bv;
                // replace the fix versions only when the submitted set differs from the current one
                if (!(QueryOperations.isEmpty(Sequence.fromIterable(__bv.getParameterValues(Entity.class)).disjunction(Sequence.fromIterable(IssueVersionsService.getIssueFixedVersions((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))))) && QueryOperations.isEmpty(Sequence.fromIterable(IssueVersionsService.getIssueFixedVersions((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))).disjunction(Sequence.fromIterable(__bv.getParameterValues(Entity.class)))))) {
                  // The field's values are replaced by the submitted set. An empty submission
                  // leaves the issue with no fix versions.
                  ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(((IssueFixVersionsSuppliedField) ServiceLocator.getBean("issueFixVersions")).getPrototype(), "CustomFieldPrototype")).setValues((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), __bv.getParameterValues(Entity.class), ((IssueFixVersionsSuppliedField) ServiceLocator.getBean("issueFixVersions")).getPrototype());
                }
                // The field binding is registered on every populate, whether or not the values were
                // replaced above.
                __bv.addFieldBinding(EntityFieldHandler.create(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")).getId(), ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(((IssueFixVersionsSuppliedField) ServiceLocator.getBean("issueFixVersions")).getPrototype(), "AbstractCustomFieldPrototype")).getId(((IssueFixVersionsSuppliedField) ServiceLocator.getBean("issueFixVersions")).getPrototype())));
              }
            }), ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issueFixedInVersion")), true))).iterator();
            // Iterates the sequence returned by registering the bound value, which holds the
            // issue's fix versions read at bind time.
            while (_itr.hasNext()) {
              Object r = (Entity) _itr.next();
              if (!(_first)) {
                builderContext.append(",");
              } else {
                _first = false;
              }
              builderContext.append("\"");
              // Written with the same converter as the option ids, so each selected id equals the
              // id of one option.
              builderContext.append(BaseHtmlStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(r)));
              builderContext.append("\"");
            }
            // Closes the selected-ids array and the update call.
            builderContext.append("]);");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, FixVersions_HtmlTemplateComponent.this)));
      }
    }));
  }

  /**
   * Handlers use DnqUtils.getCurrentTransientSession, so this component runs them through an
   * InheritTransactionExecutor rather than opening its own transaction.
   */
  protected void createExecutor() {
    this.executor = new InheritTransactionExecutor();
  }

  /**
   * No preparation is needed before rendering; every value is read from the issue while the markup
   * is written.
   */
  protected void doBeforeRender(TBuilderContext builderContext) {
  }

  /**
   * Writes the link div and, if permitted, the combobox input that the load handler fills.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The div's id is derived from the issueFixInVersionLink input name. It is registered as the
    // refresh element, so the component refreshes under that element id.
    String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issueFixInVersionLink")});
    this.setRefreshElementId(id);
    // If tryRenderHidden returns true, the method stops here and writes no markup.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("issueFixInVersionLink"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // checkId is given the same input name as the refresh id above, so the div is written with the
    // id that refreshes target.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issueFixInVersionLink"))));
    builderContext.append("\"");
    builderContext.append(" title=\"");
    // The title is the field name, ": ", and the current presentation, HTML-escaped; for example
    // "Fix versions: 1.0, 2.0" if getFieldName returns "Fix versions".
    builderContext.append(HtmlStringUtil.html(((IssueFixVersionsSuppliedField) ServiceLocator.getBean("issueFixVersions")).getFieldName() + ": " + ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(IssueVersionsService.getFixVersionsField(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "project"), false), "ProjectCustomField")).getValuePresentation((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), IssueVersionsService.getFixVersionsField(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "project"), false))));
    builderContext.append("\"");
    builderContext.append(" class=\"attribute ");
    // Without PRIVATE_UPDATE access the class becomes "attribute disabled"; otherwise it stays
    // "attribute " with a trailing space.
    if (!(((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).isAccessible(OperationImpl.PRIVATE_UPDATE.get(), (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))) {
      builderContext.append("disabled");
    }
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<span class=\"attribute-name\">");
    // The first span holds the escaped presentation; the submit script later replaces this span's
    // text.
    builderContext.append(HtmlStringUtil.html(((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(IssueVersionsService.getFixVersionsField(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "project"), false), "ProjectCustomField")).getValuePresentation((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), IssueVersionsService.getFixVersionsField(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "project"), false))));
    builderContext.append("</span><span class=\"shader\">&nbsp;</span>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // The input is written only under the same access check as the submit condition, so users
    // without update access get the read-only div alone.
    if (((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).isAccessible(OperationImpl.PRIVATE_UPDATE.get(), (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))) {
      builderContext.appendIndent();
      builderContext.appendIndent();
      builderContext.append("<div class=\"combobox multi bind\" class=\"FV-combo\"><div class=\"inputWrapper\"><input cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("issueFixedInVersion"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issueFixedInVersion"))));
      // bid carries the html component id of the link div, connecting the input to the element
      // whose text the submit script updates.
      builderContext.append("\" bid=\"");
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getHtmlComponentId(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issueFixInVersionLink"))));
      builderContext.append("\"/></div></div>");
      builderContext.appendNewLine();
      builderContext.appendNewLine();
    }
  }

  /**
   * No bindings are populated here; the fix-versions input is populated through the ValuePopulator
   * registered in the load handler.
   */
  protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters populateParameters) {
  }

  /**
   * Inside a rendering parent, reuses the child previously created under templateName, or makes a
   * new one attached to the parent. Without a current component it makes a root. In every case it
   * replaces the template parameters with the ones passed, so they must contain "issue".
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent templateComponent;
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if ((currentTemplateComponent != null)) {
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent == null) {
        templateComponent = new FixVersions_HtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    } else {
      templateComponent = new FixVersions_HtmlTemplateComponent();
    }
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }
}
