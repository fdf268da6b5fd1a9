/*
 * Integration tests that drive the networked help desk REST endpoints over HTTP against a server
 * started once for the class, and that also call the persistence classes directly. start() builds
 * project ZD, whose State and Priority fields are bound to bundles of its own, and an accepted
 * agreement "shared" with access key "key". It then makes every field of that project optional.
 * Requests go through send(), which always adds the protocol version header and adds an optional
 * "uuid:key" token. read() takes the body from the success or the error stream, and waitFor()
 * polls the local help desk for documents the program pushes to it asynchronously. Tests that only
 * check mapping work in a session they abort, so the store stays as start() left it for the other
 * tests.
 */
package jetbrains.youtrack.integration.zendesk.rest;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Scanner;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import jetbrains.charisma.customfields.complex.common.FieldBundleImpl;
import jetbrains.charisma.customfields.complex.enumeration.SingleEnumFieldType;
import jetbrains.charisma.customfields.complex.state.SingleStateFieldType;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueCommentImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.charisma.persistent.RawIssues;
import jetbrains.charisma.standalone.ProgramServer;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.businessRules.runtime.RuleEngine;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.integration.zendesk.persistence.AgreementImpl;
import jetbrains.youtrack.integration.zendesk.persistence.AgreementStatusImpl;
import jetbrains.youtrack.integration.zendesk.persistence.FieldMappingService;
import jetbrains.youtrack.integration.zendesk.persistence.TicketSharingInfoImpl;
import jetbrains.youtrack.integration.zendesk.persistence.UserSharingInfoImpl;

import standins.HelpDeskStandIn;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The networked help desk endpoints (/rest/networkedhelpdesk) a help desk calls, behind the
 * start-up licence check. An accepted agreement with a project is stored as the settings page
 * would leave it (its acceptance is not pushed to the help desk, which is not reachable); the
 * ticket's requester becomes an imported (banned) user, which needs no licence seat.
 */
public class NetworkedHelpDeskTest {
  /**
   * Runs once before all tests, so every test shares this server and the project and agreement it
   * commits.
   */
  @BeforeClass
  public static void start() throws Exception {
    ProgramServer.startWithBeans();
    // Duplicate processing is switched off before any issue-related entity is made on this thread,
    // and switched off again at the end because the field changes re-enable it.
    IssueImpl.setDuplicatesProcessingEnabled(false);
    ((RuleEngine) ServiceLocator.getBean("ruleEngine")).addIgnoreThread();
    // Everything is committed in one transaction, so the second transaction below can find the
    // project by its short name "ZD".
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Entity project = DnqUtils.getCurrentTransientSession().newEntity("Project");
        PrimitiveAssociationSemantics.set(project, "name", "Desk", String.class);
        PrimitiveAssociationSemantics.set(project, "shortName", "ZD", String.class);
        // Attaches the State prototype to the new project and returns the project's own field,
        // which the agreement later names as its status field.
        Entity statusField = stateType().getProjectCustomField(project, stateType().getPrototype("State"));
        // A fresh bundle holding the single state "open", so the project's field does not share
        // the prototype's values.
        Entity states = stateType().createBundle("Desk states");
        DirectedAssociationSemantics.setToOne(statusField, "bundle", states);
        Entity open = ((FieldBundleImpl) DnqUtils.getPersistentClassInstance(states, "FieldBundle")).createElement("open", states);
        // the field's default state comes from the prototype's bundle, which the project's does not hold
        DirectedAssociationSemantics.clearToMany(statusField, "defaultValues");
        // After the clear, "open" is the field's only default value.
        DirectedAssociationSemantics.createToMany(statusField, "defaultValues", open);
        // Priority gets the same treatment with a bundle holding only "Normal"; the mapping test
        // later adds "Critical" to this bundle.
        Entity priorities = enumType().createBundle("Desk priorities");
        Entity priorityField = enumType().getProjectCustomField(project, enumType().getPrototype("Priority"));
        DirectedAssociationSemantics.setToOne(priorityField, "bundle", priorities);
        Entity normal = ((FieldBundleImpl) DnqUtils.getPersistentClassInstance(priorities, "FieldBundle")).createElement("Normal", priorities);
        DirectedAssociationSemantics.clearToMany(priorityField, "defaultValues");
        DirectedAssociationSemantics.createToMany(priorityField, "defaultValues", normal);
        // The agreement's uuid is "shared" and its access key is "key"; the tests join the two as
        // the token "shared:key", the same uuid:key form as "a1:k1" and "a5:k5" below.
        Entity agreement = AgreementImpl.constructor("shared");
        PrimitiveAssociationSemantics.set(agreement, "accessKey", "key", String.class);
        PrimitiveAssociationSemantics.set(agreement, "name", "Help desk", String.class);
        PrimitiveAssociationSemantics.set(agreement, "senderUrl", "http://desk.invalid", String.class);
        PrimitiveAssociationSemantics.set(agreement, "receiverUrl", "http://desk.invalid/sharing", String.class);
        // Public comments and custom field sync are on and tag sync is off.
        PrimitiveAssociationSemantics.set(agreement, "allowsPublicComments", true, Boolean.class);
        PrimitiveAssociationSemantics.set(agreement, "syncCustomFields", true, Boolean.class);
        PrimitiveAssociationSemantics.set(agreement, "syncTags", false, Boolean.class);
        // The status is written directly as ACCEPTED instead of going through the agreement
        // endpoint.
        DirectedAssociationSemantics.setToOne(agreement, "status", AgreementStatusImpl.ACCEPTED.get());
        DirectedAssociationSemantics.setToOne(agreement, "project", project);
        // The GET test reads the ticket's status through this field, so it must be the project's
        // State field made above.
        DirectedAssociationSemantics.setToOne(agreement, "statusField", statusField);
      }
    });
    // A separate transaction is needed because the project's fields only exist once the first
    // transaction has committed.
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // the fields the project was given stay optional, as its raw issues have no values
        for (Entity field : QueryOperations.query(null, "ProjectCustomField", new LinkEqual("project", ProjectImpl.findProject("ZD")))) {
          // Every field of project ZD is covered, including the State and Priority fields set up
          // above.
          PrimitiveAssociationSemantics.set(field, "canBeEmpty", true, Boolean.class);
        }
      }
    });
    // changing the fields' defaults turned duplicate processing back on for this thread
    IssueImpl.setDuplicatesProcessingEnabled(false);
    ((RuleEngine) ServiceLocator.getBean("ruleEngine")).removeIgnoreThread();
  }

  /**
   * The bean is looked up on every call rather than cached in a field.
   */
  private static SingleStateFieldType stateType() {
    return (SingleStateFieldType) ServiceLocator.getBean("stateFieldType");
  }

  /**
   * Uses the same per-call lookup as stateType(), here for the single-value enum type that the
   * Priority field uses.
   */
  private static SingleEnumFieldType enumType() {
    return (SingleEnumFieldType) ServiceLocator.getBean("singleEnumFieldType");
  }

  /**
   * A shared ticket would become an issue of the agreement's project; the licence refuses the new
   * issue and nothing of the ticket is kept. Before that, a ticket under another path than its
   * uuid is unprocessable and one under an unknown agreement forbidden.
   */
  @Test
  public void aSharedTicketStopsAtTheLicence() throws Exception {
    // The uuid "t1" matches the path used in the first POST, and the requester "r1" is unknown, so
    // the request gets as far as creating the issue.
    String ticket = "{\"uuid\":\"t1\",\"subject\":\"Printer on fire\",\"requested_at\":\"2012-02-09 10:05:31 +0000\",\"status\":\"open\","
        + "\"requester\":{\"uuid\":\"r1\",\"name\":\"Jane Doe\"}}";
    // A valid token and a matching uuid, so the only refusal left is the licence one, reported as
    // a 400 with that text in the body.
    HttpURLConnection post = send("POST", "/rest/networkedhelpdesk/tickets/t1", ticket, "shared:key");
    Assert.assertEquals(400, post.getResponseCode());
    Assert.assertTrue(read(post).contains("license restrictions"));
    // The same body posted under "t2" is refused with 422 because the path id differs from the
    // ticket's uuid.
    Assert.assertEquals(422, send("POST", "/rest/networkedhelpdesk/tickets/t2", ticket, "shared:key").getResponseCode());
    // The token's agreement part "nobody" names no agreement, so the result is 403 rather than
    // 401.
    Assert.assertEquals(403, send("POST", "/rest/networkedhelpdesk/tickets/t1", ticket, "nobody:key").getResponseCode());
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // A failed POST must leave no TicketSharingInfo behind, so a retried share would not find
        // a stale record.
        Assert.assertTrue(QueryOperations.isEmpty(QueryOperations.query(null, "TicketSharingInfo", new PropertyEqual("uuid", "t1"))));
      }
    });
  }

  /**
   * The ticket's fields as the ticket resource maps them onto its issue (an issue of the store, as
   * the licence refuses new ones): the help desk user becomes an imported user under the name
   * (spaces to underscores) and is found again by uuid or full name, the request time becomes the
   * creation time, the status and a custom field take the values of those names (a missing one
   * added to the field's bundle), a field the project lacks is skipped, and the ids of processed
   * comments accumulate.
   */
  @Test
  public void ticketFieldsAreMappedOntoTheIssue() {
    // All entities created here live in this session, which the finally block aborts, so the
    // shared store is untouched.
    TransientStoreSession session = DnqUtils.beginTransientSession("ticket");
    try {
      Entity agreement = QueryOperations.getFirst(QueryOperations.query(null, "Agreement", new PropertyEqual("uuid", "shared")));
      AgreementImpl agreements = (AgreementImpl) DnqUtils.getPersistentClassInstance(agreement, "Agreement");
      // A name with a space becomes a login with the space turned into an underscore; the full
      // name is kept as given.
      Entity requester = agreements.getYTUser("r1", "Jane Doe", agreement);
      Assert.assertEquals("Jane_Doe", PrimitiveAssociationSemantics.get(requester, "login", String.class, null));
      Assert.assertEquals("Jane Doe", PrimitiveAssociationSemantics.get(requester, "fullName", String.class, null));
      // The same uuid with a different name returns the same user, so the lookup by uuid comes
      // before any use of the name.
      Assert.assertEquals(requester, agreements.getYTUser("r1", "Renamed", agreement));
      // A new uuid with an already known full name also returns the existing user instead of
      // creating a second one.
      Assert.assertEquals(requester, agreements.getYTUser("r2", "Jane Doe", agreement));

      // Only the project is set on the issue, which is enough for the mapping calls below because
      // the session is never committed.
      Entity issue = session.newEntity("Issue");
      DirectedAssociationSemantics.setToOne(issue, "project", ProjectImpl.findProject("ZD"));
      Entity info = TicketSharingInfoImpl.constructor("t9", agreement);
      TicketSharingInfoImpl infos = (TicketSharingInfoImpl) DnqUtils.getPersistentClassInstance(info, "TicketSharingInfo");
      infos.setIssue(issue, info);
      // The request time string is parsed, with its offset, into the issue's "created" property as
      // milliseconds since the epoch.
      FieldMappingService.setRequestedAt(issue, "2012-02-09 10:05:31 +0000");
      Assert.assertEquals(Long.valueOf(1328781931000L), PrimitiveAssociationSemantics.get(issue, "created", Long.class, null));
      infos.setTicketStatus("open", info);
      Assert.assertEquals("open", infos.getTicketStatus(info));
      // A second status replaces the first rather than being added to it.
      infos.setTicketStatus("solved", info);
      Assert.assertEquals("solved", infos.getTicketStatus(info));
      // "Critical" is not in the project's Priority bundle, which only holds "Normal", so it is
      // added there before being set.
      FieldMappingService.setCustomFieldIfPossible(issue, "Priority", "Critical");
      // A field name the project lacks is skipped without an exception, and the assertion below
      // shows Priority is unaffected.
      FieldMappingService.setCustomFieldIfPossible(issue, "No such field", "Critical");
      Assert.assertEquals("Critical", PrimitiveAssociationSemantics.get(enumType().getValue(issue, enumType().getPrototype("Priority")), "name", String.class, null));

      infos.addProcessedComments(Arrays.asList("c1"), info);
      // The lists are merged as a set: "c1" then "c1","c2" gives {"c1","c2"}, with the repeated id
      // kept once.
      infos.addProcessedComments(Arrays.asList("c1", "c2"), info);
      Assert.assertEquals(new HashSet<String>(Arrays.asList("c1", "c2")), infos.getProcessedComments(info));
    } finally {
      // The session is aborted even if an assertion fails, so nothing made here leaks into other
      // tests.
      TransientStoreUtil.abort(session);
    }
  }

  /**
   * A help desk user already shared under one agreement gets a record of its own under another.
   */
  @Test
  public void aUserIsSharedPerAgreement() {
    // The session is aborted in the finally block, like the one in the mapping test.
    TransientStoreSession session = DnqUtils.beginTransientSession("sharing");
    try {
      Entity shared = QueryOperations.getFirst(QueryOperations.query(null, "Agreement", new PropertyEqual("uuid", "shared")));
      // Creates the user and its sharing record under the "shared" agreement.
      Entity user = ((AgreementImpl) DnqUtils.getPersistentClassInstance(shared, "Agreement")).getYTUser("r8", "Sam Roe", shared);
      // A second agreement, uncommitted and with only its sender address set, for the same user to
      // be shared under.
      Entity other = AgreementImpl.constructor("other");
      PrimitiveAssociationSemantics.set(other, "senderUrl", "http://other.invalid", String.class);
      // getOrCreate returns a record pointing at the second agreement, not the user's existing one
      // under "shared".
      Assert.assertEquals(other, AssociationSemantics.getToOne(UserSharingInfoImpl.getOrCreate(user, other), "agreement"));
    } finally {
      TransientStoreUtil.abort(session);
    }
  }

  /**
   * A shared ticket is read back (GET) from its issue: the summary as subject, the creation time
   * as request time, the status from the agreement's status field, the reporter as requester under
   * the full name, the issue's comments as the ticket's.
   */
  @Test
  public void aSharedIssueIsReadBackAsTheTicket() throws Exception {
    // RawIssues.store commits the issue raw, since the licence refuses new issues made the normal
    // way.
    RawIssues.store(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Entity agreement = QueryOperations.getFirst(QueryOperations.query(null, "Agreement", new PropertyEqual("uuid", "shared")));
        // The reporter is made through the agreement, so it gets the help desk uuid "r5" that the
        // GET must return as the requester.
        Entity reporter = ((AgreementImpl) DnqUtils.getPersistentClassInstance(agreement, "Agreement")).getYTUser("r5", "Joe Bloggs", agreement);
        // Issue number 1 in project ZD, with the summary that becomes the ticket's subject.
        Entity issue = RawIssues.issue(ProjectImpl.findProject("ZD"), 1, "Screen is blank", reporter);
        FieldMappingService.setRequestedAt(issue, "2012-02-09 10:05:31 +0000");
        Entity info = TicketSharingInfoImpl.constructor("t5", agreement);
        TicketSharingInfoImpl infos = (TicketSharingInfoImpl) DnqUtils.getPersistentClassInstance(info, "TicketSharingInfo");
        infos.setIssue(issue, info);
        // The status is stored through the agreement's status field, and the GET must report
        // "pending".
        infos.setTicketStatus("pending", info);
        // The comment is built by hand with author, text and a parsed time, then attached through
        // both sides of the issue-comment aggregation.
        Entity comment = DnqUtils.getCurrentTransientSession().newEntity("IssueComment");
        DirectedAssociationSemantics.setToOne(comment, "author", reporter);
        PrimitiveAssociationSemantics.setBlob(comment, "text", "Still blank");
        PrimitiveAssociationSemantics.set(comment, "created", FieldMappingService.parseDate("2012-02-09 11:00:00 +0000"));
        com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics.createOneToMany(issue, "comments", "issue", comment);
      }
    });
    // No body and the agreement's own token.
    HttpURLConnection get = send("GET", "/rest/networkedhelpdesk/tickets/t5", null, "shared:key");
    String json = read(get);
    // The body is the failure message, so a wrong status code shows what the server answered.
    Assert.assertEquals(json, 200, get.getResponseCode());
    // Fragments are matched instead of the whole document, so field order and extra fields in the
    // JSON do not matter.
    for (String part : new String[]{"\"uuid\":\"t5\"", "\"subject\":\"Screen is blank\"", "\"requested_at\":\"2012-02-09 10:05:31 +0000\"", "\"status\":\"pending\"",
        "\"requester\":{\"uuid\":\"r5\",\"name\":\"Joe Bloggs\"", "\"body\":\"Still blank\"", "\"authored_at\":\"2012-02-09 11:00:00 +0000\""}) {
      Assert.assertTrue(json, json.contains(part));
    }
  }

  /**
   * An agreement is proposed (POST) with all of uuid, name, key, both addresses and a known status,
   * once; a change (PUT) may not move it or accept it without a project.
   */
  @Test
  public void agreementsAreProposedOnceAndChangedByTheRules() throws Exception {
    // Carries every field a proposal needs, with the known status "pending".
    String proposal = "{\"uuid\":\"a1\",\"name\":\"Desk\",\"access_key\":\"k1\",\"receiver_url\":\"http://desk.invalid/r\",\"sender_url\":\"http://desk.invalid/s\",\"status\":\"pending\"}";
    // The proposal carries no token; the agreement and its key do not exist until this call.
    HttpURLConnection post = send("POST", "/rest/networkedhelpdesk/agreements/a1", proposal, null);
    Assert.assertEquals(201, post.getResponseCode());
    // The Location header must be the agreement's own path.
    Assert.assertEquals("/rest/networkedhelpdesk/agreements/a1", post.getHeaderField("Location"));
    // The same uuid proposed twice is refused, so a proposal succeeds only once.
    Assert.assertEquals(422, send("POST", "/rest/networkedhelpdesk/agreements/a1", proposal, null).getResponseCode());
    // The path "a2" does not match the body's uuid "a1".
    Assert.assertEquals(422, send("POST", "/rest/networkedhelpdesk/agreements/a2", proposal, null).getResponseCode());
    // Uuid and path now agree, but an empty access key makes the proposal invalid.
    Assert.assertEquals(422, send("POST", "/rest/networkedhelpdesk/agreements/a2", proposal.replace("a1", "a2").replace("\"k1\"", "\"\""), null).getResponseCode());
    // "signed" is not a known status.
    Assert.assertEquals(422, send("POST", "/rest/networkedhelpdesk/agreements/a2", proposal.replace("a1", "a2").replace("pending", "signed"), null).getResponseCode());

    // Changing the sender address of an existing agreement is refused.
    Assert.assertEquals(422, send("PUT", "/rest/networkedhelpdesk/agreements/a1", "{\"uuid\":\"a1\",\"sender_url\":\"http://other.invalid\"}", "a1:k1").getResponseCode());
    // An unknown status is refused on a change too.
    Assert.assertEquals(422, send("PUT", "/rest/networkedhelpdesk/agreements/a1", "{\"uuid\":\"a1\",\"status\":\"signed\"}", "a1:k1").getResponseCode());
    // "accepted" is a known status, but agreement a1 has no project, so this gets a 400 with a
    // message instead of a 422.
    HttpURLConnection accept = send("PUT", "/rest/networkedhelpdesk/agreements/a1", "{\"uuid\":\"a1\",\"status\":\"accepted\"}", "a1:k1");
    Assert.assertEquals(400, accept.getResponseCode());
    Assert.assertTrue(read(accept).contains("Project should be set for accepted agreement"));
    // A plain rename is allowed with the agreement's token.
    Assert.assertEquals(200, send("PUT", "/rest/networkedhelpdesk/agreements/a1", "{\"uuid\":\"a1\",\"name\":\"Renamed\"}", "a1:k1").getResponseCode());
    HttpURLConnection get = send("GET", "/rest/networkedhelpdesk/agreements/a1", null, "a1:k1");
    Assert.assertEquals(200, get.getResponseCode());
    String json = read(get);
    // The name changed but the status is still "pending", which shows the refused PUTs left
    // nothing behind.
    Assert.assertTrue(json, json.contains("\"name\":\"Renamed\"") && json.contains("\"status\":\"pending\""));
  }

  /**
   * Every help desk call names the sharing protocol's version (else 412) and is answered with it;
   * an agreement is read or changed only with its token (none: 401, a wrong one: 403).
   */
  @Test
  public void theProtocolVersionAndTheTokenAreRequired() throws Exception {
    // ProgramServer.get is called directly instead of send(), so the version header is missing
    // while the token is present.
    HttpURLConnection versionless = ProgramServer.get("/rest/networkedhelpdesk/agreements/shared");
    versionless.setRequestProperty("X-Ticket-Sharing-Token", "shared:key");
    Assert.assertEquals(412, versionless.getResponseCode());
    HttpURLConnection get = send("GET", "/rest/networkedhelpdesk/agreements/shared", null, "shared:key");
    Assert.assertEquals(200, get.getResponseCode());
    // The reply repeats the protocol version the request named.
    Assert.assertEquals("1", get.getHeaderField("X-Ticket-Sharing-Version"));
    // A missing token gives 401, and a token with a wrong key for a known agreement gives 403.
    Assert.assertEquals(401, send("GET", "/rest/networkedhelpdesk/agreements/shared", null, null).getResponseCode());
    Assert.assertEquals(403, send("GET", "/rest/networkedhelpdesk/agreements/shared", null, "shared:wrong").getResponseCode());
  }

  /**
   * A call without a token is answered with the sharing protocol's challenge.
   */
  @Test
  public void aCallWithoutTheTokenIsChallenged() throws Exception {
    HttpURLConnection get = send("GET", "/rest/networkedhelpdesk/agreements/shared", null, null);
    Assert.assertEquals(401, get.getResponseCode());
    // The 401 carries the protocol's scheme name in WWW-Authenticate.
    Assert.assertEquals("X-Ticket-Sharing", get.getHeaderField("WWW-Authenticate"));
  }

  /**
   * The handshake and comments both ways with a help desk stand-in on loopback: the help desk
   * proposes an agreement naming its address; once it is accepted for a project (as the settings
   * screen's accept does) the program tells the help desk, with the agreement's token and the
   * protocol version. A comment the help desk adds to its shared ticket lands on the ticket's issue
   * (stored raw, as the licence refuses new issues), and a comment made in the program on that
   * issue is sent back with the ticket.
   */
  @Test
  public void theHandshakeAndCommentsTravelBothWays() throws Exception {
    // The local help desk knows agreement a5 with key k5, so it accepts the program's calls that
    // carry "a5:k5".
    HelpDeskStandIn desk = new HelpDeskStandIn();
    desk.addAgreement("a5", "k5");
    // Port 0 lets the system pick a free port; getUrl() then gives the address actually bound.
    desk.start(0);
    try {
      // Both addresses point at the local help desk, so the program's acceptance and ticket pushes
      // reach it.
      String proposal = "{\"uuid\":\"a5\",\"name\":\"Desk 5\",\"access_key\":\"k5\",\"receiver_url\":\"" + desk.getUrl() + "\",\"sender_url\":\"" + desk.getUrl() + "\",\"status\":\"pending\"}";
      Assert.assertEquals(201, send("POST", "/rest/networkedhelpdesk/agreements/a5", proposal, null).getResponseCode());
      // Sets the project, status field and ACCEPTED status in one committed transaction, as the
      // settings screen does; the push to the help desk follows from that commit.
      _Txn.run(new _FunctionTypes._void_P0_E0() {
        public void invoke() {
          Entity agreement = QueryOperations.getFirst(QueryOperations.query(null, "Agreement", new PropertyEqual("uuid", "a5")));
          DirectedAssociationSemantics.setToOne(agreement, "project", ProjectImpl.findProject("ZD"));
          DirectedAssociationSemantics.setToOne(agreement, "statusField", stateType().getProjectCustomField(ProjectImpl.findProject("ZD"), stateType().getPrototype("State")));
          DirectedAssociationSemantics.setToOne(agreement, "status", AgreementStatusImpl.ACCEPTED.get());
        }
      });
      // The push is asynchronous, so the test polls for it; on failure the message shows whatever
      // document the help desk last held.
      Assert.assertTrue(String.valueOf(desk.getDocument("/agreements/a5")), waitFor(desk, "/agreements/a5", "\"status\":\"accepted\""));

      ((RuleEngine) ServiceLocator.getBean("ruleEngine")).addIgnoreThread();
      _Txn.run(new _FunctionTypes._void_P0_E0() {
        public void invoke() {
          Entity agreement = QueryOperations.getFirst(QueryOperations.query(null, "Agreement", new PropertyEqual("uuid", "a5")));
          // The issue's summary, number, votes and reporter are set directly, since the licence
          // refuses new issues made the normal way.
          Entity issue = DnqUtils.getCurrentTransientSession().newEntity("Issue");
          DirectedAssociationSemantics.setToOne(issue, "project", ProjectImpl.findProject("ZD"));
          PrimitiveAssociationSemantics.set(issue, "summary", "Printer jammed", String.class);
          PrimitiveAssociationSemantics.set(issue, "numberInProject", 7L, Long.class);
          PrimitiveAssociationSemantics.set(issue, "votes", 0, Integer.class);
          DirectedAssociationSemantics.setToOne(issue, "reporter", UserImpl.findUser("root"));
          FieldMappingService.setRequestedAt(issue, "2012-02-09 10:05:31 +0000");
          // Ticket "t7" is bound to agreement a5, so the help desk's PUT below finds this issue.
          Entity info = TicketSharingInfoImpl.constructor("t7", agreement);
          ((TicketSharingInfoImpl) DnqUtils.getPersistentClassInstance(info, "TicketSharingInfo")).setIssue(issue, info);
        }
      });
      ((RuleEngine) ServiceLocator.getBean("ruleEngine")).removeIgnoreThread();
      // The help desk's update adds one public comment, "c1", by a help desk user the program has
      // not seen yet.
      String update = "{\"uuid\":\"t7\",\"current_actor\":{\"uuid\":\"r7\",\"name\":\"Desk Agent\"},\"comments\":[{\"uuid\":\"c1\",\"body\":\"Any news?\","
          + "\"authored_at\":\"2012-02-09 11:00:00 +0000\",\"public\":true,\"author\":{\"uuid\":\"r7\",\"name\":\"Desk Agent\"}}]}";
      HttpURLConnection put = send("PUT", "/rest/networkedhelpdesk/tickets/t7", update, "a5:k5");
      // The body is the failure message, so a refusal shows why.
      Assert.assertEquals(read(put), 200, put.getResponseCode());
      // A one-element array carries the issue out of the anonymous class into the next
      // transaction.
      final Entity[] issue = new Entity[1];
      _Txn.run(new _FunctionTypes._void_P0_E0() {
        public void invoke() {
          Entity info = QueryOperations.getFirst(QueryOperations.query(null, "TicketSharingInfo", new PropertyEqual("uuid", "t7")));
          issue[0] = ((TicketSharingInfoImpl) DnqUtils.getPersistentClassInstance(info, "TicketSharingInfo")).getIssue(info);
          // The issue had no comments before, so the first one must be the one the help desk sent.
          Entity comment = QueryOperations.getFirst(AssociationSemantics.getToMany(issue[0], "comments"));
          Assert.assertEquals("Any news?", PrimitiveAssociationSemantics.getBlobAsString(comment, "text"));
        }
      });

      _Txn.run(new _FunctionTypes._void_P0_E0() {
        public void invoke() {
          // A comment made in the program on the shared issue; once committed, the program sends
          // the ticket back to the help desk.
          IssueCommentImpl.constructor("Replacement roller sent", UserImpl.findUser("root"), issue[0]);
        }
      });
      Assert.assertTrue(String.valueOf(desk.getDocument("/tickets/t7")), waitFor(desk, "/tickets/t7", "Replacement roller sent"));
    } finally {
      // Runs even when an assertion fails, so the help desk's port is released.
      desk.stop();
    }
  }

  /**
   * Checks the help desk's document at path about every 100 ms for up to 10 seconds (about 100
   * tries). It returns true as soon as the document contains part, and false at the deadline. A
   * null document, meaning nothing pushed yet, just keeps it waiting.
   */
  private static boolean waitFor(HelpDeskStandIn desk, String path, String part) throws InterruptedException {
    for (long deadline = System.currentTimeMillis() + 10000; System.currentTimeMillis() < deadline; Thread.sleep(100)) {
      String document = desk.getDocument(path);
      if (document != null && document.contains(part)) {
        return true;
      }
    }
    return false;
  }

  private static String read(HttpURLConnection connection) throws Exception {
    // HttpURLConnection's getInputStream throws for status codes of 400 and above, so those bodies
    // are read from the error stream, which may be null.
    java.io.InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
    // The "\A" delimiter and the dot-all pattern with horizon 0 read the whole body, newlines
    // included; an absent error stream reads as "".
    return in == null ? "" : new Scanner(in, "UTF-8").useDelimiter("\\A").findWithinHorizon("(?s).*", 0);
  }

  /**
   * Builds a request to path that always names protocol version 1 and asks for JSON. The token
   * header is added only when token is non-null, and the body only when json is non-null. The
   * request goes out when the caller first asks for the response code or a header.
   */
  private static HttpURLConnection send(String method, String path, String json, String token) throws Exception {
    HttpURLConnection connection = ProgramServer.get(path);
    connection.setRequestMethod(method);
    connection.setRequestProperty("X-Ticket-Sharing-Version", "1");
    connection.setRequestProperty("Accept", "application/json");
    if (token != null) {
      connection.setRequestProperty("X-Ticket-Sharing-Token", token);
    }
    if (json != null) {
      // setDoOutput must be set before getOutputStream, which otherwise fails.
      connection.setDoOutput(true);
      connection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
      OutputStream out = connection.getOutputStream();
      out.write(json.getBytes("UTF-8"));
      out.close();
    }
    return connection;
  }
}
