/*
 * Stores one project with three issues once per class and checks what a later change records.
 * start() writes the fixtures while the rule engine ignores this thread and duplicate processing
 * is off, so the program's rules do not react to them. change() then runs each test's edit in its
 * own transaction, signed in as editor, and that sign-in is what gives the recorded events their
 * author. Each test reads its results back in a transient session that is always aborted, so
 * nothing read or reverted there is saved. Each test edits different issues.
 */
package jetbrains.charisma.event;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.security.RoleImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.eventRest.EventsRestUtils;
import jetbrains.charisma.persistent.RawIssues;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.charisma.persistent.IssueLinkTypeAux;
import jetbrains.charisma.rest.IssueChanges;
import jetbrains.charisma.standalone.ProgramServer;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.businessRules.runtime.RuleEngine;
import jetbrains.mps.webr.userManagement.runtime.PrincipalManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.links.persistent.IssueLinkPrototypeImpl;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The history the program records when an issue changes: an event per changed field or
 * link, with the author and the old value, and the change list the REST API reads. Issues are
 * stored as an import stores them; "editor" is an imported (banned) user signed in for the
 * changes, which are saved.
 */
public class IssueHistoryTest {
  @BeforeClass
  public static void start() throws Exception {
    // Starts the server and its beans; every ServiceLocator lookup below depends on this running
    // first.
    ProgramServer.startWithBeans();
    ((RuleEngine) ServiceLocator.getBean("ruleEngine")).addIgnoreThread();
    // Kept off while the fixtures are stored and switched back on at the end of start().
    IssueImpl.setDuplicatesProcessingEnabled(false);
    // One transaction stores everything: link types, both users, the editor's role, and the
    // project with its issues.
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((IssueLinkTypeAux) ServiceLocator.getBean("issueLinkTypeAux")).createIssueLinkTypeIfNotExists();
        Entity reporter = UserImpl.constructor("reporter", true);
        Entity editor = UserImpl.constructor("editor", true);
        // Gives the editor a role with READ_ISSUE through a UserRole entity; the change-list test
        // reads issue 2 as editor and needs that permission.
        Entity role = DnqUtils.getCurrentTransientSession().newEntity("Role");
        DirectedAssociationSemantics.createToMany(role, "permissions", RoleImpl.toDeprecated(Permission.READ_ISSUE));
        Entity userRole = DnqUtils.getCurrentTransientSession().newEntity("UserRole");
        DirectedAssociationSemantics.setToOne(userRole, "role", role);
        AggregationAssociationSemantics.setManyToOne(editor, "userRoles", "user", userRole);
        Entity project = DnqUtils.getCurrentTransientSession().newEntity("Project");
        PrimitiveAssociationSemantics.set(project, "name", "History", String.class);
        PrimitiveAssociationSemantics.set(project, "shortName", "HI", String.class);
        // the project's fields come with its flush
        DnqUtils.getCurrentTransientSession().flush();
        // The issues get numbers 1 to 3 in the one project, and issue(n) finds them by that
        // number.
        for (long i = 1; i <= 3; i++) {
          Entity issue = RawIssues.issue(project, i, "Old " + i, reporter);
          // Both timestamps start at 1000 so the first test can show that saving a change moves
          // updated past it.
          PrimitiveAssociationSemantics.set(issue, "created", 1000L, Long.class);
          PrimitiveAssociationSemantics.set(issue, "updated", 1000L, Long.class);
        }
      }
    });
    ((RuleEngine) ServiceLocator.getBean("ruleEngine")).removeIgnoreThread();
    IssueImpl.setDuplicatesProcessingEnabled(true);
  }

  /**
   * Returns the first issue whose numberInProject equals the number; every issue here is in one
   * project, so the number picks one issue. Callers always run it inside a transaction or session.
   */
  private static Entity issue(long number) {
    return QueryOperations.getFirst(QueryOperations.query(null, "Issue", new PropertyEqual("numberInProject", number)));
  }

  /**
   * Saves the change as the editor.
   */
  private static void change(final _FunctionTypes._void_P0_E0 change) {
    // The editor is looked up in a transaction of its own and made the server principal before the
    // change's transaction starts, so the change is made, and its events are authored, as editor.
    PrincipalManager principals = (PrincipalManager) ServiceLocator.getBean("principalManager");
    principals.setTemporaryServerPrincipal(_Txn.eval(new _FunctionTypes._return_P0_E0<Entity>() {
      public Entity invoke() {
        return UserImpl.findUser("editor");
      }
    }));
    // The finally clears the principal even if the change throws, so later code does not run as
    // editor.
    try {
      _Txn.run(change);
    } finally {
      principals.unsetTemporaryServerPrincipal();
    }
  }

  /**
   * Copies the events into a list so the test can count them and take the first one.
   */
  private static List<Entity> list(Iterable<Entity> entities) {
    List<Entity> result = new ArrayList<Entity>();
    for (Entity entity : entities) {
      result.add(entity);
    }
    return result;
  }

  /**
   * A changed field makes one event with its author and old value, from which the issue's earlier
   * state is rebuilt; saving the change stamps the issue as updated by its author.
   */
  @Test
  public void changedFieldIsRecordedWithAuthorAndOldValue() {
    change(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        PrimitiveAssociationSemantics.set(issue(1), "summary", "New 1", String.class);
      }
    });
    // A transient session opened for reading and always aborted, so the revert below is never
    // saved.
    TransientStoreSession session = DnqUtils.beginTransientSession("history");
    try {
      Entity issue = issue(1);
      Entity editor = UserImpl.findUser("editor");
      // Only the summary changed, so exactly one modification event is expected.
      List<Entity> events = list(EventMethods.getModificationEvents(issue));
      Assert.assertEquals(1, events.size());
      Entity event = events.get(0);
      // The event's persistent class instance works out the old value: given the current summary,
      // it returns the summary from before the change.
      PersistentEventImpl events_ = (PersistentEventImpl) DnqUtils.getPersistentClassInstance(event, "PersistentEvent");
      Assert.assertEquals("summary", PrimitiveAssociationSemantics.get(event, "memberName", String.class, null));
      Assert.assertEquals(editor, AssociationSemantics.getToOne(event, "author"));
      Assert.assertEquals("Old 1", events_.getOldPropertyValue("New 1", event));
      Assert.assertEquals("New 1", EventMethods.getNewPropertyValue(event));
      Assert.assertEquals(editor, AssociationSemantics.getToOne(issue, "updatedBy"));
      // The stored updated value was 1000 from start(), so any stamp from the save is larger.
      Assert.assertTrue(PrimitiveAssociationSemantics.get(issue, "updated", Long.class, null) > 1000L);

      // Rebuilds the issue as it was before the event, bringing back the summary "Old 1"; the
      // abort in finally discards it.
      EventMethods.revertToStateBefore(issue, event);
      Assert.assertEquals("Old 1", PrimitiveAssociationSemantics.get(issue, "summary", String.class, null));
    } finally {
      TransientStoreUtil.abort(session);
    }
  }

  /**
   * A new link shows in the issue's change list (the REST changes of the issue, read by a user who
   * may read the issue) as a change by its author; changes by one author in a short time make one
   * entry.
   */
  @Test
  public void linkShowsInTheChangeList() {
    // As editor, links issues 3 and 2 with the Depend type, found by its name.
    change(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Entity depend = IssueLinkPrototypeImpl.find("Depend");
        ((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(depend, "IssueLinkPrototype")).link(issue(3), issue(2), depend);
      }
    });
    // a second change by the same author soon after joins the same entry
    change(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Entity relates = IssueLinkPrototypeImpl.find("Relates");
        ((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(relates, "IssueLinkPrototype")).link(issue(2), issue(3), relates);
      }
    });
    // The principal is set inside the reading session because IssueChanges reads as a user; editor
    // may read issues through the role from start().
    PrincipalManager principals = (PrincipalManager) ServiceLocator.getBean("principalManager");
    TransientStoreSession session = DnqUtils.beginTransientSession("history");
    try {
      principals.setTemporaryServerPrincipal(UserImpl.findUser("editor"));
      // Both links came from one author shortly one after the other, so issue 2 shows a single
      // change.
      IssueChanges changes = new IssueChanges(issue(2));
      Assert.assertEquals(1, changes.getChange().size());
      StringWriter xml = new StringWriter();
      try {
        JAXBContext.newInstance(IssueChanges.class).createMarshaller().marshal(changes, xml);
      } catch (JAXBException e) {
        throw new RuntimeException(e);
      }
      // Cuts the XML from the first change element, so the startsWith check below tests that
      // change's first field, the updater name.
      String change = xml.toString().substring(xml.toString().indexOf("<change>"));
      Assert.assertTrue(change, change.startsWith("<change><field xsi:type=\"SingleField\" name=\"updaterName\""));
      Assert.assertTrue(change, change.contains("<value>editor</value>"));
      Assert.assertTrue(change, change.contains("name=\"links\""));
      // Issue 2 shows both links to HI-3, each with its type and role. The Relates value closes
      // the change element, so it is that change's last field.
      Assert.assertTrue(change, change.contains("<newValue type=\"Depend\" role=\"depends on\">HI-3</newValue></field>"));
      Assert.assertTrue(change, change.contains("<newValue type=\"Relates\" role=\"relates to\">HI-3</newValue></field></change>"));
    } finally {
      principals.unsetTemporaryServerPrincipal();
      TransientStoreUtil.abort(session);
    }
  }

  /**
   * The compact event feed reads a link change, which has no old or new field value.
   */
  @Test
  public void linkChangeReadsAsCompactEvent() throws Exception {
    // Issues 4 and 5 are stored raw in the HI project in a store call of their own, before editor
    // links them.
    RawIssues.store(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        for (long i = 4; i <= 5; i++) {
          RawIssues.issue(ProjectImpl.findProject("HI"), i, "Old " + i, UserImpl.findUser("reporter"));
        }
      }
    });
    change(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Entity relates = IssueLinkPrototypeImpl.find("Relates");
        ((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(relates, "IssueLinkPrototype")).link(issue(4), issue(5), relates);
      }
    });
    TransientStoreSession session = DnqUtils.beginTransientSession("history");
    try {
      StringWriter xml = new StringWriter();
      // Reads the compact feed (last argument true) and marshals each event with a JAXB context
      // built for its runtime class, so whichever event class the feed returns can be written.
      for (jetbrains.charisma.eventRest.Event event : EventsRestUtils.findEvents(null, null, true)) {
        JAXBContext.newInstance(event.getClass()).createMarshaller().marshal(event, xml);
      }
      // The link change of issue 4 must appear with its id even though it has no field values.
      Assert.assertTrue(xml.toString(), xml.toString().contains("issueId=\"HI-4\""));
    } finally {
      TransientStoreUtil.abort(session);
    }
  }
}
