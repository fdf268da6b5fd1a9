/*
 * Highlights the "Projects" menu entry when any project the current user may read has a broken
 * workflow rule. It wraps the existing menu markup in a span with an error-highlight class and a
 * localized tooltip. Any other entry, or a user with no broken projects, gets the menu back
 * unchanged.
 */
package jetbrains.youtrack.workflow.ext;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.plugins.CharismaMenuDecorator;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.workflow.persistent.WorkflowImpl;

import org.jetbrains.annotations.NotNull;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class WorkflowProblemsDecorator extends CharismaMenuDecorator {
  @Override
  public String decorate(@NotNull final String originalId, @NotNull final String originalName, @NotNull String menu) {
    // The holder lets the anonymous builder read the title that the method then overwrites; it
    // starts from menu, not originalName.
    final Wrappers._T<String> title = new Wrappers._T<String>(menu);
    // The id is compared case-insensitively, and the project query runs only for the Projects
    // entry because of the short-circuit.
    if ("Projects".equalsIgnoreCase(originalId) && WorkflowImpl.hasAtLestOneBrokenRule(((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getProjects(Permission.READ_PROJECT, CurrentUserResidence.getResident()))) {
      final String message = ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("WorkflowProblemsDecorator.You_have_project_s_with_broken_workflow_rules", new Object[0]);
      title.value = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext it) {
          it.appendIndent();
          it.append("<span title=\"");
          // The tooltip text is HTML-escaped because it sits inside an attribute value.
          it.append(HtmlStringUtil.html(message));
          it.append("\" class=\"workflow-error-highlight\">");
          // The menu markup is appended as received, so existing HTML in it is kept inside the
          // span.
          it.append(title.value);
          it.append("</span>");
          it.appendNewLine();
        }
      }, false);
    }
    return title.value;
  }
}
