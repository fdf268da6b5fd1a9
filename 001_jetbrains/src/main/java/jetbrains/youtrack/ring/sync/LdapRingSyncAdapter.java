/*
 * Exports LDAP server settings to Hub as LDAP auth modules when permission management is enabled;
 * otherwise get returns a base-class instance. The exporting variant supports only add, which
 * builds a DTO from the display name, URL and enabled state, creates the Hub module and stores its
 * id on the entity. Update and remove throw. isExported treats disabled settings as already
 * exported, so only enabled ones need a Hub id.
 */
package jetbrains.youtrack.ring.sync;

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.ldap.persistence.LdapServerSettingsImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.jetpass.api.authority.module.AuthModule;
import jetbrains.jetpass.auth.module.ldap.rest.client.json.LdapauthmoduleJSON;
import jetbrains.jetpass.dao.remote.api.RemoteAPI;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Any LDAP settings config changes -> Hub
 */
public class LdapRingSyncAdapter extends AbstractEntityRingSyncAdapter<Entity> {

    /**
     * Shared singletons chosen by get.
     */
    private static LdapRingSyncAdapter DO_NOTHING = new LdapRingSyncAdapter();
    private static LdapRingSyncAdapter EXPORT_TO_RING = new LdapRingSyncAdapter.ExternalHubSyncAdapter();

    protected static Log log = LogFactory.getLog(LdapRingSyncAdapter.class);

    public LdapRingSyncAdapter() {
    }

    public static LdapRingSyncAdapter get() {
        // Evaluated on every call, so the chosen instance follows the current flag value.
        boolean exportToRing = AbstractRingSyncAdapter.isPermissionManagementEnabled();
        return exportToRing ? EXPORT_TO_RING : DO_NOTHING;
    }

    private static class ExternalHubSyncAdapter extends LdapRingSyncAdapter {
        public ExternalHubSyncAdapter() {
        }
        @Override
        public String add(Entity settings) {
            LdapauthmoduleJSON ldapSettingsDto = new LdapauthmoduleJSON();
            // The module name comes from the display name computed by the LdapServerSettings
            // persistent class, not from a single stored property.
            ldapSettingsDto.setName(DnqUtils.<BasePersistentClassImpl>getPersistentClassInstance(settings, "LdapServerSettings").getDisplayName(settings));
            ldapSettingsDto.setServerUrl((String) PrimitiveAssociationSemantics.get(settings, "url", String.class, null));
            // Hub takes a disabled flag, so YouTrack's enabled value is inverted; disabled
            // settings are still created in Hub, just marked disabled.
            ldapSettingsDto.setDisabled(!((LdapServerSettingsImpl) DnqUtils.getPersistentClassInstance(settings, "LdapServerSettings")).enabled(settings));

            AuthModule ringModule = (AuthModule) ((RemoteAPI)ServiceLocator.getBean("ringRemoteApi")).getAuthModuleDAO().create(ldapSettingsDto);
            String ringId = ringModule.getId();
            // Storing the Hub id makes isExported report true for this entity from now on.
            setAssociatedHubId(settings, ringId);

            if (LdapRingSyncAdapter.log.isDebugEnabled()) {
                LdapRingSyncAdapter.log.debug("Exported LDAP settings as Hub auth module. Url: " + PrimitiveAssociationSemantics.get(settings, "url", String.class, null) + " Hub id: " + ringId);
            }

            return ringId;
        }

        @Override
        public void update(Entity settings) {
            // Callers get UnsupportedOperationException; add is the only operation that reaches
            // Hub.
            throw new UnsupportedOperationException("LDAP settings update from YT side is not supported when integrated with Hub");
        }

        @Override
        public void remove(Entity settings) {
            // Throws the same exception and message as update.
            throw new UnsupportedOperationException("LDAP settings update from YT side is not supported when integrated with Hub");
        }

        /**
         * Disabled LDAP settings count as exported; enabled ones need an associated Hub id.
         */
        @Override
        public boolean isExported(Entity settings) {
            // Example: enabled settings with an associated id of null or "" give false; disabled
            // settings give true whatever the id.
            return !((LdapServerSettingsImpl) DnqUtils.getPersistentClassInstance(settings, "LdapServerSettings")).enabled(settings) || isNotEmpty(this.getAssociatedHubId(settings));
        }

        /**
         * Both null and "" count as empty; a whitespace-only string counts as non-empty.
         */
        public static boolean isNotEmpty(String value) {
            return (value != null) && (value.length() > 0);
        }
    }
}
