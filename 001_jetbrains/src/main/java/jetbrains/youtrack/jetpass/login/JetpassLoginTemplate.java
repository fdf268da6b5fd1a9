/*
 * Chooses which login buttons the login page offers. When the jetpassSettings bean is enabled and
 * its stored connection test error is null or empty, one button that renders the configured
 * template replaces the inherited buttons. Otherwise the inherited LoginTemplate buttons are
 * returned unchanged.
 */
package jetbrains.youtrack.jetpass.login;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.plugins.LoginButton;
import jetbrains.charisma.plugins.LoginTemplate;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

public class JetpassLoginTemplate extends LoginTemplate {
  private String myJetpassLoginButtonTemplate;

  public JetpassLoginTemplate() {
  }

  public Iterable<LoginButton> getLoginButtons() {
    // The settings bean is looked up separately for each property, so both checks read its current
    // state on every call.
    if (PrimitiveAssociationSemantics.get((Entity) ServiceLocator.getBean("jetpassSettings"), "enabled", Boolean.class, null) && isEmpty(PrimitiveAssociationSemantics.get((Entity) ServiceLocator.getBean("jetpassSettings"), "connectionTestError", String.class, null))) {
      return Sequence.singleton(new LoginButton() {
        public String getTemplate() {
          // The template is read when the button is asked for it, not when the button is built, so
          // a later setter call also affects buttons already handed out.
          return getJetpassLoginButtonTemplate();
        }
      });
    } else {
      return super.getLoginButtons();
    }
  }

  public String getJetpassLoginButtonTemplate() {
    return this.myJetpassLoginButtonTemplate;
  }

  public void setJetpassLoginButtonTemplate(String template) {
    myJetpassLoginButtonTemplate = template;
  }

  /**
   * Null and the empty string both count as empty, so a connection test error that was never set
   * counts as no error.
   */
  public static boolean isEmpty(String str) {
    return str == null || str.length() == 0;
  }
}
