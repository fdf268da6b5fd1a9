/*
 * Renders an issue's affected-versions attribute as a div showing the current value text and, when
 * the issue can be updated, a multi-select combobox input beside it. Two handlers on the
 * "issueAffectsVersion" widget do the client-side work. "load" sends JavaScript that fills the
 * combobox with the project's released versions and the issue's current ones, and registers a
 * bound input value whose populator writes submitted versions back to the issue. "submit" commits
 * the session and sends JavaScript that refreshes the div's text and title. Every step reads the
 * issue from the "issue" template parameter and looks up the project's affected-versions field
 * again through IssueVersionsService.
 */
package jetbrains.charisma.smartui.issueProperties;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.database.exceptions.EntityFieldHandler;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistence.security.OperationImpl;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.charisma.customfields.complex.version.ProjectVersionsBundleImpl;
import jetbrains.charisma.customfields.predefined.IssueAffectedVersionsSubbliedField;
import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.service.IssueVersionsService;
import jetbrains.mps.internal.collections.runtime.ISelector;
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
 * A template component whose issue entity must be supplied as the "issue" template parameter
 * before rendering or handling events, since every method here casts and dereferences it.
 */
public class AffectedVersions_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Child component with no action controller of its own; the parent and template name are passed
   * to the base class unchanged.
   */
  public AffectedVersions_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public AffectedVersions_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  /**
   * Top-level component driven by an action controller, with no parent component.
   */
  public AffectedVersions_HtmlTemplateComponent(final TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public AffectedVersions_HtmlTemplateComponent(final TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Parent-less component that uses "AffectedVersions" as its template name.
   */
  public AffectedVersions_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "AffectedVersions", templateParameters);
  }

  /**
   * Same default template name as above, but parameters are set later, as getTemplateComponent
   * does.
   */
  public AffectedVersions_HtmlTemplateComponent() {
    super(null, null, "AffectedVersions");
  }

  /**
   * Registers two handlers on the same widget. Only the submit handler passes a third argument, a
   * condition that decides whether it may run; the load handler has none.
   */
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(getWidget("issueAffectsVersion").getEventName("submit"), new _FunctionTypes._void_P0_E0(
    ) {
      public void invoke() {
        // Commits the transient session's changes before the script is built, so the presentation
        // read below comes after any values written by the bound value's populator are saved.
        DnqUtils.getCurrentTransientSession().intermediateCommit();
        AffectedVersions_HtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>(
        ) {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("var response = \"");
            // The value presentation is escaped with stringLiteral so that version names
            // containing quotes or backslashes stay inside the JavaScript double-quoted literal.
            builderContext.append(BaseHtmlStringUtil.stringLiteral(((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(IssueVersionsService.getAffectedVersionsField(AssociationSemantics.getToOne(((Entity) getTemplateParameters().get("issue")), "project"), false), "ProjectCustomField")).getValuePresentation(((Entity) getTemplateParameters().get("issue")), IssueVersionsService.getAffectedVersionsField(AssociationSemantics.getToOne(((Entity) getTemplateParameters().get("issue")), "project"), false))));
            builderContext.append("\";");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            // Replaces the text of the link div's first child span, which renderTemplate fills
            // with the same value presentation.
            builderContext.append("$(cr.findGlobal(\"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("issueAffectsVersionLink").getWidgetId()));
            builderContext.append("\", [])).find(\"span:first-child\").text(response);");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            // The title is set to the bare presentation, without the "Affected versions: " prefix
            // that renderTemplate puts in the initial title.
            builderContext.append("cr.findGlobal(\"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("issueAffectsVersionLink").getWidgetId()));
            builderContext.append("\", []).title = response;");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, AffectedVersions_HtmlTemplateComponent.this)));
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>(
    ) {
      // The submit handler is enabled when the user has UPDATE access to the issue or the issue is
      // a draft. renderTemplate checks only UPDATE access when it decides whether to emit the
      // input.
      public Boolean invoke() {
        return ((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) getTemplateParameters().get("issue"), "Issue")).isAccessible(OperationImpl.UPDATE.get(), ((Entity) getTemplateParameters().get("issue"))) || ((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) getTemplateParameters().get("issue"), "Issue")).isDraft(((Entity) getTemplateParameters().get("issue")));
      }
    }));

    addEventHandler(new TemplateEventHandler(getWidget("issueAffectsVersion").getEventName("load"), new _FunctionTypes._void_P0_E0(
    ) {
      // Sends one script call of the form update([options], [selected ids]) for the combobox
      // widget.
      public void invoke() {
        AffectedVersions_HtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>(
        ) {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("cr.findGlobal(\"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("issueAffectsVersion").getWidgetId()));
            // Two released versions named "1.0" and "2.0", with "2.0" selected, produce
            // update([{name: "1.0", id: "…"},{name: "2.0", id: "…"}], ["…"]).
            builderContext.append("\", []).update([");
            // Puts a comma before every item except the first. Three versions yield two commas,
            // and no versions yield an empty array.
            boolean first = true;
            _FunctionTypes._return_P1_E0<? extends String, ? super Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>(
            ) {
              public String invoke(Entity v) {
                // Reads the version's "name" property, passing "<no version>" as the default
                // argument.
                return (String) PrimitiveAssociationSemantics.get(v, "name", String.class, "<no version>");
              }
            };
            Entity versionsField = IssueVersionsService.getAffectedVersionsField(AssociationSemantics.getToOne(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "project"), false);
            // The bundle is taken from the project's affected-versions field, so the choices are
            // limited to that project's versions.
            Entity bundle = ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(versionsField, "ProjectCustomField")).getBundle(versionsField);
            // Only released versions are offered, in the bundle's natural order.
            for (Entity r : Sequence.fromIterable(((ProjectVersionsBundleImpl) DnqUtils.getPersistentClassInstance(bundle, "ProjectVersionsBundle")).getReleasedVersionsNatural(bundle))) {
              String v = renderer.invoke(r);
              if (!(first)) {
                builderContext.append(",");
              } else {
                first = false;
              }
              builderContext.append("{name: \"");
              builderContext.append(BaseHtmlStringUtil.stringLiteral(v));
              builderContext.append("\", id: \"");
              // Each option id is the typeConvertManager string for the version entity. The
              // selected ids below use the same conversion, so the client can match selections to
              // options.
              builderContext.append(BaseHtmlStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(r)));
              builderContext.append("\"}");
            }
            builderContext.append("], [");
            // A separate first-item flag, because the first flag was already cleared while writing
            // the options array.
            boolean _first = true;
            // Registers the issue's current affected versions, cast to ProjectVersion, as a bound
            // input value under the widget's full labeled input name. The loop writes the returned
            // sequence as the selected-id array. The populator attached here is what later writes
            // submitted versions back to the issue.
            for (Object r : Sequence.fromIterable(InputUtil.toSequence(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(Sequence.fromIterable(((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(((IssueAffectedVersionsSubbliedField) ServiceLocator.getBean("issueAffectedVersions")).getPrototype(), "AbstractCustomFieldPrototype")).getValues(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), ((IssueAffectedVersionsSubbliedField) ServiceLocator.getBean("issueAffectedVersions")).getPrototype())).select(new ISelector<Object, Entity>() { public Entity select(Object it) { return DnqUtils.cast(it, "ProjectVersion"); } }), new ValuePopulator(
            ) {
              // Both the comparison and the write go through the issueAffectedVersions bean's
              // prototype, against the issue taken from the template parameters at populate time.
              public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
                // The raw BoundValue is viewed as an iterable of entities, so
                // getParameterValues(Entity.class) returns the submitted versions as entities.
                BoundValue<Iterable<Entity>> __bv = _bv;
                // The issue's affected versions are replaced only when the submitted set and the
                // current set differ in either direction. An unchanged submission leaves the
                // values untouched, and an empty submission removes every affected version.
                if (!(QueryOperations.isEmpty(Sequence.fromIterable((__bv.getParameterValues(Entity.class))).disjunction(Sequence.fromIterable((Sequence.fromIterable(((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(((IssueAffectedVersionsSubbliedField) ServiceLocator.getBean("issueAffectedVersions")).getPrototype(), "AbstractCustomFieldPrototype")).getValues(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), ((IssueAffectedVersionsSubbliedField) ServiceLocator.getBean("issueAffectedVersions")).getPrototype())).select(new ISelector<Object, Entity>() { public Entity select(Object it) { return DnqUtils.cast(it, "ProjectVersion"); } }))))) && QueryOperations.isEmpty(Sequence.fromIterable((Sequence.fromIterable(((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(((IssueAffectedVersionsSubbliedField) ServiceLocator.getBean("issueAffectedVersions")).getPrototype(), "AbstractCustomFieldPrototype")).getValues(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), ((IssueAffectedVersionsSubbliedField) ServiceLocator.getBean("issueAffectedVersions")).getPrototype())).select(new ISelector<Object, Entity>() { public Entity select(Object it) { return DnqUtils.cast(it, "ProjectVersion"); } }))).disjunction(Sequence.fromIterable((__bv.getParameterValues(Entity.class))))))) {
                  ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(((IssueAffectedVersionsSubbliedField) ServiceLocator.getBean("issueAffectedVersions")).getPrototype(), "CustomFieldPrototype")).setValues(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), __bv.getParameterValues(Entity.class), ((IssueAffectedVersionsSubbliedField) ServiceLocator.getBean("issueAffectedVersions")).getPrototype());
                }
                // The field binding is registered on every populate, whether or not the values were
                // rewritten.
                __bv.addFieldBinding(EntityFieldHandler.create(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")).getId(), ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(((IssueAffectedVersionsSubbliedField) ServiceLocator.getBean("issueAffectedVersions")).getPrototype(), "AbstractCustomFieldPrototype")).getId(((IssueAffectedVersionsSubbliedField) ServiceLocator.getBean("issueAffectedVersions")).getPrototype())));
              }
            }), ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issueAffectsVersion")), true)))) {
              // Same comma rule as the options array. Two selected versions give "a","b".
              if (!(_first)) {
                builderContext.append(",");
              } else {
                _first = false;
              }
              builderContext.append("\"");
              // Selected ids use the typeConvertManager conversion, matching the option ids
              // written above.
              builderContext.append(BaseHtmlStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(r)));
              builderContext.append("\"");
            }
            // Closes the selected-id array and the update call.
            builderContext.append("]);");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, AffectedVersions_HtmlTemplateComponent.this)));
      }
    }));

  }

  protected void createExecutor() {
    // Events and rendering run through an InheritTransactionExecutor; the handlers above work on
    // the current transient session.
    this.executor = new InheritTransactionExecutor();
  }

  protected void doBeforeRender(TBuilderContext builderContext) {
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The element id comes from the link widget's full labeled input name. It is set as the
    // refresh element id before the hidden-render check, so it is recorded even when that check
    // returns early.
    String id = ParameterUtil.<String>getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issueAffectsVersionLink")});
    setRefreshElementId(id);

    // When tryRenderHidden reports that it handled this render, no markup below is written.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    // The cn ref path and the id tie this div to the issueAffectsVersionLink widget, whose widget
    // id the submit script uses to find it.
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("issueAffectsVersionLink"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issueAffectsVersionLink"))));
    builderContext.append("\"");
    builderContext.append(" title=\"");
    // The title is the HTML-escaped text "Affected versions: " followed by the field's value
    // presentation for this issue.
    builderContext.append(HtmlStringUtil.html("Affected versions: " + ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(IssueVersionsService.getAffectedVersionsField(AssociationSemantics.getToOne(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "project"), false), "ProjectCustomField")).getValuePresentation(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), IssueVersionsService.getAffectedVersionsField(AssociationSemantics.getToOne(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "project"), false))));
    builderContext.append("\"");
    builderContext.append(" class=\"attribute ");
    // Without UPDATE access the class becomes "attribute disabled"; otherwise it stays "attribute
    // " with the trailing space.
    if (!(((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).isAccessible(OperationImpl.UPDATE.get(), ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))))) {
      builderContext.append("disabled");
    }
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // This span is the div's first child, the element whose text the submit script replaces; the
    // shader span always follows it.
    builderContext.append("<span class=\"attribute-name\">");
    builderContext.append(HtmlStringUtil.html(((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(IssueVersionsService.getAffectedVersionsField(AssociationSemantics.getToOne(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "project"), false), "ProjectCustomField")).getValuePresentation(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), IssueVersionsService.getAffectedVersionsField(AssociationSemantics.getToOne(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "project"), false))));
    builderContext.append("</span><span class=\"shader\">&nbsp;</span>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // The combobox input is written only with UPDATE access, so a user without it sees the
    // read-only div alone.
    if (((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).isAccessible(OperationImpl.UPDATE.get(), ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))) {
      builderContext.appendIndent();
      builderContext.appendIndent();
      builderContext.append("<div class=\"combobox multi bind\"><div class=\"inputWrapper\"><input cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("issueAffectsVersion"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issueAffectsVersion"))));
      // bid points the input at the link div's component id, pairing the combobox with the div it
      // updates.
      builderContext.append("\" bid=\"");
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getHtmlComponentId(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issueAffectsVersionLink"))));
      builderContext.append("\"/></div></div>");
      builderContext.appendNewLine();
      builderContext.appendNewLine();
    }
  }

  protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters populateParameters) {
  }

  /**
   * Inside a parent render, reuses the parent's previous child component with this template name,
   * or creates a new child if there is none. Without a current component, creates a parent-less
   * one with the default name. In every case the given parameters replace the component's template
   * parameters, so a reused component renders the issue passed now.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent templateComponent;
    if (currentTemplateComponent != null) {
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent == null) {
        templateComponent = new AffectedVersions_HtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    } else {
      templateComponent = new AffectedVersions_HtmlTemplateComponent();
    }
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }
}
