/*
 * Builds the project's workflow tab title and highlights it when any rule attached to the project
 * is not applicable to that project. The highlight wraps the escaped title in a span with an error
 * class and a localized tooltip; otherwise the title from ProjectTab is returned unchanged.
 */
package jetbrains.youtrack.workflow.ext;

import jetbrains.charisma.plugins.ProjectTab;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.workflow.persistent.WorkflowRuleImpl;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class WorkflowProjectTab extends ProjectTab {
  @Override
  public String getTitle(final Entity project) {
    // All attached rules are checked, not only active ones.
    Iterable<Entity> rules = WorkflowRuleImpl.getAttached(project);
    final Wrappers._T<String> title = new Wrappers._T<String>(super.getTitle(project));
    // One non-applicable rule is enough: with 3 attached rules of which 1 is not applicable, the
    // filter is non-empty and the title is highlighted.
    if (!QueryOperations.isEmpty(Sequence.fromIterable(rules).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return !(((WorkflowRuleImpl) DnqUtils.getPersistentClassInstance(it, "WorkflowRule")).isApplicable(project, it));
      }
    }))) {
      title.value = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext it) {
          it.appendIndent();
          it.append("<span title=\"");
          // The tooltip is escaped for the attribute and looked up on each call.
          it.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("WorkflowProjectTab.Attached_workflow_rules_have_errors", new Object[0])));
          it.append("\" class=\"workflow-error-highlight\">");
          // Unlike the decorators, the title is escaped here because super.getTitle supplies plain
          // text.
          it.append(HtmlStringUtil.html(title.value));
          it.append("</span>");
          it.appendNewLine();
        }
      }, false);
    }
    return title.value;
  }
}
