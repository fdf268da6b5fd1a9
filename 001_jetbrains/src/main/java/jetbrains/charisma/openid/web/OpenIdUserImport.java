/*
 * Turns the attributes an OpenID provider returns into a user entity, with one entry point for
 * Attribute Exchange (FetchResponse) replies and one for Simple Registration (SRegResponse)
 * replies. Each one picks an email and first and last names, builds a display name and a login
 * name, and logs what it found. It throws a RuntimeException with a localized message when no
 * email or no name can be derived. Otherwise it hands the values to UserImportUtil, together with
 * the user-data creator that OpenIdSettingsImpl builds from the identifier and the provider
 * entity.
 */
package jetbrains.charisma.openid.web;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.openid4java.message.ax.FetchResponse;
import org.openid4java.message.sreg.SRegResponse;

import jetbrains.charisma.authentication.UserImportUtil;
import jetbrains.charisma.openid.persistence.OpenIdSettingsImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

public class OpenIdUserImport {
  protected static Log log = LogFactory.getLog(OpenIdUserImport.class);

  public OpenIdUserImport() {
  }

  @SuppressWarnings("unchecked")
  public static Entity importUser(FetchResponse resp, String identifier, Entity opUrl) {
    // The email is looked up under three attribute type URIs in turn. The second and third are
    // read only while badValueList still rejects the list, so the first acceptable list wins.
    List<String> emailValues = resp.getAttributeValues(resp.getAttributeAlias("http://schema.openid.net/contact/email"));
    if (badValueList(emailValues)) {
      emailValues = resp.getAttributeValues(resp.getAttributeAlias("http://axschema.org/contact/email"));
    }
    if (badValueList(emailValues)) {
      emailValues = resp.getAttributeValues(resp.getAttributeAlias("http://openid.net/schema/contact/email"));
    }
    Iterable<String> emails = (badValueList(emailValues) ? null : emailValues);
    List<String> firstNameValues = resp.getAttributeValues(resp.getAttributeAlias("http://axschema.org/namePerson/first"));
    // get(0) runs only after badValueList has confirmed that the list is non-empty and has no
    // blank entries.
    String firstName = (badValueList(firstNameValues) ? null : firstNameValues.get(0));
    List<String> lastNameValues = resp.getAttributeValues(resp.getAttributeAlias("http://axschema.org/namePerson/last"));
    String lastName = (badValueList(lastNameValues) ? null : lastNameValues.get(0));
    if (log.isInfoEnabled()) {
      log.info("Identifier: " + identifier + ", email: " + emails + ", first name: " + firstName + ", last name: " + lastName);
    }
    // trying to obtain full name
    String fullName;
    // Names are chosen in this order: first and last joined by a space, then either one alone,
    // then, when both are missing, the text of the first email before '@'. For example, first
    // "Ann" and last "Lee" give "Ann Lee".
    if (firstName == null) {
      if ((lastName == null) && (emails != null)) {
        String eml = Sequence.fromIterable(emails).<String>first();
        fullName = StringUtils.substring(eml, 0, eml.indexOf("@"));
      } else {
        fullName = lastName;
      }
    } else {
      if (lastName == null) {
        fullName = firstName;
      } else {
        fullName = firstName + " " + lastName;
      }
    }
    // login name
    String loginName = (fullName == null ? fullName : fullName.replace(" ", "."));
    if ((emails == null) || (fullName == null)) {
      throw new RuntimeException(getCantFetchUserMessage());
    }
    return UserImportUtil.findOrCreateUserFiltered(null, emails, loginName, fullName, OpenIdSettingsImpl.getUserDataCreator(identifier, opUrl), true);
  }

  public static Entity importUser(SRegResponse resp, String identifier, Entity opUrl) {
    String email = resp.getAttributeValue("Email");
    String firstName = resp.getAttributeValue("FirstName");
    String lastName = resp.getAttributeValue("LastName");
    if (log.isInfoEnabled()) {
      log.info("Identifier: " + identifier + ", email: " + email + ", first name: " + firstName + ", last name: " + lastName);
    }
    // trying to obtain full name
    String fullName;
    // Unlike the Attribute Exchange path, empty strings count as missing here. If first name, last
    // name and email are all empty, fullName becomes the empty or null last name, and the check
    // below throws.
    if ((firstName == null) || (firstName.length() == 0)) {
      if (((lastName == null) || (lastName.length() == 0)) && (email != null) && (email.length() > 0)) {
        String eml = email;
        fullName = StringUtils.substring(eml, 0, eml.indexOf("@"));
      } else {
        fullName = lastName;
      }
    } else {
      if ((lastName == null) || (lastName.length() == 0)) {
        fullName = firstName;
      } else {
        fullName = firstName + " " + lastName;
      }
    }
    // login name
    String loginName = ((fullName == null) || (fullName.length() == 0) ? fullName : fullName.replace(" ", "."));
    if ((email == null) || (email.length() <= 0) || (fullName == null) || (fullName.length() <= 0)) {
      throw new RuntimeException(getCantFetchUserMessage());
    }
    // This path passes a single email and all OpenIdUserData entities to findOrCreateUser, not the
    // filtered variant.
    return UserImportUtil.findOrCreateUser(loginName, email, fullName, QueryOperations.queryGetAll("OpenIdUserData"), OpenIdSettingsImpl.getUserDataCreator(identifier, opUrl), true);
  }


  private static String getCantFetchUserMessage() {
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("OpenIdUserImport.Can_t_fetch_openId_user_data");
  }


  /**
   * A list is unusable when it is null, empty, or holds any null or empty string. For example,
   * ["a", ""] is rejected even though its first entry is usable.
   */
  private static boolean badValueList(List<String> list) {
    if ((list == null) || list.isEmpty()) {
      return true;
    }
    for (String element : ListSequence.fromList(list)) {
      if ((element == null) || (element.length() == 0)) {
        return true;
      }
    }
    return false;
  }
}
