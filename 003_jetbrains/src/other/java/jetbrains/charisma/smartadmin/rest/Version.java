/*
 * Converts a version entity into a full version element with its name, description, release date,
 * and released and archived flags, all as XML attributes. The constructor fills each field through
 * a static reader inside a transient session, committing or aborting it only when it began that
 * session itself.
 */
package jetbrains.charisma.smartadmin.rest;

import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.database.TransientStoreSession;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

@XmlRootElement(name = "version")
@XmlType(name = "version", propOrder = {
  "isArchived",
  "isReleased",
  "releaseDate",
  "description",
  "name"
})
@XmlSeeAlso({

})
public class Version {
  @XmlAttribute()
  private String name;

  @XmlAttribute()
  private String description;

  // Boxed, so an unset date can stay null, and JAXB then leaves the attribute out.
  @XmlAttribute()
  private Long releaseDate;

  // Primitive, so JAXB always writes this flag. The reader supplies FALSE as the default.
  @XmlAttribute()
  private boolean isReleased;

  @XmlAttribute()
  private boolean isArchived;

  public Version() {
  }

  public Version(Entity version) {
    // Checked before beginning a session, so nested use inside another transient session leaves
    // commit and abort to the caller.
    final boolean ownSession = (DnqUtils.getCurrentTransientSession() == null);
    TransientStoreSession session = DnqUtils.beginTransientSession("Version_0");

    try {
      this.name = Version.evalName(version);
      this.description = Version.evalDescription(version);
      this.releaseDate = Version.evalReleaseDate(version);
      this.isReleased = Version.evalIsReleased(version);
      this.isArchived = Version.evalIsArchived(version);
    } catch (Throwable ex) {
      if (ownSession) {
        TransientStoreUtil.abort(ex, session);
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (ownSession) {
        TransientStoreUtil.commit(session);
      }
    }
  }

  private static String evalName(Entity version) {
    return (String) PrimitiveAssociationSemantics.get(version, "name", String.class, "<no version>");
  }

  private static String evalDescription(Entity version) {
    // The description is stored as a blob and read back as a string, unlike the plain string
    // properties.
    return PrimitiveAssociationSemantics.getBlobAsString(version, "description");
  }

  private static Long evalReleaseDate(Entity version) {
    return (Long) PrimitiveAssociationSemantics.get(version, "releaseDate", null);
  }

  private static boolean evalIsReleased(Entity version) {
    // The Boolean from the reader is unboxed into the primitive return type, as in evalIsArchived.
    return (Boolean) PrimitiveAssociationSemantics.get(version, "released", Boolean.class, Boolean.FALSE);
  }

  private static boolean evalIsArchived(Entity version) {
    return (Boolean) PrimitiveAssociationSemantics.get(version, "archived", Boolean.class, Boolean.FALSE);
  }
}
