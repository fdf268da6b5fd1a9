/*
 * Asks the destination server to import the links of one project from a source server. main binds
 * the client handler to the destination REST base, logs in with the destination credentials, then
 * sends a single importLinks POST carrying the source address and login. The handler is cleared in
 * finally, and any failure propagates out of main.
 */
package velrivan;

import java.util.ArrayList;

import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.webr.client.runtime.HttpClientHandler;
import jetbrains.mps.webr.client.runtime.NameValue;
import jetbrains.mps.webr.client.runtime.Resource_Client;

public class ImportLinks {
  public static void main(String[] args) {
    if (args.length != 8) {
      System.out.println("Must be 7 args : htpp://source-charisma sourceLogin sourcePassword http://dest-charisma destLogin destPassword projectName");
      return;
    }
    String source = Util.restUrl(args[1]);
    String sourceLogin = args[2];
    String sourcePassword = args[3];
    String dest = Util.restUrl(args[4]);
    String destLogin = args[5];
    String destPassword = args[6];
    String projectName = args[7];

    // This must run before Util.postLogin, because the posts that follow give only relative paths.
    HttpClientHandler.create(dest);
    try {
      Util.postLogin(destLogin, destPassword);

      // With projectName "ABC", the path is "/project/importLinks/ABC". The response stream is not
      // read here.
      Resource_Client.doPost(Project_Resource_Client.calculateUrl() + Project_importLinks_post_Client.calculateUrl(projectName), Resource_Client.toMap(new NameValue[]{
        new NameValue("remoteAddress", source), 
        new NameValue("sourceLogin", sourceLogin), 
        new NameValue("sourcePassword", sourcePassword)
        }), ListSequence.fromList(new ArrayList<>()));

    } finally {
      HttpClientHandler.clear();
    }

  }
}
