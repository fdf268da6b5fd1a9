/*
 * Decides whether and how a user's entry is decorated with the linked JetPass account. Decoration
 * applies only when a JetpassUserData record is linked to the user. The rendered HTML is either a
 * link to the JetPass profile page or the plain escaped JetPass login. The record comes from
 * JetpassUserDataImpl and the profile URL from the jetpassAuthClient bean, while show() turns the
 * decorator on or off by the enabled flag of the jetpassSettings entity.
 */
package jetbrains.youtrack.jetpass.profile;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.plugins.UserLoginDecorator;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.jetpass.login.AuthClientWrapper;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class JetpassLoginDecorator extends UserLoginDecorator {

  /**
   * True only when a JetpassUserData entity is linked to this user through its user link.
   */
  public boolean shouldDecorate(Entity user) {
    return !EntityOperations.equals(JetpassUserDataImpl.get(user), null);
  }

  public String decorate(final Entity user) {
    final Entity userData = JetpassUserDataImpl.get(user);
    // The profile URL is resolved once from the stored jetpassId, before any content is built; a
    // null URL selects the plain-text branch below.
    final String userProfileURL = ((AuthClientWrapper) ServiceLocator.getBean("jetpassAuthClient")).getUserProfileURL(PrimitiveAssociationSemantics.get(userData, "jetpassId", String.class, null));

    return ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(final TBuilderContext builderContext) {
        // With no linked record, an em dash is written in place of a login.
        if (EntityOperations.equals(userData, null)) {
          builderContext.append(Character.valueOf('\u2014'));
        } else if (userProfileURL != null) {

          builderContext.appendIndent();
          // Both the URL and the login go through HtmlStringUtil.html, so quotes or angle brackets
          // in them cannot break the attribute or the element.
          builderContext.append("<a href=\"");
          builderContext.append(HtmlStringUtil.html(userProfileURL));
          builderContext.append("\">");
          builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(userData, "login", String.class, null)));
          builderContext.append("</a>");
          builderContext.appendNewLine();
        } else {

          builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(userData, "login", String.class, null)));
        }
      }
    }, false);
  }

  public String getPopupText(Entity user) {
    return null;
  }

  public boolean show() {
    return PrimitiveAssociationSemantics.get((Entity) ServiceLocator.getBean("jetpassSettings"), "enabled", Boolean.class, null);
  }
}
