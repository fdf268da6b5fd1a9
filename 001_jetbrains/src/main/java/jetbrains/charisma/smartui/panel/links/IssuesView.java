/*
 * Builds a per-issue view of linked issues, grouped by link prototype and direction, for display.
 * Each accessor calls load, which does its work only while size is -1. It walks every link of the
 * issue and caches each prototype's names. Readable, non-draft targets go into a DirectedLink
 * group, and each group is then cut to a page, with the number of links cut off stored in more.
 * The maps linkedIssues and more are filled by load and replaced by init. The only way to build an
 * instance is get, and the constructor runs init so the maps exist before load.
 */
package jetbrains.charisma.smartui.panel.links;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.Operation;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.exodus.query.UnaryNot;
import jetbrains.mps.baseLanguage.dates.runtime.CompareType;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.baseLanguage.tuples.runtime.MultiTuple;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.backports.LinkedList;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.links.persistent.DirectedLink;
import jetbrains.youtrack.links.persistent.IssueLinkPrototypeImpl;
import jetbrains.youtrack.links.persistent.IssueLinkPrototypeUtil;
import jetbrains.youtrack.links.persistent.Link;
import jetbrains.youtrack.links.persistent.LinkAssociationsCache;
import jetbrains.youtrack.links.persistent.LinkDirection;
import jetbrains.youtrack.links.persistent.LinkNameTargetOutward;
import jetbrains.youtrack.links.persistent.LinksModelIterable;

import org.joda.time.DateTimeFieldType;

public class IssuesView {
  /**
   * Default page size for a group when show gives no size for it.
   */
  public static final Integer MAX_SHOW = 20;
  protected final Entity issue;
  /**
   * -1 means not yet loaded; load sets it to the count of all links met, readable or not.
   */
  protected int size = -1;
  /**
   * Count of links whose target is readable and not a draft; also -1 until the first load.
   */
  protected int permittedIssuesSize = -1;
  protected boolean hasLinks;
  /**
   * Insertion-ordered, so groups come back in the order their first link was met.
   */
  protected Map<DirectedLink, List<Link>> linkedIssues;
  /**
   * For each group, how many links were left off the page.
   */
  protected Map<DirectedLink, Integer> more;
  /**
   * Optional page size per group, read by getMax.
   */
  protected Map<DirectedLink, Integer> show;

  private IssuesView(Entity issue) {
    this.issue = issue;
    init();
  }

  public void load() {
    // This guard makes repeated calls cheap, since every accessor calls load.
    if (size < 0) {
      int count = 0;
      int sourceSequenceSize = 0;
      // Holds (source-to-target name, target-to-source name, directed) per prototype local id, so
      // each prototype's names are computed once per load.
      Map<Long, Tuples._3<String, String, Boolean>> protoCache = MapSequence.fromMap(new HashMap<Long, Tuples._3<String, String, Boolean>>());
      for (LinkNameTargetOutward data : new LinksModelIterable(issue, ((LinkAssociationsCache) ServiceLocator.getBean("linkAssociationsCache")).getAssociations(LinkDirection.BOTH))) {
        // Set for any link at all, even one whose target is skipped below.
        hasLinks = true;
        Entity prototype = data.prototype();
        long protoId = prototype.getId().getLocalId();
        Tuples._3<String, String, Boolean> names = MapSequence.fromMap(protoCache).get(protoId);
        if (names == null) {
          String sourceToTarget = DnqUtils.<IssueLinkPrototypeImpl>getPersistentClassInstance(prototype, "IssueLinkPrototype").getSourceToTargetPresentation(prototype);
          // Undirected prototypes use the same name for both ends.
          if ((Boolean) PrimitiveAssociationSemantics.get(prototype, "directed", Boolean.class, null)) {
            names = MultiTuple.<String,String,Boolean>from(sourceToTarget, DnqUtils.<IssueLinkPrototypeImpl>getPersistentClassInstance(prototype, "IssueLinkPrototype").getTargetToSourcePresentation(prototype), true);
          } else {
            names = MultiTuple.<String,String,Boolean>from(sourceToTarget, sourceToTarget, false);
          }
          MapSequence.fromMap(protoCache).put(protoId, names);
        }
        DirectedLink directedLink;
        // A directed prototype splits into OUTWARD and INWARD groups; an undirected one puts both
        // sides into one BOTH group, because names._2() is false.
        if (data.outward()) {
          directedLink = new DirectedLink(prototype, (names._2()) ?LinkDirection.OUTWARD :LinkDirection.BOTH);
        } else {
          directedLink = new DirectedLink(prototype, (names._2()) ?LinkDirection.INWARD :LinkDirection.BOTH);
        }
        List<Link> linkedIssues = MapSequence.fromMap(this.linkedIssues).get(directedLink);
        // The group is made before the access check below, so a group can end up empty; the second
        // pass removes such groups.
        if (linkedIssues == null) {
          linkedIssues = ListSequence.fromList(new LinkedList<Link>());
          MapSequence.fromMap(this.linkedIssues).put(directedLink, linkedIssues);
        }
        Entity target = data.target();
        // Only readable, non-draft targets are counted in sourceSequenceSize and shown; every link
        // still counts toward size.
        if (DnqUtils.<IssueImpl>getPersistentClassInstance(target, "Issue").isAccessible(Operation.READ, target) && !(DnqUtils.<IssueImpl>getPersistentClassInstance(target, "Issue").isDraft(target))) {
          sourceSequenceSize++;
          LinkImpl link = new LinkImpl(directedLink.getPrototype(), issue, target, data.outward(), names._0(), names._1(), data.linkName());
          // Unresolved targets (resolved equal to null) are put at the front and resolved ones at
          // the back, so unresolved ones end up in reverse of the order met.
          if (DateTimeOperations.compare((Long) PrimitiveAssociationSemantics.get(target, "resolved", null), CompareType.EQ, null, DateTimeFieldType.millisOfSecond())) {
            ListSequence.fromList(linkedIssues).insertElement(0, link);
          } else {
            ListSequence.fromList(linkedIssues).addElement(link);
          }
        }
        count++;
      }
      // An explicit iterator lets empty groups be removed during the walk; putting a new value for
      // an existing key is not a structural change.
      Iterator<DirectedLink> itr = this.linkedIssues.keySet().iterator();
      while (itr.hasNext()) {
        DirectedLink link = itr.next();
        List<Link> all = this.linkedIssues.get(link);
        if (ListSequence.fromList(all).isEmpty()) {
          itr.remove();
          continue;
        }
        // Example: 25 links with no show entry give a page of 20 and a more value of 5.
        List<Link> page = ListSequence.fromList(all).take(getMax(link)).toListSequence();
        this.linkedIssues.put(link, page);
        more.put(link, ListSequence.fromList(all).count() - ListSequence.fromList(page).count());
      }
      size = count;
      permittedIssuesSize = sourceSequenceSize;
    }
  }

  public Iterable<Entity> getSourceSequence() {
    Iterable<Entity> linked = IssueLinkPrototypeUtil.getAllLinkedIssues(issue);
    // Puts unresolved linked issues before resolved ones, then filters the result by the current
    // user's permissions.
    linked = QueryOperations.concat(QueryOperations.query(linked, "Issue", new PropertyEqual("resolved", (Comparable) null)), QueryOperations.query(linked, "Issue", new UnaryNot(new PropertyEqual("resolved", (Comparable) null))));
    return DnqUtils.<UserImpl>getPersistentClassInstance(CurrentUserResidence.getResident(), "User").applyPermissions(linked, CurrentUserResidence.getResident());
  }

  public void init() {
    // Setting size back to -1 makes the next accessor run load again.
    this.size = -1;
    hasLinks = false;
    this.more = new HashMap<DirectedLink, Integer>();
    this.linkedIssues = new LinkedHashMap<DirectedLink, List<Link>>();
  }

  public Entity getIssue() {
    return this.issue;
  }

  public int getSize() {
    load();
    return this.size;
  }

  public int getPermittedIssuesSize() {
    load();
    return this.permittedIssuesSize;
  }

  public boolean hasLinks() {
    load();
    return hasLinks;
  }

  public Map<DirectedLink, List<Link>> getLinkedIssues() {
    load();
    return this.linkedIssues;
  }

  /**
   * Only groups kept by load have an entry in more.
   */
  public int getMore(DirectedLink link) {
    return MapSequence.fromMap(more).get(link);
  }

  /**
   * Falls back to MAX_SHOW when show is null or has no entry for the link.
   */
  protected Integer getMax(DirectedLink link) {
    if (this.show == null) {
      return MAX_SHOW;
    }
    Integer max = MapSequence.fromMap(this.show).get(link);
    if (max == null) {
      return MAX_SHOW;
    } else {
      return max;
    }
  }

  /**
   * Each call builds a new, unloaded view; nothing is shared between calls.
   */
  public static IssuesView get(Entity issue) {
    return new IssuesView(issue);
  }
}
