/*
 * Behaviour of a persistent ExportMessage: its constructor stores severity, message text and
 * creation time, and getMessageHtml renders the text for display. Rendering runs the text through
 * the HTML helper and rewrites bracketed link markup with LinkReplacer. When the message names an
 * entity, MessageContext then decorates the result.
 */
package jetbrains.youtrack.ring.export;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.regex.Pattern;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.regexp.runtime.RegexpOperations;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class ExportMessageImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "ExportMessage";
  /**
   * Matches an opening bracket, an http or https address with no spaces or closing brackets,
   * whitespace, and then a label up to the next closing bracket. Group 1 is the address and group
   * 2 the label.
   */
  private static Pattern LINK_PATTERN = Pattern.compile("\\[(https?://[^\\s\\]]+)\\s+([^\\]]+)\\]", 0);

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(String message, Entity type, String _entityType_) {
    Entity _this_ = super._constructor(_entityType_);
    DirectedAssociationSemantics.setToOne(_this_, "severity", type);
    PrimitiveAssociationSemantics.set(_this_, "timestamp", Long.valueOf(System.currentTimeMillis()));
    PrimitiveAssociationSemantics.set(_this_, "message", message, String.class);
    return _this_;
  }

  public String getMessageHtml(Entity pThis) {
    String htmlMessage = BaseHtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(pThis, "message", String.class, null));
    htmlMessage = RegexpOperations.replace(htmlMessage, LINK_PATTERN, new LinkReplacer(this, null));
    // Decoration needs both the entityType link and a non-empty entity id, so messages stored
    // without a context skip it.
    if (!(EntityOperations.equals(AssociationSemantics.getToOne(pThis, "entityType"), null)) && isNotEmpty((String) PrimitiveAssociationSemantics.get(pThis, "entity", String.class, null))) {
      MessageContext context = new MessageContext(AssociationSemantics.getToOne(pThis, "entityType"), (String) PrimitiveAssociationSemantics.get(pThis, "entity", String.class, null));
      htmlMessage = context.decorateHtmlMessage(htmlMessage);
    }
    return htmlMessage;
  }

  public static Entity constructor(String message, Entity type) {
    return ((ExportMessageImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(message, type, __ENTITY_TYPE__);
  }

  public static boolean isNotEmpty(String value) {
    return value != null && value.length() > 0;
  }
}
