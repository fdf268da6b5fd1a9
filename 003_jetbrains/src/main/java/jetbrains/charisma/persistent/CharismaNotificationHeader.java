package jetbrains.charisma.persistent;

/**
 * Lists notification kinds, each pairing a display label with a short alias code. COMMENTED_ISSUE
 * and REPLIED_COMMENT share the alias CM_IS, so an alias alone does not tell which kind is meant.
 */
public enum CharismaNotificationHeader {
  CREATED_ISSUE("New", "CR_IS"),
  ASSIGN_ISSUE("Assign", "PL_IS"),
  ASSIGNED_ISSUE("Assigned", "AS_IS"),
  UPDATED_ISSUE("Updated", "UP_IS"),
  RESOLVED_ISSUE("Resolved", "RS_IS"),
  COMMENTED_ISSUE("Commented", "CM_IS"),
  REPLIED_COMMENT("Replied", "CM_IS"),
  OLD_ISSUE_COMPLAIN("Old, complain", "CP_IS"),
  OLD_ISSUE("Old", "OL_IS"),
  CREATED_ACTIVITY("Created activity", "CR_AC"),
  ISSUE_VOTE("Vote", "VT_IS"),
  ISSUE_NOTICE("Notice", "NT_IS"),
  IMPORT_STATUS("Import", "IM_ST"),
  BACKUP_STATUS("Backup", "BK_ST");

  String value;
  String alias;

  private CharismaNotificationHeader(String value, String alias) {
    this.value = value;
    this.alias = alias;
  }
}
