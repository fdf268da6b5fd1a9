/*
 * Stores the Hub connection settings on a RingSettings entity and gates the integration on them.
 * The timeout getters fall back to a default, and permission ids are kept in properties keyed by
 * permission name. Export runs as a user action job registered under EXPORT_JOB_NAME for the
 * entity, so startExport, stopExport and isExporting all reach the same job through
 * getExportingJob. The static checks read the "ringSettings" bean and combine the enabled flag,
 * the last connection test error and the export state.
 */
package jetbrains.youtrack.ring.settings;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistent.UserActionJob;
import jetbrains.charisma.persistent.UserActionJobContainer;
import jetbrains.exodus.core.execution.JobHandler;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.ring.export.YouTrackToRingExportActionJob;
import jetbrains.youtrack.ring.login.AuthClientWrapper;
import jetbrains.youtrack.ring.login.ConnectionTestResult;

/**
 * Persistent class for the RingSettings entity (bean "ringSettings"); instance methods take the
 * entity they act on as a parameter.
 */
public class RingSettingsImpl extends BasePersistentClassImpl {
  /**
   * Entity type name under which run() registers this instance and under which constructor() looks
   * it up.
   */
  private static String __ENTITY_TYPE__ = "RingSettings";

  /**
   * Offered timeout choices; DEFAULT_TIMEOUT is one of them.
   */
  public static final List<Integer> TIMEOUTS = ListSequence.fromListAndArray(new ArrayList<Integer>(), new Integer[]{3, 5, 10, 20, 30, 50, 75, 100});
  public static final int DEFAULT_TIMEOUT = 10;

  /**
   * Hub ids of the permissions are kept in properties named by this prefix and the permission
   * name.
   */
  private static final String PERMISSION_ID_PREFIX = "ringPermissionId.";

  /**
   * Registers this object as the persistent class instance for RingSettings; constructor() and
   * isIntegrationEnabled() later fetch it through DnqUtils.
   */
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  @Override
  protected Entity _constructor(String _entityType_) {
    Entity entity = super._constructor(_entityType_);
    return entity;
  }

  public void touch(Entity entity) {
  }

  /**
   * A stored 0 means unset and reads as DEFAULT_TIMEOUT.
   */
  public Integer getConnectTimeout(Entity entity) {
    Integer val = PrimitiveAssociationSemantics.get(entity, "connectTimeout", Integer.class, null);
    // For example, a stored 30 returns 30, and a stored 0 returns 10.
    return (val == 0 ? DEFAULT_TIMEOUT : val);
  }

  public void setConnectTimeout(Integer value, Entity entity) {
    PrimitiveAssociationSemantics.set(entity, "connectTimeout", value, Integer.class);
  }

  public Integer getReadTimeout(Entity entity) {
    Integer val = PrimitiveAssociationSemantics.get(entity, "readTimeout", Integer.class, null);
    // Same rule as the connect timeout: a stored 0 reads as 10.
    return (val == 0 ? DEFAULT_TIMEOUT : val);
  }

  public void setReadTimeout(Integer value, Entity entity) {
    PrimitiveAssociationSemantics.set(entity, "readTimeout", value, Integer.class);
  }

  public String getRingPermissionId(Permission permission, Entity entity) {
    return getRingPermissionId(permission.name(), entity);
  }

  /**
   * The property name is the prefix plus the name, so permission name X is stored under
   * "ringPermissionId.X". The default passed is null, so an id never set reads as null.
   */
  public String getRingPermissionId(String permissionName, Entity entity) {
    return PrimitiveAssociationSemantics.get(entity, PERMISSION_ID_PREFIX + permissionName, String.class, null);
  }

  /**
   * Writes under the same property name that the String overload reads, so an id set here is found
   * by either getter.
   */
  public void setRingPermissionId(Permission permission, String ringId, Entity entity) {
    PrimitiveAssociationSemantics.set(entity, PERMISSION_ID_PREFIX + permission.name(), ringId, String.class);
  }

  /**
   * Does nothing while an export job is held for the entity.
   */
  public void startExport(final JobHandler finishHandler, final Entity entity) {
    UserActionJobContainer uac = (UserActionJobContainer) ServiceLocator.getBean("userActionJobContainer");
    // The check and the creation happen under the container's lock, so two concurrent calls cannot
    // both see no job and each create one. stopExport locks the same object.
    synchronized (uac) {
      // Unlike isExporting, this check ignores the job's state: any job held under the export name
      // blocks a new start, whatever its state.
      if (getExportingJob(entity) == null) {
        // The job is keyed by EXPORT_JOB_NAME and the entity, which is exactly what
        // getExportingJob looks up. The finish handler is attached only here, on the path where no
        // job was found.
        UserActionJob job = uac.getOrCreateUserActionJob(new YouTrackToRingExportActionJob((AuthClientWrapper) ServiceLocator.getBean("ringAuthClient"), entity), YouTrackToRingExportActionJob.EXPORT_JOB_NAME, entity);
        if (finishHandler != null) {
          job.registerJobFinishedHandler(finishHandler);
        }
      }
    }
  }

  public void stopExport(Entity entity) {
    UserActionJobContainer uac = (UserActionJobContainer) ServiceLocator.getBean("userActionJobContainer");
    synchronized (uac) {
      YouTrackToRingExportActionJob exportJob = getExportingJob(entity);
      if (exportJob != null) {
        // Stopping is left to the job itself; nothing is removed from the container here.
        exportJob.stop();
      }
    }
  }

  /**
   * Only a QUEUED or EXECUTING job counts.
   */
  public boolean isExporting(Entity entity) {
    YouTrackToRingExportActionJob exportJob = getExportingJob(entity);
    return exportJob != null && (exportJob.getState() == UserActionJob.State.QUEUED || exportJob.getState() == UserActionJob.State.EXECUTING);
  }

  private YouTrackToRingExportActionJob getExportingJob(Entity entity) {
    // Jobs are grouped by the entity passed as params, and null means none are registered for it.
    // Only an instance of the export job class counts; any other job under that name gives null.
    Map<String, UserActionJob> jobs = ((UserActionJobContainer) ServiceLocator.getBean("userActionJobContainer")).getJobsForParams(entity);
    if (jobs != null) {
      UserActionJob job = MapSequence.fromMap(jobs).get(YouTrackToRingExportActionJob.EXPORT_JOB_NAME);
      return (job instanceof YouTrackToRingExportActionJob ? (YouTrackToRingExportActionJob) job : null);
    }
    return null;
  }

  public static Entity constructor() {
    // Creates a new RingSettings entity through the instance registered by run(), so run() must
    // have been called first.
    return ((RingSettingsImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }

  /**
   * The settings are enabled, the last connection test found no error (or only that the root user
   * is not exported yet), and no export is running.
   */
  public static boolean isIntegrationEnabled() {
    Entity settings = getSettings();
    // The && chain short-circuits, so a missing settings bean returns false before any property is
    // read. Example: enabled is true, connectionTestError equals the ROOT_NOT_EXPORTED message and
    // no export is running, which gives true. The same case with any other non-empty error gives
    // false.
    return !(EntityOperations.equals(settings, null)) && isTrue(PrimitiveAssociationSemantics.get(settings, "enabled", Boolean.class, null)) && (isNullOrEmpty(PrimitiveAssociationSemantics.get(settings, "connectionTestError", String.class, null)) || PrimitiveAssociationSemantics.get(settings, "connectionTestError", String.class, null).equals(ConnectionTestResult.ROOT_NOT_EXPORTED.getMessage())) && !(((RingSettingsImpl) DnqUtils.getPersistentClassInstance(settings, __ENTITY_TYPE__)).isExporting(settings));
  }

  /**
   * The settings are enabled but the last connection test failed.
   */
  public static boolean isIntegrationBroken() {
    Entity settings = getSettings();
    // For enabled settings, this is the opposite of the error test in isIntegrationEnabled, but
    // running exports are ignored. An empty error or the ROOT_NOT_EXPORTED message gives false, so
    // during an export both checks can be false at once.
    return !(EntityOperations.equals(settings, null)) && isTrue(PrimitiveAssociationSemantics.get(settings, "enabled", Boolean.class, null)) && !(isNullOrEmpty(PrimitiveAssociationSemantics.get(settings, "connectionTestError", String.class, null))) && !(PrimitiveAssociationSemantics.get(settings, "connectionTestError", String.class, null).equals(ConnectionTestResult.ROOT_NOT_EXPORTED.getMessage()));
  }

  /**
   * The Hub runs inside this installation (a bundle, not a WAR deployment) and is in use.
   */
  public static boolean isEmbeddedHub() {
    Entity bundleSettings = (Entity) ServiceLocator.getBean("ringBundleSettings");
    // Missing bundle settings count as an unknown installation type, which makes the result false.
    String installationType = (EntityOperations.equals(bundleSettings, null) ? null : PrimitiveAssociationSemantics.get(bundleSettings, "bundleInstallationType", String.class, null));
    // For example, type "WAR" gives false, and any other non-null type gives the result of
    // isIntegrationEnabled().
    return installationType != null && !("WAR".equals(installationType)) && isIntegrationEnabled();
  }

  private static Entity getSettings() {
    return (Entity) ServiceLocator.getBean("ringSettings");
  }

  private static boolean isTrue(Boolean value) {
    // A null flag counts as false, so an enabled property never set keeps the integration off.
    return value != null && value.booleanValue();
  }

  private static boolean isNullOrEmpty(String value) {
    return value == null || value.length() == 0;
  }
}
