/*
 * Static helpers around command parsing. parse and suggest run their work inside the read callback
 * of the prefixTrees bean, which hands them the tree data. applyCommandToIssue builds a one-issue
 * context, parses, and executes only a list without errors. The remaining helpers inspect parsed
 * lists, pull issues out of free text, and turn an issue's field values back into commands.
 */
package jetbrains.charisma.smartui.commands;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.keyword.PrefixTrees;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.parser.runtime.base.SuggestItem;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

/**
 * Parsing, suggesting and applying commands.
 */
public class CommandUtil {
  /**
   * An issue id is a letter, then letters, digits or underscores, a hyphen and digits, as in
   * "ABC-12" or "(ABC-12)". The lookarounds reject ids glued to word characters or hyphens, so
   * "ABC-12x" and "ABC-12-3" do not match.
   */
  private static final Pattern ISSUE_ID = Pattern.compile("(?<![\\w-])[A-Za-z][A-Za-z0-9_]*-\\d+(?![\\w-])");

  private CommandUtil() {
  }

  /**
   * Parses the command against the prefix trees; the context names the issues it is for.
   */
  public static ICommandList parse(final String command, final Context context) {
    return ((PrefixTrees) ServiceLocator.getBean("prefixTrees")).read(new _FunctionTypes._return_P1_E0<ICommandList, PrefixTrees.Data>() {
      public ICommandList invoke(PrefixTrees.Data data) {
        // A new parser per call reads the tree data supplied by the callback; its command list
        // becomes the result.
        return new CommandParser().parse(data, command, context);
      }
    });
  }

  /**
   * At most limit suggestions for the cell at the caret.
   */
  public static Iterable<SuggestItem> suggest(final ICommandList commandList, final int caret, final int limit) {
    return ((PrefixTrees) ServiceLocator.getBean("prefixTrees")).read(new _FunctionTypes._return_P1_E0<List<SuggestItem>, PrefixTrees.Data>() {
      public List<SuggestItem> invoke(PrefixTrees.Data data) {
        // Suggestions are cut to limit before being copied into a list, inside the same read
        // callback; a limit of 0 gives an empty list.
        return Sequence.fromIterable(commandList.getSuggestions(caret)).take(limit).toListSequence();
      }
    });
  }

  public static ICommandList applyCommandToIssue(Entity issue, String command) {
    // Flushes by default.
    return applyCommandToIssue(issue, command, true);
  }

  /**
   * Parses the command for the issue and runs it when it has no errors; the list tells the errors.
   */
  public static ICommandList applyCommandToIssue(Entity issue, String command, boolean flush) {
    Context context = new Context();
    // A fresh context selecting only this issue, so the command applies to it alone.
    context.setSelectedIssues(QueryOperations.singleton(issue));
    ICommandList commandList = parse(command, context);
    // A list with any error runs nothing at all; the caller learns why from the returned list.
    if (!(commandList.hasErrors())) {
      commandList.execute(flush);
    }
    return commandList;
  }

  public static Iterable<ICommand> getValidCommands(ICommandList commandList) {
    return Sequence.fromIterable(commandList.getCommands()).where(new IWhereFilter<ICommand>() {
      public boolean accept(ICommand it) {
        // A lazy filtered view that keeps only commands that parsed cleanly and got an executor.
        return !(it.isError()) && it.getCommandExecutor() != null;
      }
    });
  }

  public static boolean isCommandListWithDeleteIssue(ICommandList commandList) {
    for (ICommand command : Sequence.fromIterable(commandList.getCommands())) {
      // True if any command carries this executor, whether it has errors or not; instanceof also
      // counts subclasses.
      if (command.getCommandExecutor() instanceof DeleteIssueCommandExecutor) {
        return true;
      }
    }
    return false;
  }

  /**
   * The issues whose ids the text names, each once, in the order of the text.
   */
  public static Iterable<Entity> extractIssues(String text) {
    Set<Entity> result = new LinkedHashSet<Entity>();
    if (text != null) {
      Matcher m = ISSUE_ID.matcher(text);
      while (m.find()) {
        // Ids that find no issue are skipped, and the set drops repeats: "ABC-1 ABC-2 ABC-1" gives
        // ABC-1, then ABC-2. A null text gives an empty result.
        Entity issue = IssueImpl.fromId(m.group());
        if (issue != null) {
          result.add(issue);
        }
      }
    }
    return result;
  }

  /**
   * Commands that give a new issue the field values of this one: "field value" for each field the
   * user can see that has a value.
   */
  public static Iterable<String> issueToCommandsFromBlank(Entity issue) {
    List<String> commands = ListSequence.fromList(new java.util.ArrayList<String>());
    // Only the fields that getAccessibleCustomFields returns for this issue are used.
    for (Entity field : Sequence.fromIterable(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getAccessibleCustomFields(issue))) {
      String value = ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(field, "ProjectCustomField")).getValueString(issue, field);
      // Null and empty values are skipped, so unset fields produce no command.
      if (value != null && value.length() > 0) {
        String name = (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(field, "prototype"), "name", String.class, null);
        // Joins the field name and value with one space, neither quoted, e.g. "Priority Major".
        ListSequence.fromList(commands).addElement(name + " " + value);
      }
    }
    return commands;
  }
}
