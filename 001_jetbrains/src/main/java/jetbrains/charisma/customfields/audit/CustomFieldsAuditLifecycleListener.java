/*
 * Registers every stored custom field prototype with its type when the application starts. Each
 * entity is cast to its AbstractCustomFieldPrototype persistent class, and the type that class
 * returns records the association. The static register and unregister helpers are shared with the
 * entity listeners that react to later prototype creation and removal. Stopping does nothing.
 */
package jetbrains.charisma.customfields.audit;

import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.plugins.AppLifecycleListener;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class CustomFieldsAuditLifecycleListener implements AppLifecycleListener {
  public CustomFieldsAuditLifecycleListener() {
  }

  public void stop() {
  }

  /**
   * Registers prototypes that already exist at startup; prototypes created later are registered by
   * the entity listener instead.
   */
  public void start() {
    Sequence.fromIterable(QueryOperations.<Entity>queryGetAll("CustomFieldPrototype")).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        CustomFieldsAuditLifecycleListener.registerPrototype(it);
      }
    });
  }

  /**
   * Reverses registerPrototype for one prototype, going through the same persistent class lookup.
   */
  public static void unRegisterPrototype(Entity p) {
    ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(p, "AbstractCustomFieldPrototype")).getType(p).unregisterAssocation(p);
  }

  public static void registerPrototype(Entity p) {
    ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(p, "AbstractCustomFieldPrototype")).getType(p).registerAssociation(p);
  }
}
