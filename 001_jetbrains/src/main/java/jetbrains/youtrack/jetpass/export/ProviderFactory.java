/*
 * Base for factories that map local auth settings onto remote auth providers through
 * AuthProviderClient. Subclasses implement the public getOrCreate, which calls the protected
 * getOrCreate once per url. That method encodes the url, asks the client for an existing provider,
 * and if none comes back, builds one with createNewAuthProviderJSON and asks the client to create
 * it. It logs each step to the export log entity. The type name, set through setTypeName, appears
 * in the log messages and becomes the new provider's type, while getProviderName and
 * createNewAuthProviderJSON are hooks that subclasses override.
 */
package jetbrains.youtrack.jetpass.export;

import com.sun.jersey.api.client.UniformInterfaceException;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.jetpass.client.accounts.AuthProviderClient;
import jetbrains.jetpass.rest.dto.AuthproviderJSON;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public abstract class ProviderFactory {
  private String myTypeName;

  public abstract List<ProviderHolder> getOrCreate(AuthProviderClient client, Entity log) throws UniformInterfaceException;

  protected AuthproviderJSON getOrCreate(final AuthProviderClient client, final String url, final Entity log) {
    ((ExportLogImpl) DnqUtils.getPersistentClassInstance(log, "ExportLog")).info(("Try to find " + this.getTypeName() + " jetPass auth module for url: ") + url, log);
    // These wrappers hold values that the anonymous closures below read and write.
    final Wrappers._T<String> encodedUrl = new Wrappers._T<String>();
    try {
      // Form-encodes the url before the lookup, so a ":" becomes "%3A" and a space becomes "+".
      // ISO-8859-1 is a charset every Java platform must support, so the catch only wraps the
      // checked exception.
      encodedUrl.value = URLEncoder.encode(url, "ISO-8859-1");
    } catch (UnsupportedEncodingException ex) {
      throw new RuntimeException("Encoder failed on encode to ISO-8859-1", ex);
    }
    // The lookup goes through ClientUtil.doCall, and a null result means no provider was found for
    // that url.
    final Wrappers._T<AuthproviderJSON> json = new Wrappers._T<AuthproviderJSON>(ClientUtil.<AuthproviderJSON>doCall(new _FunctionTypes._return_P0_E0<AuthproviderJSON>() {
      public AuthproviderJSON invoke() {
        return client.getAuthProviderByUrl(encodedUrl.value, null);
      }
    }));
    if (json.value == null) {
      ((ExportLogImpl) DnqUtils.getPersistentClassInstance(log, "ExportLog")).info(("Creating " + this.getTypeName() + " jetPass auth module for url: ") + url, log);
      // The new json is put in the wrapper first so the create closure can send it, and the
      // server's reply then replaces it.
      json.value = createNewAuthProviderJSON(url);
      String failHeader = "Failed to create " + this.getTypeName();
      try {
        json.value = ClientUtil.<AuthproviderJSON>doCall(new _FunctionTypes._return_P0_E0<AuthproviderJSON>() {
          public AuthproviderJSON invoke() {
            return client.createAuthProvider(json.value, null);
          }
        });
      } catch (UniformInterfaceException ex) {
        ((ExportLogImpl) DnqUtils.getPersistentClassInstance(log, "ExportLog")).debug((failHeader + " code: ") + ex.getResponse().getStatus() + ". See more in jetPass logs", log);
        json.value = null;
      }
      // Creation counts as successful only if the reply has a non-empty id, and otherwise a
      // warning is logged. A reply without an id is still returned.
      if (json.value != null && ProviderFactory.isNotEmpty(json.value.getId())) {
        ((ExportLogImpl) DnqUtils.getPersistentClassInstance(log, "ExportLog")).info("Module " + this.getTypeName() + " created with id " + json.value.getId(), log);
      } else {
        ((ExportLogImpl) DnqUtils.getPersistentClassInstance(log, "ExportLog")).warn((failHeader + " for url: ") + url, log);
      }
    } else {
      ((ExportLogImpl) DnqUtils.getPersistentClassInstance(log, "ExportLog")).info((("Module " + this.getTypeName() + " for url: ") + url + " found. Provider type: ") + json.value.getTypeName(), log);
    }
    // Returns the found provider, the created one, or null when creation was rejected.
    return json.value;
  }

  protected AuthproviderJSON createNewAuthProviderJSON(String url) {
    AuthproviderJSON json = new AuthproviderJSON();
    json.setName(getProviderName(url));
    json.setTypeName(this.getTypeName());
    json.setServerUrl(url);
    return json;
  }

  protected String getProviderName(String url) {
    return "YouTrack autoimported " + this.getTypeName() + " auth module";
  }

  public String getTypeName() {
    return myTypeName;
  }

  public void setTypeName(String value) {
    myTypeName = value;
  }

  /**
   * Both null and "" give false, while "a" gives true.
   */
  public static boolean isNotEmpty(final String str) {
    return str != null && str.length() > 0;
  }
}
