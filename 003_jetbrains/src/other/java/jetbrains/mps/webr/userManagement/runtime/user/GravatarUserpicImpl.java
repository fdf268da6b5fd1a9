/*
 * Userpic kind whose picture comes from the Gravatar service: getPictureUrl follows the entity's
 * "user" link, and getUrl builds an avatar address from that user's email.
 */
package jetbrains.mps.webr.userManagement.runtime.user;

import com.jetbrains.teamsys.core.crypto.MessageDigestUtil;
import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GravatarUserpicImpl extends UserpicImpl {
  public static final String GRAVATAR_URL = "http://www.gravatar.com/";
  protected static Log log = LogFactory.getLog(GravatarUserpicImpl.class);

  public GravatarUserpicImpl() {
  }

  @Override
  public void run() {
    DnqUtils.setPersistentClassInstance("GravatarUserpic", this);
  }

  @Override
  public String getPictureUrl(Entity entity) {
    return getUrl(AssociationSemantics.getToOne(entity, "user"));
  }

  /**
   * Same create-or-reuse step as the other userpic kinds; nothing beyond the base Userpic setup is
   * stored.
   */
  public static Entity constructor(Entity _entity) {
    Entity entity;
    if (EntityOperations.equals(_entity, null)) {
      entity = DnqUtils.getCurrentTransientSession().newEntity("GravatarUserpic");
    } else {
      entity = _entity;
    }

    UserpicImpl.constructor(entity);
    return entity;
  }

  /**
   * Returns null when the email is null or empty. Otherwise the result is GRAVATAR_URL, "avatar/",
   * the MD5 of the email exactly as stored (no trimming or case change), ".jpg", then the query
   * s=60 and d set to the URL-encoded default.
   */
  public static String getUrl(Entity user) {
    String defaultURL = "monsterid";
    String result = null;
    if (StringUtils.isNotEmpty((String) PrimitiveAssociationSemantics.get(user, "email", String.class, null))) {
      StringBuilder builder = new StringBuilder();
      builder.append(GRAVATAR_URL).append("avatar/");
      String md5 = MessageDigestUtil.MD5((String) PrimitiveAssociationSemantics.get(user, "email", String.class, null));
      builder.append(md5).append(".jpg");
      builder.append('?');
      builder.append("s=").append(60);
      try {
        // The '&' and the d parameter are appended only after encoding succeeds, so on failure the
        // URL ends at s=60 with no trailing separator.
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
}
