/*
 * Gives a parser bundle field special handling for GroupStateFieldValue, and passes every other
 * value to the superclass. A group value does not select issues by state. Instead it tests the
 * issue's "resolved" timestamp: null means unresolved, and any value means resolved. Whether the
 * value is accepted, and which ids it maps to, depends on the project custom fields the current
 * user can read. These are made distinct by prototype and restricted to this field's custom field
 * type.
 */
package jetbrains.charisma.customfields.complex.state;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.customfields.complex.common.BundleCustomFieldType;
import jetbrains.charisma.customfields.complex.common.ParserAloneBundleField;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.smartui.parser.filterCreator.IFieldValue;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.exodus.query.UnaryNot;
import jetbrains.mps.baseLanguage.dates.runtime.CompareType;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.joda.time.DateTimeFieldType;

public class ParserAloneStateField extends ParserAloneBundleField<Entity> {

  public ParserAloneStateField(BundleCustomFieldType stateField) {
    super(stateField);
  }

  @Override
  public boolean acceptsFieldValue(Context context, Context.Activity activity, Iterable<Entity> projects, IFieldValue fieldValue) {
    if (fieldValue instanceof GroupStateFieldValue) {
      // The context, activity and projects are ignored here. The group value is accepted whenever
      // the current user can read at least one matching field.
      return !QueryOperations.isEmpty(getReadPermittedProjectCustomFields());
    }
    return super.acceptsFieldValue(context, activity, projects, fieldValue);
  }

  @Override
  public Iterable<Entity> filter(IFieldValue filterField, Context subQueryContext, Entity currentUser) {
    if (filterField instanceof GroupStateFieldValue) {
      final GroupStateFieldValue fieldValue = (GroupStateFieldValue) filterField;
      // Unresolved selects issues whose resolved property is null; resolved selects the rest
      // through UnaryNot.
      return fieldValue.isUnresolved() ?
        QueryOperations.query(null, "Issue", new PropertyEqual("resolved", (Comparable) null)) :
        QueryOperations.query(null, "Issue", new UnaryNot(new PropertyEqual("resolved", (Comparable) null)));
    }
    return super.filter(filterField, subQueryContext, currentUser);
  }

  @Override
  public Boolean matchesIssue(Entity issue, IFieldValue filterField, Context subQueryContext, Entity currentUser) {
    if (filterField instanceof GroupStateFieldValue) {
      final GroupStateFieldValue fieldValue = (GroupStateFieldValue) filterField;
      // The comparison with null holds when the issue has no resolved time. An unresolved filter
      // on such an issue gives true == true and matches. A resolved filter on the same issue gives
      // true == false and does not match.
      return ((DateTimeOperations.compare((Long) PrimitiveAssociationSemantics.get(issue, "resolved", null), CompareType.EQ, null, DateTimeFieldType.millisOfSecond()) == fieldValue.isUnresolved()));
    }
    return super.matchesIssue(issue, filterField, subQueryContext, currentUser);
  }

  @Override
  public Iterable<String> getIdsForFieldValue(IFieldValue fieldValue) {
    if (fieldValue instanceof GroupStateFieldValue) {
      // Maps each permitted entity to its id through AbstractCustomFieldPrototypeImpl. This yields
      // one id per distinct prototype.
      return Sequence.fromIterable(getReadPermittedProjectCustomFields()).select(new ISelector<Entity, String>() {
        public String select(Entity e) {
          return ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(e, "AbstractCustomFieldPrototype")).getId(e);
        }
      });
    }
    return super.getIdsForFieldValue(fieldValue);
  }

  private Iterable<Entity> getReadPermittedProjectCustomFields() {
    // Asks the current user's User instance for its readable project custom fields, passing false
    // and the same current user.
    Iterable<Entity> permittedProjectCustomFields = ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getReadPermittedProjectCustomFields(false, CurrentUserResidence.getResident());
    // Made distinct by prototype, so a field shared by several projects is counted once.
    permittedProjectCustomFields = QueryOperations.selectDistinct(permittedProjectCustomFields, "prototype");
    return CustomFieldPrototypeImpl.filterByType(permittedProjectCustomFields, getCustomFieldType());
  }
}
