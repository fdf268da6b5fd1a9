/*
 * Produces a short version reference, the version's name plus a link, for embedding in other REST
 * responses. The project is needed as well because the link is keyed by the project's short name
 * together with the version name. Reads happen inside a transient session that is committed or
 * aborted only if this constructor opened it.
 */
package jetbrains.charisma.smartadmin.rest;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

@XmlRootElement(name = "version")
@XmlType(name = "version", propOrder = {
  "url",
  "name"
})
@XmlSeeAlso({

})
public class VersionRef {
  @XmlAttribute()
  private String name;

  @XmlAttribute()
  private String url;

  public VersionRef() {
  }

  public VersionRef(Entity version, Entity project) {
    // Checked before beginning the session so the finally block commits only a session this
    // constructor started.
    final boolean ownSession = (DnqUtils.getCurrentTransientSession() == null);
    TransientStoreSession session = DnqUtils.beginTransientSession("VersionRef_0");

    try {
      this.name = VersionRef.evalName(version, project);
      this.url = VersionRef.evalUrl(version, project);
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

  private static String evalName(Entity version, Entity project) {
    return (String) PrimitiveAssociationSemantics.get(version, "name", String.class, "<no version>");
  }

  private static String evalUrl(Entity version, Entity project) {
    // No default is given for shortName, so null is the fallback passed for it. The version name
    // uses the same '<no version>' default as evalName.
    return RestAdminUrls.getProjectVersionUrl((String) PrimitiveAssociationSemantics.get(project, "shortName", String.class, null), (String) PrimitiveAssociationSemantics.get(version, "name", String.class, "<no version>")).toString();
  }
}
