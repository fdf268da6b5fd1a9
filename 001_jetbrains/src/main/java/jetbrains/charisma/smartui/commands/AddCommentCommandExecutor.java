/*
 * Adds a comment to an issue for the current user as one step of a command. execute first checks
 * CREATE_COMMENT against the issue's project. It then builds the comment and, for a suitable
 * group, limits who can see it. Text and group come from the constructor or the setters and must
 * be in place before execute runs. The text also serves as both the debug and the display string.
 */
package jetbrains.charisma.smartui.commands;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueCommentImpl;
import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class AddCommentCommandExecutor extends BaseCommandExecutor {
  private String text;
  private Entity group;

  public AddCommentCommandExecutor(String text, Entity group) {
    this.text = text;
    this.group = group;
  }

  public void setText(String text) {
    this.text = text;
  }

  public void setGroup(Entity newGroup) {
    this.group = newGroup;
  }

  public void execute(final Entity it) {
    // The current user is resolved once per call for the permission check, and the same resident
    // is passed on as the comment's author.
    UserImpl user = ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User"));
    if (user.hasPermission(Permission.CREATE_COMMENT, AssociationSemantics.<Entity>getToOne(it, "project"), CurrentUserResidence.getResident())) {
      // A null or empty text passes the permission check but creates nothing, so an empty comment
      // is skipped without an error.
      if (isNotEmpty_c8r3og_a0a0a0c(text)) {
        Entity c = IssueCommentImpl.constructor(text, CurrentUserResidence.getResident(), it);
        // Visibility is restricted only for a real group that is not flagged allUsersGroup; with
        // no group, or with the all-users group, the comment gets no permittedGroup link and stays
        // open.
        if (!(EntityOperations.equals(group, null)) && !((Boolean) PrimitiveAssociationSemantics.get(group, "allUsersGroup", Boolean.class, null))) {
          DirectedAssociationSemantics.setToOne(c, "permittedGroup", group);
        }
      }
    } else {
      // Refusal is a SecurityException whose localized message names the project, falling back to
      // IssueFolderImpl's null name when the project has no name.
      throw new SecurityException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("AddCommentCommandExecutor.You_have_no_rights_to_create_comments_in_project_{0}", new Object[]{PrimitiveAssociationSemantics.get(AssociationSemantics.<Entity>getToOne(it, "project"), "name", String.class, IssueFolderImpl.getNullName())}));
    }
  }

  public String getDebugDescription() {
    return text;
  }

  public String getPresentation() {
    return text;
  }

  /**
   * Null and "" count as empty; any string of length one or more, even a single space, counts as
   * text.
   */
  public static boolean isNotEmpty_c8r3og_a0a0a0c(String str) {
    return str != null && str.length() > 0;
  }
}
