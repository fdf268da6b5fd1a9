/*
 * Renders a problem's message and a radio-button list of its solutions as HTML, and records which
 * solution the user picked. initTemplateProperties reads the "problem" template parameter, caches
 * its solution list and resets the selection to 0. The click handler on the "selectedSolution"
 * widget then overwrites that index from request parameter 0. renderTemplate writes the markup
 * and, for each solution that names a template, creates or reuses a child component keyed by the
 * solution's index; doBuildComponentTree repeats that child wiring without writing any output.
 * getSelectedSolution and checkSelectedSolution map the stored index back to a solution.
 */
package jetbrains.charisma.smartui.problem;

import java.util.List;
import java.util.Map;

import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.InputUtil;
import jetbrains.mps.webr.runtime.templateComponent.InputValue;
import jetbrains.mps.webr.runtime.templateComponent.LinkUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class Problem_HtmlTemplateComponent extends TemplateComponent  {
  /**
   * Cached from the "problem" parameter in initTemplateProperties; rendering, tree building and
   * index lookup all read this list, so it has to be set before any of them run.
   */
  private List<ProblemSolution> solutions;
  /**
   * Position in solutions of the chosen entry; it starts at 0 and is replaced by the click
   * handler, and a negative value makes getSolutionByIndex return null.
   */
  private int selectedSolution;
  public Problem_HtmlTemplateComponent(TemplateComponent parent, String templateName, Map<String, Object> param) {
    super(null, parent, templateName, param);
  }

  public Problem_HtmlTemplateComponent(TemplateComponent parent, String templateName) {
    super(null, parent, templateName);
  }

  public Problem_HtmlTemplateComponent(TemplateActionController controller, String templateName, Map<String, Object> param) {
    super(controller, null, templateName, param);
  }

  public Problem_HtmlTemplateComponent(TemplateActionController controller, TemplateComponent parent, String templateName, Map<String, Object> param) {
    super(controller, parent, templateName, param);
  }

  /**
   * This constructor and the no-argument one fix the template name to "Problem" and pass no
   * controller or parent; the other constructors take the name from the caller.
   */
  public Problem_HtmlTemplateComponent(Map<String, Object> param) {
    super(null, null, "Problem", param);
  }

  public Problem_HtmlTemplateComponent() {
    super(null, null, "Problem");
  }

  protected void initEventHandlers() {
    // Every radio input carries this widget's ref path in its cn attribute and its own index in
    // p0, so a click on any row lands here and stores that index, cast from parameter 0.
    this.addEventHandler(new TemplateEventHandler(getWidget("selectedSolution").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        selectedSolution = (Integer) HtmlComponentUtil.getParameter(0, int.class);
      }
    }));
  }

  protected void initTemplateProperties() {
    // Casts the "problem" parameter to Problem, so a missing parameter fails here with a
    // NullPointerException before anything renders.
    this.solutions = (((Problem) this.getTemplateParameters().get("problem"))).getSolutions();
    // Reset on each init so that the stored selection matches the first radio, which renders
    // checked by default.
    this.selectedSolution = 0;
  }

  protected void renderTemplate(Map<String, Object> root, TBuilderContext tBuilderContext) {
tBuilderContext.appendIndent();
tBuilderContext.append("<div");
tBuilderContext.append(" class=\"jt-panel\"");
tBuilderContext.append(">");
tBuilderContext.appendNewLine();
tBuilderContext.increaseIndent();
tBuilderContext.appendIndent();
tBuilderContext.append("<div class=\"jt-panel-content\">");
tBuilderContext.appendNewLine();
tBuilderContext.increaseIndent();
tBuilderContext.appendIndent();
tBuilderContext.append(((Problem) tBuilderContext.getCurrentTemplateComponent().getTemplateParameters().get("problem")).getMessage());
tBuilderContext.appendNewLine();
((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Problem.Available_solutions", tBuilderContext, new Object[0]);
// Each pass emits one row holding a radio and its label, plus an optional child template. Row
// indexes come from indexOf, and ProblemSolution.equals compares with blindlyEquals in both
// directions, so in a list [A, B, C] where C equals A the third row gets index 0 and shares the
// first row's id, p0 and child ref name.
for(ProblemSolution solution : (List<ProblemSolution>) ((Problem_HtmlTemplateComponent)tBuilderContext.getCurrentTemplateComponent()).solutions) {
tBuilderContext.appendIndent();
tBuilderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-right\"");
tBuilderContext.append(">");
tBuilderContext.appendNewLine();
tBuilderContext.increaseIndent();
tBuilderContext.appendIndent();
tBuilderContext.append("<input");
tBuilderContext.append(" cn=\"");
// All radios share this ref path, which is why the single handler registered in initEventHandlers
// serves every row.
tBuilderContext.append(tBuilderContext.getCurrentTemplateComponent().getRefPath("selectedSolution"));
tBuilderContext.append("\"");
tBuilderContext.append(" p0=\"");
// Converted to text by the typeConvertManager bean and HTML-escaped; for example, the second
// solution gets p0="1".
tBuilderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(Integer.valueOf(ListSequence.fromList(((Problem_HtmlTemplateComponent)tBuilderContext.getCurrentTemplateComponent()).solutions).indexOf(solution)))));
tBuilderContext.append("\"");
HtmlComponentUtil.addTemplateParamAttributes(tBuilderContext);
tBuilderContext.append(" id=\"");
// The id is built from the full labeled input name plus the row index and passed through checkId,
// which gives each radio a distinct id that the label's for attribute repeats.
tBuilderContext.append(HtmlStringUtil.html(tBuilderContext.checkId("id", new Object[]{tBuilderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectedSolution"), Integer.valueOf(ListSequence.fromList(((Problem_HtmlTemplateComponent)tBuilderContext.getCurrentTemplateComponent()).solutions).indexOf(solution))})));
tBuilderContext.append("\"");
tBuilderContext.append(" name=\"");
// All radios take the problem message as their name, which makes them one browser radio group in
// which only one can be checked.
tBuilderContext.append(HtmlStringUtil.html(((Problem) tBuilderContext.getCurrentTemplateComponent().getTemplateParameters().get("problem")).getMessage()));
tBuilderContext.append("\"");
tBuilderContext.append(" class=\"jt-input\"");
tBuilderContext.append(" type=\"radio\"");
// the first solution is checked by default
if (InputUtil.toBoolean(tBuilderContext.getCurrentTemplateComponent().registerInputValue(new InputValue(ListSequence.fromList(((Problem_HtmlTemplateComponent)tBuilderContext.getCurrentTemplateComponent()).solutions).indexOf(solution) == 0), ParameterUtil.getParameterStringWithPost(tBuilderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectedSolution"), true, new Object[]{ListSequence.fromList(((Problem_HtmlTemplateComponent)tBuilderContext.getCurrentTemplateComponent()).solutions).indexOf(solution)}), false))) {
  // Reached when the value registered for this row's input name and index converts to true; that
  // value's default is true only for index 0.
  tBuilderContext.append(" checked=\"checked\"");
}
tBuilderContext.append("/>");
tBuilderContext.appendNewLine();
tBuilderContext.appendIndent();
tBuilderContext.append("<label");
tBuilderContext.append(" cn=\"");
// The label has its own "selectedSolutionLabel" ref path and id, while its for attribute is built
// from the radio's name and index so that clicking the text selects the radio.
tBuilderContext.append(tBuilderContext.getCurrentTemplateComponent().getRefPath("selectedSolutionLabel"));
tBuilderContext.append("\"");
tBuilderContext.append(" p0=\"");
tBuilderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(Integer.valueOf(ListSequence.fromList(((Problem_HtmlTemplateComponent)tBuilderContext.getCurrentTemplateComponent()).solutions).indexOf(solution)))));
tBuilderContext.append("\"");
HtmlComponentUtil.addTemplateParamAttributes(tBuilderContext);
tBuilderContext.append(" id=\"");
tBuilderContext.append(HtmlStringUtil.html(tBuilderContext.checkId("id", new Object[]{tBuilderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectedSolutionLabel"), Integer.valueOf(ListSequence.fromList(((Problem_HtmlTemplateComponent)tBuilderContext.getCurrentTemplateComponent()).solutions).indexOf(solution))})));
tBuilderContext.append("\"");
tBuilderContext.append(" for=\"");
tBuilderContext.append(ParameterUtil.getParameterString("id", new Object[]{tBuilderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectedSolution"), Integer.valueOf(ListSequence.fromList(((Problem_HtmlTemplateComponent)tBuilderContext.getCurrentTemplateComponent()).solutions).indexOf(solution))}));
tBuilderContext.append("\">");
tBuilderContext.append(solution.getDescription());
tBuilderContext.append("</label>");
tBuilderContext.appendNewLine();
tBuilderContext.decreaseIndent();
tBuilderContext.appendIndent();
tBuilderContext.append("</div>");
tBuilderContext.appendNewLine();
// Only solutions with a template get a nested component; ProblemSolution.getTemplate returns null
// unless a subclass overrides it, so a plain solution renders just its radio row.
if (solution.getTemplate() != null) {
Map<String, Object> childParams = new StringHashMap();
childParams.put("solution", solution);
TemplateComponent tmpCurrent = tBuilderContext.getCurrentTemplateComponent();
String tmpChildTemplateName = solution.getTemplate();
TemplateComponent child;
if (tmpCurrent != null) {
// The ref name combines "solution" with the row index, so a later render finds the child built
// last time through getOldChildTemplateComponent and only refreshes its parameters instead of
// creating a new one.
String tmpRefName = ParameterUtil.getParameterString("solution", new Object[]{ListSequence.fromList(((Problem_HtmlTemplateComponent)tBuilderContext.getCurrentTemplateComponent()).solutions).indexOf(solution)});
child = tBuilderContext.getOldChildTemplateComponent(tmpRefName);
if (child == null) {
child = TemplateComponent.create(tmpChildTemplateName, tmpCurrent, tmpRefName, childParams);
} else {
child.setTemplateParameters(childParams);
}
} else {
// With no current component the child is created standalone and receives its parameters in a
// separate call.
child = TemplateComponent.create(tmpChildTemplateName);
child.setTemplateParameters(childParams);
}
// Registers the child template's script dependencies with the page; doBuildComponentTree skips
// this step because it produces no markup.
LinkUtil.addDynamicTemplateScriptDependencies(tBuilderContext, tmpChildTemplateName);
child.setRefName("solution");
// The ref name "solution" and the row index as call parameter together tell children of different
// rows apart.
child.setCallParam(ListSequence.fromList(((Problem_HtmlTemplateComponent)tBuilderContext.getCurrentTemplateComponent()).solutions).indexOf(solution));
TemplateComponent parent = tBuilderContext.getCurrentTemplateComponent();
if (parent != null) {
// Registered with the parent under its template name before building, so the parent tracks the
// child it is about to render.
parent.addChildTemplateComponent(child.getTemplateName(), child);
}
// The child's markup is written inline, directly after its radio row.
TemplateComponent.buildTemplateComponent(child, tBuilderContext);
}
}
  // The two decreases close the pair of increases made when both wrapper divs opened; the increase
  // inside each row is undone before that row's closing div.
  tBuilderContext.decreaseIndent();
  tBuilderContext.appendIndent();
  tBuilderContext.append("</div>");
  tBuilderContext.appendNewLine();
  tBuilderContext.decreaseIndent();
  tBuilderContext.appendIndent();
  tBuilderContext.append("</div>");
  tBuilderContext.appendNewLine();
  }

  protected void doBuildComponentTree(Map<String, Object> root, TBuilderContext globalContext) {
    // Repeats the child-creation steps of renderTemplate without writing markup, so the component
    // tree gains the same children when it is built without rendering. Both loops must derive the
    // ref name and call parameter from "solution" and the index in the same way, or the reuse
    // lookup would stop finding the children.
    for(ProblemSolution solution : (List<ProblemSolution>) ((Problem_HtmlTemplateComponent)globalContext.getCurrentTemplateComponent()).solutions) {
if (solution.getTemplate() != null) {
Map<String, Object> childParams = new StringHashMap();
childParams.put("solution", solution);
TemplateComponent tmpCurrent = globalContext.getCurrentTemplateComponent();
String tmpChildTemplateName = solution.getTemplate();
TemplateComponent child;
if (tmpCurrent != null) {
String tmpRefName = ParameterUtil.getParameterString("solution", new Object[]{ListSequence.fromList(((Problem_HtmlTemplateComponent)globalContext.getCurrentTemplateComponent()).solutions).indexOf(solution)});
child = globalContext.getOldChildTemplateComponent(tmpRefName);
if (child == null) {
child = TemplateComponent.create(tmpChildTemplateName, tmpCurrent, tmpRefName, childParams);
} else {
child.setTemplateParameters(childParams);
}
} else {
child = TemplateComponent.create(tmpChildTemplateName);
child.setTemplateParameters(childParams);
}
child.setRefName("solution");
child.setCallParam(ListSequence.fromList(((Problem_HtmlTemplateComponent)globalContext.getCurrentTemplateComponent()).solutions).indexOf(solution));
if (tmpCurrent != null) {
tmpCurrent.addChildTemplateComponent(child.getTemplateName(), child);
}
TemplateComponent.buildComponentTree(child, globalContext);
}
  }
  }
  
  /**
   * Returns null for a negative index; an index at or past the end of the list is left to
   * ListSequence.getElement.
   */
  public ProblemSolution getSelectedSolution() {
    return getSolutionByIndex(getSelectedSolutionIndex());
  }
  
  /**
   * Returns true only when a solution exists at the selected index and its canBeApplied holds. For
   * example, with selectedSolution 1 and a subclass at index 1 whose canBeApplied returns false, a
   * localized error naming the problem's message is queued as a command response and the method
   * returns false.
   */
  public boolean checkSelectedSolution() {
    int solutionIndex = getSelectedSolutionIndex();
    ProblemSolution solution = getSolutionByIndex(solutionIndex);
    if (solution == null) {
      return false;
    }
    if (solution.canBeApplied()) {
      return true;
    }
    Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showErrorMessage(this, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Problem_TemplateController.Solution_for_problem_{0}_can_not_be_applied", new Object[]{(((Problem) this.getTemplateParameters().get("problem"))).getMessage()})));
    return false;
  }
  
  private int getSelectedSolutionIndex() {
    return selectedSolution;
  }
  private ProblemSolution getSolutionByIndex(int sol) {
    // Negative indexes are turned away here, so callers receive null instead of calling getElement
    // with them.
    if (sol < 0) {
      return null;
    } 
    return ListSequence.fromList(solutions).getElement(sol);
  }
}
