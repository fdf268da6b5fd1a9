/*
 * Holds a fixed set of ten permissions covering issue reading, creation and linking, attachments,
 * comments and the user's own profile. The set is filled once in the constructor and
 * getPermissions returns that same object. It is backed by a HashSet, so iteration order need not
 * follow the listed order.
 */
package jetbrains.charisma.persistence.user;

import java.util.HashSet;

import jetbrains.charisma.persistence.security.Permission;
import jetbrains.mps.internal.collections.runtime.SetSequence;

public class ReporterPermissions {

  private Iterable<Permission> myPermissions;

  public ReporterPermissions() {
    setPermissions(SetSequence.fromSetAndArray(new HashSet<Permission>(),
            Permission.READ_ISSUE,
            Permission.CREATE_ISSUE,
            Permission.LINK_ISSUE,
            Permission.CREATE_ATTACHMENT_ISSUE,
            Permission.CREATE_COMMENT,
            Permission.READ_COMMENT,
            Permission.UPDATE_COMMENT,
            Permission.DELETE_COMMENT,
            Permission.READ_PROFILE,
            Permission.UPDATE_PROFILE));
  }

  public Iterable<Permission> getPermissions() {
    return myPermissions;
  }

  private void setPermissions(Iterable<Permission> value) {
    myPermissions = value;
  }
}
