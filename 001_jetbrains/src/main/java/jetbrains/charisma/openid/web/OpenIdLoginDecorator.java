/*
 * Decorates a user who has OpenID data, found by querying "OpenIdUserData" entities whose "user"
 * link equals that user. Each method runs its own query, so nothing is cached between calls, and
 * shouldDecorate and showPopup apply the same test. show gates the decoration on the global
 * settings' "enabled" flag. decorate returns a short localized label, and getPopupText renders the
 * provider URL and the OpenID as HTML paragraphs.
 */
package jetbrains.charisma.openid.web;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.openid.persistence.OpenIdSettingsImpl;
import jetbrains.charisma.plugins.UserLoginDecorator;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class OpenIdLoginDecorator extends UserLoginDecorator {
  public OpenIdLoginDecorator() {
    super();
  }

  @Override
  public boolean shouldDecorate(final Entity user) {
    return !(QueryOperations.isEmpty(QueryOperations.query(null, "OpenIdUserData", new LinkEqual("user", user))));
  }

  @Override
  public String decorate(final Entity user) {
    // Only the first match is used if a user has several OpenID records.
    final Entity userData = QueryOperations.getFirst(QueryOperations.query(null, "OpenIdUserData", new LinkEqual("user", user)));
    final String label = ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("OpenIdLoginDecorator.show", new Object[]{});
    return ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        // With no record the output is an em dash instead of the label.
        if (EntityOperations.equals(userData, null)) {
          builderContext.append('—');
        } else {
          builderContext.append(label);
        }
      }
    }, false);
  }

  @Override
  public String getPopupText(final Entity user) {
    final Entity userData = QueryOperations.getFirst(QueryOperations.query(null, "OpenIdUserData", new LinkEqual("user", user)));
    // With no record the popup text is null rather than empty markup.
    if (EntityOperations.equals(userData, null)) {
      return null;
    }
    return ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.append("<p>");
        // The provider URL is read from the "url" property of the entity linked as "opUrl"; both
        // values are HTML-escaped before insertion.
        builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(userData, "opUrl"), "url", String.class, null)));
        builderContext.append("</p>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<p>");
        builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(userData, "openId", String.class, null)));
        builderContext.append("</p>");
        builderContext.appendNewLine();
      }
    }, false);
  }

  @Override
  public boolean show() {
    // The stored Boolean is unboxed, so the flag must hold a value on the global settings entity.
    return ((Boolean) PrimitiveAssociationSemantics.get(OpenIdSettingsImpl.getGlobal(), "enabled", Boolean.class, null));
  }

  @Override
  public boolean showPopup(Entity user) {
    return !(QueryOperations.isEmpty(QueryOperations.query(null, "OpenIdUserData", new LinkEqual("user", user))));
  }
}
