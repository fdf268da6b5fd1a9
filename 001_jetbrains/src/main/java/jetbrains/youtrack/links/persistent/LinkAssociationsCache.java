/*
 * Holds lookup tables built from every IssueLinkPrototype: outward, inward and combined
 * name-to-direction maps, the inward names of aggregation prototypes, and the directed links.
 * refresh fills fresh local collections and only then publishes each one through a volatile write,
 * so a reader never sees a half-filled table. The tables are swapped one after another, so a
 * reader calling two getters during a refresh may get one old table and one new one. Until the
 * first refresh, every getter returns an empty collection.
 */
package jetbrains.youtrack.links.persistent;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * The issue link association names of all link prototypes, read by refresh() whenever the
 * prototypes change (bean "linkAssociationsCache"). Each prototype has a source-to-target
 * (outward) and a target-to-source (inward) association on Issue.
 */
public class LinkAssociationsCache {
  private volatile Map<String, Link_Direction> outward = Collections.emptyMap();
  private volatile Map<String, Link_Direction> inward = Collections.emptyMap();
  private volatile Map<String, Link_Direction> both = Collections.emptyMap();
  private volatile Map<String, Entity> inwardAggregation = Collections.emptyMap();
  private volatile Set<DirectedLink> directedLinks = Collections.emptySet();

  public LinkAssociationsCache() {
  }

  public void refresh() {
    Map<String, Link_Direction> newOutward = MapSequence.fromMap(new LinkedHashMap<String, Link_Direction>());
    Map<String, Link_Direction> newInward = MapSequence.fromMap(new LinkedHashMap<String, Link_Direction>());
    Map<String, Entity> newInwardAggregation = MapSequence.fromMap(new LinkedHashMap<String, Entity>());
    Set<DirectedLink> newDirectedLinks = SetSequence.fromSet(new LinkedHashSet<DirectedLink>());
    for (Entity prototype : Sequence.fromIterable(QueryOperations.queryGetAll("IssueLinkPrototype"))) {
      IssueLinkPrototypeImpl impl = (IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "IssueLinkPrototype");
      String outwardName = impl.getAssociationName(true, prototype);
      String inwardName = impl.getAssociationName(false, prototype);
      // Association names are map keys, so when two prototypes yield the same name, the one
      // iterated later wins.
      MapSequence.fromMap(newOutward).put(outwardName, new Link_Direction(prototype, true));
      MapSequence.fromMap(newInward).put(inwardName, new Link_Direction(prototype, false));
      // isTrue treats a null flag as false, so a prototype with no aggregation value is left out
      // of the aggregation map.
      if (isTrue(PrimitiveAssociationSemantics.get(prototype, "aggregation", Boolean.class, null))) {
        MapSequence.fromMap(newInwardAggregation).put(inwardName, prototype);
      }
      // Directed prototypes contribute two entries, OUTWARD and INWARD, and undirected ones
      // contribute a single BOTH entry.
      if (isTrue(PrimitiveAssociationSemantics.get(prototype, "directed", Boolean.class, null))) {
        SetSequence.fromSet(newDirectedLinks).addElement(impl.getDirectedLink(LinkDirection.OUTWARD, prototype));
        SetSequence.fromSet(newDirectedLinks).addElement(impl.getDirectedLink(LinkDirection.INWARD, prototype));
      } else {
        SetSequence.fromSet(newDirectedLinks).addElement(impl.getDirectedLink(LinkDirection.BOTH, prototype));
      }
    }
    Map<String, Link_Direction> newBoth = MapSequence.fromMap(new LinkedHashMap<String, Link_Direction>());
    // Inward entries are added after outward ones, so when an inward name equals an outward name,
    // the combined map keeps the inward direction.
    MapSequence.fromMap(newBoth).putAll(newOutward);
    MapSequence.fromMap(newBoth).putAll(newInward);
    // Each assignment replaces a whole table at once. Callers holding an older map keep that
    // snapshot unchanged.
    outward = Collections.unmodifiableMap(newOutward);
    inward = Collections.unmodifiableMap(newInward);
    both = Collections.unmodifiableMap(newBoth);
    inwardAggregation = Collections.unmodifiableMap(newInwardAggregation);
    directedLinks = Collections.unmodifiableSet(newDirectedLinks);
  }

  /**
   * Association name to prototype and end, for every prototype in the given direction.
   */
  public Map<String, Link_Direction> getAssociations(LinkDirection direction) {
    // Any direction other than OUTWARD or INWARD, including BOTH, gets the combined map. A null
    // direction throws NullPointerException from the switch.
    switch (direction) {
      case OUTWARD:
        return outward;
      case INWARD:
        return inward;
      default:
        return both;
    }
  }

  /**
   * The associations of one prototype in the link's direction.
   */
  public Map<String, Link_Direction> getAssociations(DirectedLink link) {
    // Scans the whole map for the link's direction and copies into a new mutable map the entries
    // whose prototype equals the link's, so each call costs time proportional to the number of
    // prototypes.
    Map<String, Link_Direction> result = MapSequence.fromMap(new LinkedHashMap<String, Link_Direction>());
    for (Map.Entry<String, Link_Direction> entry : getAssociations(link.getDirection()).entrySet()) {
      if (link.getPrototype().equals(entry.getValue().linkPrototype())) {
        result.put(entry.getKey(), entry.getValue());
      }
    }
    return result;
  }

  public Set<String> getAssociationsSet(DirectedLink link) {
    // Copies the keys into a new LinkedHashSet in map order. The caller may change it without
    // affecting the cache.
    return SetSequence.fromSetWithValues(new LinkedHashSet<String>(), MapSequence.fromMap(getAssociations(link)).keySet());
  }

  public Set<String> getAllAssociations() {
    // Returns the key view of the current unmodifiable combined map. It cannot be changed, and a
    // later refresh replaces the map rather than altering this view.
    return both.keySet();
  }

  /**
   * Inward association name of every aggregation prototype (it leads from a child to its parent)
   * to that prototype.
   */
  public Map<String, Entity> getInwardAggregationAssociations() {
    return inwardAggregation;
  }

  /**
   * Both directions of each directed prototype, and BOTH for each undirected one.
   */
  public Iterable<DirectedLink> getAllDirectedLinks() {
    return directedLinks;
  }

  /**
   * Treats a null flag as false.
   */
  private static boolean isTrue(Boolean b) {
    return b != null && b.booleanValue();
  }
}
