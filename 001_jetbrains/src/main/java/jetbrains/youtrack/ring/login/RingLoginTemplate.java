/*
 * Supplies the login page's buttons: a single Ring button when Ring is enabled and its last
 * connection test left no error, otherwise the buttons of LoginTemplate. The button's template
 * name is set from outside through the setter.
 */
package jetbrains.youtrack.ring.login;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.plugins.LoginButton;
import jetbrains.charisma.plugins.LoginTemplate;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

public class RingLoginTemplate extends LoginTemplate {
  /**
   * Returned as is by the button; it stays null until setRingLoginButtonTemplate is called.
   */
  private String myRingLoginButtonTemplate;

  public RingLoginTemplate() {
    super();
  }

  @Override
  public Iterable<LoginButton> getLoginButtons() {
    // Both settings are read fresh on every call, so enabling Ring or clearing the test error
    // changes the buttons without a restart.
    if ((Boolean) PrimitiveAssociationSemantics.get((Entity) ServiceLocator.getBean("ringSettings"), "enabled", Boolean.class, null) && isNullOrEmpty((String) PrimitiveAssociationSemantics.get((Entity) ServiceLocator.getBean("ringSettings"), "connectionTestError", String.class, null))) {
      return Sequence.singleton(new LoginButton() {
        @Override
        public String getTemplate() {
          // Reads the field when the button is asked for its template, so a later setter call is
          // seen by buttons made earlier.
          return RingLoginTemplate.this.getRingLoginButtonTemplate();
        }
      });
    }
    return super.getLoginButtons();
  }

  public String getRingLoginButtonTemplate() {
    return this.myRingLoginButtonTemplate;
  }

  public void setRingLoginButtonTemplate(String value) {
    this.myRingLoginButtonTemplate = value;
  }

  /**
   * Only null and "" count as empty; a string such as " " does not.
   */
  public static boolean isNullOrEmpty(String str) {
    return (str == null || str.length() == 0);
  }
}
