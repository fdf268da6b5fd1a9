// Stand-in for the sign-in server's client library: bulk import of users and groups.
package jetbrains.jetpass.importing.client;

import com.intellij.hub.auth.oauth2.consumer.TokenHolder;
import com.sun.jersey.api.client.WebResource;

import jetbrains.jetpass.client.BaseClient;
import jetbrains.jetpass.importing.dto.json.ImportReportJSON;
import jetbrains.jetpass.importing.dto.json.UserGroupBundleJSON;

import org.jetbrains.annotations.NotNull;

public class UsersGroupImportClient extends BaseClient {

  public UsersGroupImportClient(@NotNull WebResource rootResource, TokenHolder container) {
    super(rootResource.path("import").path("usergroups"), container);
  }

  /**
   * Sends the bundle; the report holds one item per sent element, in the same order.
   */
  @NotNull
  public ImportReportJSON post(@NotNull UserGroupBundleJSON bundle) {
    return prepare(resource).post(ImportReportJSON.class, bundle);
  }
}
