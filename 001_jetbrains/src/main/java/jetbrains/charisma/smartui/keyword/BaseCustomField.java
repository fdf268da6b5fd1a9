/*
 * Base for custom-field keywords that holds a presentation name and a single alias, reports the
 * shared custom field ordinal and is never multi-valued. For an EmptyCustomFieldValue, filter,
 * matchesIssue and setIssueValue work through the prototype's field type with a null value,
 * limited to the project of the carried project custom field. For other values, filter and
 * matchesIssue return null and setIssueValue returns false, leaving those values to subclasses.
 */
package jetbrains.charisma.smartui.keyword;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.smartui.parser.filterCreator.EmptyCustomFieldValue;
import jetbrains.charisma.smartui.parser.filterCreator.IFieldValue;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * Implementation of BaseField communication with user custom field.
 */
public abstract class BaseCustomField extends BaseField {
  /**
   * 1 << 2 = 4, the default flags for the single alias.
   */
  private static final int PRESENTATION_MASK = AliasFlag.toMask(AliasFlag.PRESENTATION);

  private String presentation;
  /**
   * Protected so subclasses can replace the single default alias.
   */
  protected Iterable<FieldAlias> aliases;

  public BaseCustomField(String name) {
    this(name, PRESENTATION_MASK);
  }

  public BaseCustomField(String name, int mask) {
    presentation = name;
    // One alias carrying the field name and the given mask.
    aliases = Sequence.singleton(new FieldAlias(0, name, mask));
  }

  @Override
  public int getOrdinal() {
    return PredefinedField.CUSTOM_FIELD_ORDINAL;
  }

  @Override
  public String getPresentation() {
    return presentation;
  }

  @Override
  public boolean isMultivalue() {
    return false;
  }

  @Override
  public Iterable<FieldAlias> getAliases() {
    return aliases;
  }

  @Override
  public boolean acceptsFieldValue(Context.Activity activity, Iterable<Entity> projects, IFieldValue value) {
    // Rejects every value at this level, so subclasses decide what they accept.
    return false;
  }

  /**
   * An empty projects set means no project restriction. Otherwise the field's project must be in
   * the set, and the field must also be among the current user's read-permitted project custom
   * fields for its prototype.
   */
  protected boolean acceptsFieldValue(Iterable<Entity> projects, Entity projectCustomField) {
    Entity project = AssociationSemantics.getToOne(projectCustomField, "project");

    if (!QueryOperations.isEmpty(projects) && !QueryOperations.contains(projects, project)) {
      return false;
    }

    return QueryOperations.contains(((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getReadPermittedProjectCustomFields(false, AssociationSemantics.getToOne(projectCustomField, "prototype"), CurrentUserResidence.getResident()), projectCustomField);
  }

  /**
   * Passes null as the value to the field type's filterIssues.
   */
  protected Iterable<Entity> filterEmptyField(Iterable<Entity> issues, Entity prototype) {
    return (((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype"))).getType(prototype).filterIssues(issues, prototype, null);
  }

  /**
   * True when the field type returns no values for the issue.
   */
  protected Boolean matchesEmptyField(Entity issue, Entity prototype) {
    return Sequence.fromIterable((((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype"))).getType(prototype).getValues(issue, prototype)).isEmpty();
  }

  @Override
  public Iterable<Entity> filter(IFieldValue filterField, Context context, Entity me) {
    if (filterField instanceof EmptyCustomFieldValue) {
      Entity field = ((EmptyCustomFieldValue) filterField).getFieldValue();
      // Narrows to issues of the field's project before applying the empty-value filter.
      return filterEmptyField(QueryOperations.query(null, "Issue", new LinkEqual("project", AssociationSemantics.getToOne(field, "project"))), AssociationSemantics.getToOne(field, "prototype"));
    }
    return null;
  }

  @Override
  public Boolean matchesIssue(Entity issue, IFieldValue filterField, Context context, Entity me) {
    if (filterField instanceof EmptyCustomFieldValue) {
      Entity field = ((EmptyCustomFieldValue) filterField).getFieldValue();
      // An issue from another project never matches, even if its field is empty.
      return EntityOperations.equals(AssociationSemantics.getToOne(field, "project"), AssociationSemantics.getToOne(issue, "project")) && this.matchesEmptyField(issue, AssociationSemantics.getToOne(field, "prototype"));
    }
    return null;
  }

  @Override
  public Boolean setIssueValue(Entity issue, IFieldValue filterField, Context context, Entity me) {
    if (filterField instanceof EmptyCustomFieldValue) {
      Entity field = ((EmptyCustomFieldValue) filterField).getFieldValue();
      // Issues from another project are left untouched and false is returned.
      if (!EntityOperations.equals(AssociationSemantics.getToOne(field, "project"), AssociationSemantics.getToOne(issue, "project"))) {
        return false;
      }
      // The prototype's field type then stores null as the issue's value.
      Entity prototype = AssociationSemantics.getToOne(field, "prototype");
      (((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype"))).getType(prototype).setValue(issue, prototype, null);
      return true;
    }
    return false;
  }
}
