/*
 * Shows the workflow rule problems for one project and lets an admin apply their quick fixes.
 * Before each render, the component checks every rule in the "rules" template parameter against
 * the "project" parameter. It keeps each distinct problem once, in the order first seen, and
 * numbers them from zero. Rendering writes one list item per problem; a fixable problem also gets
 * a link carrying its number and a popup listing its fix descriptions. Clicking the link finds the
 * problem by that number, applies all its permitted fixes, flushes the session and refreshes the
 * component, which runs the check again.
 */
package jetbrains.youtrack.workflow.ui.admin;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.workflow.checker.QuickFix;
import jetbrains.youtrack.workflow.checker.ValidationProblem;
import jetbrains.youtrack.workflow.persistent.WorkflowRuleImpl;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class ProjectProblems_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Rebuilt before every render and read by renderTemplate and the click handler; each entry's
   * index equals its position in this list, so the click handler can fetch it with
   * getElement(index).
   */
  private List<IndexedProblem> problems;

  public ProjectProblems_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String refPath, Map<String, Object> params) {
    super(null, parentTemplateComponent, refPath, params);
  }

  public ProjectProblems_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String refPath) {
    super(null, parentTemplateComponent, refPath);
  }

  public ProjectProblems_HtmlTemplateComponent(TemplateActionController templateActionController, String refPath, Map<String, Object> params) {
    super(templateActionController, null, refPath, params);
  }

  public ProjectProblems_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String refPath, Map<String, Object> params) {
    super(templateActionController, parentTemplateComponent, refPath, params);
  }

  /**
   * Uses "ProjectProblems" as the ref path with no action controller and no parent; the
   * no-argument constructor below uses the same ref path.
   */
  public ProjectProblems_HtmlTemplateComponent(Map<String, Object> params) {
    this(null, null, "ProjectProblems", params);
  }

  public ProjectProblems_HtmlTemplateComponent() {
    super(null, null, "ProjectProblems");
  }

  @Override
  protected void initEventHandlers() {
    // Assigned as the before-render handler so the problem list matches the current "rules" and
    // "project" parameters each time the component is drawn.
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext _context) {

        // The LinkedHashSet drops problems reported by more than one rule, using ValidationProblem
        // equality, and keeps first-seen order. For example, rule A reporting p1 and p2 and rule B
        // reporting p2 and p3 give p1, p2, p3, numbered 0, 1, 2.
        final Set<ValidationProblem> uniqueProblems = new LinkedHashSet<ValidationProblem>();
        // The "rules" parameter must hold an Iterable of Entity; the cast is unchecked.
        for (Entity rule : Sequence.fromIterable((Iterable<Entity>) getTemplateParameters().get("rules"))) {
          // The stored entity is turned into its WorkflowRule persistent class instance, which
          // provides checkRule.
          WorkflowRuleImpl ruleImpl = (WorkflowRuleImpl) DnqUtils.getPersistentClassInstance(rule, "WorkflowRule");
          Entity project = (Entity) getTemplateParameters().get("project");
          Iterable<ValidationProblem> problems = ruleImpl.checkRule(project, rule);
          SetSequence.fromSet(uniqueProblems).addSequence(Sequence.fromIterable(problems));
        }

        // The list is presized to the number of distinct problems; this field replaces the list
        // from the previous render.
        problems = ListSequence.fromList(new ArrayList<IndexedProblem>(SetSequence.fromSet(uniqueProblems).count()));
        int i = 0;
        for (final ValidationProblem problem : SetSequence.fromSet(uniqueProblems)) {
          // The post-increment starts numbering at 0, so each index matches the element's position
          // in the list.
          ListSequence.fromList(problems).addElement(new IndexedProblem(Integer.valueOf(i++), problem));
        }
      }
    };
    this.addEventHandler(new TemplateEventHandler(getWidget("fixDetails").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Parameter 0 is the p0 attribute written on the clicked link, which is the problem's
        // index. This lookup relies on the field still holding the list from the render that
        // produced that link.
        IndexedProblem problemTuple = ListSequence.fromList(problems).getElement((Integer) HtmlComponentUtil.getParameter(0, int.class));
        if (problemTuple != null) {
          ValidationProblem problem = problemTuple.problem();
          if (problem != null) {
            // Every permitted fix of the problem is applied, not just one chosen fix; these are
            // the same fixes whose descriptions the popup lists.
            Iterable<QuickFix> fixes = problem.getPermittedFixes();
            Sequence.fromIterable(fixes).visitAll(new IVisitor<QuickFix>() {
              public void visit(QuickFix quickFix) {
                quickFix.apply();
              }
            });
            // Flushing the current transient session saves the changes made by the fixes before
            // the refresh runs the rule checks again.
            DnqUtils.getCurrentTransientSession().flush();
          }
        }

        // The refresh is queued even when no fix was applied; re-rendering runs the before-render
        // handler, so fixed problems drop out of the list.
        Widget.addCommandResponseSafe(ProjectProblems_HtmlTemplateComponent.this, HtmlTemplate.refresh(ProjectProblems_HtmlTemplateComponent.this));
      }
    }));

  }

  @Override
  protected void renderTemplate(final Map<String, Object> usedIdMap, TBuilderContext _context) {
    // The id is keyed by the "ruleProblems" input name and the project. setRefreshElementId makes
    // HtmlTemplate.refresh target this element, and the same key is passed to checkId for the id
    // attribute below.
    String elementId = ParameterUtil.getParameterString("id", new Object[]{_context.getCurrentTemplateComponent().getFullLabeledInputName("ruleProblems"), ((Entity) _context.getCurrentTemplateComponent().getTemplateParameters().get("project"))});
    setRefreshElementId(elementId);
    // If tryRenderHidden returns true, nothing else is written for this component.
    if (tryRenderHidden(usedIdMap, _context, elementId)) return;
    _context.appendIndent();
    _context.append("<div");
    _context.append(" cn=\"");
    _context.append(_context.getCurrentTemplateComponent().getRefPath("ruleProblems"));
    _context.append("\"");
    _context.append(" p0=\"");
    // p0 carries the project converted to a string by the typeConvertManager bean, HTML-escaped
    // for the attribute.
    _context.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(((Entity) _context.getCurrentTemplateComponent().getTemplateParameters().get("project")))));
    _context.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(_context);
    _context.append(" id=\"");
    _context.append(HtmlStringUtil.html(_context.checkId("id", new Object[]{_context.getCurrentTemplateComponent().getFullLabeledInputName("ruleProblems"), ((Entity) _context.getCurrentTemplateComponent().getTemplateParameters().get("project"))})));
    _context.append("\"");
    _context.append(" class=\"workflow-error-list\"");
    _context.append(" style=\"");
    // With no problems the wrapper and an empty ol are still written, only hidden with display:
    // none; otherwise the style attribute is left empty.
    if (ListSequence.fromList(problems).isEmpty()) {
      _context.append("display: none");
    }
    _context.append("\"");
    _context.append(">");
    _context.appendNewLine();
    _context.increaseIndent();
    _context.appendIndent();
    _context.append("<ol>");
    _context.appendNewLine();
    _context.increaseIndent();
    for (IndexedProblem pair : this.problems) {
      _context.appendIndent();
      _context.append("<li class=\"workflow-problem\">");
      _context.appendNewLine();
      _context.increaseIndent();
      _context.appendIndent();
      _context.append(pair.problem().getMessage());
      _context.appendNewLine();
      {
        ValidationProblem problem = (pair.problem());
        // Only problems that report canBeFixed get the quick-fix link and the popup; others show
        // just the message.
        if (problem.canBeFixed()) {
          _context.appendIndent();
          _context.append("<a");
          _context.append(" cn=\"");
          _context.append(_context.getCurrentTemplateComponent().getRefPath("fixDetails"));
          _context.append("\"");
          _context.append(" p0=\"");
          // The index written here comes back as parameter 0, converted to int, in the fixDetails
          // click handler.
          _context.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(((Integer) pair.index()))));
          _context.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(_context);
          _context.append(" id=\"");
          // Keying the link id by index keeps ids distinct across list items; the popup id below
          // is keyed the same way.
          _context.append(HtmlStringUtil.html(_context.checkId("id", new Object[]{_context.getCurrentTemplateComponent().getFullLabeledInputName("fixDetails"), ((Integer) pair.index())})));
          _context.append("\"");
          _context.append(" href=\"javascript:void(0)\">");
          ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("ProjectProblems.Apply_Quick_Fix", _context, new Object[0]);
          _context.append("</a>");
          _context.appendNewLine();
          _context.appendIndent();
          _context.append("<div");
          _context.append(" cn=\"");
          _context.append(_context.getCurrentTemplateComponent().getRefPath("detailsPopup"));
          _context.append("\"");
          _context.append(" p0=\"");
          _context.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(((Integer) pair.index()))));
          _context.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(_context);
          _context.append(" id=\"");
          _context.append(HtmlStringUtil.html(_context.checkId("id", new Object[]{_context.getCurrentTemplateComponent().getFullLabeledInputName("detailsPopup"), ((Integer) pair.index())})));
          _context.append("\"");
          _context.append(" class=\"jt-panel popupComponent\"");
          _context.append(">");
          _context.appendNewLine();
          _context.increaseIndent();
          _context.appendIndent();
          _context.append("<div class=\"jt-panel-content\">");
          _context.appendNewLine();
          _context.increaseIndent();
          _context.appendIndent();
          _context.append("<span");
          _context.append(">");
          _context.appendNewLine();
          _context.increaseIndent();
          // One div per permitted fix, showing its description.
          for (QuickFix fix : problem.getPermittedFixes()) {
            _context.appendIndent();
            _context.append("<div");
            _context.append(">");
            _context.appendNewLine();
            _context.increaseIndent();
            _context.appendIndent();
            _context.append(fix.getDescription());
            _context.appendNewLine();
            _context.decreaseIndent();
            _context.appendIndent();
            _context.append("</div>");
            _context.appendNewLine();
          }
          _context.decreaseIndent();
          _context.appendIndent();
          _context.append("</span>");
          _context.appendNewLine();
          _context.decreaseIndent();
          _context.appendIndent();
          _context.append("</div>");
          _context.appendNewLine();
          _context.decreaseIndent();
          _context.appendIndent();
          _context.append("</div>");
          _context.appendNewLine();
        }
      }
      // Every increaseIndent is matched by a decreaseIndent so nested tags line up and later
      // output keeps the right indent level.
      _context.decreaseIndent();
      _context.appendIndent();
      _context.append("</li>");
      _context.appendNewLine();
    }
    _context.decreaseIndent();
    _context.appendIndent();
    _context.append("</ol>");
    _context.appendNewLine();
    _context.decreaseIndent();
    _context.appendIndent();
    _context.append("</div>");
    _context.appendNewLine();

  }

  /**
   * Replaces the rules to check and queues a refresh; the re-render runs the before-render
   * handler, which recomputes the problems from the new rules.
   */
  public void update(Iterable<Entity> rules) {
    getTemplateParameters().put("rules", rules);
    Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
  }
}
