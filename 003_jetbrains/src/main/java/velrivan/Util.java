/*
 * Shared helpers for the import commands: building the REST base from a server address, and
 * logging in on whatever server the client handler is currently bound to.
 */
package velrivan;

import java.util.ArrayList;

import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.webr.client.runtime.NameValue;
import jetbrains.mps.webr.client.runtime.Resource_Client;

public class Util {
  public static String restUrl(String base) {
    return base + "/rest2";
  }

  public static void postLogin(String login, String password) {
    // The client handler must already be created. The response is parsed and discarded, so only a
    // failed request or unparsable XML raises an error.
    LoginFix_Proxy.fromStream(Resource_Client.doPost(User_Resource_Client.calculateUrl() + User_login_post_Client.calculateUrl(), Resource_Client.toMap(new NameValue[]{new NameValue("login", login), new NameValue("password", password)}), ListSequence.fromList(new ArrayList<>())));
  }
}
