/*
 * Spring factory bean that hands out one proxy for a singleton entity row. Every call on the proxy
 * resolves the row again through current(), inside the caller's session or a short session of its
 * own. findOrCreate locates the row by the optional flag property, lets an optional owner create
 * it, and creates it as a last resort. Configure entityType, and optionally flagProperty and
 * owner, before the first proxy call.
 */
package jetbrains.charisma.persistent;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.springframework.beans.factory.FactoryBean;

/**
 * Bean of a singleton entity (one row of its type, such as ApplicationMetaData). The bean is cached
 * for the life of the application, so it is a proxy: each call finds (or creates) the row in the
 * current transient session and runs there. With no current session, a short one is opened to
 * find or create the row.
 */
public class EntitySingletonFactoryBean implements FactoryBean<Entity> {
  private String entityType;
  private String flagProperty;
  private Entity owner;
  /**
   * Created once and then returned on every getObject call; synchronizing getObject keeps
   * concurrent first calls from creating two proxies.
   */
  private Entity proxy;

  public void setEntityType(String entityType) {
    this.entityType = entityType;
  }

  /**
   * Optional: a Boolean property that is true only on the wanted row (e.g. the all-users group).
   */
  public void setFlagProperty(String flagProperty) {
    this.flagProperty = flagProperty;
  }

  /**
   * Optional: the singleton whose creation also creates this row.
   */
  public void setOwner(Entity owner) {
    this.owner = owner;
  }

  public synchronized Entity getObject() {
    if (proxy == null) {
      proxy = (Entity) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{TransientEntity.class}, new InvocationHandler() {
        public Object invoke(Object p, Method method, Object[] args) throws Throwable {
          // The row is resolved before anything else, including equals.
          Entity entity = current();
          if ("equals".equals(method.getName()) && args != null && args.length == 1) {
            Object other = args[0];
            // Two proxies that share this handler stand for the same singleton, so they are equal
            // without asking the entities. Any other equals call goes to the current entity.
            if (other != null && Proxy.isProxyClass(other.getClass()) && Proxy.getInvocationHandler(other) == this) {
              return true;
            }
          }
          try {
            return method.invoke(entity, args);
          } catch (InvocationTargetException e) {
            // Unwrapping the exception lets the caller see the entity's own exception, not
            // InvocationTargetException.
            throw e.getCause();
          }
        }
      });
    }
    return proxy;
  }

  public Class<?> getObjectType() {
    return TransientEntity.class;
  }

  public boolean isSingleton() {
    return true;
  }

  private Entity current() {
    // Inside a session the row is looked up in that session. Outside one, a short session is begun
    // and committed around the lookup. A RuntimeException aborts that session and is rethrown.
    if (DnqUtils.getCurrentTransientSession() != null) {
      return findOrCreate();
    }
    TransientStoreSession session = DnqUtils.beginTransientSession("singleton " + entityType);
    Entity result;
    try {
      result = findOrCreate();
    } catch (RuntimeException e) {
      TransientStoreUtil.abort(e, session);
      throw e;
    }
    TransientStoreUtil.commit(session);
    return result;
  }

  private Entity findOrCreate() {
    if (flagProperty == null) {
      // With no flag property the row comes from the type's entity creator, with no query here.
      return BasePersistentClassImpl.getEntityCreator(entityType, null).create();
    }
    Entity result = QueryOperations.getFirst(QueryOperations.query(null, entityType, new PropertyEqual(flagProperty, Boolean.TRUE)));
    // Any call on the owner makes it resolve its own row. According to setOwner, creating that row
    // also creates this one, so the query is repeated.
    if (result == null && owner != null) {
      owner.getId();
      result = QueryOperations.getFirst(QueryOperations.query(null, entityType, new PropertyEqual(flagProperty, Boolean.TRUE)));
    }
    if (result == null) {
      // created sets the flag to true on the new row, so the PropertyEqual query above matches it
      // from then on.
      result = new BasePersistentClassImpl.QueryingEntityCreator(entityType) {
        public Iterable<Entity> query() {
          return QueryOperations.query(null, entityType, new PropertyEqual(flagProperty, Boolean.TRUE));
        }

        public void created(Entity entity) {
          entity.setProperty(flagProperty, Boolean.TRUE);
        }
      }.create();
    }
    return result;
  }
}
