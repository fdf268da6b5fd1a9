/*
 * Base behaviour for custom field types whose values are users, with T as the value form: a single
 * user, or a list for multi-value fields. It turns login text into values, orders users for
 * display, installs parser keywords and filters issues on the field's link. Subclasses supply
 * selectValues. Project fields it creates are built by UserProjectCustomFieldImpl.
 */
package jetbrains.charisma.customfields.complex.user;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.charisma.smartui.keyword.AloneCustomField;
import jetbrains.charisma.smartui.parser.filterCreator.CustomFieldKeyWordInstaller;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.LinkNotNull;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * Field type whose values are users. Values are found by login and ordered by full name.
 */
public abstract class UserFieldType<T> extends CustomFieldType<Entity, T> {
  /**
   * Words that stand for something else in queries and commands, so no user keyword is made for a
   * user with such a login.
   */
  public final Collection<String> tabooUserNames = new HashSet<String>(Sequence.fromIterable(SingleUserFieldType.TABOO_USER_NAMES).toListSequence());

  protected Entity createProjectCustomField(Entity project, Entity prototype) {
    return UserProjectCustomFieldImpl.constructor(project, prototype);
  }

  protected AloneCustomField createAloneCustomField() {
    return new ParserAloneUserField(this);
  }

  /**
   * The keyword for the current user.
   */
  public String getMe() {
    return "me";
  }

  /**
   * The user with the login; one user in a list for a multi-user field; null when none has it.
   */
  @SuppressWarnings("unchecked")
  public T createValueFromString(String login) {
    // Surrounding spaces are trimmed, so " admin " finds admin; a null login gives null without
    // any lookup.
    Entity user = (login == null ? null : UserImpl.findUser(login.trim()));
    if (user == null) {
      return null;
    }
    // The cast to T is unchecked: a multi-value field gets a one-element list, and any other field
    // gets the entity itself.
    return (T) (isMultiValue() ? Collections.singletonList(user) : user);
  }

  /**
   * By full name ignoring case, then by login.
   */
  @Override
  public int compare(Object val1, Object val2) {
    Entity user1 = DnqUtils.cast(val1, "User");
    Entity user2 = DnqUtils.cast(val2, "User");
    // Names equal apart from case, such as DEV and dev, fall back to login order, also ignoring
    // case.
    int result = String.CASE_INSENSITIVE_ORDER.compare(name(user1), name(user2));
    return (result != 0 ? result : String.CASE_INSENSITIVE_ORDER.compare(login(user1), login(user2)));
  }

  private static String name(Entity user) {
    String fullName = (String) PrimitiveAssociationSemantics.get(user, "fullName", String.class, null);
    // A missing or empty full name sorts by login instead, so a user with login bob and no full
    // name sorts among names starting with b.
    return (fullName == null || fullName.length() == 0 ? login(user) : fullName);
  }

  private static String login(Entity user) {
    // A user with no stored login compares as the text <no user>.
    return (String) PrimitiveAssociationSemantics.get(user, "login", String.class, "<no user>");
  }

  public String getValueType() {
    return "User";
  }

  /**
   * Keywords of the user fields; multiValue tells the parser the field holds many users.
   */
  protected CustomFieldKeyWordInstaller createInstaller(final boolean multiValue) {
    return new CustomFieldKeyWordInstaller<ParserUserField>(this) {
      // Each custom field becomes a ParserUserField carrying the multiValue flag given to
      // createInstaller.
      protected ParserUserField toField(Entity customField) {
        return new ParserUserField(customField, multiValue, UserFieldType.this);
      }
    };
  }

  /**
   * The users the field holds over the issues, each once.
   */
  public abstract Iterable<Entity> selectValues(Iterable<Entity> issues, Entity prototype);

  /**
   * The issues whose field holds the user; with a null user, those whose field is empty.
   */
  public Iterable<Entity> filter(Iterable<Entity> issues, Entity prototype, Entity user) {
    // The prototype's id is the name of the link from an issue to its user.
    String id = ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).getId(prototype);
    if (user == null) {
      // Empty means no link: the result is all issues minus those linked to any user under that
      // id.
      return QueryOperations.exclude(issues, QueryOperations.query(issues, "Issue", new LinkNotNull(id)));
    }
    // Only issues linked to this exact user entity under the prototype's id match.
    return QueryOperations.query(issues, "Issue", new LinkEqual(id, user));
  }
}
