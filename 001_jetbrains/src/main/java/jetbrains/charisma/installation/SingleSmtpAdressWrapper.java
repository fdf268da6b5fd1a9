/*
 * Holds at most one mail address with an optional personal name and exposes it as plain strings.
 * update builds the address without validating it. parse accepts text only if it holds exactly one
 * valid address and reports each failure as a ParseException with a localized message. The getters
 * return empty strings while no address is held.
 */
package jetbrains.charisma.installation;

import java.io.UnsupportedEncodingException;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.ParseException;

import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

public class SingleSmtpAdressWrapper {
  private InternetAddress address;

  public SingleSmtpAdressWrapper() {
  }

  public void update(String email, String personal) {
    try {
      // A null email becomes an empty string. If the personal name cannot be encoded, the held
      // address is cleared.
      address = new InternetAddress((email == null ? "" : email), personal);
    } catch (UnsupportedEncodingException e) {
      address = null;
    }
  }

  public void parse(String email) throws AddressException, ParseException {
    if (isEmpty_5rfs73_a0a1a4(email)) {
      throw new ParseException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("SingleSmtpAdressWrapper.Empty_email_and_personal", new Object[0]));
    }
    InternetAddress[] addresses;
    try {
      addresses = InternetAddress.parse(email);
    } catch (AddressException ae) {
      throw new ParseException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("SingleSmtpAdressWrapper.Cannot_parse_email_address", new Object[0]));
    }
    // For example, two comma-separated addresses give a length of 2 and are rejected.
    if (addresses.length > 1) {
      throw new ParseException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("SingleSmtpAdressWrapper.Only_one_email_address_available", new Object[0]));
    } else if (addresses.length == 0) {
      throw new ParseException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("SingleSmtpAdressWrapper.No_email_has_been_specified", new Object[0]));
    } else {
      // The field is set before validate runs, so if validate throws, the parsed address stays in
      // place and the AddressException reaches the caller.
      address = addresses[0];
      address.validate();
    }
  }

  public String getAddress() {
    return address == null ? "" : address.getAddress();
  }

  public String getPersonal() {
    return address == null ? "" : address.getPersonal();
  }

  public String getRaw() {
    if (address == null) return "";
    if (isEmpty_5rfs73_a0a1a4(address.getPersonal())) return address.getAddress();
    return address.toUnicodeString();
  }

  public static boolean isEmpty_5rfs73_a0a1a4(String s) {
    return s == null || s.length() == 0;
  }
}
