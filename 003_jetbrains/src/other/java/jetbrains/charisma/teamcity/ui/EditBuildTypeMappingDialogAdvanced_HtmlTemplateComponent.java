/*
 * Renders the advanced part of a build-type mapping edit dialog as HTML. It binds two fields of
 * the entity passed as the "bc" template parameter: the accessRestricted flag, shown as a
 * checkbox, and the visibleForGroups to-many link, shown as a multi-select combobox of root user
 * groups. renderTemplate writes the markup and registers bound inputs whose populators write
 * submitted values back to that entity. Clicking the checkbox refreshes the component, and the
 * groups widget's load event sends JavaScript that fills the client combobox with the root groups
 * and the selected ids. getTemplateComponent is the factory that reuses an earlier child instance
 * or builds a new one, then sets its parameters.
 */
package jetbrains.charisma.teamcity.ui;

import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.database.exceptions.EntityFieldHandler;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Iterator;
import java.util.Map;

import jetbrains.charisma.persistent.UserGroupRootImpl;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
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
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Every render, handler and populator reads the same entity from the template parameters under the
 * key "bc", casting it and calling methods on it, so that parameter must be set before rendering
 * or handling events; getTemplateComponent sets the parameters in every path.
 */
public class EditBuildTypeMappingDialogAdvanced_HtmlTemplateComponent extends TemplateComponent {
  /**
   * The constructors differ only in what they pass to the superclass: a missing controller or
   * parent is passed as null, and the two forms without a template name use
   * "EditBuildTypeMappingDialogAdvanced".
   */
  public EditBuildTypeMappingDialogAdvanced_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public EditBuildTypeMappingDialogAdvanced_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public EditBuildTypeMappingDialogAdvanced_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public EditBuildTypeMappingDialogAdvanced_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public EditBuildTypeMappingDialogAdvanced_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "EditBuildTypeMappingDialogAdvanced", templateParameters);
  }

  public EditBuildTypeMappingDialogAdvanced_HtmlTemplateComponent() {
    super(null, null, "EditBuildTypeMappingDialogAdvanced");
  }

  /**
   * Registers two handlers keyed by widget event names; the widgets are found by the same names
   * renderTemplate uses ("accessRestricted", "groups"), so renaming one side without the other
   * breaks the link between markup and handler.
   */
  @Override
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(getWidget("accessRestricted").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // A click on the checkbox answers with a refresh of this whole component, which runs
        // renderTemplate again; that is how the group block, written only while the entity's
        // accessRestricted flag is true, appears or disappears.
        Widget.addCommandResponseSafe(EditBuildTypeMappingDialogAdvanced_HtmlTemplateComponent.this, HtmlTemplate.refresh(EditBuildTypeMappingDialogAdvanced_HtmlTemplateComponent.this));
      }
    }));
    addEventHandler(new TemplateEventHandler(getWidget("groups").getEventName("load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // The script has the form cr.findGlobal("<widget id>", []).update([<options>], [<selected
        // ids>]); for root groups A and B with only B linked it becomes update([{name: "A", id:
        // "<A id>"},{name: "B", id: "<B id>"}], ["<B id>"]).
        EditBuildTypeMappingDialogAdvanced_HtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("cr.findGlobal(\"");
            // Values placed inside JavaScript quotes go through stringLiteral rather than the HTML
            // escaper used in renderTemplate, because this text is evaluated as script.
            builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("groups").getWidgetId()));
            builderContext.append("\", []).update([");
            // first suppresses the comma before the first option so the array literal stays valid;
            // with no root groups the options array is written as [].
            boolean first = true;
            _FunctionTypes._return_P1_E0<? extends String, ? super Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
              // Labels a group by its name property, with "All Users" passed as the extra argument
              // of this read.
              public String invoke(Entity ug) {
                return (String) PrimitiveAssociationSemantics.get(ug, "name", String.class, "All Users");
              }
            };
            for (Entity r : Sequence.fromIterable(UserGroupRootImpl.getRootGroups())) {
              String v = renderer.invoke(r);
              if (!first) {
                builderContext.append(",");
              } else {
                first = false;
              }
              builderContext.append("{name: \"");
              builderContext.append(BaseHtmlStringUtil.stringLiteral(v));
              builderContext.append("\", id: \"");
              // Ids are the typeConvertManager bean's string form of the entity, the same
              // conversion renderTemplate uses for the _id attributes, so the ids in the script
              // and in the markup agree.
              builderContext.append(BaseHtmlStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(r)));
              builderContext.append("\"}");
            }
            builderContext.append("], [");
            // _first plays the same comma role for the selected-ids array.
            boolean _first = true;
            // The selected ids are the sequence returned by registering the "groups" bound input,
            // whose initial value is the entity's current visibleForGroups link typed as
            // UserGroup; the same registration attaches the populator below.
            for (Object r : Sequence.fromIterable(InputUtil.<Entity>toSequence(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.<Iterable<Entity>>create(new StaticTypedIterableDecorator("UserGroup", AssociationSemantics.<Entity>getToMany((Entity) getTemplateParameters().get("bc"), "visibleForGroups")), new ValuePopulator() {
              public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
                BoundValue<Iterable<Entity>> typedBoundValue = (BoundValue<Iterable<Entity>>) boundValue;
                // replace the groups only when the submitted set differs from the stored one
                if (!(QueryOperations.isEmpty(Sequence.fromIterable(typedBoundValue.getParameterValues(Entity.class)).disjunction(Sequence.fromIterable(new StaticTypedIterableDecorator("UserGroup", AssociationSemantics.<Entity>getToMany((Entity) getTemplateParameters().get("bc"), "visibleForGroups"))))) && QueryOperations.isEmpty(Sequence.fromIterable(new StaticTypedIterableDecorator("UserGroup", AssociationSemantics.<Entity>getToMany((Entity) getTemplateParameters().get("bc"), "visibleForGroups"))).disjunction(Sequence.fromIterable(typedBoundValue.getParameterValues(Entity.class)))))) {
                  // Example: stored {g1, g2} and submitted {g2, g3} leave a non-empty difference,
                  // so the link is cleared and g2 then g3 are added; submitted {g2, g1} leaves
                  // both differences empty and nothing is written. Clearing before adding is what
                  // removes a group left out of the submission.
                  DirectedAssociationSemantics.clearToMany((Entity) getTemplateParameters().get("bc"), "visibleForGroups");
                  Sequence.fromIterable(typedBoundValue.getParameterValues(Entity.class)).visitAll(new IVisitor<Entity>() {
                    public void visit(Entity entity) {
                      DirectedAssociationSemantics.createToMany((Entity) getTemplateParameters().get("bc"), "visibleForGroups", entity);
                    }
                  });
                }
                // The field binding is added whether or not the link changed, tying this input to
                // the entity id and the visibleForGroups field.
                typedBoundValue.addFieldBinding(EntityFieldHandler.create(((Entity) getTemplateParameters().get("bc")).getId(), "visibleForGroups"));
              }
            }), ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("groups")), true)))) {
              if (!_first) {
                builderContext.append(",");
              } else {
                _first = false;
              }
              builderContext.append("\"");
              builderContext.append(BaseHtmlStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(r)));
              builderContext.append("\"");
            }
            builderContext.append("]);");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, EditBuildTypeMappingDialogAdvanced_HtmlTemplateComponent.this)));
      }
    }));
  }

  @Override
  protected void createExecutor() {
    executor = new InheritTransactionExecutor();
  }

  /**
   * No preparation is needed before rendering; renderTemplate reads every value inline.
   */
  @Override
  protected void doBeforeRender(TBuilderContext builderContext) {
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The refresh element id comes from the "advanced" labeled input name, the same name that
    // produces the outer div's id, so a refresh is aimed at this block. If tryRenderHidden reports
    // that it handled the render, nothing else is written.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("advanced"));
    setRefreshElementId(id);
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    // Markup is written line by line; every increaseIndent below is matched by a decreaseIndent
    // further on, keeping indentation in step with nesting, so any added element needs the same
    // pairing.
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("advanced"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // checkId is given the same labeled name used for the refresh id; values from data in
    // attributes and text are escaped with HtmlStringUtil.html.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("advanced"))));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("accessRestrictedLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("accessRestrictedLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    // The label's for attribute uses the checkbox's id parameter, pointing it at the input written
    // next.
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("accessRestricted")));
    builderContext.append("\">Restrict Access</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("accessRestricted"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("accessRestricted"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("accessRestricted"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"checkbox\"");
    // The checkbox is bound to the entity's accessRestricted property: registering the input
    // returns the value to show, and checked is written only when InputUtil.toBoolean of it is
    // true. On submit the populator stores the posted boolean on the entity and adds the field
    // binding.
    if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.<Boolean>create((Boolean) PrimitiveAssociationSemantics.get((Entity) ((EditBuildTypeMappingDialogAdvanced_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("bc"), "accessRestricted", Boolean.class, null), new ValuePopulator() {
      public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
        BoundValue<Boolean> typedBoundValue = (BoundValue<Boolean>) boundValue;
        PrimitiveAssociationSemantics.set((Entity) ((EditBuildTypeMappingDialogAdvanced_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("bc"), "accessRestricted", typedBoundValue.getParameterValue(boolean.class), Boolean.class);
        typedBoundValue.addFieldBinding(EntityFieldHandler.create(((Entity) ((EditBuildTypeMappingDialogAdvanced_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("bc")).getId(), "accessRestricted"));
      }
    }), ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("accessRestricted")), false))) {
      builderContext.append(" checked=\"checked\"");
    }
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // The group picker is written only while the stored flag is true; the click handler's refresh
    // redraws this part after the flag changes.
    if ((boolean) (Boolean) PrimitiveAssociationSemantics.get((Entity) ((EditBuildTypeMappingDialogAdvanced_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("bc"), "accessRestricted", Boolean.class, null)) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-fieldset-pair\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<label");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("nullLabel"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("nullLabel"))));
      builderContext.append("\"");
      builderContext.append(">Visible For Groups</label>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      // The combobox is a wrapper around the "groups" input, which the load handler reaches by
      // widget id, plus a list of options whose checkbox spans show the current selection.
      builderContext.append("<div class=\"combobox multi\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<div class=\"inputWrapper\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<input cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("groups"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("groups"))));
      builderContext.append("\"/>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<div class=\"contentWrapper\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<ul class=\"comboboxList\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // hasOptions becomes true on the first root group; if the loop never runs, a single
      // placeholder item with _id "nomatch" is written instead.
      boolean hasOptions = false;
      _FunctionTypes._return_P1_E0<? extends String, ? super Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
        public String invoke(Entity ug) {
          return (String) PrimitiveAssociationSemantics.get(ug, "name", String.class, "All Users");
        }
      };
      // Each root group becomes one list item whose _id is the group's typeConvertManager string,
      // matching the ids the load handler sends.
      for (Entity r : Sequence.fromIterable(UserGroupRootImpl.getRootGroups())) {
        hasOptions = true;
        String v = renderer.invoke(r);
        // c is the CSS state of the item's checkbox: "checked" when the sequence from registering
        // the "groups" input contains this group, otherwise "unchecked". The registration and its
        // populator repeat those in the load handler, but read the entity through the current
        // template component.
        final String c = (QueryOperations.contains(InputUtil.toSequence(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.<Iterable<Entity>>create(new StaticTypedIterableDecorator("UserGroup", AssociationSemantics.<Entity>getToMany((Entity) ((EditBuildTypeMappingDialogAdvanced_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("bc"), "visibleForGroups")), new ValuePopulator() {
          public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
            BoundValue<Iterable<Entity>> typedBoundValue = (BoundValue<Iterable<Entity>>) boundValue;
            // replace the groups only when the submitted set differs from the stored one
            if (!(QueryOperations.isEmpty(Sequence.fromIterable(typedBoundValue.getParameterValues(Entity.class)).disjunction(Sequence.fromIterable(new StaticTypedIterableDecorator("UserGroup", AssociationSemantics.<Entity>getToMany((Entity) ((EditBuildTypeMappingDialogAdvanced_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("bc"), "visibleForGroups"))))) && QueryOperations.isEmpty(Sequence.fromIterable(new StaticTypedIterableDecorator("UserGroup", AssociationSemantics.<Entity>getToMany((Entity) ((EditBuildTypeMappingDialogAdvanced_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("bc"), "visibleForGroups"))).disjunction(Sequence.fromIterable(typedBoundValue.getParameterValues(Entity.class)))))) {
              DirectedAssociationSemantics.clearToMany((Entity) ((EditBuildTypeMappingDialogAdvanced_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("bc"), "visibleForGroups");
              // The anonymous visitor needs a final copy of the populator's parameter in order to
              // read the entity through it.
              final ITemplateComponentProvider provider = builderContext;
              Sequence.fromIterable(typedBoundValue.getParameterValues(Entity.class)).visitAll(new IVisitor<Entity>() {
                public void visit(Entity entity) {
                  DirectedAssociationSemantics.createToMany((Entity) ((EditBuildTypeMappingDialogAdvanced_HtmlTemplateComponent) provider.getCurrentTemplateComponent()).getTemplateParameters().get("bc"), "visibleForGroups", entity);
                }
              });
            }
            typedBoundValue.addFieldBinding(EntityFieldHandler.create(((Entity) ((EditBuildTypeMappingDialogAdvanced_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("bc")).getId(), "visibleForGroups"));
          }
        }), ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("groups")), true)), r) ? "checked" : "unchecked");
        builderContext.appendIndent();
        builderContext.append("<li _id=\"");
        builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(r)));
        builderContext.append("\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<span class=\"checkbox ");
        builderContext.append(c);
        builderContext.append("\">&nbsp;</span>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<span>");
        // Group names are HTML-escaped here, while the load handler escapes the same names as
        // script string literals.
        builderContext.append(HtmlStringUtil.html(v));
        builderContext.append("</span>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</li>");
        builderContext.appendNewLine();
      }
      if (!(hasOptions)) {
        builderContext.appendIndent();
        // The &lt; and &gt; entities make the placeholder show literally as <empty list> instead
        // of being parsed as a tag.
        builderContext.append("<li _id=\"nomatch\">&lt;empty list&gt;</li>");
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</ul>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("");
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
      builderContext.append("No groups means visible for all.");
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
    // Closes the outer div opened before the checkbox pair; this runs whether or not the group
    // block was written.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Nothing is populated here; entity writes happen in the populators attached through
   * registerInputValue during rendering and in the load handler.
   */
  @Override
  protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters populateParameters) {
  }

  /**
   * Inside a parent render, the component stored under templateName from the previous pass is
   * reused when present; otherwise a child is made with the current component as parent. With no
   * current component a standalone instance with the default template name is made. Parameters are
   * set in every case, so a reused instance picks up the new "bc" entity.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent templateComponent;
    if (currentTemplateComponent != null) {
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent == null) {
        templateComponent = new EditBuildTypeMappingDialogAdvanced_HtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    } else {
      templateComponent = new EditBuildTypeMappingDialogAdvanced_HtmlTemplateComponent();
    }
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }
}
