/*
 * Turns a change comment into markup that highlights its commands, using execution records that
 * give each command's start and end offsets and whether it failed. Successful commands are wrapped
 * in ''' and + markers, and failed ones in red text with the error as hover hint. A comment
 * without commands instead gets each non-empty line hinted as holding no command for the issue.
 */
package jetbrains.charisma.teamcity.ui.changes;

import java.util.HashMap;
import java.util.Map;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.teamcity.persistence.CommandExecutionInfo;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;

public class ChangeFormater {
  /**
   * Reason codes 0 to 6 map to localized messages in key order; the map is built at class
   * initialization, so the localizer bean must be obtainable when this class first loads.
   */
  private static final Map<Byte, String> NO_USER_REASON_DESCRIPTIONS = MapSequence.fromMapAndKeysArray(new HashMap<Byte, String>(), (byte) 0, (byte) 1, (byte) 2, (byte) 3, (byte) 4, (byte) 5, (byte) 6).withValues(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("ChangeFormater.Legacy_issue_change"), ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("ChangeFormater.No_user_information_provided_by_TeamCity"), ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("ChangeFormater.User_could_not_be_found_in_TeamCity"), ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("ChangeFormater.No_email_specified_for_the_user_committer_in_TeamCity"), ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("ChangeFormater.Could_not_find_YouTrack_user_by_e-mail_registered_in_TeamCity_for_committer"), ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("ChangeFormater.More_than_one_YouTrack_user_found_with_email_registered_in_TeamCity_for_committer"), ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("ChangeFormater.Error_occured_while_retrieving_user_information_from_TeamCity_Contact_your_system_administrator"));

  private ChangeFormater() {
  }

  /**
   * The issue id passed on is read from the persistent Issue instance for change.issue.
   */
  public static String formatCommentFor(TeamcityChangeDTO change) {
    return formatCommentFor(change.comment, change.commandExecutionInfos, ((IssueImpl) DnqUtils.getPersistentClassInstance(change.issue, "Issue")).getId(change.issue));
  }

  public static String formatCommentFor(String comment, Iterable<CommandExecutionInfo> executionInfos, String issueId) {
    if (Sequence.fromIterable(executionInfos).count() == 0) {
      return addTitle(comment, issueId);
    }
    StringBuilder sb = new StringBuilder();
    int index = 0;
    // Records are consumed in iteration order, each copying the text from the previous end up to
    // its start. Example: "hello fixed bye" with one record 5..12 yields "hello '''+fixed+'''
    // bye".
    for (CommandExecutionInfo info : Sequence.fromIterable(executionInfos)) {
      sb.append(StringUtils.substring(comment, index, info.getStart()));
      formatCommandPart(sb, comment, info);
      index = info.getEnd();
    }
    // The last record's end must not exceed the comment length, or String.substring throws.
    sb.append(comment.substring(index));
    return sb.toString();
  }

  // Marks up the command text, keeping its surrounding whitespace outside the markup.
  private static void formatCommandPart(StringBuilder sb, String comment, CommandExecutionInfo info) {
    String text = StringUtils.substring(comment, info.getStart(), info.getEnd());
    String trimmedText = (text == null ? null : text.trim());
    // Trimmed text begins with non-whitespace, so its first occurrence sits right after the
    // leading whitespace; all-whitespace text trims to empty and gives 0.
    int trimmedTextStart = text.indexOf(trimmedText);
    sb.append(StringUtils.substring(text, 0, trimmedTextStart));
    if (info.getIsError()) {
      // An empty failed command is shown as "_" after an added space, so the error hint has
      // visible text.
      if (trimmedText.length() == 0) {
        sb.append(" ");
      }
      appendTextWithHint(sb, true, (trimmedText.length() > 0 ? trimmedText : "_"), info.getErrorText());
    } else {
      sb.append("'''").append("+").append(trimmedText).append("+").append("'''");
    }
    sb.append(StringUtils.substring(text, trimmedTextStart + trimmedText.length()));
  }

  /**
   * Produces ~~text|hint~~, with the text wrapped in +{color:red}...{color}+ when isError is set.
   */
  private static StringBuilder appendTextWithHint(StringBuilder sb, boolean isError, String text, String onHover) {
    sb.append("~~");
    if (isError) {
      sb.append("+{color:red}");
    }
    sb.append(text);
    if (isError) {
      sb.append("{color}+");
    }
    sb.append("|");
    sb.append(onHover);
    sb.append("~~");
    return sb;
  }

  public static String addHint(boolean isError, String text, String onHover) {
    return appendTextWithHint(new StringBuilder(), isError, text, onHover).toString();
  }

  private static String addTitle(String comment, String issueId) {
    if (comment == null || comment.length() == 0) {
      return "";
    }
    final StringBuilder sb = new StringBuilder();
    boolean first = true;
    // A limit of -1 keeps trailing empty strings, so newlines are preserved; empty lines stay
    // empty and carry no hint.
    for (String s : comment.split("\n", -1)) {
      if (!first) {
        sb.append("\n");
      }
      first = false;
      if (s.length() > 0) {
        appendTextWithHint(sb, false, s, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("ChangeFormater.The_comment_does_not_contain_any_command_for_issue_{0}", issueId));
      }
    }
    return sb.toString();
  }

  public static String getNoUserReasonDescription(byte reason) {
    return MapSequence.fromMap(NO_USER_REASON_DESCRIPTIONS).get(reason);
  }
}
