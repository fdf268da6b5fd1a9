/*
 * Builds avatar URLs on the Gravatar service from a user's email. getAvatarUrl follows the passed
 * entity's "user" link and hands that user to getUrl. getUrl hashes the email with MD5 and adds a
 * fixed size and a default-image query. run registers the instance under "GRAvatar", and
 * constructor makes or reuses the entity and runs the base Avatar constructor on it.
 */
package jetbrains.charisma.user.avatar;

import jetbrains.exodus.core.crypto.MessageDigestUtil;
import jetbrains.exodus.entitystore.Entity;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GRAvatarImpl extends AvatarImpl {
  public static final String GRAVATAR_URL = "http://www.gravatar.com/";
  protected static Log log = LogFactory.getLog(GRAvatarImpl.class);
  @Override
  public void run() {
    DnqUtils.setPersistentClassInstance("GRAvatar", this);

  }

  @Override
  public String getAvatarUrl(Entity this_User) {
    return GRAvatarImpl.getUrl(AssociationSemantics.getToOne(this_User, "user"));
  }


  public static Entity constructor(Entity __entity__) {
    Entity this_GRAvatar = __entity__;
    if (EntityOperations.equals(__entity__, null)) {
      this_GRAvatar = DnqUtils.getCurrentTransientSession().newEntity("GRAvatar");
    }

    AvatarImpl.constructor(this_GRAvatar);

    return this_GRAvatar;
  }

  public static String getUrl(Entity user) {
    String gDefault = "monsterid";
    String result = null;
    if (StringUtils.isNotEmpty((String)PrimitiveAssociationSemantics.get(user, "email", String.class, null))) {
      StringBuilder sb = new StringBuilder();
      sb.append(GRAVATAR_URL).append("avatar/");
      String md5View = MessageDigestUtil.MD5((String)PrimitiveAssociationSemantics.get(user, "email", String.class, null));
      sb.append(md5View).append(".jpg");
      sb.append('?');
      sb.append("s=").append(60);
      try {
        // Encoding "monsterid" leaves it unchanged. If UTF-8 were unsupported, the "&d=" part
        // would be skipped and the URL would end at "s=60", with the error logged.
        String dd = URLEncoder.encode(gDefault, "UTF-8");
        sb.append('&');
        sb.append("d=").append(dd);
      } catch (UnsupportedEncodingException e) {
        if (log.isErrorEnabled()) {
          log.error("Can't get default", e);
        }
      }
      result = sb.toString();
    }
    return result;
  }
}
