/*
 * Stores a project and its issues as raw entities in two committed transactions: the project
 * first, then issues built property by property with root as reporter and updater and given their
 * fields' default values. After storing, it waits on the event and text-index job processors so
 * searches see the new issues. assertRefusedWithoutLicence shows that the program's constructors
 * throw ConstraintsValidationException in this setup, and it discards its session at the end.
 */
package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.core.execution.DelegatingJobProcessor;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.events.EventsMultiplexerJobProcessor;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.junit.Assert;

/**
 * Test helper: stores a project and its issues raw, as the program's constructors would make them
 * with a licence (ProjectImpl.checkLicense and IssueImpl.init refuse them without one): the project
 * gets its auto-attached fields when first saved, each issue root as reporter, a creation time of its own and every field's
 * default values (what IssueImpl.init sets after its licence check); numbers come from the project.
 */
public final class StoredIssues {
  private StoredIssues() {
  }

  /**
   * Shows the licence refusal of both constructors once, with the program's messages.
   */
  public static void assertRefusedWithoutLicence() {
    // Both refusals are attempted in one transaction whose session is aborted at the end, so
    // nothing from the attempts is kept.
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        try {
          ProjectImpl.constructor("Refused", "RE");
          Assert.fail("a project was made without a licence");
        } catch (ConstraintsValidationException e) {
          // The message is matched by substring, and the message itself is passed as the
          // assertion's failure text.
          Assert.assertTrue(e.getMessage(), e.getMessage().contains("create project due to license restrictions"));
        }
        try {
          IssueImpl.constructor(UserImpl.findUser("root"), ProjectImpl.findProject("RE"));
          Assert.fail("an issue was made without a licence");
        } catch (ConstraintsValidationException e) {
          Assert.assertTrue(e.getMessage(), e.getMessage().contains("create issue due to license restrictions"));
        }
        // The session is aborted before _Txn.run finishes, so nothing from the attempts is
        // committed.
        DnqUtils.getCurrentTransientSession().abort();
      }
    });
  }

  /**
   * Stores the project (root leads it) with one issue per summary, numbered from 1, and waits
   * until the text index holds them.
   */
  public static void store(final String name, final String shortName, final String... summaries) {
    // The project is committed on its own first so that its fields exist when defaults() reads
    // them.
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Entity project = DnqUtils.getCurrentTransientSession().newEntity("Project");
        PrimitiveAssociationSemantics.set(project, "name", name, String.class);
        PrimitiveAssociationSemantics.set(project, "shortName", shortName, String.class);
        DirectedAssociationSemantics.setToOne(project, "leader", UserImpl.findUser("root"));
        DirectedAssociationSemantics.setToOne(project, "createdBy", UserImpl.findUser("root"));
      }
    });
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Entity project = ProjectImpl.findProject(shortName);
        Entity root = UserImpl.findUser("root");
        // now starts summaries.length milliseconds back and is raised before each issue, so with 3
        // summaries the issues get now-2, now-1 and now: distinct, increasing creation times
        // ending at the current time.
        long now = System.currentTimeMillis() - summaries.length;
        for (String summary : summaries) {
          now++;
          Entity issue = DnqUtils.getCurrentTransientSession().newEntity("Issue");
          DirectedAssociationSemantics.setToOne(issue, "reporter", root);
          DirectedAssociationSemantics.setToOne(issue, "updatedBy", root);
          PrimitiveAssociationSemantics.set(issue, "summary", summary, String.class);
          PrimitiveAssociationSemantics.set(issue, "votes", 0, Integer.class);
          // numberInProject is written as 0 before the issue is added to the project.
          PrimitiveAssociationSemantics.set(issue, "numberInProject", 0L, Long.class);
          PrimitiveAssociationSemantics.set(issue, "created", now, Long.class);
          PrimitiveAssociationSemantics.set(issue, "updated", now, Long.class);
          // The project link must be set before defaults(), which reaches the fields through it.
          AggregationAssociationSemantics.setManyToOne(project, "issues", "project", issue);
          defaults(issue);
        }
      }
    });
    indexed();
  }

  /**
   * Gives the issue the default values of its project's fields (its project saved before).
   */
  public static void defaults(Entity issue) {
    // Follows the project's "fields" link, so the issue must already belong to a project that was
    // saved before.
    for (Entity field : AssociationSemantics.getToMany(AssociationSemantics.getToOne(issue, "project"), "fields")) {
      Entity prototype = AssociationSemantics.getToOne(field, "prototype");
      ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).setValues(issue, ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(field, "ProjectCustomField")).getDefaultValues(field), prototype);
    }
  }

  /**
   * Waits until the text index has taken in the changes saved so far.
   */
  public static void indexed() {
    // Waits on the event jobs first and then on the text index manager, passing the same argument
    // to each.
    EventsMultiplexerJobProcessor.getInstance().waitForJobs(100);
    ((DelegatingJobProcessor) ServiceLocator.getBean("textIndexManager")).waitForJobs(100);
  }
}
