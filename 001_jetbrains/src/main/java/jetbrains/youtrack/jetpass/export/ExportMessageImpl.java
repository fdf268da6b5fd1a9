/*
 * Persistent-class implementation for a single export log message, which stores its text, severity
 * and creation time and renders it as HTML. getMessageHtml passes the text through
 * BaseHtmlStringUtil.html and replaces bracketed link markup. When the message points at an
 * entity, it also lets a rebuilt MessageContext decorate the result.
 */
package jetbrains.youtrack.jetpass.export;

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
import jetbrains.youtrack.ring.export.LinkReplacer;

public class ExportMessageImpl extends BasePersistentClassImpl  {
  private static String __ENTITY_TYPE__ = "ExportMessage";
  private static Pattern LINK_PATTERN = Pattern.compile("\\[(https?://[^\\s\\]]+)\\s+([^\\]]+)\\]", 0);

  public ExportMessageImpl() {
  }

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(final String message, final Entity type, final String _entityType_) {
    Entity entity = super._constructor(_entityType_);
    DirectedAssociationSemantics.setToOne(entity, "severity", type);
    // The timestamp is taken when the message is created, not when it is displayed.
    PrimitiveAssociationSemantics.set(entity, "timestamp", Long.valueOf(System.currentTimeMillis()));
    PrimitiveAssociationSemantics.set(entity, "message", message, String.class);
    return entity;
  }

  public String getMessageHtml(final Entity self) {
    String htmlMessage = BaseHtmlStringUtil.html(PrimitiveAssociationSemantics.get(self, "message", String.class, null));
    // turns "[url text]" markup into links
    htmlMessage = RegexpOperations.replace(htmlMessage, LINK_PATTERN, new LinkReplacer(this, null));
    // Decoration needs both the entity type link and a non-empty entity id, the two values
    // ExportLogImpl.add stores together. Messages logged without a context skip this step.
    if (!(EntityOperations.equals(AssociationSemantics.getToOne(self, "entityType"), null)) && isNotEmpty(PrimitiveAssociationSemantics.get(self, "entity", String.class, null))) {
      MessageContext msgContext = new MessageContext(
        ((Entity)AssociationSemantics.getToOne(self, "entityType"))
      ,
        PrimitiveAssociationSemantics.get(self, "entity", String.class, null)
      );
      htmlMessage = msgContext.decorateHtmlMessage(htmlMessage);
    }
    return htmlMessage;
  }

  public static Entity constructor(final String message, final Entity type) {
    return ((ExportMessageImpl)DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(message, type, __ENTITY_TYPE__);
  }

  public static boolean isNotEmpty(String value) {
    return null != value && value.length() > 0;
  }
}
