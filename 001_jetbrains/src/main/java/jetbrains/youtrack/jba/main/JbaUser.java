/*
 * Carries the accounts server's reply to a login request: the account's login, names, e-mail and a
 * success flag, bound by field annotations under the root element "result".
 */
package jetbrains.youtrack.jba.main;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "result")
public class JbaUser {
    @XmlElement
    private String login;
    @XmlElement
    private String firstName;
    @XmlElement
    private String lastName;
    @XmlElement
    private String email;
    /**
     * False means the credentials were rejected; JbaRest then discards the whole object.
     */
    @XmlElement
    private boolean success;

    /**
     * The no-argument constructor lets the binding provider create the object before filling its
     * fields.
     */
    public JbaUser() {
    }

    public JbaUser(String login, String firstName, String lastName, String email, boolean success) {
        this.login = login;
        this.firstName = firstName;
        this.lastName = lastName;
        this.email = email;
        this.success = success;
    }

    public String getLogin() {
        return login;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getEmail() {
        return email;
    }

    public boolean isSuccess() {
        return success;
    }
}
