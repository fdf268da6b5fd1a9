/*
 * Represents a single issue entity as a value of the ISSUE or LINKS field. Under ISSUE it matches
 * that issue itself, and under LINKS it matches all issues linked to it. Paired with a right bound
 * of the same kind, it also forms a range of issue numbers within one project. filter and
 * getIssueRange build queries, and matchesIssue and matchesIssueRange test one candidate against
 * the same rules. Both pairs return null when the field does not apply.
 */
package jetbrains.charisma.smartui.parser.filterCreator;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.HashSet;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.filter.IssueFieldsFilter;
import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.keyword.PredefinedField;
import jetbrains.charisma.smartui.parser.parseTreeNode.FieldNode;
import jetbrains.charisma.smartui.parser.parseTreeNode.KeyWordProviderNodeFactory;
import jetbrains.charisma.smartui.parser.parseTreeNode.TextNode;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.charisma.smartui.suggest.Suggestion;
import jetbrains.charisma.smartui.suggest.SuggestionType;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.And;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.PropertyRange;
import jetbrains.mps.baseLanguage.tuples.runtime.MultiTuple;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.links.persistent.IssueLinkPrototypeUtil;

import org.apache.commons.lang3.StringUtils;

public abstract class BaseIssueIdFieldValue implements IFieldValue<Entity>, ProjectContextual, PredefinedFieldRangeValue {
  /**
   * The fields this value can appear under: ISSUE and LINKS.
   */
  public static final Iterable<PredefinedField> ACCEPTABLE_FIELDS = SetSequence.fromSetAndArray(new HashSet<PredefinedField>(), PredefinedField.ISSUE, PredefinedField.LINKS);
  protected Entity issue;

  public BaseIssueIdFieldValue(Entity issue) {
    this.issue = issue;
  }

  public Suggestion getSuggestion(Context context, String matching, int completionStart, int completionEnd) {
    Suggestion suggestion = null;
    // No suggestion is made without an issue. The suggestion text is the issue id, and the
    // description is at most the first 30 characters of its summary.
    if (!EntityOperations.equals(this.issue, null)) {
      int matchingStart = getMatchingStart();
      suggestion = new Suggestion(
        ((IssueImpl) DnqUtils.getPersistentClassInstance(this.issue, "Issue")).getId(this.issue),
        StringUtils.substring((String) PrimitiveAssociationSemantics.get(this.issue, "summary", String.class, null), 0, 30),
        completionStart, completionEnd,
        matchingStart, matchingStart + matching.length(),
        SuggestionType.CATEGORY_VALUE
      );
    }
    return suggestion;
  }

  public int getMatchingStart() {
    return 0;
  }

  public void addToIssuesPropertiesFilter(FieldNode categoryNode, TextNode commaNode, KeyWordProviderNodeFactory<IFieldValue<Entity>> keyWordProviderNode, IssueFieldsFilter f) {
    // Only a value holding an issue is added to the filter.
    if (!EntityOperations.equals(this.issue, null)) {
      f.ensureFilterExistsAndAdd(categoryNode, commaNode, keyWordProviderNode, this);
    }
  }

  public BaseField getAloneField() {
    return PredefinedField.ISSUE;
  }

  public boolean acceptsPredefinedField(Context context, Context.Activity activity, Iterable<Entity> projects, PredefinedField field) {
    // The field must be ISSUE or LINKS. A null or empty project list accepts any issue; otherwise
    // the list must contain the issue's project.
    return Sequence.fromIterable(ACCEPTABLE_FIELDS).contains(field) && (projects == null || QueryOperations.isEmpty(projects) || QueryOperations.contains(projects, ((IssueImpl) DnqUtils.getPersistentClassInstance(this.issue, "Issue")).getProject(this.issue)));
  }

  public Iterable<Entity> filter(PredefinedField filterGroup, Context context, Entity me) {
    if (PredefinedField.LINKS.equals(filterGroup)) {
      return IssueLinkPrototypeUtil.getAllLinkedIssues(this.issue);
    }
    if (PredefinedField.ISSUE.equals(filterGroup)) {
      return QueryOperations.<Entity>singleton(this.issue);
    }
    return null;
  }

  /**
   * The parameter issue is the candidate, while this.issue is the value being matched. Under LINKS
   * the candidate must be linked to this.issue, and under ISSUE it must be this.issue itself.
   */
  public Boolean matchesIssue(Entity issue, PredefinedField filterGroup, Context context, Entity me) {
    if (PredefinedField.LINKS.equals(filterGroup)) {
      return QueryOperations.contains(IssueLinkPrototypeUtil.getAllLinkedIssues(this.issue), issue);
    }
    if (PredefinedField.ISSUE.equals(filterGroup)) {
      return EntityOperations.equals(issue, this.issue);
    }
    return null;
  }

  public Iterable<Entity> getIssueRange(PredefinedField field, IFieldValue rightBound, Context context, Entity me) {
    Tuples._3<Entity, Long, Long> range = getRange(field, rightBound);
    if (range != null) {
      Entity project = range._0();
      // With no range project, every issue is searched. Otherwise only issues linked to that
      // project are searched.
      Iterable<Entity> issues = EntityOperations.equals(project, null) ? QueryOperations.queryGetAll("Issue") : QueryOperations.query(null, "Issue", new LinkEqual("project", project));
      // Each PropertyRange is open at one end, so the And keeps numberInProject between the low
      // bound range._1() and the high bound range._2().
      return QueryOperations.query(issues, "Issue", new And(
        new PropertyRange("numberInProject", range._1(), PrimitiveAssociationSemantics.positiveInfinity(Long.class)),
        new PropertyRange("numberInProject", PrimitiveAssociationSemantics.negativeInfinity(Long.class), range._2())
      ));
    }
    return null;
  }

  public Boolean matchesIssueRange(Entity issue, PredefinedField field, IFieldValue rightBound, Context context, Entity me) {
    Tuples._3<Entity, Long, Long> range = getRange(field, rightBound);
    if (range != null) {
      // The candidate passes if the range has no project or the candidate is in it, and if its
      // numberInProject lies between low and high, both ends included.
      return (EntityOperations.equals(range._0(), null) || EntityOperations.equals(AssociationSemantics.getToOne(issue, "project"), range._0())) &&
        range._1() <= (Long) PrimitiveAssociationSemantics.get(issue, "numberInProject", Long.class, null) && (Long) PrimitiveAssociationSemantics.get(issue, "numberInProject", Long.class, null) <= range._2();
    }
    return null;
  }

  private Tuples._3<Entity, Long, Long> getRange(PredefinedField field, IFieldValue rightBound) {
    // A range exists only under ISSUE and only when the right bound is also an issue-id value.
    if (nullSafeEquals(field, PredefinedField.ISSUE) && rightBound instanceof BaseIssueIdFieldValue) {
      BaseIssueIdFieldValue that = (BaseIssueIdFieldValue) rightBound;
      final Entity thisProject = getRangeProject();
      final Entity thatProject = that.getRangeProject();
      // The projects are compatible when either is missing or both are the same. Issues from two
      // different projects form no range.
      if (EntityOperations.equals(thisProject, null) || EntityOperations.equals(thatProject, null) || EntityOperations.equals(thisProject, thatProject)) {
        // Uses whichever project is present, preferring this side's project.
        Entity project = !EntityOperations.equals(thisProject, null) ? thisProject : (!EntityOperations.equals(thatProject, null) ? thatProject : null);
        long l = (Long) PrimitiveAssociationSemantics.get(this.issue, "numberInProject", Long.class, null);
        long r = (Long) PrimitiveAssociationSemantics.get(that.getFieldValue(), "numberInProject", Long.class, null);
        // The bounds are ordered so that low is at most high. For example, numbers 42 and 7 give
        // (project, 7, 42).
        if (l > r) {
          long swap = l;
          l = r;
          r = swap;
        }

        return MultiTuple.from(project, l, r);
      }
    }
    return null;
  }

  public boolean matchesContext(Context context) {
    return true;
  }

  public Entity getFieldValue() {
    return this.issue;
  }

  public String getName() {
    return ((IssueImpl) DnqUtils.getPersistentClassInstance(this.issue, "Issue")).getId(issue);
  }

  public Entity getMatchingProject() {
    // Null when no issue is held. Otherwise this is the issue's "project" link.
    return !EntityOperations.equals(this.issue, null) ? AssociationSemantics.getToOne(issue, "project") : null;
  }

  public Entity getRangeProject() {
    // Uses IssueImpl.getProject, unlike getMatchingProject, which reads the association directly.
    return ((IssueImpl) DnqUtils.getPersistentClassInstance(this.issue, "Issue")).getProject(issue);
  }

  public String getRangeEndName() {
    return null;
  }

  private static boolean nullSafeEquals(Object left, Object right) {
    return left != null ? left.equals(right) : left == right;
  }
}
