/*
 * Serves as the base for adapters that push local objects to a remote service and keep the
 * resulting remote id. export calls add only when isExported is false and otherwise returns the
 * stored id; bulkExport runs export on each item. By default add returns null, update and remove
 * do nothing and isExported is true, so a subclass has to override isExported before export will
 * ever reach add. The static checks read the first RingSettings entity to decide whether
 * integration, user import and permission management are active.
 */
package jetbrains.youtrack.ring.sync;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.main.HubPermissionManagementFeatureFlag;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.ring.login.ConnectionTestResult;
import jetbrains.youtrack.ring.settings.RingSettingsImpl;

public abstract class AbstractRingSyncAdapter<T> {

    /**
     * This property name is where subclasses store the remote id on each entity.
     */
    protected static String HUB_ID = "$$hubId$$";

    public String add(final T entity) {
        return null;
    }

    /**
     * @description A convenient method to call #add only for not exported entities.
     */
    public String export(final T entity) {
      if (!isExported(entity)) {
        return add(entity);
      } else {
        return getAssociatedHubId(entity);
      }
    }

    public void bulkExport(final Iterable<T> entities) {
      Sequence.fromIterable(entities).visitAll(new IVisitor<T>() {
        public void visit(final T it) {
          export(it);
        }
      });
    }
    public void update(final T entity) {
    }

    public void remove(final T entity) {
    }

    public boolean isExported(final T entity) {
      return true;
    }

    protected abstract void setAssociatedHubId(final T youtrackEntity, final String ringId);

    public abstract String getAssociatedHubId(final T youtrackEntity);

    public abstract void clearAssociatedHubId(final T youtrackEntity);

    /**
     * Only null fails here; an empty stored id is returned as is.
     */
    public String getAssociatedHubIdOrFail(final T youtrackEntity) {
      String id = getAssociatedHubId(youtrackEntity);
      if (id == null) {
        throw new IllegalArgumentException(youtrackEntity.toString() + " has not been associated with hub");
      }
      return id;
    }

    /**
     * Requires both the hubPermissionManagementFeatureFlag bean and the integration check to
     * report true.
     */
    public static boolean isPermissionManagementEnabled() {
      return ((HubPermissionManagementFeatureFlag) ServiceLocator.getBean("hubPermissionManagementFeatureFlag")).isEnabled() && isIntegrationEnabled();
    }

    public static boolean isUserImportEnabled() {
      return isIntegrationEnabled();
    }

    /**
     * True only when a RingSettings entity exists, its enabled flag is true, its
     * connectionTestError is empty or equals the ROOT_NOT_EXPORTED message, and its isExporting
     * returns false. For example, an enabled setting whose export is still running gives false.
     */
    private static boolean isIntegrationEnabled() {
      Entity settings = QueryOperations.getFirst(QueryOperations.queryGetAll("RingSettings"));
      return !(EntityOperations.equals(settings, null)) && (boolean) PrimitiveAssociationSemantics.get(settings, "enabled", Boolean.class, null) && (isEmpty((String) PrimitiveAssociationSemantics.get(settings, "connectionTestError", String.class, null)) || ((String) PrimitiveAssociationSemantics.get(settings, "connectionTestError", String.class, null)).equals(ConnectionTestResult.ROOT_NOT_EXPORTED.getMessage())) && !(((RingSettingsImpl) DnqUtils.getPersistentClassInstance(settings, "RingSettings")).isExporting(settings));
    }

    public static boolean isEmpty(final String value) {
      return value == null || value.length() == 0;
    }
}
