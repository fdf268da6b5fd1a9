/*
 * A standalone "USER" search keyword that widens user criteria beyond the custom field itself to
 * the predefined BY and COMMENTED_BY fields. For a concrete user, or the current user when the
 * value is a MyFieldValue, filter unions the superclass issues with issues matched through those
 * two fields. matchesIssue treats the three checks as alternatives. getIdsForFieldValue adds the
 * two fields' ids, and acceptsFieldValue accepts any concrete user.
 * getReadPermittedProjectCustomFields gathers the visible project fields of every users bundle
 * that could contain the given user.
 */
package jetbrains.charisma.customfields.complex.user;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Collections;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.Security;
import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.charisma.smartui.keyword.AloneCustomField;
import jetbrains.charisma.smartui.keyword.PredefinedField;
import jetbrains.charisma.smartui.parser.filterCreator.BaseFieldValue;
import jetbrains.charisma.smartui.parser.filterCreator.IFieldValue;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.Or;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

public class ParserAloneUserField extends AloneCustomField<Entity> {
  private CustomFieldType customFieldType;

  public ParserAloneUserField(CustomFieldType customFieldType) {
    super("USER", SingleUserFieldType.USER_TREES);
    this.customFieldType = customFieldType;
  }

  @Override
  public Iterable<String> getIdsForFieldValue(IFieldValue value) {
    // Only user values get the extra ids, so every other value keeps exactly the superclass ids.
    Iterable<String> ids = super.getIdsForFieldValue(value);
    if (value instanceof UserFieldValue) {
      ids = Sequence.fromIterable(ids).concat(Sequence.fromIterable(PredefinedField.BY.getIdsForFieldValue(value))).concat(Sequence.fromIterable(PredefinedField.COMMENTED_BY.getIdsForFieldValue(value)));
    }
    return ids;

  }

  @Override
  public boolean acceptsFieldValue(Context.Activity activity, Iterable<Entity> projects, IFieldValue value) {
    // A concrete user is accepted whatever the activity or projects; all other values defer to the
    // superclass.
    if (value instanceof UserFieldValue) {
      return true;
    }
    return super.acceptsFieldValue(activity, projects, value);
  }

  @Override
  public Iterable<Entity> filter(IFieldValue filterField, Context context, Entity me) {
    Iterable<Entity> superIssues = super.filter(filterField, context, me);
    // Stays null for value kinds other than MyFieldValue and UserFieldValue, in which case
    // appendFilter returns the superclass issues unchanged.
    Entity user = null;
    if (filterField instanceof MyFieldValue) {
      user = me;
    } else if (filterField instanceof UserFieldValue) {
      user = ((UserFieldValue) filterField).getFieldValue();
    }
    return appendFilter(superIssues, user);
  }

  @Override
  public Boolean matchesIssue(Entity issue, IFieldValue filterField, Context context, Entity me) {
    Boolean superMatches = super.matchesIssue(issue, filterField, context, me);
    Entity user = null;
    if (filterField instanceof MyFieldValue) {
      user = me;
    } else if (filterField instanceof UserFieldValue) {
      user = ((UserFieldValue) filterField).getFieldValue();
    }
    return conjunctMatches(issue, superMatches, user);
  }

  @Override
  protected BaseFieldValue<Entity> as(IFieldValue value) {
    return castTo(value, UserFieldValue.class);
  }

  public Iterable<Entity> getReadPermittedProjectCustomFields(IFieldValue value, boolean sorted) {
    // as yields null for anything that is not a UserFieldValue, which gives an empty
    // ProjectCustomField query.
    BaseFieldValue<Entity> filterCreator = as(value);
    if (filterCreator == null) {
      return QueryOperations.<Entity>empty("ProjectCustomField");
    } else {
      Entity user = filterCreator.getFieldValue();
      Iterable<Entity> result = Collections.<Entity>emptyList();
      // A bundle qualifies if it contains the all-users group or lists the user in
      // aggregatedUsers. The project fields the current resident may see for each qualifying
      // bundle are unioned, and with no qualifying bundle the result stays the empty list.
      for (Entity bundle : Sequence.fromIterable(QueryOperations.<Entity>query(null, "UsersBundle", new Or(new PropertyEqual("containsAllUsersGroup", Boolean.TRUE), new LinkEqual("aggregatedUsers", user))))) {
        result = QueryOperations.union(result, ((Security) ServiceLocator.getBean("security")).getPermittedProjectCustomFields(CurrentUserResidence.getResident(), bundle, sorted, true));
      }
      return result;
    }
  }

  protected CustomFieldType getCustomFieldType() {
    return customFieldType;
  }

  private static Iterable<Entity> appendFilter(Iterable<Entity> issues, Entity user) {
    if (!(EntityOperations.equals(user, null))) {
      issues = QueryOperations.union(QueryOperations.union(UserFieldValue.filter(PredefinedField.BY, user), UserFieldValue.filter(PredefinedField.COMMENTED_BY, user)), issues);
    }
    return issues;
  }

  /**
   * Three-valued OR over the superclass, BY and COMMENTED_BY results: any true returns true at
   * once. A non-null false from a later check replaces the running result, and a null leaves it
   * unchanged. Example: super null, BY false, COMMENTED_BY null gives false. Super null with both
   * checks null stays null.
   */
  private static Boolean conjunctMatches(Entity issue, Boolean matches, Entity user) {
    if (matches != null && matches) {
      return true;
    }
    Boolean matchesBy = UserFieldValue.matchesIssue(PredefinedField.BY, issue, user);
    if (matchesBy != null) {
      if (matchesBy) {
        return true;
      } else {
        matches = false;
      }
    }
    Boolean matchesCommented = UserFieldValue.matchesIssue(PredefinedField.COMMENTED_BY, issue, user);
    if (matchesCommented != null) {
      if (matchesCommented) {
        return true;
      } else {
        matches = matchesCommented;
      }
    }
    return matches;
  }

  /**
   * Casts o to type, or returns null when o is not an instance, including when o is null.
   */
  private static <T> T castTo(Object o, Class<T> type) {
    return (type.isInstance(o) ? (T) o : null);
  }
}
