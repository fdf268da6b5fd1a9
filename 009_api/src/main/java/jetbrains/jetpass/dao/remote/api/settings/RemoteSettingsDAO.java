/*
 * Reads and updates server settings through the settings REST client; creation and deletion are
 * rejected with UnsupportedOperationException. The typed getters scan all settings and return the
 * first one whose class implements the requested interface, and the test methods send a contact to
 * the server for the SMTP or Jabber settings found that way. Item accessors are chosen per DTO
 * class from a map that the constructor creates empty; entries are added by callers through
 * getSettingsItemAccessor.
 */
package jetbrains.jetpass.dao.remote.api.settings;

import com.sun.jersey.api.client.UniformInterfaceException;

import java.util.HashMap;
import java.util.Map;

import jetbrains.jetpass.api.settings.JabberSettings;
import jetbrains.jetpass.api.settings.LicenseSettings;
import jetbrains.jetpass.api.settings.Locale;
import jetbrains.jetpass.api.settings.PublicSettings;
import jetbrains.jetpass.api.settings.SMTPSettings;
import jetbrains.jetpass.api.settings.Settings;
import jetbrains.jetpass.client.BaseFilter;
import jetbrains.jetpass.client.FieldPartial;
import jetbrains.jetpass.client.accounts.Partial;
import jetbrains.jetpass.client.accounts.SettingClient;
import jetbrains.jetpass.dao.api.settings.SettingsDAO;
import jetbrains.jetpass.dao.remote.api.RemoteItemAccessor;
import jetbrains.jetpass.dao.remote.api.RemoteNamedMutableDAO;
import jetbrains.jetpass.rest.dto.JabberSettingsJSON;
import jetbrains.jetpass.rest.dto.LicenseJSON;
import jetbrains.jetpass.rest.dto.PublicSettingsJSON;
import jetbrains.jetpass.rest.dto.SettingsJSON;
import jetbrains.jetpass.rest.dto.SmtpSettingsJSON;
import jetbrains.jetpass.sequence.impl.FilterFunction;
import jetbrains.mps.webr.rpc.rest.json.common.runtime.Page;

public class RemoteSettingsDAO extends RemoteNamedMutableDAO<Settings, SettingsJSON, Partial.Settings> implements SettingsDAO {

  private SettingClient myClient;

  /**
   * Keyed by exact DTO class: getItemAccessor looks up dto.getClass(), so a class with no entry,
   * including a subclass of a listed one, gets null.
   */
  private Map<Class<? extends SettingsJSON>, RemoteItemAccessor> mySettingsItemAccessor;

  public RemoteSettingsDAO() {
    super((FieldPartial) Partial.settings(new Partial.Settings[]{Partial.Settings.ID, Partial.Settings.NAME}));
    setSettingsItemAccessor(new HashMap<Class<? extends SettingsJSON>, RemoteItemAccessor>(1));
  }

  @Override
  protected SettingsJSON doCreate(SettingsJSON json, FieldPartial<Partial.Settings> partial) {
    throw new UnsupportedOperationException();
  }

  @Override
  protected void doUpdate(String id, SettingsJSON change) {
    getClient().updateSetting(id, change);
  }

  @Override
  protected void doDelete(String id) {
    throw new UnsupportedOperationException();
  }

  @Override
  protected SettingsJSON toJSON(Settings item) {
    if (item instanceof SettingsJSON)
      return (SettingsJSON) item;
    if (item instanceof LicenseSettings)
      return new LicenseJSON((LicenseSettings) item);
    if (item instanceof PublicSettings)
      return new PublicSettingsJSON((PublicSettings) item);
    if (item instanceof SMTPSettings)
      return new SmtpSettingsJSON((SMTPSettings) item);
    if (item instanceof JabberSettings)
      return new JabberSettingsJSON((JabberSettings) item);
    return null;
  }

  private <S extends Settings> S getByType(final Class<S> type) {
    // isAssignableFrom on each element's runtime class lets any implementation of the type match;
    // when several match, the first in the sequence wins.
    return (S) getAllItems().where(new FilterFunction<Settings>() {
      @Override
      public boolean matches(Settings element) {
        return type.isAssignableFrom(element.getClass());
      }
    }).first();
  }

  public PublicSettings getPublicSettings() {
    return getByType(PublicSettings.class);
  }

  public LicenseSettings getLicenseSettings() {
    return getByType(LicenseSettings.class);
  }

  public SMTPSettings getSMTPSettings() {
    return getByType(SMTPSettings.class);
  }

  public JabberSettings getJabberSettings() {
    return getByType(JabberSettings.class);
  }

  public void testEmail(String email) {
    // Tests with whatever settings getSMTPSettings returns, sending the given address as the
    // contact.
    testSettings(getSMTPSettings(), email);
  }

  public void testJabber(String jabber) {
    testSettings(getJabberSettings(), jabber);
  }

  private void testSettings(Settings settings, String contact) {
    // The settings id is sent with the contact; a UniformInterfaceException from the Jersey client
    // is rethrown through wrapClientException with that id.
    String id = settings.getId();
    try {
      getClient().test(id, contact, null);
    } catch (UniformInterfaceException ex) {
      throw wrapClientException(ex, id);
    }
  }

  @Override
  protected FieldPartial<Partial.Settings> createPartial(String fieldName) {
    return (FieldPartial) Partial.settings(new Partial.Settings[]{new Partial.Settings(fieldName)});
  }

  @Override
  protected Page<SettingsJSON> fetchPage(BaseFilter filter, FieldPartial<Partial.Settings> partial) {
    return (Page) getClient().getSettingPage(filter, partial);
  }

  @Override
  protected SettingsJSON fetchItem(String id, FieldPartial<Partial.Settings> partial) {
    return getClient().getSetting(id, partial);
  }

  @Override
  public RemoteItemAccessor<Settings, SettingsJSON> getItemAccessor(SettingsJSON dto) {
    // The raw cast adapts the map's untyped accessor to the typed return value.
    return (RemoteItemAccessor) getSettingsItemAccessor().get(dto.getClass());
  }

  public Iterable<? extends Locale> getAvailableLocales() {
    return null;
  }

  public SettingClient getClient() {
    return myClient;
  }

  public void setClient(SettingClient value) {
    myClient = value;
  }

  public Map<Class<? extends SettingsJSON>, RemoteItemAccessor> getSettingsItemAccessor() {
    return mySettingsItemAccessor;
  }

  private void setSettingsItemAccessor(Map<Class<? extends SettingsJSON>, RemoteItemAccessor> value) {
    mySettingsItemAccessor = value;
  }
}
