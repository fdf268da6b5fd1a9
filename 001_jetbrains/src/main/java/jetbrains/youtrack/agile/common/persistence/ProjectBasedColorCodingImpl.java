/*
 * Works out a card's CSS color class from the issue's project. It uses a comma-separated list of
 * "key:index" pairs kept in the board's "projectsColorCofing" string property. getCSSCardClass
 * reads that list only while this coding is the board's active colorCoding.
 * getProjectColorSettings turns the list into a map sorted by project name, and gives every board
 * project that has no pair index 0. setProjectColorSettings reads that full map, changes one
 * project's index and writes the whole map back as "shortName:index" pairs.
 */
package jetbrains.youtrack.agile.common.persistence;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;

import jetbrains.charisma.customfields.complex.common.FieldImpl;
import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.IMapping;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.IterableUtils;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class ProjectBasedColorCodingImpl extends CardColorCodingImpl {
  /**
   * Entity type name under which this persistent class instance is registered, and under which
   * constructor() looks it up.
   */
  private static String __ENTITY_TYPE__ = "ProjectBasedColorCoding";

  public void run() {
    // Registers this object as the handler for the entity type, so getPersistentClassInstance can
    // find it.
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(String id) {
    Entity entity = super._constructor(id);
    return entity;
  }

  public String getCSSCardClass(final Entity issue, Entity _this) {
    String colorCoding = (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(_this, "agile"), "projectsColorCofing", String.class, null);
    // The board may hold several colorCoding entities, but only the active one produces a class.
    // When this entity is not the active one, or the list is null or empty, the result is an empty
    // string.
    if (EntityOperations.equals(AssociationSemantics.getToOne(AssociationSemantics.getToOne(_this, "agile"), "colorCoding"), _this) && colorCoding != null && colorCoding.length() != 0) {
      // Pairs are matched by the issue project's shortName plus a colon, so "AB" does not match
      // "ABC:3". Example: with the list "ABC:3,XYZ:5", an issue in project "XYZ" matches "XYZ:5",
      // the selector yields "5", and getIndexColor(5) gives the class.
      String colorIndex = Sequence.fromIterable(Sequence.fromArray(colorCoding.split(","))).where(new IWhereFilter<String>() {
        public boolean accept(String it) {
          return it.startsWith((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(issue, "project"), "shortName", String.class, null) + ":");
        }
      }).select(new ISelector<String, String>() {
        public String select(String it) {
          return it.split(":")[1];
        }
      }).first();
      if (colorIndex != null && colorIndex.length() > 0) {
        // A non-numeric index makes parseInt throw NumberFormatException.
        return FieldImpl.getIndexColor(Integer.parseInt(colorIndex));
      }
      return "";
    } else {
      return "";
    }
  }

  public Entity getPrototype(Entity _this) {
    // Project-based coding uses no custom field, so there is no prototype.
    return null;
  }

  public ColorCodingWrapper getWrapper(Entity _this) {
    return new ColorCodingWrapper();
  }

  public boolean isProjectBased(Entity _this) {
    return true;
  }

  public static Entity constructor() {
    return ((ProjectBasedColorCodingImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }

  public static Map<Entity, Integer> getProjectColorSettings(Entity agile) {
    // The map is keyed by comparing project names, with getNullName() used when a name is unset.
    // Two projects whose names compare equal share one key, and the later put wins.
    Map<Entity, Integer> result = new TreeMap<Entity, Integer>(new Comparator<Entity>() {
      public int compare(Entity project, Entity project1) {
        return ((String) PrimitiveAssociationSemantics.get(project, "name", String.class, IssueFolderImpl.getNullName())).compareTo((String) PrimitiveAssociationSemantics.get(project1, "name", String.class, IssueFolderImpl.getNullName()));
      }
    });
    String colorConfig = (String) PrimitiveAssociationSemantics.get(agile, "projectsColorCofing", String.class, null);
    if (colorConfig != null && colorConfig.length() > 0) {
      for (String projectAndColor : colorConfig.split(",")) {
        // The part before the colon goes to findById and the result is cast to Project. The part
        // after the colon must parse as an int.
        Entity p = DnqUtils.cast(IssueFolderImpl.findById(projectAndColor.split(":")[0]), "Project");
        int colorIndex = Integer.parseInt(projectAndColor.split(":")[1]);
        MapSequence.fromMap(result).put(p, colorIndex);
      }
    }
    // Board projects that are not already keys get the default index 0, so the map covers every
    // project on the board.
    for (Entity project : Sequence.<Entity>fromIterable((QueryOperations.<Entity>exclude(
      AssociationSemantics.getToMany(agile, "projects"),
      MapSequence.fromMap(result).keySet()
    )))) {
      MapSequence.fromMap(result).put(project, 0);
    }
    return result;
  }

  public static void setProjectColorSettings(final Entity agile, Entity p, int colorIndex) {
    // Starting from the full map, rather than from the raw string, means projects that only had
    // the default 0 are also written out.
    Map<Entity, Integer> mapping = getProjectColorSettings(agile);
    MapSequence.fromMap(mapping).put(p, colorIndex);
    // Pairs are written in the map's name order as "shortName:index". Example: A has index 2 and B
    // has the default 0; setting B to 4 stores "A:2,B:4".
    PrimitiveAssociationSemantics.set(agile, "projectsColorCofing", IterableUtils.join(
      MapSequence.fromMap(mapping)
        .select(new ISelector<IMapping<Entity, Integer>, String>() {
          public String select(IMapping<Entity, Integer> it) {
            return (String) PrimitiveAssociationSemantics.get((Entity) it.key(), "shortName", String.class, null) + ":" + it.value();
          }
        })
      , ","), String.class);
  }
}
