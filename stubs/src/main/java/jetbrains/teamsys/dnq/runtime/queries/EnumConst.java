// Stand-in for the dnq library: a constant of a persistent enumeration, kept as an entity of the enum type found by its name.
package jetbrains.teamsys.dnq.runtime.queries;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityId;
import jetbrains.exodus.entitystore.EntityRemovedInDatabaseException;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class EnumConst {
  public static final String NAME_PROPERTY = "__ENUM_CONST_NAME__";
  private static final Map<String, EnumConst.Container> containers = new ConcurrentHashMap<String, EnumConst.Container>();
  private final String name;
  private final String entityType;
  private final EnumConst.Container container;
  private volatile EntityId id;

  public EnumConst(String name, String entityType, EnumConst.Container container) {
    this.name = name;
    this.entityType = entityType;
    this.container = container;
  }

  public String getName() {
    return name;
  }

  public String getEntityType() {
    return entityType;
  }

  /**
   * The constant's entity in the current session; made (and passed to update) the first time.
   */
  public Entity get() {
    TransientStoreSession session = DnqUtils.getCurrentTransientSession();
    EntityId known = id;
    if (known != null) {
      try {
        Entity e = session.getEntity(known);
        if (!(session.isRemoved(e))) {
          return e;
        }
      } catch (EntityRemovedInDatabaseException ignored) {
        // made in a session that was not committed: find or make it again
      }
    }
    synchronized (this) {
      Entity e = QueryOperations.getFirst(QueryOperations.query(null, entityType, new PropertyEqual(NAME_PROPERTY, name)));
      if (e == null) {
        e = session.newEntity(entityType);
        e.setProperty(NAME_PROPERTY, name);
        update(e);
      }
      id = e.getId();
      return e;
    }
  }

  /**
   * Sets the constant's properties on its entity.
   */
  public void update(Entity entity) {
  }

  public static void setContainer(String entityType, EnumConst.Container container) {
    containers.put(entityType, container);
  }

  public static EnumConst.Container getContainer(String entityType) {
    return containers.get(entityType);
  }

  public static Iterable<EnumConst.Container> getContainers() {
    return containers.values();
  }

  public String toString() {
    return entityType + "." + name;
  }

  public interface Container {
    EnumConst[] getAll();

    EnumConst.Container[] getReferencedEnums();

    void initStaticVariables();
  }
}
