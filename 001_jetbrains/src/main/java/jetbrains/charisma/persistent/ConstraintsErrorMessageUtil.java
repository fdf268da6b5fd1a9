/*
 * Builds localized texts for constraint-violation reports, each through the "localizer" bean. The
 * project and role methods describe a single entity. The issue, comment and attachment methods
 * each supply a function mapping one linking entity to its issue, and all share
 * createAdjustableReportAboutIssues. That method joins issue ids with a localized separator and
 * picks singular or plural wording. Only static members are used; the constructor is protected.
 */
package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Iterator;

import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class ConstraintsErrorMessageUtil {
  protected ConstraintsErrorMessageUtil() {
  }

  public static String createReportAboutLeaderOf(Entity project) {
    // An unset project name falls back to IssueFolderImpl.getNullName(); an unset short name is
    // passed as null.
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("ConstraintsErrorMessageUtil.leader_of_project_{project_name}_{project_short_name}", new Object[]{PrimitiveAssociationSemantics.get(project, "name", String.class, IssueFolderImpl.getNullName()), PrimitiveAssociationSemantics.get(project, "shortName", String.class, null)});
  }

  public static String createReportAboutCreatorOf(Entity project) {
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("ConstraintsErrorMessageUtil.creator_of_project_{project_name}_{project_short_name}", new Object[]{PrimitiveAssociationSemantics.get(project, "name", String.class, IssueFolderImpl.getNullName()), PrimitiveAssociationSemantics.get(project, "shortName", String.class, null)});
  }

  public static String createReportAboutUserRole(Entity role) {
    // A role with a user reports that user's login, or "<no user>" if the login is unset.
    // Otherwise it reports the user group's name, falling back to the localized all-users group
    // name when that name is unset.
    if (!EntityOperations.equals(AssociationSemantics.getToOne(role, "user"), null)) {
      return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("ConstraintsErrorMessageUtil.role_assigned_to_user_{0}", new Object[]{PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(role, "user"), "login", String.class, "<no user>")});
    } else {
      return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("ConstraintsErrorMessageUtil.role_assigned_to_user_group_{0}", new Object[]{PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(role, "userGroup"), "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale())});
    }
  }

  public static String createReportAboutIssues(String linkDescription, Iterable<Entity> issues, boolean hasMore) {
    _FunctionTypes._return_P1_E0<? extends Entity, ? super Entity> getIssue = new _FunctionTypes._return_P1_E0<Entity, Entity>() {
      public Entity invoke(Entity entity) {
        // The entities are issues already, so the mapping only casts them.
        return DnqUtils.cast(entity, "Issue");
      }
    };
    return createAdjustableReportAboutIssues(linkDescription, getIssue, issues, hasMore);
  }

  public static String createReportAboutComments(String linkDescription, Iterable<Entity> comments, boolean hasMore) {
    _FunctionTypes._return_P1_E0<? extends Entity, ? super Entity> getIssue = new _FunctionTypes._return_P1_E0<Entity, Entity>() {
      public Entity invoke(Entity entity) {
        // Draft comments and issue comments both reach their issue through an "issue" link; any
        // entity that is not a DraftComment is cast as an IssueComment.
        if (DnqUtils._instanceOf(entity, "DraftComment")) {
          return AssociationSemantics.getToOne(DnqUtils.cast(entity, "DraftComment"), "issue");
        } else {
          return AssociationSemantics.getToOne(DnqUtils.cast(entity, "IssueComment"), "issue");
        }
      }
    };
    return createAdjustableReportAboutIssues(linkDescription, getIssue, comments, hasMore);
  }

  public static String createReportAboutAttachments(String linkDescription, Iterable<Entity> attachments, boolean hasMore) {
    _FunctionTypes._return_P1_E0<? extends Entity, ? super Entity> getIssue = new _FunctionTypes._return_P1_E0<Entity, Entity>() {
      public Entity invoke(Entity entity) {
        Entity attachment = DnqUtils.cast(entity, "IssueAttachment");
        return AssociationSemantics.getToOne(attachment, "issue");
      }
    };
    return createAdjustableReportAboutIssues(linkDescription, getIssue, attachments, hasMore);
  }

  protected static String createAdjustableReportAboutIssues(String linkDescrition, _FunctionTypes._return_P1_E0<? extends Entity, ? super Entity> getIssue, Iterable<Entity> entities, boolean hasMore) {
    StringBuilder sb = new StringBuilder();
    Iterator<Entity> it = entities.iterator();
    int count = 0;
    // The separator, the localized comma text plus a space, is added only when another entity
    // follows. Three issues with ids A-1, A-2 and A-3 therefore give "A-1, A-2, A-3" with no
    // trailing separator.
    while (it.hasNext()) {
      Entity issue = getIssue.invoke(it.next());
      // Each id comes from the Issue persistent-class instance for that issue entity.
      sb.append(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue));
      ++count;
      if (it.hasNext()) {
        sb.append(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("ConstraintsErrorMessageUtil.comma_separator", new Object[0])).append(' ');
      }
    }
    // Singular wording is used only when at most one entity was listed and hasMore is false; an
    // empty list with hasMore false also takes this branch with an empty id list. In every other
    // case the plural key gets the list, the hasMore flag and the localized "and more" suffix for
    // its conditional part.
    if (count <= 1 && !(hasMore)) {
      return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("ConstraintsErrorMessageUtil.{link_description}_{issue_id}_issue", new Object[]{linkDescrition, sb});
    } else {
      return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("ConstraintsErrorMessageUtil.{link_description}_{issues_list}{__conditional__and_more}_issues", new Object[]{linkDescrition, sb, hasMore, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("ConstraintsErrorMessageUtil._and_more", new Object[0])});
    }
  }
}
