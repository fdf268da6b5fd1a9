// Stand-in for the sign-in server's client library: bulk import of users and groups.
package jetbrains.jetpass.importing.client;

import jetbrains.jetpass.client.accounts.BaseAccountsClient;

import org.jetbrains.annotations.NotNull;

public class ImportClient {
  private final BaseAccountsClient accountsClient;

  public ImportClient(@NotNull BaseAccountsClient accountsClient) {
    this.accountsClient = accountsClient;
  }

  @NotNull
  public UsersImportClient getUsersImportClient() {
    return new UsersImportClient(accountsClient.getRootResource(), accountsClient.getTokenHolder());
  }

  @NotNull
  public UsersGroupImportClient getUsersGroupImportClient() {
    return new UsersGroupImportClient(accountsClient.getRootResource(), accountsClient.getTokenHolder());
  }
}
