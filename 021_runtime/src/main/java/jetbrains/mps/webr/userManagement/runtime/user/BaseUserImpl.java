/*
 * Implements "BaseUser" entities: registers the type in run(), creates entities through the static
 * constructor and checks email address syntax with a regular expression.
 */
package jetbrains.mps.webr.userManagement.runtime.user;

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class BaseUserImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "BaseUser";
  /**
   * Matches case-insensitively: a local part of word characters, '-', '.' or '%', then '@', one or
   * more dot-ended labels, and a final 2 to 4 letters.
   */
  private static Pattern EMAIL_PATTERN = Pattern.compile("^[\\w\\-\\.\\%]+@([\\w\\-\\.]+\\.)+[A-Z]{2,4}$", Pattern.CASE_INSENSITIVE);

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(String _entityType_) {
    Entity entity = super._constructor(_entityType_);
    return entity;
  }

  public static Entity constructor() {
    return ((BaseUserImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }

  /**
   * Passing a null email makes Pattern.matcher throw NullPointerException.
   */
  public static boolean isValidEmail(String email) {
    Matcher matcher = EMAIL_PATTERN.matcher(email);
    return matcher.matches();
  }

  /**
   * Prints true, because "xxx-xxx" is the local part, "xxx." is a label and "com" is the final
   * letters.
   */
  public static void main(String[] args) {
    System.out.println(isValidEmail("xxx-xxx@xxx.com"));
  }
}
