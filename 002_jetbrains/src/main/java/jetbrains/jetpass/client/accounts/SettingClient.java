package jetbrains.jetpass.client.accounts;

import com.intellij.hub.auth.oauth2.consumer.TokenHolder;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.GenericType;
import com.sun.jersey.api.client.UniformInterfaceException;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.core.util.MultivaluedMapImpl;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.core.MultivaluedMap;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;

import jetbrains.jetpass.client.BaseClient;
import jetbrains.jetpass.client.BaseFilter;
import jetbrains.jetpass.client.FieldPartial;
import jetbrains.jetpass.rest.dto.LocaleJSON;
import jetbrains.jetpass.rest.dto.SettingsJSON;
import jetbrains.mps.webr.rpc.rest.json.common.runtime.BasePage;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Client for the "settings" resource. The constructor appends "settings" itself, so rootResource
 * must be the parent resource, not settings.
 */
public class SettingClient extends BaseClient {

  /**
   * Creates a client without a token holder
   *
   * @param rootResource WebResource to apply
   */
  public SettingClient(@NotNull WebResource rootResource) {
    this(rootResource, null);
  }

  /**
   * Creates a client
   *
   * @param rootResource WebResource to apply
   * @param container    TokenHolder instance to acquire Access Token
   */
  public SettingClient(@NotNull WebResource rootResource, TokenHolder container) {
    super(rootResource.path("settings"), container);
  }

  /**
   * Gets single page for settings collection
   *
   * @param filter  filter settings to apply
   * @param partial partial settings to apply
   * @return JSON representation of setting collection
   * @see BaseFilter
   * @see FieldPartial
   */
  @NotNull
  public SettingClient.Page getSettingPage(@Nullable BaseFilter filter, @Nullable FieldPartial<Partial.Settings> partial) {
    return prepare(apply(partial, filter)).get(SettingClient.Page.class);
  }

  /**
   * Gets single page for settings collection; the query and the fields selection are given as text,
   * and a null or empty one is not sent.
   */
  @NotNull
  public SettingClient.Page getSettingPage(@Nullable String query, @Nullable String fields) {
    WebResource r = resource;
    if (query != null && query.length() > 0) {
      r = r.queryParam("query", query);
    }
    if (fields != null && fields.length() > 0) {
      r = r.queryParam("fields", fields);
    }
    return prepare(r).get(SettingClient.Page.class);
  }

  /**
   * Finds setting by ID
   *
   * @param settingId id of setting
   * @param partial   partial settings to apply
   * @return JSON representation of setting or null if setting was not found
   * @see FieldPartial
   */
  @Nullable
  public SettingsJSON getSetting(@NotNull String settingId, @Nullable FieldPartial<Partial.Settings> partial) {
    return get(null, settingId, partial);
  }

  /**
   * The optional byproperty segment goes before the key. With byproperty null, key "abc" requests
   * settings/abc. Only 404 is turned into null. Any other HTTP error is rethrown, so callers
   * cannot treat null as a general failure.
   */
  private SettingsJSON get(String byproperty, String key, @Nullable FieldPartial<Partial.Settings> partial) {
    WebResource resource = apply(partial);

    if (byproperty != null) {
      resource = resource.path(byproperty);
    }

    resource = resource.path(key);

    try {
      return prepare(resource).get(SettingsJSON.class);
    } catch (UniformInterfaceException e) {
      // Only NOT_FOUND means "no such setting". Widening this would hide server and authorization
      // errors as missing entries.
      if (e.getResponse().getStatus() == ClientResponse.Status.NOT_FOUND.getStatusCode()) {
        return null;
      }

      throw e;
    }
  }

  /**
   * Sets setting to given value
   *
   * @param settingId id of setting
   * @param entity    setting to set
   */
  public void updateSetting(@NotNull String settingId, @NotNull SettingsJSON entity) {
    // Updates by POST to settings/{id}. The response body is not read, and no field partial
    // applies here.
    prepare(path(settingId)).post(entity);
  }

  /**
   * Tests setting
   *
   * @param settingId id of setting
   * @param contact   contact to test the setting with
   * @param partial   partial settings to apply
   * @return JSON representation of setting
   * @see FieldPartial
   */
  @NotNull
  public SettingsJSON test(@NotNull String settingId, @Nullable String contact, @Nullable FieldPartial<Partial.Settings> partial) {
    WebResource resource = apply(partial);

    MultivaluedMap<String, String> queryParams = (MultivaluedMap<String, String>) new MultivaluedMapImpl();
    // A null contact leaves the parameter out, so the server never receives the text "null".
    if (contact != null) {
      queryParams.add("contact", String.valueOf(contact));
    }

    WebResource r = resource.path(settingId);

    // POST to settings/{id}/test with the partial applied. It returns the setting as the server
    // reports it after the test.
    SettingsJSON settings = prepare(r.path("test").queryParams(queryParams)).method("POST", new GenericType<SettingsJSON>() {
    });
    return settings;
  }

  /**
   * Gets supported locales
   *
   * @param partial partial settings to apply
   * @return JSON list representation of locales
   * @see FieldPartial
   */
  @NotNull
  public List<LocaleJSON> locales(@Nullable FieldPartial<Partial.Locale> partial) {
    WebResource resource = apply(partial);

    // The map stays empty. The request goes to settings/locales with only the partial's
    // parameters.
    MultivaluedMap<String, String> queryParams = (MultivaluedMap<String, String>) new MultivaluedMapImpl();

    WebResource r = resource;

    List<LocaleJSON> locales = prepare(r.path("locales").queryParams(queryParams)).method("GET", new GenericType<List<LocaleJSON>>() {
    });
    return locales;
  }

  /**
   * Resource type for settings collection
   */
  @XmlRootElement(name = "page")
  @XmlAccessorType(XmlAccessType.FIELD)
  @XmlSeeAlso(BasePage.class)
  public static class Page extends BasePage<SettingsJSON> {

    @XmlElement(name = "settings")
    private List<SettingsJSON> settings;

    /**
     * List of settings
     *
     * @see SettingsJSON
     */
    @NotNull
    public List<SettingsJSON> getSettings() {
      return getItems();
    }

    @Override
    @NotNull
    public List<SettingsJSON> getItems() {
      // Never returns null. When the page has no "settings" element, a new empty list comes back
      // on each call, so additions to it are lost. Otherwise the page's own list is returned.
      return (settings != null) ? settings : new ArrayList<SettingsJSON>(0);
    }
  }

  /**
   * Filter for Setting resource collection
   */
  public static class Filter extends BaseFilter<Filter> {

    /**
     * Private, so instances come only from filter().
     */
    private Filter() {
    }
  }

  @NotNull
  public static SettingClient.Filter filter() {
    return new SettingClient.Filter();
  }
}
