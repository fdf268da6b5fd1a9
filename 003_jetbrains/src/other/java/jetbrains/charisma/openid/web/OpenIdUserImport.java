/*
 * Turns the attributes from an OpenID response, either Attribute Exchange (FetchResponse) or
 * Simple Registration (SRegResponse), into a user entity. Each variant extracts an email and first
 * and last names, derives a full name and a login name from them, and throws a RuntimeException
 * when no email or no name can be obtained. The user is then found or created through
 * UserImportUtil, with an OpenIdUserData creator built from the identifier and the OP URL entity.
 */
package jetbrains.charisma.openid.web;

import com.jetbrains.teamsys.database.Entity;

import java.util.List;

import jetbrains.charisma.authentication.UserImportUtil;
import jetbrains.charisma.openid.persistence.OpenIdSettingsImpl;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryTree;
import jetbrains.teamsys.dnq.runtime.queries.TreeKeepingEntityIterable;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.openid4java.message.ax.FetchResponse;
import org.openid4java.message.sreg.SRegResponse;

public class OpenIdUserImport {
  protected static Log log = LogFactory.getLog(OpenIdUserImport.class);

  public static Entity importUser(FetchResponse resp, String identifier, Entity opURL) {
    // Three email attribute types are tried in this order. The first non-empty list without null or
    // empty entries wins. If all three fail, emails is null.
    List<String> emailValues = resp.getAttributeValues(resp.getAttributeAlias("http://schema.openid.net/contact/email"));
    if (badValueList(emailValues)) {
      emailValues = resp.getAttributeValues(resp.getAttributeAlias("http://axschema.org/contact/email"));
    }
    if (badValueList(emailValues)) {
      emailValues = resp.getAttributeValues(resp.getAttributeAlias("http://openid.net/schema/contact/email"));
    }
    final Iterable<String> emails = badValueList(emailValues) ? null : emailValues;
    final List<String> firstNameValues = resp.getAttributeValues(resp.getAttributeAlias("http://axschema.org/namePerson/first"));
    // Only the first value counts, and a list with any empty entry makes the name null.
    final String firstName = badValueList(firstNameValues) ? null : firstNameValues.get(0);
    final List<String> lastNameValues = resp.getAttributeValues(resp.getAttributeAlias("http://axschema.org/namePerson/last"));
    final String lastName = badValueList(lastNameValues) ? null : lastNameValues.get(0);
    if (log.isInfoEnabled()) {
      log.info("Identifier: " + identifier + ", email: " + emails + ", first name: " + firstName + ", last name: " + lastName);
    }
    String fullName;
    if (firstName == null) {
      // When the last name is present, or both the last name and the emails are missing, the last
      // name is used. In the second case the full name is null and the check below throws.
      if (lastName != null || emails == null) {
        fullName = lastName;
      } else {
        String eml = Sequence.fromIterable(emails).first();
        fullName = StringUtils.substring(eml, 0, eml.indexOf("@"));
      }
    } else if (lastName == null) {
      fullName = firstName;
    } else {
      fullName = firstName + " " + lastName;
    }

    // Every space becomes a dot. A null full name is left null here and is rejected below.
    final String loginName = fullName == null ? fullName : fullName.replace(" ", ".");

    if (emails == null || fullName == null) {
      throw new RuntimeException("Can't fetch openId user data!");
    }

    // The whole list of emails is passed on, not just the first, with null as the first argument.
    return UserImportUtil.findOrCreateUserFiltered(null, emails, loginName, fullName, OpenIdSettingsImpl.getUserDataCreator(identifier, opURL));
  }


  /**
   * Simple Registration gives one value per attribute, and StringUtils.isEmpty treats null and ""
   * alike as missing.
   */
  public static Entity importUser(SRegResponse resp, String identifier, Entity opURL) {
    final String email = resp.getAttributeValue("Email");
    final String firstName = resp.getAttributeValue("FirstName");
    final String lastName = resp.getAttributeValue("LastName");
    if (log.isInfoEnabled()) {
      log.info("Identifier: " + identifier + ", email: " + email + ", first name: " + firstName + ", last name: " + lastName);
    }
    String fullName;
    if (StringUtils.isEmpty(firstName)) {
      // The email prefix is used only when both names are empty. Otherwise the last name is used,
      // and if it is empty the check below throws.
      if (StringUtils.isEmpty(lastName) && StringUtils.isNotEmpty(email)) {
        String eml = email;
        fullName = StringUtils.substring(eml, 0, eml.indexOf("@"));
      } else {
        fullName = lastName;
      }
    } else if (StringUtils.isEmpty(lastName)) {
      fullName = firstName;
    } else {
      fullName = firstName + " " + lastName;
    }

    final String loginName = StringUtils.isEmpty(fullName) ? fullName : fullName.replace(" ", ".");

    if (StringUtils.isEmpty(email) || StringUtils.isEmpty(fullName)) {
      throw new RuntimeException("Can't fetch openId user data!");
    }

    // Candidate users are looked up among all OpenIdUserData entities, and the creator is built
    // from the identifier and the OP URL.
    return UserImportUtil.findOrCreateUser(loginName, email, fullName,
        new TreeKeepingEntityIterable(null, "OpenIdUserData", new QueryTree.GetAll()),
        OpenIdSettingsImpl.getUserDataCreator(identifier, opURL));
  }

  /**
   * Returns true for a null or empty list or one with any null or empty element.
   */
  private static boolean badValueList(List<String> list) {
    if (list == null || list.isEmpty()) {
      return true;
    } else {
      for (String element : ListSequence.fromList(list)) {
        if (StringUtils.isEmpty(element)) {
          return true;
        }
      }
    }
    return false;
  }
}
