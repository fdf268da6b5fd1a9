/*
 * Serves a page for editing one workflow: its name and the scripts of its rules, with buttons to
 * add, remove, save and revert rules. onEnter resolves the workflow into template parameter "w",
 * either passed in directly or looked up by "name", and copies its stored rules into the `rules`
 * list of WorkflowRuleData entries. renderTemplate draws one block per entry, and the click
 * handlers edit that list. Adding, removing and script edits touch only the list; the save handler
 * writes it back by updating, deleting and creating rule entities, then rebuilds the list from the
 * store. The workflow name input, by contrast, is bound straight to the workflow entity.
 */
package jetbrains.youtrack.workflow.ui.adminInternal;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jetbrains.charisma.misc.Iterate;
import jetbrains.charisma.persistence.security.Operation;
import jetbrains.exodus.database.exceptions.EntityFieldHandler;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.BoundValue;
import jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider;
import jetbrains.mps.webr.runtime.templateComponent.PageNotFoundException;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.ValuePopulator;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.workflow.persistent.WorkflowImpl;
import jetbrains.youtrack.workflow.persistent.WorkflowRuleImpl;

import webr.framework.controller.CentralManager;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * Every handler, doHasAccess and the renderer read the workflow from template parameter "w";
 * onEnter either fills that parameter with a found entity or fails the page before `rules` is
 * built.
 */
public class EditWorkflowInternal_RootHtmlTemplateComponent extends TemplateComponent {
  /**
   * In-memory working copy of the workflow's rules, one entry per rule block on the page, in
   * display order; an entry whose `rule` is null is new and has no entity yet. Only onEnter and
   * reloadRules replace the list, the add and remove handlers and the script populators edit it,
   * and only the save handler writes it to the store.
   */
  private List<WorkflowRuleData> rules;
  /**
   * The constructors only forward to TemplateComponent; those without a template name use
   * "EditWorkflowInternal", and those without an action controller pass null, which makes
   * initTemplateParameters fall back to the superclass.
   */
  public EditWorkflowInternal_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }
  public EditWorkflowInternal_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }
  public EditWorkflowInternal_RootHtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }
  public EditWorkflowInternal_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }
  public EditWorkflowInternal_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "EditWorkflowInternal", templateParameters);
  }
  public EditWorkflowInternal_RootHtmlTemplateComponent() {
    super(null, null, "EditWorkflowInternal");
  }
  /**
   * Binds one click handler to each of the four button widgets drawn by renderTemplate; each
   * handler ends by queueing a refresh of this component so the page shows the new state of
   * `rules`.
   */
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(getWidget("addRule").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // A null entity marks the entry as new, so the save handler creates a rule for it instead
        // of updating one.
        WorkflowRuleData data = new WorkflowRuleData(null);
        ListSequence.fromList(rules).addElement(data);
        Widget.addCommandResponseSafe(EditWorkflowInternal_RootHtmlTemplateComponent.this, HtmlTemplate.refresh(EditWorkflowInternal_RootHtmlTemplateComponent.this));
      }
    }));
    addEventHandler(new TemplateEventHandler(getWidget("removeRule").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Parameter 0 is the p0 attribute written on the row's Remove button, which is the row
        // index. Example: with three entries, clicking the second row posts 1, the second entry is
        // dropped and the former third entry is drawn at index 1 after the refresh. Only the list
        // changes here; the rule entity stays until save, which deletes it because no entry refers
        // to it any more.
        ListSequence.fromList(rules).removeElementAt((int)(Integer)HtmlComponentUtil.getParameter(0, Integer.class));
        Widget.addCommandResponseSafe(EditWorkflowInternal_RootHtmlTemplateComponent.this, HtmlTemplate.refresh(EditWorkflowInternal_RootHtmlTemplateComponent.this));
      }
    }));
    addEventHandler(new TemplateEventHandler(getWidget("revert").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Rebuilds `rules` from the store, dropping unsaved edits, and re-renders this component.
        // The workflow is not changed.
        reloadRules();
        Widget.addCommandResponseSafe(EditWorkflowInternal_RootHtmlTemplateComponent.this, HtmlTemplate.refresh(EditWorkflowInternal_RootHtmlTemplateComponent.this));
      }
    }));
    addEventHandler(new TemplateEventHandler(getWidget("save").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Snapshot of the rules stored on the workflow, taken before any change; each rule still
        // referenced by an entry is struck off in the first pass, and whatever remains was removed
        // on the page.
        final Set<Entity> toRemove = SetSequence.fromSetWithValues(new HashSet<Entity>(), AssociationSemantics.getToMany(((Entity)getTemplateParameters().get("w")), "rules"));

        // First pass: entries that wrap a stored rule write their name and script back to that
        // entity. It must run before the deletion pass, because it decides which stored rules
        // survive.
        ListSequence.fromList(rules).where(new IWhereFilter<WorkflowRuleData>() {
          public boolean accept(WorkflowRuleData it) {
            return !(EntityOperations.equals(it.rule, null));
          }
        }).visitAll(new IVisitor<WorkflowRuleData>() {
          public void visit(WorkflowRuleData it) {
            Entity wr = it.rule;
            PrimitiveAssociationSemantics.set(wr, "name", it.name, String.class);
            PrimitiveAssociationSemantics.setBlobWithFixedNewlines(wr, "script", it.script);
            SetSequence.fromSet(toRemove).removeElement(wr);
          }
        });

        // Second pass: detaches from the workflow every stored rule that no entry referred to.
        // Example: stored rules A and B, entries [A, new]; after the first pass the set holds only
        // B, so B alone is removed.
        SetSequence.fromSet(toRemove).visitAll(new IVisitor<Entity>() {
          public void visit(Entity ruleToRemove) {
            AggregationAssociationSemantics.removeOneToMany(((Entity)getTemplateParameters().get("w")), "rules", "workflow", ruleToRemove);
          }
        });

        // Third pass: each entry with no entity becomes a new rule named from the entry, given the
        // entry's script and attached to the workflow. New rules are not in the snapshot taken
        // above, so the deletion pass cannot touch them.
        ListSequence.fromList(rules).where(new IWhereFilter<WorkflowRuleData>() {
          public boolean accept(WorkflowRuleData it) {
            return EntityOperations.equals(it.rule, null);
          }
        }).visitAll(new IVisitor<WorkflowRuleData>() {
          public void visit(WorkflowRuleData it) {
            Entity newRule = WorkflowRuleImpl.constructor(it.name);
            PrimitiveAssociationSemantics.setBlobWithFixedNewlines(newRule, "script", it.script);
            AggregationAssociationSemantics.createOneToMany(((Entity)getTemplateParameters().get("w")), "rules", "workflow", newRule);
          }
        });

        // Entries now refer to the stored rules, so a later save updates them instead of creating
        // them again.
        reloadRules();
        // Redraws the panel from the reloaded list, then shows the localized
        // "EditWorkflowInternal.Saved" message.
        Widget.addCommandResponseSafe(EditWorkflowInternal_RootHtmlTemplateComponent.this, HtmlTemplate.refresh(EditWorkflowInternal_RootHtmlTemplateComponent.this));
        Widget.addCommandResponseSafe(EditWorkflowInternal_RootHtmlTemplateComponent.this, BaseHtmlTemplate.showInfoMessageDefault(EditWorkflowInternal_RootHtmlTemplateComponent.this, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("EditWorkflowInternal.Saved")));
      }
    }));
  }
  /**
   * Page title: the localized "EditWorkflowInternal.Workflow_|" message, built with the builder
   * context as its argument, followed by the application name from the central manager.
   */
  public void fillLayoutParameters(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    ((Map<String, Object>)MapSequence.fromMap(templateParameters)).put("title", "" + ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("EditWorkflowInternal.Workflow_|", new Object[]{builderContext}) + ((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName());
  }
  /**
   * Access is granted only when the Workflow persistent class reports the "w" entity as accessible
   * for Operation.UPDATE.
   */
  public boolean doHasAccess(TBuilderContext builderContext) {
    return ((WorkflowImpl) DnqUtils.getPersistentClassInstance(((Entity)(Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("w")), "Workflow")).isAccessible(Operation.UPDATE, (Entity)(Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("w"));
  }
  /**
   * When "w" was not supplied, "name" must be non-empty and name an existing workflow; otherwise
   * the page fails with PageNotFoundException carrying a localized message, the second one naming
   * the missing workflow.
   */
  protected void onEnter() {
    if (EntityOperations.equals(((Entity)getTemplateParameters().get("w")), null)) {
      if (!(isNotEmpty_7tys66_a0a0a0d((String)getTemplateParameters().get("name")))) {
        throw new PageNotFoundException(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("EditWorkflowInternal.No_parameters_specified"));
      }
      // The found entity replaces the null "w" in the parameters, so doHasAccess, the handlers and
      // renderTemplate all read the same workflow afterwards.
      getTemplateParameters().put("w", WorkflowImpl.find((String)getTemplateParameters().get("name")));
      if (EntityOperations.equals(((Entity)getTemplateParameters().get("w")), null)) {
        throw new PageNotFoundException(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("EditWorkflowInternal.Can_t_find_workflow_{0}", new Object[]{(String)getTemplateParameters().get("name")}));
      }

    }
    // Wraps each stored rule in an entry, keeping the order the store returns; a workflow with no
    // rules gives an empty list and a page with no rule blocks.
    rules = Sequence.fromIterable(AssociationSemantics.getToMany(((Entity)getTemplateParameters().get("w")), "rules")).select(new ISelector<Entity, WorkflowRuleData>() {
      public WorkflowRuleData select(Entity it) {
        return new WorkflowRuleData(it);
      }
    }).toListSequence();
  }
  /**
   * Same rebuild as the end of onEnter; revert and save call it to replace `rules` with fresh
   * entries that each wrap a stored rule.
   */
  private void reloadRules() {
    rules = Sequence.fromIterable(AssociationSemantics.getToMany(((Entity)getTemplateParameters().get("w")), "rules")).select(new ISelector<Entity, WorkflowRuleData>() {
      public WorkflowRuleData select(Entity it) {
        return new WorkflowRuleData(it);
      }
    }).toListSequence();
  }
  /**
   * Writes the whole panel as HTML through builderContext; each increaseIndent is matched by a
   * decreaseIndent as the nested tags close, so changes to the markup must keep the pairs
   * balanced.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editWorkfloePanel"));
    // The outer div's id, taken from the "id" parameter or derived from the panel's input name, is
    // registered as this component's refresh element and is also written on that div below.
    setRefreshElementId(id);
    // When tryRenderHidden reports that it handled the output, none of the panel markup is
    // written.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("editWorkfloePanel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editWorkfloePanel"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-title\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("Workflow ");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The workflow name is HTML-escaped before it goes into the panel title.
    builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(((Entity)(Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("w")), "name", String.class, null)));
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-bl-wrapper\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-bl-center\" style=\"width: 100%\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-bl-north\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-top\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("wfNameLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("wfNameLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    // The label's for attribute is built the same way as the wfName input's id, so the label
    // points at that input.
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("wfName")));
    builderContext.append("\">Workflow name</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("wfName"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("wfName"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("wfName"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"text\" value=\"");
    // The text input shows the stored workflow name and is bound to the entity itself: on post the
    // populator writes the submitted string into the workflow's "name" property and records a
    // field binding for that property, instead of going through `rules` and the save handler.
    builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(PrimitiveAssociationSemantics.get(((Entity)(Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("w")), "name", String.class, null), new ValuePopulator() {
    public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
      BoundValue<String> typedValue = boundValue;
      PrimitiveAssociationSemantics.set(((Entity)(Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("w")), "name", (Comparable) typedValue.getParameterValue(String.class), String.class);
      typedValue.addFieldBinding(EntityFieldHandler.create(((Entity)(Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("w")).getId(), "name"));
    }
    }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("wfName"), true), false)));
    builderContext.append("\"/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-descr\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The raw model link appears only when the workflow has a "model" entity; without one the
    // description div stays empty.
    if (!(EntityOperations.equals(AssociationSemantics.getToOne(((Entity)(Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("w")), "model"), null))) {
      builderContext.appendIndent();
      builderContext.append("Raw model file: ");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" href=\"");
      builderContext.append(HtmlStringUtil.html(UrlUtil.getPersistentFileUrl(AssociationSemantics.getToOne(((Entity)(Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("w")), "model"), null, null, true)));
      builderContext.append("\">");
      builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(((Entity)(Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("w")), "model"), "name", String.class, null)));
      builderContext.append("</a>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-bl-wrapper\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-bl-center\" style=\"width: 100%\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // One fieldset per entry of `rules`; i picks the entry, is written as p0 on the label,
    // textarea and Remove button, and is passed along with the base names when ids and posted
    // names are built, tying them to this row.
    for (final Integer i : Iterate.integers(ListSequence.fromList(rules).count())) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-fieldset-wrapper\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<h5 class=\"jt-fieldset-title\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("Rule name: ");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      // The rule name is shown as escaped text, not as an input, so the save handler writes back
      // whatever name the entry already holds.
      builderContext.append(HtmlStringUtil.html(ListSequence.fromList(rules).getElement(i).name));
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</h5>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<fieldset class=\"jt-fieldset\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-top\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<label");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("rfScriptLabel"));
      builderContext.append("\"");
      builderContext.append(" p0=\"");
      builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(i)));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("rfScriptLabel"), i)));
      builderContext.append("\"");
      builderContext.append(" for=\"");
      builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("rfScript"), i));
      builderContext.append("\">Rule script</label>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<textarea");
      builderContext.append(" name=\"");
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("rfScript"), i)));
      builderContext.append("\"");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("rfScript"));
      builderContext.append("\"");
      builderContext.append(" p0=\"");
      builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(i)));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("rfScript"), i)));
      builderContext.append("\"");
      builderContext.append(" rows=\"");
      builderContext.append(HtmlStringUtil.html(40));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-input\"");
      builderContext.append(" style=\"width: 777px\"");
      builderContext.append(">");
      // The textarea shows the entry's script and is bound to it: on post the populator stores the
      // submitted text only in the entry's script field, with a null field binding, so the store
      // sees it only when Save runs. The entry is fetched by i when populate runs, so the text
      // lands in whichever entry sits at that index then.
      builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(ListSequence.fromList(rules).getElement(i).script, new ValuePopulator() {
        public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
          BoundValue<String> typedValue = boundValue;
          ListSequence.fromList(rules).getElement(i).script = (String) typedValue.getParameterValue(String.class);
          typedValue.addFieldBinding(null);
        }
        }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("rfScript"), true, i), false)));
      builderContext.append("</textarea>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<button");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("removeRule"));
      builderContext.append("\"");
      builderContext.append(" p0=\"");
      // p0 carries the row index that the removeRule handler reads as parameter 0 to know which
      // entry to drop.
      builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(i)));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("removeRule"), i)));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-button\"");
      builderContext.append(">Remove</button>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</fieldset>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // Button bar: "Add Rule" and "Remove" change only `rules`, "Save" applies `rules` to the
    // store, and "Revert" reloads `rules` from the store.
    builderContext.append("<div class=\"jt-bl-south\" style=\"text-align: right\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // Add Rule, Save and Revert carry no p0, since their handlers act on the whole list rather
    // than one row.
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("addRule"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("addRule"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button\"");
    builderContext.append(">Add Rule</button>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("save"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("save"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button\"");
    builderContext.append(">Save</button>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("revert"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("revert"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button\"");
    builderContext.append(">Revert</button>");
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
  /**
   * When the page is reached through an action, the "w" and "name" action parameters are converted
   * by the type-convert manager into an Entity and a String; if "w" is null, onEnter looks the
   * workflow up by "name". Without an action controller, the superclass builds the parameter map.
   */
  protected Map<String, Object> initTemplateParameters() {
    TemplateActionController action = templateActionController;
    if (action != null) {
      Map<String, Object> rootMap = new StringHashMap();
      MapSequence.fromMap(rootMap).put("w", ((Entity) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) action.getActionParameters().get("w"), Entity.class.getName())));

      MapSequence.fromMap(rootMap).put("name", ((String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) action.getActionParameters().get("name"), String.class.getName())));
      return rootMap;
    } else {
      return super.initTemplateParameters();
    }
  }
  /**
   * True only for a non-null string of length at least one; null and an empty string give false,
   * and "a" gives true. onEnter uses it to require a name when no workflow entity was passed.
   */
  public static boolean isNotEmpty_7tys66_a0a0a0d(String value) {
    return value != null && value.length() > 0;
  }
}
