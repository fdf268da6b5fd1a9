/*
 * Holds one user record read from XML attributes and checks it for import, recording problems in
 * its own item report instead of throwing. A caller runs parse with a login set shared across the
 * whole batch, then reads getItemReport to see which fields failed.
 */
package jetbrains.youtrack.restImport;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Set;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

import jetbrains.charisma.admin.UserStub;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.mps.internal.collections.runtime.SetSequence;

@XmlRootElement(name = "user")
public class UserBean implements UserStub {
  @XmlAttribute
  private String login;
  @XmlAttribute
  private String fullName;
  @XmlAttribute
  private String email;
  @XmlAttribute
  private String jabber;
  private ItemReport itemReport = new ItemReport();

  @Override
  public String getLogin() {
    return login;
  }

  @Override
  public String getFullName() {
    return fullName;
  }

  @Override
  public String getEmail() {
    return email;
  }

  @Override
  public String getJabber() {
    return jabber;
  }

  public void parse(Set<String> addedUserLogins) {
    if (isEmptyLogin(login)) {
      itemReport.requireField("login");
    } else {
      itemReport.setItemId(login);
      // The shared set catches duplicates within the batch, and findUser catches clashes with
      // stored users. The login is added only after the check, so of two equal logins it is the
      // second that is flagged.
      if (SetSequence.fromSet(addedUserLogins).contains(login) || !(EntityOperations.equals(UserImpl.findUser(login), null))) {
        itemReport.notUnique("login", login);
      }
      SetSequence.fromSet(addedUserLogins).addElement(login);
    }
    if (isEmptyFullName(fullName)) {
      // When login is empty too, fullName takes that same null or empty value.
      fullName = login;
    }
    if (isEmptyEmail(email)) {
      itemReport.requireField("email");
    }
  }

  public ItemReport getItemReport() {
    return itemReport;
  }

  public static boolean isEmptyLogin(String value) {
    return value == null || value.length() == 0;
  }

  public static boolean isEmptyFullName(String value) {
    return value == null || value.length() == 0;
  }

  public static boolean isEmptyEmail(String value) {
    return value == null || value.length() == 0;
  }
}
