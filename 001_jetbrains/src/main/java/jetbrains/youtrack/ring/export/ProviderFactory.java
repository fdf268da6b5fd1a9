/*
 * Finds or creates a Ring auth module for a URL and records every step in an export log entity. A
 * subclass implements the public getOrCreate to return provider holders, and createAuthModule to
 * build the module template. The protected getOrCreate first looks the module up by its
 * URL-encoded address. If nothing is found, it posts a new module through the client. Either way
 * it reports a disabled module in the log. The type name set by setTypeName labels every log
 * message and is the default module name.
 */
package jetbrains.youtrack.ring.export;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.sun.jersey.api.client.UniformInterfaceException;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.jetpass.client.accounts.AuthModuleClient;
import jetbrains.jetpass.rest.dto.AuthmoduleJSON;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public abstract class ProviderFactory {
  private String myTypeName;

  /**
   * Implementations return the holders for the modules they manage; a REST failure may surface as
   * UniformInterfaceException.
   */
  public abstract List<ProviderHolder> getOrCreate(AuthModuleClient authModuleClient, final Entity log) throws UniformInterfaceException;

  protected AuthmoduleJSON getOrCreate(final AuthModuleClient client, String stringUrl, final Entity log) {
    ((ExportLogImpl) DnqUtils.getPersistentClassInstance(log, "ExportLog")).info("Try to find " + getTypeName() + " Ring auth module for url: " + stringUrl, log);
    // With a null URL the lookup is skipped entirely, and creation is attempted with a null URL in
    // the template.
    if (stringUrl != null) {
      AuthmoduleJSON result = findAuthModule(client, stringUrl);
      if (result != null) {
        ((ExportLogImpl) DnqUtils.getPersistentClassInstance(log, "ExportLog")).info("Module " + getTypeName() + " for url: " + stringUrl + " found. Provider type: " + result.getClass().getSimpleName(), log);
        informIfDisabled(result, log);
        return result;
      }
    }

    ((ExportLogImpl) DnqUtils.getPersistentClassInstance(log, "ExportLog")).info("Creating " + getTypeName() + " Ring auth module for url: " + stringUrl, log);
    // The wrapper gives the anonymous callback a mutable slot: it first holds the unsent template
    // that the callback reads, then the server's reply.
    final Wrappers._T<AuthmoduleJSON> json = new Wrappers._T<AuthmoduleJSON>(createNewAuthModuleJSON(stringUrl));
    String failHeader = "Failed to create " + getTypeName();
    try {
      json.value = ClientUtil.doCall(new _FunctionTypes._return_P0_E0<AuthmoduleJSON>() {
        public AuthmoduleJSON invoke() {
          return client.createAuthModule(json.value, null);
        }
      });
    } catch (UniformInterfaceException e) {
      ((ExportLogImpl) DnqUtils.getPersistentClassInstance(log, "ExportLog")).debug(failHeader + " code: " + e.getResponse().getStatus() + ". See more in Ring logs", log);
      // An HTTP error is logged only at debug level with its status, and the result becomes null,
      // so the caller gets null instead of an exception; other runtime exceptions still propagate.
      json.value = null;
    }

    // Creation counts as successful only when the reply has a non-empty id; otherwise a warning is
    // logged, yet the value (null or id-less) is still returned.
    if (json.value != null && isNotEmpty(json.value.getId())) {
      ((ExportLogImpl) DnqUtils.getPersistentClassInstance(log, "ExportLog")).info("Module " + getTypeName() + " created with id " + json.value.getId(), log);
      informIfDisabled(json.value, log);
    } else {
      ((ExportLogImpl) DnqUtils.getPersistentClassInstance(log, "ExportLog")).warn(failHeader + " for url: " + stringUrl, log);
    }

    return json.value;
  }

  /**
   * Only writes an error entry to the export log; the module state is not changed. The message
   * embeds the Ring base URL read from the ringSettings bean.
   */
  private final void informIfDisabled(AuthmoduleJSON ring, Entity log) {
    if (ring.isDisabled()) {
      ((ExportLogImpl) DnqUtils.getPersistentClassInstance(log, "ExportLog")).error("Module " + ring.getName() + " is in disabled state."
                                                              + " Please, switch on it on "
                                                              + "[" + (String) PrimitiveAssociationSemantics.get((Entity) ServiceLocator.getBean("ringSettings"), "url", String.class, null) + "/authmodules autmodules]"
                                                              + " page", log);
    }
  }

  /**
   * Builds the unsent template: the subclass fills in the type-specific fields, then the name
   * comes from getProviderName, which defaults to the type name.
   */
  protected AuthmoduleJSON createNewAuthModuleJSON(String stringUrl) {
    AuthmoduleJSON json = createAuthModule(stringUrl);
    json.setName(getProviderName(stringUrl));
    return json;
  }

  protected AuthmoduleJSON findAuthModule(final AuthModuleClient client, String stringUrl) {
    final Wrappers._T<String> encodedUrl = new Wrappers._T<String>(null);
    try {
      encodedUrl.value = URLEncoder.encode(stringUrl, "ISO-8859-1");
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException("Encoder failed on encode to ISO-8859-1", e);
    }
    // A null result means no module has this URL, which makes the caller create one.
    AuthmoduleJSON result = ClientUtil.doCall(new _FunctionTypes._return_P0_E0<AuthmoduleJSON>() {
      public AuthmoduleJSON invoke() {
        return client.getAuthModuleByUrl(encodedUrl.value, null);
      }
    });
    return result;
  }

  protected abstract AuthmoduleJSON createAuthModule(String stringUrl);

  /**
   * Hook for subclasses to derive a per-URL module name; the base version ignores the URL.
   */
  protected String getProviderName(String stringUrl) {
    return getTypeName();
  }

  public String getTypeName() {
    return myTypeName;
  }

  public void setTypeName(String value) {
    myTypeName = value;
  }

  /**
   * True only for a non-null string with at least one character, so " " counts as not empty.
   */
  public static boolean isNotEmpty(String value) {
    return value != null && value.length() > 0;
  }
}
