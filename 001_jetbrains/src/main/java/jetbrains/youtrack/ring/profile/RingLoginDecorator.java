/*
 * Shows a user's login as a link to their Ring profile when the auth client gives a profile URL,
 * and as plain text otherwise. shouldDecorate limits decoration to users that have a RingUserData
 * record. show turns the whole decorator on or off from the ringSettings enabled flag.
 */
package jetbrains.youtrack.ring.profile;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.plugins.UserLoginDecorator;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.ring.login.AuthClientWrapper;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class RingLoginDecorator extends UserLoginDecorator {

  public boolean shouldDecorate(Entity user) {
    return !EntityOperations.equals(RingUserDataImpl.get(user), null);
  }

  public String decorate(final Entity user) {
    Entity userData = RingUserDataImpl.get(user);
    // The profile URL comes from the stored ringUserId before any HTML is built; a null URL picks
    // the plain-text branch below.
    final String userProfileURL = ((AuthClientWrapper) ServiceLocator.getBean("ringAuthClient")).getUserProfileURL((String) PrimitiveAssociationSemantics.get(userData, "ringUserId", String.class, null));
    return ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext c) {
        // A user without Ring data is shown as an em dash placeholder instead of a login.
        if (EntityOperations.equals(userData, null)) {
          c.append(Character.valueOf('—'));
          return;
        }
        if (userProfileURL != null) {
          c.appendIndent();
          c.append("<a href=\"");
          // The URL and the login are both HTML-escaped, so a login such as a<b is shown as text,
          // not markup.
          c.append(HtmlStringUtil.html(userProfileURL));
          c.append("\">");
          c.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(userData, "login", String.class, null)));
          c.append("</a>");
          c.appendNewLine();
        } else {
          c.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(userData, "login", String.class, null)));
        }
      }
    }, false);
  }

  public String getPopupText(Entity user) {
    return null;
  }

  public boolean show() {
    // The Boolean result is unboxed, so a null enabled value on the ringSettings bean would throw
    // NullPointerException.
    return (Boolean) PrimitiveAssociationSemantics.get((Entity) ServiceLocator.getBean("ringSettings"), "enabled", Boolean.class, null);
  }

}
