/*
 * Renders the time-tracking tab of one issue as HTML plus a JavaScript block, and builds the
 * matching tree of child components. A before-render handler loads the issue's accessible work
 * items, their count and a spent-time flag into fields, and both renderTemplate and
 * doBuildComponentTree read those fields afterwards, so they depend on the handler having run
 * first. The tab holds a create form child named "ewi", present only when time tracking is
 * write-accessible for the issue's project, and one work-item child per loaded item. Both child
 * kinds receive the closure from getListRefresher, which re-renders this whole component and
 * updates the client's spent-time element.
 */
package jetbrains.youtrack.timetracking.ui;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import java.util.Map;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.timetracking.plugin.TimeTrackingIssueTab;
import jetbrains.youtrack.timetracking.plugin.TimeTrackingProjectService;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class TimeTrackingIssueTab_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Set by the before-render handler and iterated twice per pass, once in renderTemplate and once
   * in doBuildComponentTree.
   */
  private Iterable<Entity> workItems;
  /**
   * Computed once from workItems; zero selects the empty-list branch in both build methods instead
   * of iterating.
   */
  private int workItemsCount;
  /**
   * With an empty list, true suppresses the "no work items" message; together with existing
   * subtasks it adds the note that spent time sums the subtasks.
   */
  private boolean hasSpentTime;

  public TimeTrackingIssueTab_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public TimeTrackingIssueTab_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public TimeTrackingIssueTab_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public TimeTrackingIssueTab_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Standalone construction uses the fixed template name "TimeTrackingIssueTab" with neither
   * controller nor parent.
   */
  public TimeTrackingIssueTab_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "TimeTrackingIssueTab", templateParameters);
  }

  public TimeTrackingIssueTab_HtmlTemplateComponent() {
    super(null, null, "TimeTrackingIssueTab");
  }

  @Override
  protected void initEventHandlers() {
    // Reads the "issue" template parameter as an Entity, so that parameter must be set before
    // rendering; the handler replaces all three fields on every render.
    this.beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        workItems = jetbrains.youtrack.timetracking.plugin.TimeTrackingProjectService.getAccessibleIssueWorkItemsReverced(((Entity) getTemplateParameters().get("issue")));
        // Counting here lets the render branches test a plain int rather than query the iterable
        // again.
        workItemsCount = QueryOperations.getSize(workItems);
        hasSpentTime = ((jetbrains.youtrack.timetracking.plugin.TimeTrackingIssueTab) ServiceLocator.getBean("timeTrackingIssueTab")).hasSpentTime(((Entity) getTemplateParameters().get("issue")));
      }
    };
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // Uses an explicit "id" parameter when given, otherwise the labeled input name "ttit";
    // registering it as the refresh element lets HtmlTemplate.refresh replace this element later.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("ttit"));
    setRefreshElementId(id);

    // When tryRenderHidden reports true, the method returns before emitting any markup of its own.
    if (tryRenderHidden(rootMap, builderContext, id)) return;

    // Outer container: its cn attribute carries the ref path of "ttit" and its id is HTML-escaped,
    // and the script block later looks up this same widget as itemDiv.
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("ttit"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("ttit"))));
    builderContext.append("\"");
    builderContext.append(" class=\"ttrack\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The create form appears only when the issue's project, reached through the "project" to-one
    // link, allows time-tracking writes.
    if (jetbrains.youtrack.timetracking.plugin.TimeTrackingProjectService.isTimeTrackingWriteAccessible(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "project"))) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"ttrack-item-content-create\">");

      // The form gets the issue and an onSubmit refresher, so submitting a new item re-renders the
      // tab and its spent-time text.
      final Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      childTemplateParameters.put("onSubmit", ((TimeTrackingIssueTab_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getListRefresher());

      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        final String childTemplateName = "ewi";
        // A child of the same name from the previous render is reused with fresh parameters; a new
        // component is created only when none exists.
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new EditOrCreateWorkItem_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        // Without a current component the child is built detached, with no controller, parent or
        // name.
        childTemplateComponent = new EditOrCreateWorkItem_HtmlTemplateComponent(null, null, null, childTemplateParameters);
      }
      childTemplateComponent.setRefName("ewi");
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent1 != null) {
        // Registering under the template name lets later lookups by that name, such as the "ewi"
        // lookup in the script block, find this child.
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);

      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    // List container whose widget "list" the script passes to ItemList as itemListDiv.
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("list"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("list"))));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    if (workItemsCount > 0) {
      // Emits one IssueWorkItem child per loaded work item, in the order the service returned
      // them.
      for (Entity workItem : ((TimeTrackingIssueTab_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).workItems) {
        builderContext.appendIndent();
        final Map<String, Object> childTemplateParameters = new StringHashMap();
        childTemplateParameters.put("workItem", workItem);
        // Each item's onDelete is the same kind of refresher, so deleting an item re-renders the
        // whole tab.
        childTemplateParameters.put("onDelete", ((TimeTrackingIssueTab_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getListRefresher());

        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          // The child name comes from the work item's "wic" parameter string, so each item finds
          // its own previous child on the next render.
          final String childTemplateName = ParameterUtil.getParameterString("wic", workItem);
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent == null) {
            childTemplateComponent = new IssueWorkItem_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
        } else {
          childTemplateComponent = new IssueWorkItem_HtmlTemplateComponent(null, null, null, childTemplateParameters);
        }
        childTemplateComponent.setRefName("wic");
        // The work item is also set as the child's call parameter, in addition to being passed in
        // its parameter map.
        childTemplateComponent.setCallParam(workItem);
        TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent1 != null) {
          currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
        builderContext.appendNewLine();
      }
    } else {
      // Shown only when there are no items and no spent time; for example, an issue with zero own
      // items but time from subtasks shows no message here.
      if (!(((TimeTrackingIssueTab_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).hasSpentTime)) {
        builderContext.appendIndent();
        builderContext.append("<div class=\"ttrack-no-item\">");
        ((jetbrains.mps.internationalization.runtime.Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("TimeTrackingIssueTab.Issue_has_no_work_items", builderContext);
        builderContext.append("</div>");
        builderContext.appendNewLine();
      }
    }
    // Independent of the item count: the note appears whenever the issue has spent time and at
    // least one subtask.
    if (((TimeTrackingIssueTab_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).hasSpentTime && !(QueryOperations.isEmpty(((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).getSubtasks(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))))) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"ttrack-no-item\">");
      ((jetbrains.mps.internationalization.runtime.Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("TimeTrackingIssueTab.Spent_time_is_calculated_as_the_total_time_spent_working_on_all_the_issue_subtasks", builderContext);
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.appendNewLine();
    // Script content for this component: it resolves the client-side elements by widget id, builds
    // an ItemList over them, focuses the description area and hands the list to commonController.
    builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
    {
      builderContext.appendIndent();
      builderContext.append("var itemDiv = cr.findGlobal(\"");
      // Widget ids are emitted through JsStringUtil.stringLiteral so they stay valid inside the
      // double-quoted JavaScript string.
      builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "ttit"))));
      builderContext.append("\", []);");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("var itemListDiv = cr.findGlobal(\"");
      builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "list"))));
      builderContext.append("\", []);");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("var addItemDescArea = cr.findGlobal(\"");
      // The description area is the "itemDescription" widget inside the "ewi" child, so this
      // lookup goes through that child rather than this component.
      builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(TemplateComponent.getChildTemplateComponent(builderContext.getCurrentTemplateComponent(), "ewi"), "itemDescription"))));
      builderContext.append("\", []);");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.appendIndent();
      builderContext.appendNewLine();
      builderContext.appendNewLine();
      builderContext.appendIndent();
      // The same CSS class is used for mouse-over and selection, and scrolling is turned off.
      builderContext.append("var itemList = new ItemList({itemPanelDiv: itemDiv, itemListDiv: itemListDiv, addItemDescArea: addItemDescArea, mouseOverItemClass: \"ttrack-item-selected\", selectedItemClass: \"ttrack-item-selected\", scrollable: false});");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("addItemDescArea.focus();");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("commonController.workItemsLoaded(itemList);");
      builderContext.appendNewLine();
    }
    builderContext.endContentBlock();
    // Closes the outer "ttit" container opened at the start, after the script block so the block
    // stays inside it.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  @Override
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // Builds the same children as renderTemplate under the same write-access and item-count
    // conditions, but emits no markup, so the component tree matches what rendering produces.
    if (jetbrains.youtrack.timetracking.plugin.TimeTrackingProjectService.isTimeTrackingWriteAccessible(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "project"))) {
      final Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      childTemplateParameters.put("onSubmit", ((TimeTrackingIssueTab_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getListRefresher());

      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        final String childTemplateName = "ewi";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new EditOrCreateWorkItem_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        // Here registration happens only inside the branch with a current component; a detached
        // child is built but not attached to any parent.
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        // The detached case uses the one-argument constructor, which gives the child its own
        // default template name.
        childTemplateComponent = new EditOrCreateWorkItem_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
    // Mirrors the list loop of renderTemplate; with zero items no work-item children are built,
    // whatever hasSpentTime holds.
    if (workItemsCount > 0) {
      for (Entity workItem : ((TimeTrackingIssueTab_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).workItems) {
        final Map<String, Object> childTemplateParameters = new StringHashMap();
        childTemplateParameters.put("workItem", workItem);
        childTemplateParameters.put("onDelete", ((TimeTrackingIssueTab_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getListRefresher());

        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          // Same "wic" naming as in renderTemplate, so both passes look up and reuse the same
          // child for a given work item.
          final String childTemplateName = ParameterUtil.getParameterString("wic", workItem);
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new IssueWorkItem_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          childTemplateComponent = new IssueWorkItem_HtmlTemplateComponent(childTemplateParameters);
        }
        // Recurses into the child so its own children are built as well before the next item.
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
    }
  }

  /**
   * Each call returns a new closure; it reads the "issue" parameter only when invoked, so it uses
   * the parameters current at that moment. Invoking it queues two responses on this component: a
   * full refresh, then a script that replaces the "#timeSpent" element.
   */
  public _FunctionTypes._void_P0_E0 getListRefresher() {
    return new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Queues a re-render of this whole component, including the create form and every
        // work-item child.
        Widget.addCommandResponseSafe(TimeTrackingIssueTab_HtmlTemplateComponent.this, HtmlTemplate.refresh(TimeTrackingIssueTab_HtmlTemplateComponent.this));
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("$(\"#\" + \"timeSpent\").replaceWith(\"");
            // Replaces the element with the text getName returns for the issue, escaped as a
            // JavaScript string literal so quotes in it cannot break the emitted script.
            builderContext.append(JsStringUtil.stringLiteral(((jetbrains.youtrack.timetracking.plugin.TimeTrackingIssueTab) ServiceLocator.getBean("timeTrackingIssueTab")).getName(((Entity) getTemplateParameters().get("issue")))));
            builderContext.append("\");");
            builderContext.appendNewLine();

            builderContext.appendNewLine();
          }
        }, false, TimeTrackingIssueTab_HtmlTemplateComponent.this)));
      }
    };
  }
}
