/*
 * Runs at application start to register one Issue-to-Issue association in the model metadata for
 * each stored link type, and then refreshes the link associations cache. Each association is
 * undirected, zero-to-many at both ends, and named by the link type's outward association name,
 * with the inward association name at the other end. The cache must be injected through the setter
 * before start is called.
 */
package jetbrains.youtrack.links.persistent;

import jetbrains.charisma.plugins.AppLifecycleListener;
import jetbrains.exodus.entitystore.metadata.AssociationEndCardinality;
import jetbrains.exodus.entitystore.metadata.AssociationType;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.metadata.ModelMetaData;
import jetbrains.exodus.entitystore.metadata.ModelMetaDataImpl;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class IssueLinkPrototypeLifecycleListener implements AppLifecycleListener {

  /**
   * Injected through setLinkAssociationsCache and refreshed only after all link types are
   * registered.
   */
  private LinkAssociationsCache myLinkAssociationsCache;

  public void start() {
    Sequence.<Entity>fromIterable(QueryOperations.queryGetAll("IssueLinkPrototype")).visitAll(new IVisitor<Entity>() {
      public void visit(Entity p) {
        IssueLinkPrototypeLifecycleListener.registerPrototype(p);
      }
    });
    // Runs after the loop, so the refresh sees every registered association.
    getLinkAssociationsCache().refresh();
  }

  public void stop() {
  }

  public LinkAssociationsCache getLinkAssociationsCache() {
    return myLinkAssociationsCache;
  }

  public void setLinkAssociationsCache(LinkAssociationsCache linkAssociationsCache) {
    myLinkAssociationsCache = linkAssociationsCache;
  }

  /**
   * Skips link types whose outward association already exists, so calling this again for the same
   * type adds nothing twice.
   */
  public static void registerPrototype(Entity p) {
    if (!(((ModelMetaDataImpl)ServiceLocator.getBean("modelMetaData")).hasAssociation("Issue", "Issue", ((IssueLinkPrototypeImpl)DnqUtils.getPersistentClassInstance(p, "IssueLinkPrototype")).getAssociationName(true, p)))) {
      ((ModelMetaData)ServiceLocator.getBean("modelMetaData")).addAssociation("Issue", "Issue", AssociationType.Undirected, ((IssueLinkPrototypeImpl)DnqUtils.getPersistentClassInstance(p, "IssueLinkPrototype")).getAssociationName(true, p), AssociationEndCardinality._0_n, false, true, false, true, ((IssueLinkPrototypeImpl)DnqUtils.getPersistentClassInstance(p, "IssueLinkPrototype")).getAssociationName(false, p), AssociationEndCardinality._0_n, false, true, false, true);
    }
  }

  /**
   * Removes the association by its outward name, the same key that registerPrototype checks and
   * adds.
   */
  public static void unRegisterPrototype(Entity p) {
    ((ModelMetaData)ServiceLocator.getBean("modelMetaData")).removeAssociation("Issue", ((IssueLinkPrototypeImpl)DnqUtils.getPersistentClassInstance(p, "IssueLinkPrototype")).getAssociationName(true, p));
  }

}
