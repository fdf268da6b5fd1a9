/*
 * Checks the rules that run when an issue is saved, on a project "RU" with four issues by
 * "reporter", each stamped as created and updated at 1000. Setup writes happen while the rule
 * engine ignores the thread and duplicate processing is off, so no rule fires on them. Each test
 * writes through change(), which signs "editor" in for one transaction. It then reads the result
 * back in fresh transactions through updated(), touched() and watched(). Saved changes persist
 * between tests, so each test uses its own issues, and the tests do not depend on their order.
 */
package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.smartui.persistent.IssueChangeImpl;
import jetbrains.charisma.smartui.persistent.IssueTagImpl;
import jetbrains.charisma.standalone.ProgramServer;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.businessRules.runtime.RuleEngine;
import jetbrains.mps.webr.userManagement.runtime.PrincipalManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules that fire when an issue changes: the issue is stamped as updated by the user
 * who changed it and touched for them (the record behind "new since your last view"), and the
 * user who comments on it, or who asked to watch what they update, watches it. Changes of tags
 * alone do neither. Issues are stored as an import stores them; "editor" is an imported (banned)
 * user signed in for the changes, which are saved.
 */
public class IssueChangeRulesTest {
  @BeforeClass
  public static void start() throws Exception {
    // The server and its beans must be started before any ServiceLocator lookup; the rule engine
    // ignores this thread until removeIgnoreThread below, so setup saves fire no rules.
    ProgramServer.startWithBeans();
    ((RuleEngine) ServiceLocator.getBean("ruleEngine")).addIgnoreThread();
    // Duplicate processing is off only for the setup and turned back on at the end, so the tests'
    // saves run with it enabled.
    IssueImpl.setDuplicatesProcessingEnabled(false);
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Entity reporter = UserImpl.constructor("reporter", true);
        UserImpl.constructor("editor", true);
        Entity project = DnqUtils.getCurrentTransientSession().newEntity("Project");
        PrimitiveAssociationSemantics.set(project, "name", "Rules", String.class);
        PrimitiveAssociationSemantics.set(project, "shortName", "RU", String.class);
        // The project is flushed before the issues are created so that they link to a saved
        // project.
        DnqUtils.getCurrentTransientSession().flush();
        for (long i = 1; i <= 4; i++) {
          Entity issue = RawIssues.issue(project, i, "Issue " + i, reporter);
          // A fixed early time of 1000 means any stamp from a later save is greater: RU-2 must end
          // above 1000, while RU-1 must stay exactly 1000.
          PrimitiveAssociationSemantics.set(issue, "created", 1000L, Long.class);
          PrimitiveAssociationSemantics.set(issue, "updated", 1000L, Long.class);
        }
      }
    });
    ((RuleEngine) ServiceLocator.getBean("ruleEngine")).removeIgnoreThread();
    IssueImpl.setDuplicatesProcessingEnabled(true);
  }

  private static Entity issue(long number) {
    // Matches on the number alone, not the project, and takes the first match.
    return QueryOperations.getFirst(QueryOperations.query(null, "Issue", new PropertyEqual("numberInProject", number)));
  }

  /**
   * Saves the change as the editor.
   */
  private static void change(final _FunctionTypes._void_P1_E0<Entity> change) {
    PrincipalManager principals = (PrincipalManager) ServiceLocator.getBean("principalManager");
    // The principal is looked up in its own transaction and set before the change's transaction
    // starts, so the rules see the editor as the one making the change.
    principals.setTemporaryServerPrincipal(_Txn.eval(new _FunctionTypes._return_P0_E0<Entity>() {
      public Entity invoke() {
        return UserImpl.findUser("editor");
      }
    }));
    try {
      _Txn.run(new _FunctionTypes._void_P0_E0() {
        public void invoke() {
          // The editor is looked up again inside the transaction so the callback gets an entity of
          // the current session.
          change.invoke(UserImpl.findUser("editor"));
        }
      });
    } finally {
      // Unset in finally, so a failing change does not leave the editor signed in for later reads
      // or tests.
      principals.unsetTemporaryServerPrincipal();
    }
  }

  private static boolean touched(final long number) {
    return _Txn.eval(new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        // An issue counts as touched once an IssueChange record exists for the editor and this
        // issue.
        return IssueChangeImpl.getIssueChange(UserImpl.findUser("editor"), issue(number)) != null;
      }
    });
  }

  private static boolean watched(final long number) {
    return _Txn.eval(new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        // With false as the last argument, a missing star tag gives null, which counts as not
        // watching rather than failing.
        Entity star = IssueTagImpl.getTag(UserImpl.findUser("editor"), IssueTagImpl.getStar(), false);
        return star != null && QueryOperations.contains(AssociationSemantics.getToMany(issue(number), "tags"), star);
      }
    });
  }

  private static long updated(final long number) {
    return _Txn.eval(new _FunctionTypes._return_P0_E0<Long>() {
      public Long invoke() {
        return PrimitiveAssociationSemantics.get(issue(number), "updated", Long.class, null);
      }
    });
  }

  /**
   * A tag on RU-1 (a change of tags alone) neither stamps nor touches it; the summary of RU-2
   * changed by the editor stamps it and, in the background, touches it for the editor.
   */
  @Test
  public void changedIssueIsStampedAndTouched() throws Exception {
    // Only a tag link is added to RU-1, so this save changes tags alone.
    change(new _FunctionTypes._void_P1_E0<Entity>() {
      public void invoke(Entity editor) {
        UndirectedAssociationSemantics.createManyToMany(IssueTagImpl.findOrCreate(editor, "later", new String[]{"owner", "name"}), "issues", "tags", issue(1));
      }
    });
    change(new _FunctionTypes._void_P1_E0<Entity>() {
      public void invoke(Entity editor) {
        PrimitiveAssociationSemantics.set(issue(2), "summary", "Changed", String.class);
      }
    });
    Assert.assertEquals(1000L, updated(1));
    Assert.assertTrue(updated(2) > 1000L);
    // The touch is made in the background after the save, so this polls up to 100 times 100 ms,
    // about ten seconds, before the assertion.
    for (int i = 0; i < 100 && !(touched(2)); i++) {
      Thread.sleep(100);
    }
    Assert.assertTrue(touched(2));
    // RU-1 had only its tags changed, so no touch record may exist for it.
    Assert.assertFalse(touched(1));
  }

  /**
   * The editor watches the issue they comment on; an update watches it only once they ask for
   * that in their profile.
   */
  @Test
  public void commenterAndOptedInUpdaterWatch() throws Exception {
    change(new _FunctionTypes._void_P1_E0<Entity>() {
      public void invoke(Entity editor) {
        // The comment gets its author and text before it is attached to RU-3's comments, all in
        // one saved transaction.
        Entity comment = DnqUtils.getCurrentTransientSession().newEntity("IssueComment");
        DirectedAssociationSemantics.setToOne(comment, "author", editor);
        PrimitiveAssociationSemantics.set(comment, "text", "Seen it", String.class);
        AggregationAssociationSemantics.setManyToOne(issue(3), "comments", "issue", comment);
      }
    });
    // Checked right after the save, without polling, so watching the commented issue must be done
    // by the time change() returns.
    Assert.assertTrue(watched(3));

    change(new _FunctionTypes._void_P1_E0<Entity>() {
      public void invoke(Entity editor) {
        PrimitiveAssociationSemantics.set(issue(4), "summary", "Changed", String.class);
      }
    });
    // The editor has not opted in yet, so changing RU-4's summary must not watch it.
    Assert.assertFalse(watched(4));
    // a later update stamps a later time (the same time would be no change)
    Thread.sleep(5);
    change(new _FunctionTypes._void_P1_E0<Entity>() {
      public void invoke(Entity editor) {
        // The profile flag is set in the same transaction, before the summary change, so the rule
        // sees the opt-in when this save runs.
        PrimitiveAssociationSemantics.set(AssociationSemantics.getToOne(editor, "profile"), "doAutoWatchOnUpdate", true, Boolean.class);
        PrimitiveAssociationSemantics.set(issue(4), "summary", "Changed again", String.class);
      }
    });
    Assert.assertTrue(watched(4));
  }
}
