/*
 * Builds projects and issues directly as entities and property values, without the program's
 * constructors, inside a transaction that runs with the rule engine ignoring this thread and
 * duplicate processing off. The four-argument store commits the project in one transaction and its
 * issues in a second, so the project's fields exist when each issue reads their defaults. issue()
 * holds no transaction of its own and must run inside one, as in both store methods or a caller's
 * _Txn.run.
 */
package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.businessRules.runtime.RuleEngine;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * Projects and issues stored raw, as an installation with a licence holds them (the program's
 * constructors refuse them without one): a project gets its auto-attached fields from its own flush
 * trigger, an issue what IssueImpl.init gives it (its project's default field values included).
 * Stored with the rules off for this thread, as an import stores. Test helper.
 */
public final class RawIssues {
  private RawIssues() {
  }

  /**
   * Stores project {@code shortName} (leader root) and its issues 1..n with the given summaries, each
   * in a transaction of its own, as the program's listeners see them committed.
   */
  public static void store(final String name, final String shortName, final String... summaries) {
    // The project is committed on its own first, so its auto-attached fields are saved before the
    // issues ask for their defaults.
    store(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Entity project = DnqUtils.getCurrentTransientSession().newEntity("Project");
        PrimitiveAssociationSemantics.set(project, "name", name, String.class);
        PrimitiveAssociationSemantics.set(project, "shortName", shortName, String.class);
        DirectedAssociationSemantics.setToOne(project, "leader", UserImpl.findUser("root"));
        DirectedAssociationSemantics.setToOne(project, "createdBy", UserImpl.findUser("root"));
      }
    });
    store(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        for (int i = 0; i < summaries.length; i++) {
          // The project is looked up again by shortName in the new transaction; summary i becomes
          // issue i + 1, so numbers start at 1.
          issue(ProjectImpl.findProject(shortName), i + 1, summaries[i], UserImpl.findUser("root"));
        }
      }
    });
  }

  /**
   * Runs the storing in a transaction with the rules off for this thread, as an import stores.
   */
  public static void store(final _FunctionTypes._void_P0_E0 storing) {
    ((RuleEngine) ServiceLocator.getBean("ruleEngine")).addIgnoreThread();
    // The finally block restores both settings even if storing throws, so later code on this
    // thread runs with rules and duplicate processing on again.
    IssueImpl.setDuplicatesProcessingEnabled(false);
    try {
      _Txn.run(storing);
    } finally {
      IssueImpl.setDuplicatesProcessingEnabled(true);
      ((RuleEngine) ServiceLocator.getBean("ruleEngine")).removeIgnoreThread();
    }
  }

  /**
   * Takes the number from the caller as given; nothing here checks that it is unique within the
   * project.
   */
  public static Entity issue(Entity project, long number, String summary, Entity reporter) {
    Entity issue = DnqUtils.getCurrentTransientSession().newEntity("Issue");
    AggregationAssociationSemantics.setManyToOne(project, "issues", "project", issue);
    PrimitiveAssociationSemantics.set(issue, "numberInProject", number, Long.class);
    PrimitiveAssociationSemantics.set(issue, "summary", summary, String.class);
    // Votes start at 0 so that readers of the count never meet an unset value.
    PrimitiveAssociationSemantics.set(issue, "votes", 0, Integer.class);
    DirectedAssociationSemantics.setToOne(issue, "reporter", reporter);
    DirectedAssociationSemantics.setToOne(issue, "updatedBy", reporter);
    // created and updated share one timestamp.
    long now = System.currentTimeMillis();
    PrimitiveAssociationSemantics.set(issue, "created", now, Long.class);
    PrimitiveAssociationSemantics.set(issue, "updated", now, Long.class);
    // Only ProjectCustomField entities already saved with a link to this project are found, which
    // is why callers flush or commit the project before creating issues.
    for (Entity field : QueryOperations.query(null, "ProjectCustomField", new LinkEqual("project", project))) {
      Entity prototype = AssociationSemantics.getToOne(field, "prototype");
      ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).setValues(issue, ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(field, "ProjectCustomField")).getDefaultValues(field), prototype);
    }
    return issue;
  }
}
