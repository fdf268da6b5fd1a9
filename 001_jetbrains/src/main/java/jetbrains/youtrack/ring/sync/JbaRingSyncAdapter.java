/*
 * Picks one of two shared adapters for JBA server settings, depending on whether permission
 * management is enabled. The exporting variant turns a settings entity into a Hub auth module on
 * add and stores the returned Hub id on the entity. It refuses update and remove. It reports
 * settings as exported when they are disabled or already carry a non-empty Hub id.
 */
package jetbrains.youtrack.ring.sync;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.jetpass.api.authority.module.AuthModule;
import jetbrains.jetpass.auth.module.jba.rest.client.json.JbaauthmoduleJSON;
import jetbrains.jetpass.dao.remote.api.RemoteAPI;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class JbaRingSyncAdapter extends AbstractEntityRingSyncAdapter<Entity> {
    /**
     * A plain instance that keeps the inherited behaviour.
     */
    private static JbaRingSyncAdapter DO_NOTHING = new JbaRingSyncAdapter();
    private static JbaRingSyncAdapter EXPORT_TO_RING = new ExternalHubSyncAdapter();

    protected static Log log = LogFactory.getLog(JbaRingSyncAdapter.class);

    /**
     * The flag is read on every call, so a change of setting takes effect at the next call.
     */
    public static JbaRingSyncAdapter get() {
        return AbstractRingSyncAdapter.isPermissionManagementEnabled() ? EXPORT_TO_RING : DO_NOTHING;
    }

    private static class ExternalHubSyncAdapter extends JbaRingSyncAdapter {
        public String add(Entity settings) {
            // The module name is "YouTrack JBA " followed by the url; a null url appears as the
            // text "null".
            JbaauthmoduleJSON jbaSettingsDto = new JbaauthmoduleJSON();
            jbaSettingsDto.setName("YouTrack JBA " + (String) PrimitiveAssociationSemantics.get(settings, "url", String.class, null));
            jbaSettingsDto.setServerUrl((String) PrimitiveAssociationSemantics.get(settings, "url", String.class, null));
            // Hub stores a disabled flag, so the entity's enabled value is inverted.
            jbaSettingsDto.setDisabled(!(Boolean) PrimitiveAssociationSemantics.get(settings, "enabled", Boolean.class, null));

            AuthModule ringModule = (AuthModule) ((RemoteAPI) ServiceLocator.getBean("ringRemoteApi"))
                    .getAuthModuleDAO().create(jbaSettingsDto);
            String ringId = ringModule.getId();
            // Saving the id is what makes isExported return true later for enabled settings.
            setAssociatedHubId(settings, ringId);
            if (log.isDebugEnabled()) {
                log.debug("Exported JBA server settings as Hub auth module. Url: " + (String) PrimitiveAssociationSemantics.get(settings, "url", String.class, null) + " Hub id: " + ringId);
            }
            return ringId;
        }

        public void update(Entity settings) {
            throw new UnsupportedOperationException("JBA server settings update from YT side is not supported when integrated with Hub");
        }

        public void remove(Entity settings) {
            throw new UnsupportedOperationException("JBA server settings update from YT side is not supported when integrated with Hub");
        }

        /**
         * Disabled settings always count as exported. Enabled settings need a non-empty Hub id, so
         * enabled with id "" gives false.
         */
        public boolean isExported(Entity settings) {
            return !(Boolean) PrimitiveAssociationSemantics.get(settings, "enabled", Boolean.class, null) || isNotEmpty(getAssociatedHubId(settings));
        }

        public static boolean isNotEmpty(String value) {
            return value != null && value.length() > 0;
        }
    }
}
