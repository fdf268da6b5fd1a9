/*
 * Holds what is needed to call the server at a base URI through Jersey: the URI itself, a Jersey
 * Client, a root WebResource for that URI and a HubURLBuilder over its ASCII form. Instances come
 * only from HubClientBuilder. Its constructor registers a Jackson JSON provider and a JAXB context
 * resolver in the Jersey configuration before the client is created, and its build refuses to run
 * without a base URL. Both registered classes draw on one static set of DTO classes so that
 * polymorphic payloads can be mapped. Accounts and OAuth2 clients are made on demand and share
 * this instance's Jersey client and base URI.
 */
package jetbrains.jetpass.client.hub;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.introspect.AnnotationIntrospectorPair;
import com.fasterxml.jackson.databind.introspect.JacksonAnnotationIntrospector;
import com.fasterxml.jackson.jaxrs.json.JacksonJsonProvider;
import com.fasterxml.jackson.module.jaxb.JaxbAnnotationIntrospector;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.client.config.ClientConfig;
import com.sun.jersey.api.client.config.DefaultClientConfig;

import java.net.URI;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

import javax.ws.rs.ext.ContextResolver;
import javax.ws.rs.ext.Provider;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

import jetbrains.jetpass.auth.module.core.rest.client.json.CoreauthmoduleJSON;
import jetbrains.jetpass.auth.module.core.rest.client.json.CoreuserdetailsJSON;
import jetbrains.jetpass.auth.module.core.rest.client.json.EmailuserdetailsJSON;
import jetbrains.jetpass.auth.module.core.rest.client.json.GuestauthmoduleJSON;
import jetbrains.jetpass.auth.module.core.rest.client.json.LoginuserdetailsJSON;
import jetbrains.jetpass.auth.module.core.rest.client.json.PlainpasswordJSON;
import jetbrains.jetpass.auth.module.core.rest.client.json.ShapasswordJSON;
import jetbrains.jetpass.auth.module.github.rest.client.json.GithubauthmoduleJSON;
import jetbrains.jetpass.auth.module.github.rest.client.json.GithubdetailsJSON;
import jetbrains.jetpass.auth.module.google.rest.client.json.GoogleauthmoduleJSON;
import jetbrains.jetpass.auth.module.google.rest.client.json.GoogledetailsJSON;
import jetbrains.jetpass.auth.module.jba.rest.client.json.JbaauthmoduleJSON;
import jetbrains.jetpass.auth.module.jba.rest.client.json.JbadetailsJSON;
import jetbrains.jetpass.auth.module.jira.rest.client.json.JiraauthmoduleJSON;
import jetbrains.jetpass.auth.module.jira.rest.client.json.JiradetailsJSON;
import jetbrains.jetpass.auth.module.ldap.rest.client.json.LdapauthmoduleJSON;
import jetbrains.jetpass.auth.module.ldap.rest.client.json.LdapdetailsJSON;
import jetbrains.jetpass.auth.module.openid.rest.client.json.OpenidauthmoduleJSON;
import jetbrains.jetpass.auth.module.openid.rest.client.json.OpeniddetailsJSON;
import jetbrains.jetpass.auth.module.rest.client.json.ExternalauthmoduleJSON;
import jetbrains.jetpass.client.accounts.BaseAccountsClient;
import jetbrains.jetpass.client.accounts.ImmutableAccountsClient;
import jetbrains.jetpass.client.oauth2.OAuth2Client;
import jetbrains.jetpass.client.oauth2.token.OAuth2ClientFlow;
import jetbrains.jetpass.rest.dto.EmailJSON;
import jetbrains.jetpass.rest.dto.JabberJSON;
import jetbrains.jetpass.rest.dto.JabberSettingsJSON;
import jetbrains.jetpass.rest.dto.LicenseJSON;
import jetbrains.jetpass.rest.dto.PublicSettingsJSON;
import jetbrains.jetpass.rest.dto.SmtpSettingsJSON;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class HubClient {

  @NotNull
  private final URI baseUrl;
  private final Client client;
  private final WebResource root;
  private final HubURLBuilder urlBuilder;

  /**
   * Copies the builder's state; root and urlBuilder are derived once here, so they always match
   * baseUrl.
   */
  private HubClient(HubClientBuilder builder) {
    baseUrl = builder.baseUrl;
    client = builder.client;
    root = client.resource(baseUrl);
    urlBuilder = new HubURLBuilder(baseUrl.toASCIIString());
  }

  @NotNull
  public String getBaseUrl() {
    // toASCIIString percent-encodes any non-ASCII characters, so the string may differ from the
    // URI as it was given.
    String s = baseUrl.toASCIIString();
    if (s == null) {
      throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null",
        new Object[]{"jetbrains/jetpass/client/hub/HubClient", "getBaseUrl"}));
    }
    return s;
  }

  @NotNull
  public URI getBaseUri() {
    URI baseUrl = this.baseUrl;
    if (baseUrl == null) {
      throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null",
        new Object[]{"jetbrains/jetpass/client/hub/HubClient", "getBaseUri"}));
    }
    return baseUrl;
  }

  @NotNull
  public Client getJerseyClient() {
    Client client = this.client;
    if (client == null) {
      throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null",
        new Object[]{"jetbrains/jetpass/client/hub/HubClient", "getJerseyClient"}));
    }
    return client;
  }

  @NotNull
  public WebResource getRootResource() {
    WebResource root = this.root;
    if (root == null) {
      throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null",
        new Object[]{"jetbrains/jetpass/client/hub/HubClient", "getRootResource"}));
    }
    return root;
  }

  @NotNull
  public HubURLBuilder getURLBuilder() {
    HubURLBuilder urlBuilder = this.urlBuilder;
    if (urlBuilder == null) {
      throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null",
        new Object[]{"jetbrains/jetpass/client/hub/HubClient", "getURLBuilder"}));
    }
    return urlBuilder;
  }

  @NotNull
  public BaseAccountsClient getAccountsClient() {
    // With no service id, no OAuth2 flow is built.
    BaseAccountsClient accountsClient = getAccountsClient(null, null);
    if (accountsClient == null) {
      throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null",
        new Object[]{"jetbrains/jetpass/client/hub/HubClient", "getAccountsClient"}));
    }
    return accountsClient;
  }

  @NotNull
  public BaseAccountsClient getAccountsClient(String serviceId, String serviceSecret, String... scope) {
    OAuth2ClientFlow flow = null;
    // A null or empty service id yields an accounts client with a null flow. Otherwise a flow is
    // built from clientFlow() with the id, the secret, the caller's scopes and the OAuth2 client's
    // own hub scope.
    if (serviceId != null && serviceId.length() > 0) {
      OAuth2Client o = getOAuthClient();
      flow = o.clientFlow()
          .clientId(serviceId)
          .clientSecret(serviceSecret)
          .scope(scope)
          .addScope(o.getHubScope())
          .build();
    }

    ImmutableAccountsClient client = new ImmutableAccountsClient(this, serviceId, flow);
    if (client == null) {
      throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null",
        new Object[]{"jetbrains/jetpass/client/hub/HubClient", "getAccountsClient"}));
    }
    return client;
  }

  @NotNull
  public OAuth2Client getOAuthClient() {
    // A new OAuth2Client is built on every call, sharing this instance's Jersey client and base
    // URI.
    OAuth2Client client = OAuth2Client.builder(this.client).baseUrl(this.baseUrl).build();
    if (client == null) {
      throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null",
        new Object[]{"jetbrains/jetpass/client/hub/HubClient", "getOAuthClient"}));
    }
    return client;
  }

  public static HubClientBuilder builder() {
    // Starts from a fresh Jersey DefaultClientConfig.
    return builder(new DefaultClientConfig());
  }

  public static HubClientBuilder builder(ClientConfig config) {
    return new HubClientBuilder(config);
  }

  public static class HubClientBuilder implements ClientBuilder<HubClient> {
    /**
     * DTO classes known up front. The same set seeds every JAXB context and is registered as
     * Jackson subtypes, so a payload class added here serves both mappers.
     */
    private static final Set<Class> STATIC_CONTEXT;

    static {
      STATIC_CONTEXT = new HashSet<Class>(17);
      STATIC_CONTEXT.add(EmailJSON.class);
      STATIC_CONTEXT.add(JabberJSON.class);
      STATIC_CONTEXT.add(ExternalauthmoduleJSON.class);
      STATIC_CONTEXT.add(CoreuserdetailsJSON.class);
      STATIC_CONTEXT.add(LoginuserdetailsJSON.class);
      STATIC_CONTEXT.add(EmailuserdetailsJSON.class);
      STATIC_CONTEXT.add(PlainpasswordJSON.class);
      STATIC_CONTEXT.add(ShapasswordJSON.class);
      STATIC_CONTEXT.add(CoreauthmoduleJSON.class);
      STATIC_CONTEXT.add(GuestauthmoduleJSON.class);
      STATIC_CONTEXT.add(LdapdetailsJSON.class);
      STATIC_CONTEXT.add(LdapauthmoduleJSON.class);
      STATIC_CONTEXT.add(JiradetailsJSON.class);
      STATIC_CONTEXT.add(JiraauthmoduleJSON.class);
      STATIC_CONTEXT.add(JbadetailsJSON.class);
      STATIC_CONTEXT.add(JbaauthmoduleJSON.class);
      STATIC_CONTEXT.add(OpeniddetailsJSON.class);
      STATIC_CONTEXT.add(OpenidauthmoduleJSON.class);
      STATIC_CONTEXT.add(GoogledetailsJSON.class);
      STATIC_CONTEXT.add(GoogleauthmoduleJSON.class);
      STATIC_CONTEXT.add(GithubdetailsJSON.class);
      STATIC_CONTEXT.add(GithubauthmoduleJSON.class);
      STATIC_CONTEXT.add(LicenseJSON.class);
      STATIC_CONTEXT.add(PublicSettingsJSON.class);
      STATIC_CONTEXT.add(SmtpSettingsJSON.class);
      STATIC_CONTEXT.add(JabberSettingsJSON.class);
    }

    private final Client client;
    private URI baseUrl;

    private HubClientBuilder(ClientConfig config) {
      // Adds the provider classes to the config's own class set before Client.create reads it. The
      // caller's config object is changed as a result, and passing it again adds nothing new
      // because it is a set.
      Set<Class<?>> classes = config.getClasses();
      classes.add(HubClientBuilder.JacksonProvider.class);
      classes.add(HubClientBuilder.JAXBContextResolver.class);
      this.client = Client.create(config);
    }

    public HubClientBuilder baseUrl(@Nullable String baseUrl) {
      // A null string clears the base URL; a malformed one makes URI.create throw
      // IllegalArgumentException.
      return baseUrl(baseUrl != null ? URI.create(baseUrl) : null);
    }

    public HubClientBuilder baseUrl(@Nullable URL baseUrl) {
      // Unlike the String and URI forms, a null URL leaves any earlier base URL in place.
      if (baseUrl == null) {
        return this;
      }
      return baseUrl(baseUrl.toString());
    }

    public HubClientBuilder baseUrl(@Nullable URI baseUri) {
      this.baseUrl = baseUri;
      return this;
    }

    public HubClientBuilder connectTimeout(Integer timeout) {
      // Timeouts go straight onto the Jersey client this builder holds, so they may be set before
      // or after baseUrl.
      this.client.setConnectTimeout(timeout);
      return this;
    }

    public HubClientBuilder readTimeout(Integer timeout) {
      this.client.setReadTimeout(timeout);
      return this;
    }

    public Client getClient() {
      return this.client;
    }

    public HubClient build() {
      // The base URL is the only required setting.
      if (this.baseUrl == null) {
        throw new IllegalStateException("Empty Ring URL");
      }

      return new HubClient(this);
    }

    public static class JAXBContextResolver implements ContextResolver<JAXBContext> {
      /**
       * Builds a new JAXB context on each call from the static classes plus the requested one.
       */
      public JAXBContext getContext(Class<?> clazz) {
        ClassLoader original = Thread.currentThread().getContextClassLoader();
        try {
          // Swaps the thread's context class loader to this class's loader while JAXB builds the
          // context, and restores the previous loader in finally.
          Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
          int staticSize = HubClient.HubClientBuilder.STATIC_CONTEXT.size();
          // The array has one extra slot for the requested class. toArray fills the first
          // staticSize slots, so with 26 static classes the requested class lands at index 26.
          Class[] context = new Class[staticSize + 1];
          context = HubClient.HubClientBuilder.STATIC_CONTEXT.toArray(context);
          context[staticSize] = clazz;
          return JAXBContext.newInstance(context);
        } catch (JAXBException e) {
          // On failure the trace is printed and null is returned.
          e.printStackTrace();
        } finally {
          Thread.currentThread().setContextClassLoader(original);
        }
        return null;
      }
    }

    @Provider
    public static class JacksonProvider extends JacksonJsonProvider {
      public JacksonProvider() {
        ObjectMapper mapper = new ObjectMapper();
        // Properties that the DTOs do not declare are ignored rather than failing deserialization.
        mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

        // JAXB annotations take precedence and Jackson annotations are the fallback, so DTOs
        // annotated either way are handled.
        mapper.setAnnotationIntrospector(new AnnotationIntrospectorPair(new JaxbAnnotationIntrospector(),
          new JacksonAnnotationIntrospector()));

        // Registers the static DTO classes as subtypes so that polymorphic fields can resolve to
        // them.
        mapper.registerSubtypes(HubClient.HubClientBuilder.STATIC_CONTEXT.toArray(new Class[HubClient.HubClientBuilder.STATIC_CONTEXT.size()]));

        setMapper(mapper);
      }
    }
  }
}
