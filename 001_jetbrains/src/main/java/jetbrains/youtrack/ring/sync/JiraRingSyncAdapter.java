/*
 * Picks one of two shared adapters for JIRA integration settings, depending on whether permission
 * management is enabled. The exporting variant creates a Hub auth module named after the settings'
 * display name and pointing at the JIRA url. It records the new Hub id on the entity and throws on
 * update and remove.
 */
package jetbrains.youtrack.ring.sync;

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.jetpass.api.authority.module.AuthModule;
import jetbrains.jetpass.auth.module.jira.rest.client.json.JiraauthmoduleJSON;
import jetbrains.jetpass.dao.remote.api.RemoteAPI;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class JiraRingSyncAdapter extends AbstractEntityRingSyncAdapter<Entity> {
  /**
   * A plain instance that keeps the inherited behaviour.
   */
  private static JiraRingSyncAdapter DO_NOTHING = new JiraRingSyncAdapter();
  private static JiraRingSyncAdapter EXPORT_TO_RING = new ExternalHubSyncAdapter();

  protected static Log log = LogFactory.getLog(JiraRingSyncAdapter.class);

  /**
   * The flag is checked on each call rather than once.
   */
  public static JiraRingSyncAdapter get() {
    return AbstractRingSyncAdapter.isPermissionManagementEnabled() ? EXPORT_TO_RING : DO_NOTHING;
  }

  private static class ExternalHubSyncAdapter extends JiraRingSyncAdapter {
    public String add(Entity settings) {
      JiraauthmoduleJSON jiraSettingsDto = new JiraauthmoduleJSON();
      // The Hub module takes its name from the entity's display name.
      jiraSettingsDto.setName(DnqUtils.<BasePersistentClassImpl>getPersistentClassInstance(settings, "JiraIntegrationSettings").getDisplayName(settings));
      jiraSettingsDto.setServerUrl((String) PrimitiveAssociationSemantics.get(settings, "jiraUrl", String.class, null));
      // Hub keeps a disabled flag, the inverse of enabled.
      jiraSettingsDto.setDisabled(!(Boolean) PrimitiveAssociationSemantics.get(settings, "enabled", Boolean.class, null));

      AuthModule ringModule = (AuthModule) ((RemoteAPI) ServiceLocator.getBean("ringRemoteApi"))
        .getAuthModuleDAO().create(jiraSettingsDto);
      String ringId = ringModule.getId();
      // Storing the Hub id lets isExported recognise these settings later.
      setAssociatedHubId(settings, ringId);
      if (log.isDebugEnabled()) {
        log.debug("Exported JIRA settings as Hub auth module. Url: " + (String) PrimitiveAssociationSemantics.get(settings, "jiraUrl", String.class, null) + " Hub id: " + ringId);
      }
      return ringId;
    }

    /**
     * Updates cannot be sent to Hub from here; any call fails.
     */
    public void update(Entity settings) {
      throw new UnsupportedOperationException("not implemented yet");
    }

    public void remove(Entity settings) {
      throw new UnsupportedOperationException("not implemented yet");
    }

    /**
     * Disabled settings count as exported with no Hub id. Enabled ones need a non-empty id, so
     * null or "" gives false.
     */
    public boolean isExported(Entity settings) {
      return !(Boolean) PrimitiveAssociationSemantics.get(settings, "enabled", Boolean.class, null) || isNotEmpty(getAssociatedHubId(settings));
    }

    public static boolean isNotEmpty(String value) {
      return value != null && value.length() > 0;
    }
  }
}
