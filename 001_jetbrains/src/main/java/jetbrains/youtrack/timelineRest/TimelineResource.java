/*
 * Serves the /timeline endpoint, which returns issue events visible to the logged-in user, grouped
 * into clusters. get() picks an anchor timestamp and narrows events by an optional issue search
 * and by QueryTreeBuilder's permission tree. It then walks older events, newest first. A first
 * findClusters pass opens up to maxResults clusters. A second pass, over events older than the
 * last one collected, only extends clusters that are still open. The cluster list and the shared
 * complete flags carry state between the two passes, and each cluster is finally converted to an
 * EventCluster.
 */
package jetbrains.youtrack.timelineRest;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.sun.jersey.spi.container.ResourceFilters;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

import jetbrains.charisma.event.EventTypeImpl;
import jetbrains.charisma.event.PersistentEventImpl;
import jetbrains.charisma.event.SingleEvent;
import jetbrains.charisma.eventRest.EventsRestUtils;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.charisma.rest.IsLoggedInSecurityConstraint;
import jetbrains.charisma.smartui.parser.search.RequestBuilder;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityIterable;
import jetbrains.exodus.entitystore.StoreTransaction;
import jetbrains.exodus.query.NodeBase;
import jetbrains.exodus.query.PropertyRange;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.exodus.query.TreeKeepingEntityIterable;
import jetbrains.mps.internal.collections.runtime.ArrayUtils;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.backports.LinkedList;
import jetbrains.mps.webr.rpc.rest.runtime.TransactionalResourceFilter;
import jetbrains.mps.webr.rpc.rest.runtime.Resource;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.timeline.QueryTreeBuilder;

@Path("/timeline")
@Produces({"application/xml;charset=UTF-8", "application/json;charset=UTF-8"})
@ResourceFilters(value = {TransactionalResourceFilter.class})
public class TimelineResource implements Resource {
  public TimelineResource() {
  }

  @GET
  @Produces(value = {"application/json"})
  public List<EventCluster> get(@QueryParam(value = "query") String query, @QueryParam(value = "to") Long to, @QueryParam(value = "maxResults") Integer maxResults, @QueryParam(value = "compact") Boolean compact) {
    IsLoggedInSecurityConstraint.check();
    // A missing or non-positive maxResults returns an empty list before any store access.
    if (maxResults == null || maxResults <= 0) {
      return new ArrayList<EventCluster>();
    }
    StoreTransaction storeTransaction = DnqUtils.getCurrentTransientSession();
    long timestamp;
    // to is a PersistentEvent id, and the anchor is that event's timestamp; without it, or with
    // -1, the anchor is the timestamp of the last PersistentEvent in the full listing.
    if ((to != null && to != -1)) {
      EntityIterable eventIterable = storeTransaction.findIds("PersistentEvent", to, to);
      timestamp = (Long) PrimitiveAssociationSemantics.get(QueryOperations.getFirst(eventIterable), "timestamp", null);
    } else {
      EntityIterable allPersistentEvents = QueryOperations.queryGetAll("PersistentEvent");
      timestamp = (Long) PrimitiveAssociationSemantics.get(QueryOperations.getLast(allPersistentEvents), "timestamp", null);
    }
    // A null or whitespace-only query leaves eventsMatchingQuery null; otherwise only events
    // linked to matching issues are kept.
    EntityIterable eventsMatchingQuery = (isNotEmpty((query == null ? null : query.trim())) ? getMatchingQuery(query, storeTransaction) : null);
    QueryTreeBuilder queryBuilder = new QueryTreeBuilder().query(query).user(CurrentUserResidence.getResident()).showAdminEvents(false);
    NodeBase nb = queryBuilder.build();
    TreeKeepingEntityIterable persistentEvents = QueryOperations.query(eventsMatchingQuery, "PersistentEvent", nb);
    // Keeps events timestamped below the anchor and sorts them by timestamp descending, newest
    // first; findClusters depends on this order when it subtracts the new event's timestamp from
    // the cluster's last one.
    Iterable<Entity> eventsTail = QueryOperations.query(QueryOperations.query(persistentEvents, "PersistentEvent", new PropertyRange("timestamp", PrimitiveAssociationSemantics.negativeInfinity(Long.class), PrimitiveAssociationSemantics.previousLess(timestamp - 1, Long.class))), "PersistentEvent", new SortByProperty(null, "timestamp", false));
    final List<List<Entity>> eventClusters = ListSequence.fromList(new ArrayList<List<Entity>>());
    // Sized min(event count, maxResults): every cluster holds at least one event and the first
    // pass stops at maxResults clusters, so cluster indices stay within the array.
    final boolean[] complete = new boolean[countUpTo(eventsTail, maxResults)];
    findClusters(eventsTail, eventClusters, complete, maxResults, true);
    // Moves the anchor to the timestamp of the last event in the last cluster, or to 0 when no
    // cluster was formed.
    timestamp = (ListSequence.fromList(eventClusters).last() == null ? 0 : ((Long) PrimitiveAssociationSemantics.get(QueryOperations.getLast(ListSequence.fromList(eventClusters).last()), "timestamp", null)));
    queryBuilder.issues(ListSequence.fromList(eventClusters).select(new ISelector<List<Entity>, Entity>() {
      public Entity select(List<Entity> it) {
        return ((PersistentEventImpl) DnqUtils.getPersistentClassInstance(QueryOperations.getFirst(it), "PersistentEvent")).getIssue(QueryOperations.getFirst(it));
      }
    }));
    nb = queryBuilder.build();
    persistentEvents = QueryOperations.query(eventsMatchingQuery, "PersistentEvent", nb);
    // Same filtering with the moved anchor, so only events older than those already gathered are
    // seen.
    eventsTail = QueryOperations.query(QueryOperations.query(persistentEvents, "PersistentEvent", new PropertyRange("timestamp", PrimitiveAssociationSemantics.negativeInfinity(Long.class), PrimitiveAssociationSemantics.previousLess(timestamp - 1, Long.class))), "PersistentEvent", new SortByProperty(null, "timestamp", false));
    // Second pass: it only extends open clusters, and events whose issue has no open cluster are
    // skipped.
    findClusters(eventsTail, eventClusters, complete, maxResults, false);
    // Each stored event becomes a SingleEvent and each cluster an EventCluster, in cluster
    // creation order.
    return ListSequence.fromListWithValues(new ArrayList<EventCluster>(), ListSequence.fromList(eventClusters).select(new ISelector<List<Entity>, EventCluster>() {
      public EventCluster select(List<Entity> cluster) {
        EventCluster clusterJaxb = new EventCluster(ListSequence.fromList(cluster).select(new ISelector<Entity, SingleEvent>() {
          public SingleEvent select(Entity e) {
            return EventsRestUtils.createSingleEvent(e);
          }
        }));
        return clusterJaxb;
      }
    }));
  }

  private EntityIterable getMatchingQuery(String query, StoreTransaction storeTransaction) {
    RequestBuilder rb = new RequestBuilder(query, null);
    Iterable<Entity> issues = rb.issues();
    // Returns the events whose issue link points to one of the issues the search string matches.
    return storeTransaction.findLinks("PersistentEvent", IssueFolderImpl.getOptimalIterable(issues), QueryTreeBuilder.ISSUE_LINK_NAME);
  }

  // Groups events of the same issue by the same author, less than a minute apart, into one cluster.
  private void findClusters(Iterable<Entity> events, List<List<Entity>> eventClusters, final boolean[] complete, Integer maxResults, boolean allowAddingNew) {
    // In the second pass the count starts from clusters already closed, so the stop test can
    // compare it with the total; the first pass does not stop on this count.
    int numOfCompleted = (allowAddingNew ? 0 : Sequence.fromIterable(ArrayUtils.fromBooleanArray(complete)).where(new IWhereFilter<Boolean>() {
      public boolean accept(Boolean it) {
        return it;
      }
    }).count());
    for (Entity pe : events) {
      int candidateClusterNumber = findCandidateClusterNumber(eventClusters, complete, pe);
      List<Entity> eventCluster;
      // No open cluster for this issue: the first pass starts a new cluster, the second pass drops
      // the event.
      if (candidateClusterNumber == -1) {
        if (!(allowAddingNew)) {
          continue;
        }
        eventCluster = ListSequence.fromList(new LinkedList());
        ListSequence.fromList(eventClusters).addElement(eventCluster);
      } else {
        eventCluster = ListSequence.fromList(eventClusters).getElement(candidateClusterNumber);
        // Example: a cluster's last event at 1,000,000 ms and pe at 930,000 ms by the same author
        // give a gap of 70,000 > 60,000, so the candidate is closed and, in the first pass, pe
        // starts a new cluster.
        if ((notEqual(AssociationSemantics.getToOne(QueryOperations.getLast(eventCluster), "author"), AssociationSemantics.getToOne(pe, "author")) || (Long) PrimitiveAssociationSemantics.get(QueryOperations.getLast(eventCluster), "timestamp", null) - (Long) PrimitiveAssociationSemantics.get(pe, "timestamp", null) > 1000 * 60)) {
          complete[candidateClusterNumber] = true;
          numOfCompleted++;
          if (!(allowAddingNew)) {
            continue;
          }
          eventCluster = ListSequence.fromList(new LinkedList());
          ListSequence.fromList(eventClusters).addElement(eventCluster);
        }
      }
      ListSequence.fromList(eventCluster).addElement(pe);
      // An ADD event closes its cluster at once, so no older event is appended after it.
      if (EntityOperations.equals(AssociationSemantics.getToOne(pe, "type"), EventTypeImpl.ADD.get())) {
        complete[eventClusters.indexOf(eventCluster)] = true;
      }
      // The first pass stops once maxResults clusters exist; the second stops once the completed
      // count reaches the number of clusters.
      if ((allowAddingNew && ListSequence.fromList(eventClusters).count() >= maxResults)
        || (!(allowAddingNew) && numOfCompleted >= ListSequence.fromList(eventClusters).count())) {
        break;
      }
    }
  }

  private int findCandidateClusterNumber(List<List<Entity>> clusters, boolean[] complete, Entity pe) {
    // Scans from the newest cluster back and stops at the first whose last event has the same
    // issue; if that cluster is complete, the event gets no cluster, even if an older cluster for
    // the issue is open.
    for (int i = ListSequence.fromList(clusters).count() - 1; i >= 0; i--) {
      if (equal(((PersistentEventImpl) DnqUtils.getPersistentClassInstance(QueryOperations.getLast(ListSequence.fromList(clusters).getElement(i)), "PersistentEvent")).getIssue(QueryOperations.getLast(ListSequence.fromList(clusters).getElement(i))), ((PersistentEventImpl) DnqUtils.getPersistentClassInstance(pe, "PersistentEvent")).getIssue(pe))) {
        return (complete[i] ? -1 : i);
      }
    }
    return -1;
  }

  // Stops iterating once the limit is reached, e.g. 3 events with limit 5 give 3, and 8 events
  // give 5 without walking the rest.
  private static int countUpTo(Iterable<Entity> events, int limit) {
    int count = 0;
    for (Entity e : events) {
      if (count >= limit) {
        break;
      }
      count++;
    }
    return count;
  }

  public static boolean isNotEmpty(String str) {
    return (str != null && str.length() > 0);
  }

  // Null-safe inequality: two nulls are equal, and null against non-null is unequal.
  private static boolean notEqual(Object left, Object right) {
    return (left != null ? !left.equals(right) : left != right);
  }

  // Null-safe equality, used to compare issues that may be null.
  private static boolean equal(Object left, Object right) {
    return (left != null ? left.equals(right) : left == right);
  }
}
