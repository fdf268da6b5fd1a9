/*
 * When CheckerExtensions reports workflow problems for the project, wraps its rendered markup in a
 * span with an error-highlight class and a localized tooltip; otherwise returns it unchanged.
 */
package jetbrains.youtrack.workflow.ext;

import jetbrains.charisma.plugins.ProjectDecorator;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.workflow.checker.CheckerExtensions;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class WorkflowProjectDecorator extends ProjectDecorator {
  @Override
  public String decorate(Entity project, String decorated) {
    // The holder gives the builder closure access to the incoming markup, which it then replaces.
    final Wrappers._T<String> _decorated = new Wrappers._T<String>(decorated);
    if (CheckerExtensions.hasWorkflowProblems(project)) {
      _decorated.value = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext it) {
          it.appendIndent();
          it.append("<span title=\"");
          // The message is looked up on each render and escaped for use in the title attribute.
          it.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("WorkflowProjectDecorator.Project_has_broken_workflow_rules", new Object[0])));
          it.append("\" class=\"workflow-error-highlight\">");
          // The decorated text is appended as given, keeping any markup from earlier decorators.
          it.append(_decorated.value);
          it.append("</span>");
          it.appendNewLine();
        }
      }, false);
    }
    return _decorated.value;
  }
}
