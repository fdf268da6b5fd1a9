/*
 * Strips every Ring link from local data: it clears ringGroupId on user groups, deletes
 * RingUserData entities after unlinking their users, deletes Ring export-log messages, and clears
 * associated hub ids on projects, roles, all Permission values, the captcha config and the
 * application metadata. The first five sections check whether any work is left and then pass
 * doUnit a batch function. The last three sections run unconditionally and only log. The static
 * apply() runs the whole cleanup inside a transaction with the current thread excluded from the
 * rule engine, and shouldApply gates it on a system property.
 */
package jetbrains.youtrack.ring.migration;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.List;

import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistent.CaptchaConfigAux;
import jetbrains.charisma.refactoring.Refactoring;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.exodus.query.UnaryNot;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.businessRules.runtime.RuleEngine;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.youtrack.ring.sync.CaptchaConfigRingSyncAdapter;
import jetbrains.youtrack.ring.sync.MetaDataRingSyncAdapter;
import jetbrains.youtrack.ring.sync.PermissionRingSyncAdapter;
import jetbrains.youtrack.ring.sync.ProjectRingSyncAdapter;
import jetbrains.youtrack.ring.sync.RoleRingSyncAdapter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RefactoringCleanUpAllRingData extends Refactoring {
  protected static Log log = LogFactory.getLog(RefactoringCleanUpAllRingData.class);

  @Override
  public void apply(Entity __optional_param__) {
    {
      //GROUPS
      {
        // The unit is skipped entirely when no UserGroup still has a ringGroupId, so doUnit is
        // called only when there is something to clear.
        if (!QueryOperations.isEmpty(QueryOperations.query(null, "UserGroup", new UnaryNot(new PropertyEqual("ringGroupId", (Comparable) null))))) {
          // doUnit receives a message with a %d slot and a function that takes a batch limit max
          // and returns how many entities it handled; every gated section below uses this same
          // shape.
          doUnit("Removed Ring ids from %d user group(s)", new _FunctionTypes._return_P1_E0<Integer, Integer>() {
            public Integer invoke(Integer max) {
              // The query is re-evaluated on each invocation, and the visitor nulls ringGroupId on
              // each group taken, so a repeated call sees only groups not yet handled; for
              // example, 250 tagged groups with max 100 leave 250, then 150, then 50 matches.
              List<Entity> groups = Sequence.fromIterable(QueryOperations.take(QueryOperations.query(null, "UserGroup", new UnaryNot(new PropertyEqual("ringGroupId", (Comparable) null))), max)).toListSequence();
              ListSequence.fromList(groups).visitAll(new IVisitor<Entity>() {
                public void visit(Entity it) {
                  PrimitiveAssociationSemantics.set(it, "ringGroupId", null, String.class);
                }
              });
              return QueryOperations.getSize(groups);
            }
          });
        }
      }
    }
    {
      //USERS
      {
        if (QueryOperations.getSize(QueryOperations.queryGetAll("RingUserData")) > 0) {
          doUnit("Removed Ring %d user data(s)", new _FunctionTypes._return_P1_E0<Integer, Integer>() {
            public Integer invoke(Integer max) {
              List<Entity> dataList = Sequence.fromIterable(QueryOperations.take(QueryOperations.queryGetAll("RingUserData"), max)).toListSequence();
              ListSequence.fromList(dataList).visitAll(new IVisitor<Entity>() {
                public void visit(Entity it) {
                  // The user's ringData link is set to null before the RingUserData is removed, so
                  // the user is not left pointing at a deleted entity.
                  DirectedAssociationSemantics.setToOne(AssociationSemantics.getToOne(it, "user"), "ringData", null);
                  EntityOperations.remove(it);
                }
              });
              return (int) QueryOperations.getSize(dataList);
            }
          });
        }
      }
    }
    {
      //LOGS
      {
        Entity settings = (Entity) ServiceLocator.getBean("ringSettings");
        if (AssociationSemantics.getToManySize(AssociationSemantics.getToOne(settings, "profile"), "messages") > 0L) {
          doUnit("Removed %d message(s) from Ring export logs", new _FunctionTypes._return_P1_E0<Integer, Integer>() {
            public Integer invoke(Integer max) {
              // The settings bean is looked up again inside the function instead of reusing the
              // outer variable; each batch takes the first max messages still attached to the
              // profile, and that list shrinks as messages are removed.
              Entity settings = (Entity) ServiceLocator.getBean("ringSettings");
              List<Entity> messages = Sequence.fromIterable(QueryOperations.take(AssociationSemantics.getToMany(AssociationSemantics.getToOne(settings, "profile"), "messages"), max)).toListSequence();
              ListSequence.fromList(messages).visitAll(new IVisitor<Entity>() {
                public void visit(Entity it) {
                  EntityOperations.remove(it);
                }
              });
              return QueryOperations.getSize(messages);
            }
          });
        }
      }
    }
    {
      //PROJECTS
      {
        if (!QueryOperations.isEmpty(Sequence.fromIterable(QueryOperations.queryGetAll("Project")).where(new IWhereFilter<Entity>() {
          public boolean accept(Entity it) {
            return ProjectRingSyncAdapter.get().isExported(it);
          }
        }))) {
          doUnit("Removed Ring ids from %d projects", new _FunctionTypes._return_P1_E0<Integer, Integer>() {
            public Integer invoke(Integer max) {
              // The batch selects projects with a non-null associated hub id, and clearing that id
              // drops a project from any later evaluation of the same filter.
              List<Entity> projects = Sequence.fromIterable(QueryOperations.take(Sequence.fromIterable(QueryOperations.queryGetAll("Project")).where(new IWhereFilter<Entity>() {
                public boolean accept(Entity p) {
                  return ProjectRingSyncAdapter.get().getAssociatedHubId(p) != null;
                }
              }), max)).toListSequence();
              ListSequence.fromList(projects).visitAll(new IVisitor<Entity>() {
                public void visit(Entity it) {
                  ProjectRingSyncAdapter.get().clearAssociatedHubId(it);
                }
              });
              return QueryOperations.getSize(projects);
            }
          });
        }
      }
    }
    {
      //ROLES
      {
        if (!QueryOperations.isEmpty(Sequence.fromIterable(QueryOperations.queryGetAll("Role")).where(new IWhereFilter<Entity>() {
          public boolean accept(Entity it) {
            return RoleRingSyncAdapter.get().isExported(it);
          }
        }))) {
          doUnit("Removed Ring ids from %d roles", new _FunctionTypes._return_P1_E0<Integer, Integer>() {
            public Integer invoke(Integer max) {
              // Roles follow the same gate-and-batch pattern as projects, using
              // RoleRingSyncAdapter for both the filter and the clearing.
              List<Entity> roles = Sequence.fromIterable(QueryOperations.take(Sequence.fromIterable(QueryOperations.queryGetAll("Role")).where(new IWhereFilter<Entity>() {
                public boolean accept(Entity r) {
                  return RoleRingSyncAdapter.get().getAssociatedHubId(r) != null;
                }
              }), max)).toListSequence();
              ListSequence.fromList(roles).visitAll(new IVisitor<Entity>() {
                public void visit(Entity it) {
                  RoleRingSyncAdapter.get().clearAssociatedHubId(it);
                }
              });
              return QueryOperations.getSize(roles);
            }
          });
        }
      }
    }
    {
      //PERMISSIONS - they are cleaned anyway
      {
        // There is no gate here: each Permission enum value is cleared on every run, and the
        // logged count is the number of enum values, not how many of them had an id.
        for (Permission permission : Permission.values()) {
          PermissionRingSyncAdapter.get().clearAssociatedHubId(permission);
        }
        if (log.isInfoEnabled()) log.info(this.getName() + ": " + "Removed Ring ids from " + Permission.values().length + " permissions");
      }
    }
    {
      //CAPTCHA
      {
        // The captcha settings and, below, the application metadata are single objects fetched as
        // beans and cleared directly, without doUnit batching.
        CaptchaConfigAux configAux = (CaptchaConfigAux) ServiceLocator.getBean("captchaConfigAux");
        CaptchaConfigRingSyncAdapter.get().clearAssociatedHubId(configAux.getConfig());
        if (log.isInfoEnabled()) log.info("Removed Ring id from captcha settings");
      }
    }
    {
      //METADATA
      {
        Entity appMetaData = (Entity) ServiceLocator.getBean("applicationMetaData");
        MetaDataRingSyncAdapter.get().clearAssociatedHubId(appMetaData);
        if (log.isInfoEnabled()) log.info("Removed Ring id from YouTrack metadata");
      }
    }
  }

  @Override
  public boolean shouldApply(Entity __optional_param__) {
    // Runs only when the property equals "true", ignoring case, as the other Ring refactorings
    // require.
    return Boolean.getBoolean("jetbrains.youtrack.ring.clearLinks");
  }

  /**
   * This entry point runs the cleanup directly: it marks the current thread as ignored by the rule
   * engine, runs the bean-registered instance inside a transaction, and removes the ignore mark in
   * the finally block even if apply throws.
   */
  public static void apply() {
    ((RuleEngine) ServiceLocator.getBean("ruleEngine")).addIgnoreThread();
    try {
      // apply receives null because the cleanup never reads its entity parameter.
      _Txn.run(new _FunctionTypes._void_P0_E0() {
        public void invoke() {
          ((RefactoringCleanUpAllRingData) ServiceLocator.getBean("cleanRingDataRefactoring")).apply(null);
        }
      });
    } finally {
      ((RuleEngine) ServiceLocator.getBean("ruleEngine")).removeIgnoreThread();
    }
  }
}
