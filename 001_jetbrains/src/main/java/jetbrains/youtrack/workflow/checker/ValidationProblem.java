/*
 * Base for a problem found in a rule for a project. Subclasses supply the message and may override
 * getQuickFixes, which is empty by default. getPermittedFixes keeps the fixes the current user may
 * run, and canBeFixed is true when at least one remains.
 */
package jetbrains.youtrack.workflow.checker;

import java.util.Collections;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.youtrack.workflow.model.Rule;

public abstract class ValidationProblem {
  public ValidationProblem(Rule rule, Entity project) {
    this.setRule(rule);
    this.setProject(project);
  }

  public abstract String getMessage();

  public Iterable<QuickFix> getQuickFixes() {
    return Sequence.fromIterable(((Iterable<QuickFix>) Collections.<QuickFix>emptyList()));
  }

  /**
   * Each fix's isAccessible is called with the current user, as CurrentUserResidence.getResident()
   * returns it at filtering time.
   */
  public Iterable<QuickFix> getPermittedFixes() {
    return Sequence.fromIterable(getQuickFixes()).where(new IWhereFilter<QuickFix>() {
      @Override
      public boolean accept(QuickFix it) {
        return it.isAccessible(CurrentUserResidence.getResident());
      }
    });
  }

  /**
   * False when getQuickFixes is empty or when the current user may run none of the fixes.
   */
  public boolean canBeFixed() {
    return Sequence.fromIterable(getPermittedFixes()).isNotEmpty();
  }


  private Rule myRule;

  public Rule getRule() {
    return myRule;
  }

  private void setRule(Rule value) {
    myRule = value;
  }


  private Entity myProject;

  public Entity getProject() {
    return myProject;
  }

  private void setProject(Entity value) {
    myProject = value;
  }
}
