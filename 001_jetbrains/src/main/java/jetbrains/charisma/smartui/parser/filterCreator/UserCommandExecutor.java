/*
 * Command executor that stars or unstars issues for a list of users. The public constructor seeds
 * the list with one user, and addUser can append more before execute runs. execute acts only when
 * the field is STAR: the unstar and remove command types take the Star tag off, any other type
 * puts it on. getPresentation and getMatchedUsers render the distinct users, showing the resident
 * user as "me".
 */
package jetbrains.charisma.smartui.parser.filterCreator;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.List;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.commands.BaseCommandExecutor;
import jetbrains.charisma.smartui.commands.PredefinedCommandType;
import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.keyword.PredefinedField;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.charisma.smartui.persistent.IssueTagImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class UserCommandExecutor extends BaseCommandExecutor {

  @NonNls
  private List<Entity> users = ListSequence.fromList(new ArrayList<Entity>());

  @NotNull
  private BaseField field;
  private PredefinedCommandType commandType;
  private Context ctx;

  public UserCommandExecutor(@NotNull BaseField field, PredefinedCommandType commandType, Context ctx, @NotNull Entity user) {
    this(field, commandType, ctx);
    addUser(user);
  }

  /**
   * Private, so every instance built from outside starts with at least one user.
   */
  private UserCommandExecutor(@NotNull BaseField field, PredefinedCommandType commandType, Context ctx) {
    this.field = field;
    this.commandType = commandType;
    this.ctx = ctx;
  }

  public void addUser(Entity user) {
    ListSequence.fromList(users).addElement(user);
  }

  public List<Entity> getUsers() {
    return users;
  }

  public BaseField getField() {
    return field;
  }

  public String getMatchedUsers() {

    final StringBuilder builder = new StringBuilder();
    // A mutable wrapper because the anonymous visitor cannot assign a local; it suppresses the
    // space before the first name.
    final Wrappers._boolean first = new Wrappers._boolean(true);
    Sequence.fromIterable(QueryOperations.distinct(users)).visitAll(new IVisitor<Entity>() {
      public void visit(Entity u) {
        if (!(first.value)) {
          builder.append(" ");
        } else {
          first.value = false;
        }
        // Example: the resident user followed by a user visible as X yields "me X".
        if (EntityOperations.equals(u, CurrentUserResidence.getResident())) {
          builder.append("me");
        } else {
          builder.append(((UserImpl) DnqUtils.getPersistentClassInstance(u, "User")).getVisibleName(u));
        }
      }
    });
    return builder.toString();
  }

  public String getPresentation() {

    // When the field is not STAR both stay null and are passed on as they are.
    String action = null;
    String userNames = null;
    if (field.equals(PredefinedField.STAR)) {
      // Same test as executeStarring, so the verb shown matches the action taken.
      if (PredefinedCommandType.unstar.equals(commandType) || PredefinedCommandType.remove.equals(commandType)) {
        action = "Unstar issue for ";
      } else {
        action = "Star issue for ";
      }
      userNames = getMatchedUsers();
    }
    return getPresentation(action, userNames);
  }

  public String getDebugDescription() {
    return getMatchedUsers();
  }

  /**
   * Builds one indented line: the action text, then the names in bold, both escaped through
   * HtmlStringUtil.html.
   */
  private String getPresentation(final String action, final String userName) {
    return ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.append(HtmlStringUtil.html(action));
        builderContext.append("<b>");
        builderContext.append(HtmlStringUtil.html(userName));
        builderContext.append("</b>");
        builderContext.appendNewLine();
      }
    }, false);
  }

  public void execute(final Entity issue) {
    // For any field other than STAR, execute does nothing.
    if (field.equals(PredefinedField.STAR)) {
      executeStarring(issue);
    }
  }

  private void executeStarring(final Entity issue) {
    if (PredefinedCommandType.unstar.equals(commandType) || PredefinedCommandType.remove.equals(commandType)) {
      executeStarChange(issue, false);
    } else {
      executeStarChange(issue, true);
    }
  }

  private void executeStarChange(final Entity issue, boolean add) {
    if (add) {
      Sequence.fromIterable(QueryOperations.distinct(users)).visitAll(new IVisitor<Entity>() {
        public void visit(Entity u) {
          // Each distinct user's own Star tag is fetched with the flag true and added to the
          // issue.
          IssueTagImpl.addTag(issue, IssueTagImpl.getTag(u, "Star", true));
        }
      });
    } else {
      Sequence.fromIterable(QueryOperations.distinct(users)).visitAll(new IVisitor<Entity>() {
        public void visit(Entity u) {
          // Fetched with the flag false; the tag is then removed from every issue that
          // getDuplicatesWithTag returns for it, not only from the given issue.
          final Entity starTag = IssueTagImpl.getTag(u, "Star", false);
          Sequence.fromIterable(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getDuplicatesWithTag(starTag, issue)).visitAll(new IVisitor<Entity>() {
            public void visit(Entity i) {
              IssueTagImpl.removeTag(i, starTag);
            }
          });
        }
      });
    }
  }

  public PredefinedCommandType getCommandType() {
    return commandType;
  }
}
