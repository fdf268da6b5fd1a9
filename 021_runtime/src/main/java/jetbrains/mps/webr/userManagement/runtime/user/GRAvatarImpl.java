/*
 * Implements an avatar whose picture comes from the external service at GRAVATAR_DOMAIN. The URL
 * is built from the email of the linked "user" entity. The scheme follows whether the current HTTP
 * request is secure.
 */
package jetbrains.mps.webr.userManagement.runtime.user;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.servlet.http.HttpServletRequest;

import jetbrains.exodus.core.crypto.MessageDigestUtil;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import webr.framework.controller.BaseApplication;

public class GRAvatarImpl extends AvatarImpl {
  private static String __ENTITY_TYPE__ = "GRAvatar";
  public final static String GRAVATAR_DOMAIN = "www.gravatar.com/";
  public final static String GRAVATAR_URL = "http://" + GRAVATAR_DOMAIN;
  protected static Log log = LogFactory.getLog(GRAvatarImpl.class);

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(String _entityType_) {
    Entity entity = super._constructor(_entityType_);
    return entity;
  }

  public String getAvatarUrl(Entity entity) {
    // Uses a default size of 60.
    return getUrl(AssociationSemantics.getToOne(entity, "user"), 60);
  }

  public String getAvatarUrl(Integer dimention, Entity entity) {
    return getUrl(AssociationSemantics.getToOne(entity, "user"), dimention);
  }

  public static Entity constructor() {
    return ((GRAvatarImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }

  /**
   * Returns null when the user has no email. Otherwise it returns a URL of the form scheme +
   * GRAVATAR_DOMAIN + "avatar/" + MD5 of the lowercased email + ".jpg?s=" + dimention + "&d=" +
   * the encoded default.
   */
  public static String getUrl(Entity user, Integer dimention) {
    String defaultURL = "monsterid";
    String result = null;
    if (isNotEmpty((String) PrimitiveAssociationSemantics.get(user, "email", String.class, null))) {
      StringBuilder builder = new StringBuilder(getProtocol());
      builder.append(GRAVATAR_DOMAIN).append("avatar/");
      // The email is lowercased before hashing, so emails that differ only in letter case map to
      // the same picture.
      String md5 = MessageDigestUtil.MD5(((String) PrimitiveAssociationSemantics.get(user, "email", String.class, null)).toLowerCase());
      builder.append(md5).append(".jpg");
      builder.append('?');
      builder.append("s=").append(dimention);
      try {
        String defaultEncoded = URLEncoder.encode(defaultURL, "UTF-8");

        builder.append('&');
        builder.append("d=").append(defaultEncoded);

      } catch (UnsupportedEncodingException e) {
        if (log.isErrorEnabled()) {
          log.error("Can't get default", e);
        }
      }
      result = builder.toString();
    }
    return result;
  }

  private static String getProtocol() {
    HttpServletRequest req = BaseApplication.getRequest();
    if (req != null && req.isSecure()) {
      return "https://";
    }
    return "http://";
  }

  public static boolean isNotEmpty(String value) {
    return !(value == null || value.length() <= 0);
  }
}
