/*
 * Links bundle editing and field deletion to background jobs held by the "userActionJobContainer"
 * bean. A bundle or field with an unfinished job is treated as locked: getEditableAndListen and
 * getNotAccessibleFields read that state, and getEditableAndListen also hooks pending jobs so the
 * page refreshes when one ends. deleteField collects the field's deletion problems and, when there
 * are any, lets the user pick solutions in a problems dialog. It then hands off to forceDelete,
 * which queues a job that applies those solutions and then deletes the entity inside one _Txn.run
 * call.
 */
package jetbrains.charisma.customfields.complex.common;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jetbrains.charisma.event.EventMarker;
import jetbrains.charisma.persistence.customfields.BundleImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.UserActionJob;
import jetbrains.charisma.persistent.UserActionJobContainer;
import jetbrains.charisma.smartui.problem.ProblemSolution;
import jetbrains.charisma.smartui.problem.ProblemsDialog_HtmlTemplateComponent;
import jetbrains.exodus.core.execution.Job;
import jetbrains.exodus.core.execution.JobHandler;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.businessRules.runtime.RuleEngine;
import jetbrains.mps.internal.collections.runtime.IMapping;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.events.EntityAdapter;
import jetbrains.teamsys.dnq.runtime.events.IEntityListener;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.jetbrains.annotations.Nullable;

public class JobUtil {
  /**
   * Private constructor; the class offers only static helpers.
   */
  private JobUtil() {
  }

  /**
   * Returns true only when the bundle is editable and has no unfinished job.
   */
  public static boolean getEditableAndListen(final Entity bundle, final TemplateComponent template) {
    // While a job is pending, one shared handler is registered on every job for this bundle. When
    // a job finishes, the handler refreshes the template and shows the localized message through
    // showErrorMessage.
    if (((UserActionJobContainer) ServiceLocator.getBean("userActionJobContainer")).hasNotFinishedJobForParams(bundle)) {
      final JobHandler handler = new JobHandler() {
        public void handle(Job job) {
          Widget.addCommandResponseSafe(template, HtmlTemplate.refresh(template));
          Widget.addCommandResponseSafe(template, BaseHtmlTemplate.showErrorMessage(template, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("JobUtil.Bundle_was_successfully_cloned", new Object[0])));
        }
      };
      MapSequence.<String, UserActionJob>fromMap(((UserActionJobContainer) ServiceLocator.getBean("userActionJobContainer")).getJobsForParams(bundle)).visitAll(new IVisitor<IMapping<String, UserActionJob>>() {
        public void visit(IMapping<String, UserActionJob> it) {
          it.value().registerJobFinishedHandler(handler);
        }
      });
    }
    // The job container is queried again here, so a job that ended after the check above no longer
    // blocks editing.
    return ((BundleImpl) DnqUtils.getPersistentClassInstance(bundle, "Bundle")).isEditable(bundle) && !(((UserActionJobContainer) ServiceLocator.getBean("userActionJobContainer")).hasNotFinishedJobForParams(bundle));
  }

  public static Iterable<Entity> getNotAccessibleFields(Entity bundle) {
    final Set<Entity> result = SetSequence.fromSet(new HashSet<Entity>());
    // With no jobs at all no child can be locked, so the empty set is returned without walking the
    // bundle's children.
    if (!(((UserActionJobContainer) ServiceLocator.getBean("userActionJobContainer")).hasJobs())) {
      return result;
    }
    // A child is inaccessible while it has an unfinished job; collecting into a set keeps each
    // field at most once.
    for (Entity field : Sequence.<Entity>fromIterable(AssociationSemantics.getToMany(bundle, "children"))) {
      if (((UserActionJobContainer) ServiceLocator.getBean("userActionJobContainer")).hasNotFinishedJobForParams(field)) {
        SetSequence.fromSet(result).addElement(field);
      }
    }
    return result;
  }

  /**
   * A removal refreshes the template's parent component, while an update refreshes the template
   * itself; both responses go through addCommandResponseSafe.
   */
  public static IEntityListener<Entity> createBundleListener(final TemplateComponent template, final Entity bundle) {
    return new EntityAdapter<Entity>() {
      @Override
      public void removedAsync(Entity removed) {
        super.removedSync(removed);
        Widget.addCommandResponseSafe(template.getParentTemplateComponent(), HtmlTemplate.refresh(template.getParentTemplateComponent()));
      }

      @Override
      public void updatedAsync(Entity old, Entity current) {
        super.updatedAsync(old, current);
        Widget.addCommandResponseSafe(template, HtmlTemplate.refresh(template));
      }
    };
  }

  /**
   * The access check rests only on the caller-supplied editable flag, with a localized "no rights"
   * message for the denied case.
   */
  public static void deleteField(final Entity field, ProblemsDialog_HtmlTemplateComponent dialog, final boolean editable, final _FunctionTypes._void_P0_E0 onDeleteComplete) {
    UserImpl.checkAccess(new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return editable;
      }
    }, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("JobUtil.You_have_no_rights_to_delete_value", new Object[0]));
    final List<DeleteFieldProblem> problems = ((FieldImpl) DnqUtils.getPersistentClassInstance(field, "Field")).getDeleteFieldProblems(field);
    // Plain string concatenation, so a missing field or bundle name appears as the text "null".
    // For example, field "High" in bundle "Priorities" gives "Delete field High from bundle
    // Priorities".
    final String description = "Delete field " + (String) PrimitiveAssociationSemantics.get(field, "name", String.class, null) + " from bundle " + (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(field, "bundle"), "name", String.class, null);
    // With no problems the field is deleted at once and no solutions are applied; otherwise
    // deletion waits until the dialog returns the chosen solutions.
    if (ListSequence.fromList(problems).isEmpty()) {
      forceDelete(field, Sequence.<ProblemSolution>fromIterable(Collections.<ProblemSolution>emptyList()), onDeleteComplete, description);
    } else {
      dialog.show(problems, new _FunctionTypes._void_P1_E0<List<ProblemSolution>>() {
        public void invoke(List<ProblemSolution> solutions) {
          forceDelete(field, solutions, onDeleteComplete, description);
        }
      });
    }
  }

  /**
   * Default deletion removes the entity through EntityOperations.remove.
   */
  public static void forceDelete(final Entity entity, final Iterable<ProblemSolution> solutionsToApply, @Nullable final _FunctionTypes._void_P0_E0 onDeleteComplete, final String description) {
    forceDelete(entity, solutionsToApply, onDeleteComplete, description, new _FunctionTypes._void_P1_E0<Entity>() {
      public void invoke(Entity e) {
        EntityOperations.remove(e);
      }
    });
  }

  public static void forceDelete(final Entity entity, final Iterable<ProblemSolution> solutionsToApply, @Nullable final _FunctionTypes._void_P0_E0 onDeleteComplete, final String description, final _FunctionTypes._void_P1_E0<? super Entity> delete) {
    ((UserActionJobContainer) ServiceLocator.getBean("userActionJobContainer")).getOrCreateJob(new Runnable() {
      public void run() {
        // While the job runs, the current thread is excluded from the rule engine and the
        // silent-apply event marker is set. The finally block undoes both in reverse order, even
        // when a solution or the delete throws.
        try {
          ((RuleEngine) ServiceLocator.getBean("ruleEngine")).addIgnoreThread();
          ((EventMarker) ServiceLocator.getBean("silentApplyEventMarker")).add();
          _Txn.run(new _FunctionTypes._void_P0_E0() {
            public void invoke() {
              for (ProblemSolution solution : Sequence.fromIterable(solutionsToApply)) {
                solution.apply();
                // Flushing after each solution makes its changes visible to the next solution and
                // to the final delete within the same transaction.
                DnqUtils.getCurrentTransientSession().flush();
              }
              // The delete runs only after every solution has been applied, inside the same
              // _Txn.run call.
              delete.invoke(entity);
            }
          });
        } finally {
          ((EventMarker) ServiceLocator.getBean("silentApplyEventMarker")).remove();
          ((RuleEngine) ServiceLocator.getBean("ruleEngine")).removeIgnoreThread();
        }
      }
    }, description, entity);
    // Called on the calling thread as soon as getOrCreateJob returns, not from inside the job's
    // runnable, and skipped when null.
    if (onDeleteComplete != null) {
      onDeleteComplete.invoke();
    }
  }
}
