/*
 * Search request executor that does not filter issues but writes the values named by one query
 * request onto a single issue, reporting per node whether the write succeeded. Negated terms, text
 * and field presence checks are never applied and yield false, while project terms only compare
 * against the issue's current project. merge folds the inherited pos and neg result maps into one
 * verdict, and IssueExt.makeSatisfyQuery then checks the issue against the parsed query.
 */
package jetbrains.youtrack.agile.common.persistence;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.HashSet;

import jetbrains.charisma.customfields.complex.group.GroupFieldValue;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.keyword.CategorizedCustomField;
import jetbrains.charisma.smartui.keyword.LinkTypeField;
import jetbrains.charisma.smartui.keyword.PredefinedField;
import jetbrains.charisma.smartui.parser.filterCreator.IFieldValue;
import jetbrains.charisma.smartui.parser.filterCreator.ProjectFieldValue;
import jetbrains.charisma.smartui.parser.search.SearchRequestExecutor;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.internationalization.runtime.LocalizationObject;
import jetbrains.mps.webr.runtime.templateComponent.LocalizedLogicException;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.links.persistent.IssueLinkPrototypeImpl;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MakeSatisfyQueryRequestExecutor extends SearchRequestExecutor<Boolean> {

  /**
   * Every term writes to this issue, which is fixed at construction.
   */
  protected Entity issue;

  public MakeSatisfyQueryRequestExecutor(Entity issue) {
    this.issue = issue;
  }

  /**
   * Every folder condition counts as satisfied, and the issue's folder is left as it is.
   */
  @Nullable
  @Override
  protected Boolean filterContextIssueFolder(@NotNull Entity folder, Context context, Entity me) {
    return true;
  }

  @Override
  protected Boolean getValue(BaseField field, IFieldValue value, boolean nodeIsPos) {
    // A negated node returns false without touching the issue.
    if (!nodeIsPos) {
      return false;
    }
    // Custom fields need write access on the issue's project field; without it the call throws and
    // aborts the request instead of returning false.
    if (field instanceof CategorizedCustomField) {
      Entity proto = ((CategorizedCustomField) field).getCustomFieldPrototype();
      Entity projectCustomField = ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(proto, "CustomFieldPrototype")).getProjectCustomField(AssociationSemantics.getToOne(issue, "project"), proto);
      if (!(((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(projectCustomField, "ProjectCustomField")).isWriteAccessible(issue, projectCustomField))) {
        throw new LocalizedLogicException(new LocalizationObject("MakeSatisfyQeuryRequestExecutor.You_don_t_have_write_access_to_some_of_issue_fields", new Object[0]));
      }
    }
    // The project is never changed; the result is true only when the term names the issue's
    // current project.
    if (field == PredefinedField.PROJECT) {
      ProjectFieldValue val = (ProjectFieldValue) value;
      if (EntityOperations.equals(val.getMatchingProject(), AssociationSemantics.getToOne(issue, "project"))) {
        return true;
      }
      return false;
    } else if (field == PredefinedField.VISIBLE_TO) {
      Entity group = ((GroupFieldValue) value).getFieldValue();
      // The group is assigned only if it is among the groups allowed for visibility in the issue's
      // project; the term reports true either way.
      Iterable<Entity> availableGroups = UserGroupImpl.getGroupsForVisibility(QueryOperations.singleton(AssociationSemantics.getToOne(issue, "project")));
      if (QueryOperations.contains(availableGroups, group)) {
        UndirectedAssociationSemantics.setManyToOne(group, "securedIssues", "permittedGroup", issue);
      }
      return true;
    } else if (field instanceof LinkTypeField) {
      LinkTypeField link = (LinkTypeField) field;
      // The other side must be an Issue; the result is whatever tryAddLink returns.
      return tryAddLink(link, DnqUtils.cast(value.getFieldValue(), "Issue"));
    } else if (field == PredefinedField.TAG) {
      ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).addTag(value.getName(), issue);
      return true;
    } else {
      if (!nodeIsPos) {
        return false;
      }
      // Any other field writes through setIssueValue, using the inherited context and the current
      // user me.
      return field.setIssueValue(issue, value, context, me);
    }
  }

  @Override
  protected Boolean and(@NotNull Boolean leftResult, @NotNull Boolean rightResult) {
    return leftResult && rightResult;
  }

  @Override
  protected Boolean or(@NotNull Boolean leftResult, @NotNull Boolean rightResult) {
    return leftResult || rightResult;
  }

  @Override
  protected Boolean getRangeValue(BaseField field, IFieldValue leftValue, IFieldValue rightValue,
      boolean nodeIsPos) {
    // Only the left bound is used, so a range term such as 1 .. 5 writes the value 1.
    return getValue(field, leftValue, nodeIsPos);
  }

  private boolean tryAddLink(LinkTypeField link, Entity otherIssue) {
    // The set holds one project when both issues share it and two otherwise; me needs LINK_ISSUE
    // in all of them, or the call returns false and adds no link.
    Iterable<Entity> projects = SetSequence.fromSetAndArray(new HashSet<Entity>(), AssociationSemantics.getToOne(otherIssue, "project"), AssociationSemantics.getToOne(issue, "project"));
    if (!(((UserImpl) DnqUtils.getPersistentClassInstance(me, "User")).hasPermissionInAllProject(Permission.LINK_ISSUE, projects, me))) {
      return false;
    }
    IssueLinkPrototypeImpl havingLinkType = (IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(link.getLink().getPrototype(), "IssueLinkPrototype");
    havingLinkType.link(issue, otherIssue, link.getLink().getPrototype());
    return true;
  }

  @NotNull
  @Override
  protected Boolean merge() {
    // For each field name in pos or neg, a missing positive counts as true and a missing negative
    // as false, and any false positive or true negative makes the merge false; e.g. pos {State:
    // true}, neg {Tag: true} gives false.
    boolean result = true;
    for (String name : SetSequence.fromSet(MapSequence.fromMap(pos).keySet()).union(SetSequence.fromSet(MapSequence.fromMap(neg).keySet()))) {
      boolean p = MapSequence.fromMap(pos).containsKey(name) ? MapSequence.fromMap(pos).get(name) : true;
      boolean n = MapSequence.fromMap(neg).containsKey(name) && MapSequence.fromMap(neg).get(name);
      result = result && p && !(n);
    }
    return result;
  }

  @NotNull
  @Override
  protected Boolean empty() {
    // A request with no terms counts as satisfied.
    return true;
  }

  @NotNull
  @Override
  protected Boolean filterText(boolean pos, String text) {
    // Text terms are never applied and always report false.
    return false;
  }

  @Override
  protected Boolean hasField(BaseField field) {
    return false;
  }
}
