/*
 * Works out why a work item cannot be added to the current selection. isError scans the context's
 * selected issues for drafts, and its selected projects for ones where time tracking is off or not
 * writable. getText repeats those checks in a fixed order to pick one localized message, and falls
 * back to the parent cell's text when nothing fails. Both methods query the context again on every
 * call, so their results follow the current selection.
 */
package jetbrains.charisma.smartui.commands;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.IterableUtils;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.timetracking.plugin.TimeTrackingProjectService;

public class WorkItemValueCell extends FieldValueCell {

  protected final Iterable<String> trees;

  /**
   * The token range goes to the parent unchanged, both other parent arguments are null, and trees
   * is kept as given.
   */
  public WorkItemValueCell(int startToken, int endToken, Iterable<String> trees) {
    super(startToken, endToken, null, null);
    this.trees = trees;
  }

  /**
   * True when at least one selected issue is a draft, or at least one selected project has time
   * tracking disabled or lacks write access to it; empty selections give false.
   */
  @Override
  public boolean isError() {
    final Iterable<Entity> issues = this.getContext().getSelectedIssues();
    return !(QueryOperations.isEmpty(Sequence.fromIterable(issues).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return ((IssueImpl) DnqUtils.getPersistentClassInstance(it, "Issue")).isDraft(it);
      }
    }))) || !(QueryOperations.isEmpty(SetSequence.fromSet(this.getContext().getSelectedProjects()).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        // A project fails if either condition holds, so the two project checks in getText together
        // cover every project counted here.
        return !(TimeTrackingProjectService.isTimeTrackingEnabled(it)) || !(TimeTrackingProjectService.isTimeTrackingWriteAccessible(it));
      }
    })));
  }

  @Override
  public String getText() {
    // The checks run in priority order: drafts first, then disabled time tracking, then missing
    // write access. Only the first group that fails produces a message.
    if (isError()) {
      if (!(QueryOperations.isEmpty(Sequence.fromIterable(this.getContext().getSelectedIssues()).where(new IWhereFilter<Entity>() {
        public boolean accept(Entity it) {
          return ((IssueImpl) DnqUtils.getPersistentClassInstance(it, "Issue")).isDraft(it);
        }
      })))) {
        return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("WorkItemDateOrDurationCell.Can_not_add_work_item_to_issue_draft");
      }
      Iterable<Entity> projectsNoTT = SetSequence.fromSet(this.getContext().getSelectedProjects()).where(new IWhereFilter<Entity>() {
        public boolean accept(Entity it) {
          return !(TimeTrackingProjectService.isTimeTrackingEnabled(it));
        }
      });
      // The list separator comes from the localizer rather than a literal, and it is fetched even
      // when no list gets built.
      String comma = ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("WorkItemDateOrDurationCell.comma");
      if (!(QueryOperations.isEmpty(projectsNoTT))) {
        String list = IterableUtils.join(Sequence.fromIterable(projectsNoTT).select(new ISelector<Entity, String>() {
          public String select(Entity it) {
            // A project with no stored name contributes the default from
            // IssueFolderImpl.getNullName() rather than null, so the join always gets a value.
            return (String) PrimitiveAssociationSemantics.get(it, "name", String.class, IssueFolderImpl.getNullName());
          }
        }), comma);
        // The list is already known to be non-empty, so skipping one element leaves nothing only
        // when exactly one project matched. For projects A and B, the plural key receives "A", the
        // comma text, then "B".
        if (QueryOperations.isEmpty(QueryOperations.skip(projectsNoTT, 1))) {
          return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("WorkItemDateOrDurationCell.Time_tracking_is_not_enabled_for_project_{0}", list);
        } else {
          return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("WorkItemDateOrDurationCell.Time_tracking_is_not_enabled_for_projects_{projects_list}", list);
        }
      }
      Iterable<Entity> projectsNoAccess = SetSequence.fromSet(this.getContext().getSelectedProjects()).where(new IWhereFilter<Entity>() {
        public boolean accept(Entity it) {
          return !(TimeTrackingProjectService.isTimeTrackingWriteAccessible(it));
        }
      });
      if (!(QueryOperations.isEmpty(projectsNoAccess))) {
        String list = IterableUtils.join(Sequence.fromIterable(projectsNoAccess).select(new ISelector<Entity, String>() {
          public String select(Entity it) {
            return (String) PrimitiveAssociationSemantics.get(it, "name", String.class, IssueFolderImpl.getNullName());
          }
        }), comma);
        if (QueryOperations.isEmpty(QueryOperations.skip(projectsNoAccess, 1))) {
          return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("WorkItemDateOrDurationCell.You_have_no_permissions_to_add_work_items_to_project_{0}", list);
        } else {
          return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("WorkItemDateOrDurationCell.You_have_no_rights_to_add_work_items_to_projects_{projects_list}", list);
        }
      }
    }
    // Reached only when no check above produced a message.
    return super.getText();
  }
}
