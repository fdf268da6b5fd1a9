/*
 * Asks the destination server to import a whole project's issues from a source server in one
 * request. The flow matches the other import commands: the handler is bound to the destination
 * REST base, the login is posted, then a single importIssues POST is sent. Its XML response is
 * parsed as a list of error elements and the result is discarded, so only a response that fails to
 * parse raises an error. The private helpers below behave the same as those in Util.
 */
package velrivan;

import java.util.ArrayList;

import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.webr.client.runtime.HttpClientHandler;
import jetbrains.mps.webr.client.runtime.NameValue;
import jetbrains.mps.webr.client.runtime.Resource_Client;

public class ImportProject {
  public static void main(String[] args) {
    if (args.length != 8) {
      System.out.println("Must be 7 args : htpp://source-charisma sourceLogin sourcePassword http://dest-charisma destLogin destPassword projectName");
      return;
    }
    String source = restUrl(args[1]);
    String sourceLogin = args[2];
    String sourcePassword = args[3];
    String dest = restUrl(args[4]);
    String destLogin = args[5];
    String destPassword = args[6];
    String projectName = args[7];

    HttpClientHandler.create(dest);
    try {
      postLogin(destLogin, destPassword);

      // error_Proxy.listFromStream wraps any parse failure in a RuntimeException, which ends main
      // after the finally block runs.
      error_Proxy.listFromStream(Resource_Client.doPost(Project_Resource_Client.calculateUrl() + Project_importIssues_post_Client.calculateUrl(projectName), Resource_Client.toMap(new NameValue[]{
        new NameValue("remoteAddress", source), 
        new NameValue("sourceLogin", sourceLogin), 
        new NameValue("sourcePassword", sourcePassword)
        }), ListSequence.fromList(new ArrayList<>())));

    } finally {
      HttpClientHandler.clear();
    }


  }

  private static String restUrl(String base) {
    return base + "/rest2";
  }

  private static void postLogin(String login, String password) {
    // Posts to "/user/login". The response is parsed and discarded, so a response that is not XML
    // raises an error.
    LoginFix_Proxy.fromStream(Resource_Client.doPost(User_Resource_Client.calculateUrl() + User_login_post_Client.calculateUrl(), Resource_Client.toMap(new NameValue[]{new NameValue("login", login), new NameValue("password", password)}), ListSequence.fromList(new ArrayList<>())));
  }
}
