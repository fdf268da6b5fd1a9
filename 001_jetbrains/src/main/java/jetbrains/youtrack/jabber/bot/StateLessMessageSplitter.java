/*
 * Splits an incoming chat message into a leading list of issue IDs and the command text after
 * them, then resolves those IDs to issues the current user may read. splitIssuesIdsAndCommands
 * does the text work with two regular expressions and returns a pair whose ID list is empty when
 * no usable list leads the message. splitMessage returns either an error reply naming the unknown
 * and unreadable IDs, or the issues with the remaining command. When exactly one issue is named,
 * it is also saved in the shared bot state.
 */
package jetbrains.youtrack.jabber.bot;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Collection;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jetbrains.charisma.persistence.security.Operation;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.tuples.runtime.MultiTuple;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.mps.internal.collections.runtime.CollectionSequence;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IterableUtils;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.jabber.persistence.JabberBotStateImpl;

import org.apache.commons.lang.StringUtils;

public class StateLessMessageSplitter implements MessageSplitter {
  /**
   * Used both as the content of character classes in the list pattern and as the delimiter set for
   * StringUtils.split, so a space or a comma on its own separates IDs.
   */
  private static String SEPARATOR = " ,";
  /**
   * From the start of the text, one or more IDs (word characters, a hyphen, then digits), each
   * preceded by separator characters, followed by at least one closing character. Callers pad the
   * message with spaces so that a bare "ABC-1" still matches.
   */
  public static String ISSUE_LIST_REGEXP = "^([" + SEPARATOR + "]+" + "[a-zA-Z0-9_]+\\-\\d+" + ")+[$" + SEPARATOR + "]+";
  private static Pattern ISSUE_LIST_PATTERN = Pattern.compile(ISSUE_LIST_REGEXP);
  /**
   * Anchored at the start, so find() reports an ID prefix even inside a longer word, such as
   * "XYZ-2" in "XYZ-2abc".
   */
  private static Pattern SINGLE_ISSUE_PATTERN = Pattern.compile("^[a-zA-Z0-9_]+\\-\\d+");

  public StateLessMessageSplitter() {
  }

  public IssuesAndCommand splitMessage(String message, Entity referrer) {
    Tuples._2<Iterable<String>, String> idsAndCommand = splitIssuesIdsAndCommands(message);
    Iterable<String> issues = null;
    if (idsAndCommand != null) {
      issues = idsAndCommand._0();
      message = idsAndCommand._1();
    }

    // Hash sets drop repeated IDs and repeated issues and keep no order, so IDs in the error text
    // may not follow the order typed.
    final Collection<Entity> issueEntities = CollectionSequence.fromCollection(new HashSet<Entity>());
    final Collection<String> unknowns = CollectionSequence.fromCollection(new HashSet<String>());
    final Collection<String> noPermissions = CollectionSequence.fromCollection(new HashSet<String>());
    if (issues != null && Sequence.fromIterable(issues).isNotEmpty()) {
      Sequence.fromIterable(issues).visitAll(new IVisitor<String>() {
        public void visit(String it) {
          Entity issue = IssueImpl.fromId(it);
          if (EntityOperations.equals(issue, null)) {
            CollectionSequence.fromCollection(unknowns).addElement(it);
          } else if ((((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).isAccessible(Operation.READ, issue)) == false) {
            CollectionSequence.fromCollection(noPermissions).addElement(it);
          } else {
            CollectionSequence.fromCollection(issueEntities).addElement(issue);
          }
        }
      });
    }
    // A single unknown or unreadable ID rejects the whole message: no issues are returned, only
    // the error text followed by the help message.
    if (CollectionSequence.fromCollection(unknowns).isNotEmpty() || CollectionSequence.fromCollection(noPermissions).isNotEmpty()) {
      String error = ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("StateLessMessageSplitter.Error", new Object[]{}) + "<br/>";
      if (CollectionSequence.fromCollection(unknowns).isNotEmpty()) {
        // Singular or plural wording is chosen by count; two or more IDs are joined with a
        // localized separator.
        if (CollectionSequence.fromCollection(unknowns).count() == 1) {
          error += ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("StateLessMessageSplitter.Issue_{issue_id}_is_unknown", new Object[]{CollectionSequence.fromCollection(unknowns).first()});
        } else {
          error += ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("StateLessMessageSplitter.Issues_{list_of_ids}_are_unknown", new Object[]{IterableUtils.join(CollectionSequence.fromCollection(unknowns), ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("StateLessMessageSplitter.comma2", new Object[]{}))});
        }
        error += "<br/>";
      }
      if (CollectionSequence.fromCollection(noPermissions).isNotEmpty()) {
        if (CollectionSequence.fromCollection(noPermissions).count() == 1) {
          error += ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("StateLessMessageSplitter.You_don_t_have_permissions_to_update_issue_{issue_id}", new Object[]{CollectionSequence.fromCollection(noPermissions).first()});
        } else {
          error += ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("StateLessMessageSplitter.You_don_t_have_permissions_to_update_issues_{list_of_ids}", new Object[]{IterableUtils.join(CollectionSequence.fromCollection(noPermissions), ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("StateLessMessageSplitter.comma1", new Object[]{}))});
        }
        error += "<br/>";
      }
      error += JabberMessageListener.getHelpMessage();
      return new IssuesAndCommand(error);
    } else {
      IssuesAndCommand iac = new IssuesAndCommand(issueEntities, message);
      // With exactly one issue, the bot stores it as the last notification issue, clears the
      // issuesCameWithoutDelay flag and adds a hint that the ID can be left out of later commands.
      // With none or several issues, the state is left unchanged.
      if (QueryOperations.count(issueEntities) == 1) {
        ((JabberBotStateImpl) DnqUtils.getPersistentClassInstance(JabberBotStateImpl.getState(), "JabberBotState")).setLastNotificationIssue(QueryOperations.getFirst(issueEntities), JabberBotStateImpl.getState());
        PrimitiveAssociationSemantics.set(JabberBotStateImpl.getState(), "issuesCameWithoutDelay", Boolean.valueOf(false), Boolean.class);
        iac.setAdditionalMessage(StateLessMessageSplitter.getIssueSavedToContextMessage(((IssueImpl) DnqUtils.getPersistentClassInstance(QueryOperations.getFirst(issueEntities), "Issue")).getId(QueryOperations.getFirst(issueEntities))));
      }
      return iac;
    }
  }

  public Tuples._2<Iterable<String>, String> splitIssuesIdsAndCommands(String message) {
    String originalMessage = message;
    message = " " + message + " ";
    Matcher match = ISSUE_LIST_PATTERN.matcher(message);
    if (match.find()) {
      String sub = match.group();
      // The remainder after the matched list is trimmed: " ABC-1, XYZ-22 fixed " gives the list "
      // ABC-1, XYZ-22 " and the command "fixed".
      String messageWithoutIssues = StateLessMessageSplitter.trim_2iplrm_a0a1a5a1(message.substring(sub.length()));
      // the command part must not start with another issue id
      if (SINGLE_ISSUE_PATTERN.matcher((messageWithoutIssues == null ? null : messageWithoutIssues.trim())).find()) {
        // This happens when backtracking ends the list early. For "ABC-1 XYZ-2abc" the list is
        // only "ABC-1" and the remainder begins with "XYZ-2", so no IDs are taken and the unpadded
        // original text is kept as the command.
        return MultiTuple.from(Sequence.fromArray(new String[]{}), originalMessage);
      }
      // Splitting on each separator character turns " ABC-1, XYZ-22 " into "ABC-1" and "XYZ-22",
      // with no empty pieces from the padding or adjacent separators.
      return MultiTuple.from(Sequence.fromArray(StringUtils.split(sub, SEPARATOR)), messageWithoutIssues);
    }
    return MultiTuple.from(Sequence.fromArray(new String[]{}), originalMessage);
  }

  public static String getIssueSavedToContextMessage(String issueId) {
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("StateLessMessageSplitter.You_can_omit_{issue_id}_in_the_following_commands", new Object[]{issueId});
  }

  /**
   * Null-safe trim: null stays null, and any other string loses its leading and trailing
   * whitespace.
   */
  public static String trim_2iplrm_a0a1a5a1(String str) {
    return str == null ? null : str.trim();
  }
}
