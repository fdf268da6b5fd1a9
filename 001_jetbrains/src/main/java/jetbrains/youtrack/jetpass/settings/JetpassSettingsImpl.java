/*
 * Persistent-class implementation for the JetPass settings entity. It stores connect and read
 * timeouts with a fallback default and attaches a URL constraint to the jetpassURL property. It
 * also manages one export job per settings entity: startExport, stopExport and isExporting all
 * find that job through getExportingJob, which looks in the shared user-action job container by
 * entity and a fixed job name. isIntegrationEnabled combines the enabled flag, an empty
 * connection-test error and the absence of a running export.
 */
package jetbrains.youtrack.jetpass.settings;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.jetbrains.teamsys.dnq.database.PropertyConstraint;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jetbrains.charisma.persistent.UserActionJob;
import jetbrains.charisma.persistent.UserActionJobContainer;
import jetbrains.exodus.core.execution.JobHandler;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.constraints.url;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.jetpass.export.ExportLogImpl;
import jetbrains.youtrack.jetpass.export.YouTrackToJetPassExportActionJob;
import jetbrains.youtrack.jetpass.login.AuthClientWrapper;

public class JetpassSettingsImpl extends BasePersistentClassImpl {
  /**
   * Entity type name that constructor() uses both to find the registered instance and to create
   * the entity.
   */
  private static String __ENTITY_TYPE__ = "JetpassSettings";

  /**
   * Eight preset values in ascending order, from 3 to 100; DEFAULT_TIMEOUT (10) is one of them.
   */
  public static final List<Integer> TIMEOUTS = ListSequence.fromListAndArray(new ArrayList<Integer>(), new Integer[]{3, 5, 10, 20, 30, 50, 75, 100});
  public static final int DEFAULT_TIMEOUT = 10;

  /**
   * Property keys sharing the jetbrains.youtrack.jetpass prefix; none of them is read within this
   * class.
   */
  public static final String JETPASS_MENU_ITEM_VISIBLE = "jetbrains.youtrack.jetpass.menu.visible";
  public static final String JETPASS_ENABLED = "jetbrains.youtrack.jetpass.enabled";
  public static final String JETPASS_URL = "jetbrains.youtrack.jetpass.url";
  public static final String JETPASS_SERVICE_ID = "jetbrains.youtrack.jetpass.service.id";
  public static final String JETPASS_SERVICE_SECRET = "jetbrains.youtrack.jetpass.service.secret";
  public static final String JETPASS_ROOT_ID = "jetbrains.youtrack.jetpass.root.id";

  /**
   * Registers the url constraint for jetpassURL. The inherited map is created only when it is
   * still null, and put replaces any earlier list stored under that key.
   */
  public JetpassSettingsImpl() {
    if (propertyConstraints == null) {
      propertyConstraints = new LinkedHashMap<String, List<PropertyConstraint>>();
    }
    java.util.List<PropertyConstraint> constraints = new ArrayList<PropertyConstraint>(1);
    url constraint = new url();
    constraints.add(constraint);
    propertyConstraints.put("jetpassURL", constraints);
  }

  @Override
  public void run() {
    // Makes this instance the one DnqUtils.getPersistentClassInstance returns for
    // "JetpassSettings", which constructor() and the instance lookups below rely on.
    DnqUtils.setPersistentClassInstance("JetpassSettings", this);
  }

  @Override
  protected Entity _constructor(String entityType) {
    Entity entity = super._constructor(entityType);
    return entity;
  }

  public void touch(Entity entity) {
  }

  /**
   * A stored 0 means unset and becomes DEFAULT_TIMEOUT: a stored 0 returns 10, a stored 30 returns
   * 30.
   */
  public Integer getConnectTimeout(Entity entity) {
    Integer val = PrimitiveAssociationSemantics.get(entity, "connectTimeout", Integer.class, null);
    return val == 0 ? DEFAULT_TIMEOUT : val;
  }

  public void setConnectTimeout(Integer value, Entity entity) {
    PrimitiveAssociationSemantics.set(entity, "connectTimeout", value, Integer.class);
  }

  /**
   * Same zero-to-default fallback as getConnectTimeout.
   */
  public Integer getReadTimeout(Entity entity) {
    Integer val = PrimitiveAssociationSemantics.get(entity, "readTimeout", Integer.class, null);
    return val == 0 ? DEFAULT_TIMEOUT : val;
  }

  public void setReadTimeout(Integer value, Entity entity) {
    PrimitiveAssociationSemantics.set(entity, "readTimeout", value, Integer.class);
  }

  /**
   * Holds the container's lock across the check and the job creation, so two concurrent calls
   * cannot both start a job. If a job is already held for this entity under the export name, in
   * any state, nothing happens and finishHandler is not registered.
   */
  public void startExport(final JobHandler finishHandler, final Entity entity) {
    UserActionJobContainer uac = (UserActionJobContainer) ServiceLocator.getBean("userActionJobContainer");
    synchronized (uac) {
      YouTrackToJetPassExportActionJob exportJob = ((JetpassSettingsImpl) DnqUtils.getPersistentClassInstance(entity, "JetpassSettings")).getExportingJob(entity);

      // Any previous export log is deleted before a fresh one is linked as profile, so each export
      // starts with an empty log.
      if (exportJob == null) {
        if (!EntityOperations.equals(AssociationSemantics.getToOne(entity, "profile"), null)) {
          EntityOperations.remove(AssociationSemantics.getToOne(entity, "profile"));
        }

        DirectedAssociationSemantics.setToOne(entity, "profile", ExportLogImpl.constructor());
        // commit the new export log before the job is created
        DnqUtils.getCurrentTransientSession().intermediateCommit();

        UserActionJobContainer jobContainer = (UserActionJobContainer) ServiceLocator.getBean("userActionJobContainer");
        // The job is keyed by the entity and the name "YouTrack to JetPass export job";
        // getExportingJob looks up the same string, so the two must change together.
        UserActionJob job = jobContainer.getOrCreateUserActionJob(
            new YouTrackToJetPassExportActionJob((AuthClientWrapper) ServiceLocator.getBean("jetpassAuthClient"), AssociationSemantics.getToOne(entity, "profile")),
            "YouTrack to JetPass export job", entity);
        // finishHandler may be null, in which case no completion callback is attached.
        if (finishHandler != null) {
          job.registerJobFinishedHandler(finishHandler);
        }
      }
    }
  }

  /**
   * Takes the same lock as startExport; stop() is requested only when a job is found, otherwise
   * the call does nothing.
   */
  public void stopExport(Entity entity) {
    UserActionJobContainer uac = (UserActionJobContainer) ServiceLocator.getBean("userActionJobContainer");
    synchronized (uac) {
      YouTrackToJetPassExportActionJob exportJob = ((JetpassSettingsImpl) DnqUtils.getPersistentClassInstance(entity, "JetpassSettings")).getExportingJob(entity);
      if (exportJob != null) {
        exportJob.stop();
      }
    }
  }

  /**
   * Only QUEUED and EXECUTING count as exporting; a job in any other state that is still held by
   * the container gives false.
   */
  public boolean isExporting(Entity entity) {
    YouTrackToJetPassExportActionJob exportJob = ((JetpassSettingsImpl) DnqUtils.getPersistentClassInstance(entity, "JetpassSettings")).getExportingJob(entity);
    return exportJob != null && (exportJob.getState() == UserActionJob.State.QUEUED || exportJob.getState() == UserActionJob.State.EXECUTING);
  }

  /**
   * Returns null when the container has no jobs for the entity, none under the export name, or one
   * of another class.
   */
  private YouTrackToJetPassExportActionJob getExportingJob(Entity entity) {
    UserActionJobContainer jobContainer = ((UserActionJobContainer) ServiceLocator.getBean("userActionJobContainer"));
    Map<String, UserActionJob> jobs = jobContainer.getJobsForParams(entity);
    if (jobs != null) {
      UserActionJob job = MapSequence.fromMap(jobs).get("YouTrack to JetPass export job");
      return job instanceof YouTrackToJetPassExportActionJob ? (YouTrackToJetPassExportActionJob) job : null;
    }
    return null;
  }

  /**
   * Looks up the registered instance with a null entity, so run() must have registered one first.
   */
  public static Entity constructor() {
    return ((JetpassSettingsImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }

  /**
   * True only when all three hold for the settings the auth client returns: enabled is set,
   * connectionTestError is null or empty, and no export is queued or executing.
   */
  public static boolean isIntegrationEnabled() {
    AuthClientWrapper authClientWrapper = (AuthClientWrapper) ServiceLocator.getBean("jetpassAuthClient");
    Entity settings = authClientWrapper.getSettings();
    return PrimitiveAssociationSemantics.get(settings, "enabled", Boolean.class, null) &&
        isNullOrEmpty(PrimitiveAssociationSemantics.get(settings, "connectionTestError", String.class, null)) &&
        !((JetpassSettingsImpl) DnqUtils.getPersistentClassInstance(settings, "JetpassSettings")).isExporting(settings);
  }

  public static boolean isNullOrEmpty(String value) {
    return value == null || value.length() == 0;
  }

}
