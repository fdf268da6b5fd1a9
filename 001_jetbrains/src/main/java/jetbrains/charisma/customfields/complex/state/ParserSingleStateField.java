/*
 * Parses a single state custom field tied to one field prototype. For a GroupStateFieldValue, it
 * judges issues by the isResolved flag of the State linked from the issue through the link named
 * by that prototype's id. Other values go to ParserSingleBundleField. Query filtering and
 * per-issue matching both follow that same rule, one in the database and one in memory.
 */
package jetbrains.charisma.customfields.complex.state;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.customfields.complex.common.BundleCustomFieldType;
import jetbrains.charisma.customfields.complex.common.ParserSingleBundleField;
import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.smartui.parser.filterCreator.IFieldValue;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinksEqualDecorator;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.exodus.query.UnaryNot;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class ParserSingleStateField extends ParserSingleBundleField<Entity> {

  public ParserSingleStateField(Entity field, BundleCustomFieldType type) {
    super(field, type);
  }

  public boolean acceptsFieldValue(Context.Activity activity, Iterable<Entity> projects, IFieldValue fieldValue) {
    if (fieldValue instanceof GroupStateFieldValue) {
      // A group value is always accepted for this field, whatever the activity or projects.
      return true;
    }
    return super.acceptsFieldValue(activity, projects, fieldValue);
  }

  @Override
  public Iterable<Entity> filter(IFieldValue fieldValue, Context subQueryContext, Entity currentUser) {
    if (fieldValue instanceof GroupStateFieldValue) {
      final GroupStateFieldValue gf = (GroupStateFieldValue) fieldValue;
      final boolean isUnresolved = gf.isUnresolved();
      // issues whose state in this field is a resolved one
      LinksEqualDecorator res = new LinksEqualDecorator(((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(getCustomFieldPrototype(), "AbstractCustomFieldPrototype")).getId(getCustomFieldPrototype()),
        new PropertyEqual("isResolved", Boolean.TRUE), "State");
      // The unresolved filter is the negation of the resolved set, so it covers every issue
      // outside that set.
      return QueryOperations.query(null, "Issue", isUnresolved ? new UnaryNot(res) : res);
    }
    return super.filter(fieldValue, subQueryContext, currentUser);
  }

  @Override
  public Boolean matchesIssue(Entity issue, IFieldValue fieldValue, Context subQueryContext, Entity currentUser) {
    if (fieldValue instanceof GroupStateFieldValue) {
      final boolean isUnresolved = ((GroupStateFieldValue) fieldValue).isUnresolved();
      // The default Boolean.FALSE means an issue with no state linked in this field counts as not
      // resolved.
      final boolean isIssueResolved = (Boolean) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(issue, ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(getCustomFieldPrototype(), "AbstractCustomFieldPrototype")).getId(getCustomFieldPrototype())), "isResolved", Boolean.class, Boolean.FALSE);
      // Unresolved filter with an unresolved issue gives true != false, which matches. Resolved
      // filter with a resolved issue gives false != true, which matches. Mixed cases give false.
      return isUnresolved != isIssueResolved;
    }
    return super.matchesIssue(issue, fieldValue, subQueryContext, currentUser);
  }

}
