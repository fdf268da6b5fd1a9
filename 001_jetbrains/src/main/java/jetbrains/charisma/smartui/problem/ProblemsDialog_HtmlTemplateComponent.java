/*
 * Renders and drives a modal dialog that lists problems, with one child
 * Problem_HtmlTemplateComponent per entry and OK, Cancel and close controls. A caller invokes
 * show(), which puts the problems and the submit callback into the template parameters, keeps the
 * cancel callback in a field, and queues refresh, load and make-visible responses. Both
 * renderTemplate and doBuildComponentTree walk the "problems" parameter and register each child
 * under a name built from "problem" and its list index. applyAll later looks the children up by
 * that same name. OK passes the collected selections to onSubmit, and every close path goes
 * through hide().
 */
package jetbrains.charisma.smartui.problem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.bl.HtmlDialog;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class ProblemsDialog_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Set by show(), and null when the two-argument show() is used. hide() invokes it on close;
   * a successful OK clears it before closing.
   */
  private _FunctionTypes._void_P0_E0 onCancel;

  /**
   * Constructors that take a parent pass a null action controller to the superclass, and
   * constructors that take a controller without a parent pass a null parent.
   */
  public ProblemsDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String refTemplateName, Map<String, Object> parameters) {
    super(null, parentTemplateComponent, refTemplateName, parameters);
  }

  public ProblemsDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String refTemplateName) {
    super(null, parentTemplateComponent, refTemplateName);
  }

  public ProblemsDialog_HtmlTemplateComponent(TemplateActionController templateActionController, String rootTemplateName, Map<String, Object> parameters) {
    super(templateActionController, null, rootTemplateName, parameters);
  }

  public ProblemsDialog_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String refTemplateName, Map<String, Object> parameters) {
    super(templateActionController, parentTemplateComponent, refTemplateName, parameters);
  }

  /**
   * The parameterless forms use the fixed root template name "ProblemsDialog", the same name the
   * factory's no-argument create() relies on.
   */
  public ProblemsDialog_HtmlTemplateComponent(Map<String, Object> parameters) {
    super(null, null, "ProblemsDialog", parameters);
  }

  public ProblemsDialog_HtmlTemplateComponent() {
    super(null, null, "ProblemsDialog");
  }

  /**
   * Binds the click events of the "ok", "cancel" and "closeDlg" widgets; cancel and the close link
   * run identical code.
   */
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(getWidget("ok").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // onCancel is cleared only after applyAll succeeds, so the following hide() closes without
        // firing the cancel callback. If any problem lacks a valid selection, the dialog stays
        // open and onCancel is kept.
        if (applyAll()) {
          onCancel = null;
          hide();
        }
      }
    }));

    addEventHandler(new TemplateEventHandler(getWidget("cancel").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        hide();
      }
    }));

    addEventHandler(new TemplateEventHandler(getWidget("closeDlg").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        hide();
      }
    }));

  }

  protected void renderTemplate(Map<String, Object> _args, TBuilderContext _context) {
    // The root element id comes from an "id" parameter, falling back to this component's labeled
    // input name for "fdpd". It is registered as the refresh target even when tryRenderHidden ends
    // rendering early.
    String __rootId = ParameterUtil.getParameterString("id", _context.getCurrentTemplateComponent().getFullLabeledInputName("fdpd"));
    setRefreshElementId(__rootId);
    // When tryRenderHidden reports that it handled the output, none of the dialog markup below is
    // written.
    if (tryRenderHidden(_args, _context, __rootId)) {
      return;
    }
    _context.appendIndent();
    _context.append("<div");
    _context.append(" cn=\"");
    _context.append(_context.getCurrentTemplateComponent().getRefPath("fdpd"));
    _context.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(_context);
    _context.append(" id=\"");
    // The id is checked by the context and HTML-escaped before it is written into the attribute.
    _context.append(HtmlStringUtil.html(_context.checkId("id", _context.getCurrentTemplateComponent().getFullLabeledInputName("fdpd"))));
    _context.append("\"");
    _context.append(" class=\"jt-panel admin-problem-dlg jt-dialog\"");
    _context.append(">");
    _context.appendNewLine();
    _context.increaseIndent();
    _context.appendIndent();
    _context.append("<div class=\"jt-tools\">");
    _context.appendNewLine();
    _context.increaseIndent();
    _context.appendIndent();
    _context.append("<a");
    _context.append(" cn=\"");
    _context.append(_context.getCurrentTemplateComponent().getRefPath("getFocus"));
    _context.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(_context);
    _context.append(" id=\"");
    _context.append(HtmlStringUtil.html(_context.checkId("id", _context.getCurrentTemplateComponent().getFullLabeledInputName("getFocus"))));
    _context.append("\"");
    _context.append(" class=\"jt-dialod-focus\"");
    _context.append(" href=\"javascript:void(0)\"></a>");
    _context.appendNewLine();
    _context.appendIndent();
    _context.append("<a");
    _context.append(" cn=\"");
    // The close link's "closeDlg" ref path matches the widget bound in initEventHandlers, so
    // clicking it reaches hide().
    _context.append(_context.getCurrentTemplateComponent().getRefPath("closeDlg"));
    _context.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(_context);
    _context.append(" id=\"");
    _context.append(HtmlStringUtil.html(_context.checkId("id", _context.getCurrentTemplateComponent().getFullLabeledInputName("closeDlg"))));
    _context.append("\"");
    _context.append(" class=\"jt-dialog-close\"");
    _context.append(" href=\"javascript:void(0)\">&nbsp;</a>");
    _context.appendNewLine();
    _context.decreaseIndent();
    _context.appendIndent();
    _context.append("</div>");
    _context.appendNewLine();
    _context.appendIndent();
    _context.append("<div class=\"jt-panel-title\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("ProblemsDialog.Problems_Detected", _context);
    _context.append("</div>");
    _context.appendNewLine();
    _context.appendIndent();
    _context.append("<div class=\"jt-bl-wrapper\">");
    _context.appendNewLine();
    _context.increaseIndent();
    _context.appendIndent();
    _context.append("<div class=\"jt-bl-center\" style=\"width: 100%\">");
    _context.appendNewLine();
    _context.increaseIndent();
    // The identity select yields the problems in list order, so children are rendered in the same
    // order applyAll later walks them.
    for (Problem problem : ListSequence.fromList((List<Problem>) _context.getCurrentTemplateComponent().getTemplateParameters().get("problems")).select(new ISelector<Problem, Problem>() {
      public Problem select(Problem it) {
        return it;
      }
    })) {
      _context.appendIndent();
      Map<String, Object> templateComponentParameters = new StringHashMap();
      templateComponentParameters.put("problem", problem);
      TemplateComponent currentTemplateComponent = _context.getCurrentTemplateComponent();
      TemplateComponent templateComponent;
      if (currentTemplateComponent != null) {
        // The child name combines "problem" with the entry's indexOf position, which is the same
        // key applyAll uses. Because indexOf returns the first match, a Problem present twice
        // resolves to the first index both times and so to one child name.
        String childTemplateName = ParameterUtil.getParameterString("problem", ListSequence.fromList((List<Problem>) _context.getCurrentTemplateComponent().getTemplateParameters().get("problems")).indexOf(problem));
        // A child kept from the previous render is reused and given the new parameters rather than
        // being rebuilt.
        templateComponent = _context.getOldChildTemplateComponent(childTemplateName);
        if (templateComponent == null) {
          templateComponent = new Problem_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, templateComponentParameters);
        } else {
          templateComponent.setTemplateParameters(templateComponentParameters);
        }
      } else {
        // Without a current component, the child is built with no controller, parent or name.
        templateComponent = new Problem_HtmlTemplateComponent(null, null, null, templateComponentParameters);
      }
      templateComponent.setRefName("problem");
      // The call parameter is the same list index that went into the child name.
      templateComponent.setCallParam(ListSequence.fromList((List<Problem>) _context.getCurrentTemplateComponent().getTemplateParameters().get("problems")).indexOf(problem));
      TemplateComponent parentTemplateComponent = _context.getCurrentTemplateComponent();
      if (parentTemplateComponent != null) {
        // Registering the child under getTemplateName() is what lets applyAll retrieve it by name
        // after rendering.
        parentTemplateComponent.addChildTemplateComponent(templateComponent.getTemplateName(), templateComponent);
      }
      // Renders the child's markup inline at the current indent, inside the center panel.
      TemplateComponent.buildTemplateComponent(templateComponent, _context);
      _context.appendNewLine();
    }
    _context.decreaseIndent();
    _context.appendIndent();
    _context.append("</div>");
    _context.appendNewLine();
    _context.decreaseIndent();
    _context.appendIndent();
    _context.append("</div>");
    _context.appendNewLine();
    _context.appendIndent();
    // The south panel holds the OK and Cancel buttons, right-aligned.
    _context.append("<div class=\"jt-bl-south\" style=\"text-align: right\">");
    _context.appendNewLine();
    _context.increaseIndent();
    _context.appendIndent();
    _context.append("<div");
    _context.append(" class=\"jt-panel\"");
    _context.append(">");
    _context.appendNewLine();
    _context.increaseIndent();
    _context.appendIndent();
    _context.append("<div class=\"jt-panel-content\">");
    _context.appendNewLine();
    _context.increaseIndent();
    _context.appendIndent();
    _context.append("<button");
    _context.append(" cn=\"");
    // The "ok" ref path ties this button to the handler that runs applyAll.
    _context.append(_context.getCurrentTemplateComponent().getRefPath("ok"));
    _context.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(_context);
    _context.append(" id=\"");
    _context.append(HtmlStringUtil.html(_context.checkId("id", _context.getCurrentTemplateComponent().getFullLabeledInputName("ok"))));
    _context.append("\"");
    _context.append(" class=\"jt-button ring-btn ring-btn_blue\"");
    _context.append(">");
    // Localized button labels are HTML-escaped, unlike the title, which the localizer writes
    // itself.
    _context.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("General.OK")));
    _context.append("</button>");
    _context.appendNewLine();
    _context.appendIndent();
    _context.append("<button");
    _context.append(" cn=\"");
    _context.append(_context.getCurrentTemplateComponent().getRefPath("cancel"));
    _context.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(_context);
    _context.append(" id=\"");
    _context.append(HtmlStringUtil.html(_context.checkId("id", _context.getCurrentTemplateComponent().getFullLabeledInputName("cancel"))));
    _context.append("\"");
    _context.append(" class=\"jt-button ring-btn\"");
    _context.append(">");
    _context.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("General.Cancel")));
    _context.append("</button>");
    _context.appendNewLine();
    _context.decreaseIndent();
    _context.appendIndent();
    _context.append("</div>");
    _context.appendNewLine();
    _context.decreaseIndent();
    _context.appendIndent();
    _context.append("</div>");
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

  /**
   * Builds the child component tree without writing any markup, using the same child names and the
   * same reuse of old children as renderTemplate.
   */
  protected void doBuildComponentTree(Map<String, Object> _args, TBuilderContext _context) {
    for (Problem problem : ListSequence.fromList((List<Problem>) _context.getCurrentTemplateComponent().getTemplateParameters().get("problems")).select(new ISelector<Problem, Problem>() {
      public Problem select(Problem it) {
        return it;
      }
    })) {
      Map<String, Object> templateComponentParameters = new StringHashMap();
      templateComponentParameters.put("problem", problem);
      TemplateComponent currentTemplateComponent = _context.getCurrentTemplateComponent();
      TemplateComponent templateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = ParameterUtil.getParameterString("problem", ListSequence.fromList((List<Problem>) _context.getCurrentTemplateComponent().getTemplateParameters().get("problems")).indexOf(problem));
        templateComponent = _context.getOldChildTemplateComponent(childTemplateName);
        if (templateComponent != null) {
          templateComponent.setTemplateParameters(templateComponentParameters);
        } else {
          templateComponent = new Problem_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, templateComponentParameters);
        }
        // Unlike renderTemplate, registration happens only inside this branch, and no ref name or
        // call parameter is set on the child here.
        currentTemplateComponent.addChildTemplateComponent(templateComponent.getTemplateName(), templateComponent);
      } else {
        templateComponent = new Problem_HtmlTemplateComponent(templateComponentParameters);
      }
      // Recurses into the child so its own subtree is built as well.
      TemplateComponent.buildComponentTree(templateComponent, _context);
    }
  }

  /**
   * With this form there is no cancel callback, so closing without a successful OK invokes nothing
   * extra.
   */
  public void show(List<? extends Problem> problems, _FunctionTypes._void_P1_E0<? super List<ProblemSolution>> onSubmit) {
    show(problems, onSubmit, null);
  }

  public void show(List<? extends Problem> problems, _FunctionTypes._void_P1_E0<? super List<ProblemSolution>> onSubmit, _FunctionTypes._void_P0_E0 onCancel) {
    // Problems and onSubmit are stored in the template parameters, where rendering, tree building
    // and applyAll read them; onCancel lives in a field instead.
    getTemplateParameters().put("problems", problems);
    getTemplateParameters().put("onSubmit", onSubmit);
    this.onCancel = onCancel;

    // Three responses are queued in order: refresh this component, load it, then make the "fdpd"
    // dialog widget visible.
    Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
    Widget.addCommandResponseSafe(this, HtmlTemplate.load(this));
    Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("fdpd")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("fdpd")).getWidgetId(), true));
  }

  /**
   * Fires the cancel callback, if one is set, before queuing the unload and hide responses. The
   * field is not cleared here, so each call repeats the callback while it stays set.
   */
  private void hide() {
    if (onCancel != null) {
      onCancel.invoke();
    }

    Widget.addCommandResponseSafe(this, HtmlTemplate.unload(this));
    Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("fdpd")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("fdpd")).getWidgetId(), false));
  }


  /**
   * Collects each child's selected solution in list order and passes the list to onSubmit only if
   * every child accepts its selection. For example, with three problems where the second fails
   * checkSelectedSolution, the first solution is gathered, the loop returns false at index 1, and
   * onSubmit never runs. With an empty list, the loop is skipped and onSubmit receives an empty
   * list.
   */
  private boolean applyAll() {
    List<ProblemSolution> selectedSolutions = ListSequence.fromList(new ArrayList<ProblemSolution>());

    for (int i = 0; i < ListSequence.fromList((List<Problem>) getTemplateParameters().get("problems")).count(); i++) {
      // Children are found by the "problem"-plus-index name registered during rendering or tree
      // building.
      Problem_HtmlTemplateComponent problem = (Problem_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get(ParameterUtil.getParameterString("problem", i));
      boolean canBeApplied = problem.checkSelectedSolution();
      if (!canBeApplied) {
        return false;
      }
      ListSequence.fromList(selectedSolutions).addElement(problem.getSelectedSolution());
    }
    ((_FunctionTypes._void_P1_E0<List<ProblemSolution>>) getTemplateParameters().get("onSubmit")).invoke(selectedSolutions);
    return true;
  }
}
