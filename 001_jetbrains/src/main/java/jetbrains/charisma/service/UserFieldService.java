/*
 * Static helpers for user values in search queries. The three find methods pass the keyword trees
 * to the user field value classes. getFilterFieldName picks the word a query would use for a given
 * user. No state is kept, and the current resident and the field type bean are read at each call.
 */
package jetbrains.charisma.service;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.customfields.complex.user.EmptyUserFieldValue;
import jetbrains.charisma.customfields.complex.user.MyFieldValue;
import jetbrains.charisma.customfields.complex.user.SingleUserFieldType;
import jetbrains.charisma.customfields.complex.user.UserFieldValue;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.smartui.keyword.PrefixTrees;
import jetbrains.charisma.smartui.parser.filterCreator.IFieldValue;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

/**
 * The search keywords that stand for users: "me" for the current user, the no-user keyword, and
 * a user's login.
 */
public class UserFieldService {
  private UserFieldService() {
  }

  public static IFieldValue findMyField(PrefixTrees prefixTrees) {
    return MyFieldValue.findKeyWord(prefixTrees);
  }

  public static IFieldValue findEmptyUserField(PrefixTrees prefixTrees) {
    return EmptyUserFieldValue.findKeyWord(prefixTrees);
  }

  public static IFieldValue findUserField(PrefixTrees prefixTrees, Entity user) {
    return UserFieldValue.findKeyWord(prefixTrees, user);
  }

  /**
   * The word a search query uses for the user.
   */
  public static String getFilterFieldName(Entity user) {
    // Null is handled first, so it is never compared with the resident or asked for a login.
    if (EntityOperations.equals(user, null)) {
      return EmptyUserFieldValue.getNoUserDescription();
    }
    // The current user gets the field type's getMe word rather than a login.
    if (EntityOperations.equals(user, CurrentUserResidence.getResident())) {
      return ((SingleUserFieldType) ServiceLocator.getBean("singleUserFieldType")).getMe();
    }
    // Any other user yields the login, or "<no user>" when the login property is unset.
    return (String) PrimitiveAssociationSemantics.get(user, "login", String.class, "<no user>");
  }
}
