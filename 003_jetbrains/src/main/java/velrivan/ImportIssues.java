/*
 * Copies issues one by one from a source server into a project on a destination server, by asking
 * the destination to pull each issue. main binds the HTTP client handler to the destination REST
 * base, logs in there through Util.postLogin, then sends one importIssue POST per number that
 * getIssues yields, passing the source address and credentials. A failure on one issue is caught,
 * logged and kept for the final report, and the handler is cleared in the finally block whatever
 * happens.
 */
package velrivan;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import jetbrains.mps.internal.collections.runtime.ArrayUtils;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.webr.client.runtime.HttpClientHandler;
import jetbrains.mps.webr.client.runtime.NameValue;
import jetbrains.mps.webr.client.runtime.Resource_Client;

public class ImportIssues {

  public static void main(String[] args) {
    if (args.length != 9) {
      System.out.println("Must be 8 args : htpp://source-charisma sourceLogin sourcePassword http://dest-charisma destLogin destPassword issues");
      return;
    }
    String source = Util.restUrl(args[1]);
    String sourceLogin = args[2];
    String sourcePassword = args[3];
    String dest = Util.restUrl(args[4]);
    String destLogin = args[5];
    String destPassword = args[6];
    String project = args[7];

    String issues = args[8];

    List<String> errors = new LinkedList<String>();
    double speed = 0.0;

    // The posts below pass only paths such as "/user/login", while the destination base is handed
    // to this call, so it must come before the login. The finally block pairs it with clear().
    HttpClientHandler.create(dest);
    try {
      // A failed login is not caught here, so it leaves main before any import and the final
      // report is not printed.
      Util.postLogin(destLogin, destPassword);

      long count = 0L;
      long t1 = System.currentTimeMillis();
      for (int issue : getIssues(issues)) {
        System.out.println("Import " + project + "-" + issue);
        try {
          // For project "ABC" and issue 7, this posts to "/project/importIssue/ABC" with
          // remoteIssueId "ABC-7".
          Resource_Client.doPost(Project_Resource_Client.calculateUrl() + Project_importIssue_post_Client.calculateUrl(project), Resource_Client.toMap(new NameValue[]{
            new NameValue("remoteAddress", source), 
            new NameValue("remoteLogin", sourceLogin), 
            new NameValue("remotePassword", sourcePassword),
            new NameValue("remoteIssueId", project + "-" + issue)
            }), ListSequence.fromList(new ArrayList<>()));
          System.out.println("Done " + project + "-" + issue);
        } catch (Exception e) {
          String m = "Skip " + project + "-" + issue + ": " + e.getMessage();
          System.out.println(m);
          errors.add(m);
        }
        count += 1L;
        // count includes skipped issues. For example, 20 issues after 8000 ms gives 20 / 8.0 = 2.5
        // issues per second.
        speed = (double) count / ((System.currentTimeMillis() - t1) / 1000.0);
        if (count % 10L == 0L) {
          System.out.println("Average speed: " + speed + " issues/second");
        }
      }

    } finally {
      HttpClientHandler.clear();
    }

    System.out.println("[Final report]-----------------------------------");
    for (Object m : errors) {
      System.out.println(m);
    }
    System.out.println("-----------------------------------");

  }

  /**
   * Parses either a single issue number or an inclusive range such as "10-20".
   */
  public static int[] getIssues(String arg) {
    // "7" yields [7], and "10-20" yields the 11 values 10 through 20. A range whose start exceeds
    // its end yields an empty array, and the loop re-parses the upper bound on every pass.
    if (arg.indexOf('-') < 0) {
      return new int[]{Integer.parseInt(arg)};
    } else {
      String[] inds = arg.split("-");
      List<Integer> res = ListSequence.fromList(new ArrayList<Integer>());
      for (int i = Integer.parseInt(inds[0]); i <= Integer.parseInt(inds[1]); i++) {
        ListSequence.fromList(res).addElement(i);

      }
      return ArrayUtils.toIntArray(ListSequence.fromList(res));
    }
  }

}
