/*
 * Adds the JBA login to how a user is shown at login. shouldDecorate is true when at least one
 * JbaUserData entity links to the user. decorate renders the first such entity's login,
 * HTML-escaped, or an em dash if none is found. show depends on the enabled flag of the GLOBAL
 * settings, and there is no popup text.
 */
package jetbrains.youtrack.jba.ui;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.plugins.UserLoginDecorator;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.youtrack.jba.persistent.JbaServerSettingsImpl;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class JbaLoginDecorator extends UserLoginDecorator {

  public JbaLoginDecorator() {
  }

  public boolean shouldDecorate(Entity user) {
    // True when at least one user data entity links to this user.
    return !(QueryOperations.isEmpty(QueryOperations.query(null, "JbaUserData", new LinkEqual("user", user))));
  }

  public String decorate(final Entity user) {
    // Looked up outside the builder callback and captured by it; only the first match is used.
    final Entity userData = QueryOperations.getFirst(QueryOperations.query(null, "JbaUserData", new LinkEqual("user", user)));
    return ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        if (EntityOperations.equals(userData, null)) {
          // An em dash stands in when no user data exists.
          builderContext.append(Character.valueOf('\u2014'));
        } else {
          builderContext.append(HtmlStringUtil.html((String)PrimitiveAssociationSemantics.get(userData, "login", String.class, null)));
        }
      }
    }, false);
  }

  public boolean show() {
    return ((boolean)PrimitiveAssociationSemantics.get(JbaServerSettingsImpl.GLOBAL.get(), "enabled", Boolean.class, null));
  }

  @Override
  public String getPopupText(Entity user) {
    // Null gives no popup text for any user.
    return null;
  }

}
