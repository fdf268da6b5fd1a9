/*
 * Base class for upgrade steps. applyAll walks every RefactoringList from the
 * pluggedRefactoringContainer bean in order. For each step it asks shouldApply in its own
 * transaction, then runs apply either in a fresh transaction or, when requireTnx is false,
 * directly. Steps are identified by getName, the key that shouldApply and the subclasses'
 * saveAsAppliedRefactoring calls both use.
 */
package jetbrains.charisma.refactoring;

import jetbrains.charisma.main.ConfigurationUtil;
import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.businessRules.runtime.RuleEngine;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Refactoring {
  protected static Log log = LogFactory.getLog(Refactoring.class);

  private String name;

  /**
   * The default name is the fully qualified class name, so calling setName changes which applied
   * record shouldApply looks up.
   */
  public Refactoring() {
    name = this.getClass().getName();
  }

  /**
   * False in test mode, so no step runs there, and false once the metadata records this name as
   * applied.
   */
  public boolean shouldApply(Entity applicationMetaData) {
    return !(ConfigurationUtil.isTestMode()) && !(((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(applicationMetaData, "ApplicationMetaData")).refactoringApplied(getName(), applicationMetaData));
  }

  /**
   * Does nothing and records nothing; subclasses override it with the actual change.
   */
  public void apply(Entity applicationMetaData) {
  }

  /**
   * False when apply opens its own transactions.
   */
  protected boolean requireTnx() {
    return true;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  /**
   * Both overloads hand the batch unit to RefactoringUtil together with this step's name; the
   * second also passes a known total.
   */
  protected void doUnit(String message, _FunctionTypes._return_P1_E0<? extends Integer, ? super Integer> unit) {
    RefactoringUtil.doUnit(message, unit, getName());
  }

  protected void doUnit(String message, int total, _FunctionTypes._return_P1_E0<? extends Integer, ? super Integer> unit) {
    RefactoringUtil.doUnit(message, total, unit, getName());
  }

  /**
   * The rule engine ignores this thread for all steps, and the finally clears that even when a
   * step throws. 'Upgrade complete' is logged only if every step finished.
   */
  public static void applyAll() {
    ((RuleEngine) ServiceLocator.getBean("ruleEngine")).addIgnoreThread();
    try {
      ListSequence.fromList(((PluggedRefactoringContainer) ServiceLocator.getBean("pluggedRefactoringContainer")).getRefactoringLists()).visitAll(new IVisitor<RefactoringList>() {
        public void visit(RefactoringList rl) {
          ListSequence.fromList(rl.getRefactorings()).visitAll(new IVisitor<Refactoring>() {
            public void visit(Refactoring it) {
              Refactoring.applyRefactoring(it);
            }
          });
        }
      });
    } finally {
      ((RuleEngine) ServiceLocator.getBean("ruleEngine")).removeIgnoreThread();
    }
    if (log.isInfoEnabled()) {
      log.info("Upgrade complete");
    }
  }

  private static void applyRefactoring(final Refactoring refactoring) {
    // applyAll runs outside a transaction, and shouldApply queries the applied records.
    if (_Txn.eval(new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return refactoring.shouldApply((Entity) ServiceLocator.getBean("applicationMetaData"));
      }
    })) {
      if (log.isInfoEnabled()) {
        log.info("---------------------------------------------------");
      }
      if (log.isInfoEnabled()) {
        log.info("Apply refactoring: " + refactoring.getName());
      }
      // Each refactoring gets its own new transaction unless it opens its own. An exception
      // propagates and stops the refactorings after it.
      if (refactoring.requireTnx()) {
        _Txn.runNew(new _FunctionTypes._void_P0_E0() {
          public void invoke() {
            refactoring.apply((Entity) ServiceLocator.getBean("applicationMetaData"));
          }
        });
      } else {
        refactoring.apply((Entity) ServiceLocator.getBean("applicationMetaData"));
      }
      if (log.isInfoEnabled()) {
        log.info("---------------------------------------------------");
      }
    }
  }
}
