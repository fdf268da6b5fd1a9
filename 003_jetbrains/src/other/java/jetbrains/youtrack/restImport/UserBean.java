/*
 * Validates one user read from XML. The login must be present and not already used in this request
 * or by an existing user, the email is required, and fullName falls back to the login. Problems go
 * into the bean's own ItemReport, whose item id is the login.
 */
package jetbrains.youtrack.restImport;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Set;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

import jetbrains.charisma.admin.UserStub;
import jetbrains.charisma.persistent.UserImpl;
import jetbrains.mps.internal.collections.runtime.SetSequence;

import org.apache.commons.lang.StringUtils;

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

  public String getLogin() {
    return login;
  }

  public String getFullName() {
    return fullName;
  }

  public String getEmail() {
    return email;
  }

  public String getJabber() {
    return jabber;
  }

  public void parse(Set<String> addedUserLogins) {
    if (StringUtils.isEmpty(login)) {
      itemReport.requireField("login");
    } else {
      itemReport.setItemId(login);
      // A login counts as a duplicate if it is in the given set or an existing user already has
      // it.
      if (SetSequence.fromSet(addedUserLogins).contains(login) || !EntityOperations.equals(UserImpl.findUser(login), null)) {
        itemReport.notUnique("login", login);
      }
    }
    if (StringUtils.isEmpty(fullName)) {
      // A null or empty full name becomes the login, which is itself null or empty when login was
      // missing too.
      fullName = login;
    }
    if (StringUtils.isEmpty(email)) {
      itemReport.requireField("email");
    }
  }

  public ItemReport getItemReport() {
    return itemReport;
  }
}
