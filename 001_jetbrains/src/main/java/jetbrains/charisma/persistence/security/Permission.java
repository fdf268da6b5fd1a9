/*
 * Enumerates the grantable permissions, each binding a persistent class name to an Operation and
 * carrying three localization keys (name, lowercased name, description), an optional
 * ringPermissionKey and a global flag. All values are fixed by the constant declarations. The name
 * and description getters turn keys into text only when called, asking ServiceLocator for the
 * "localizer" bean each time. PermissionAux indexes these constants by class and operation, while
 * DefaultPermissionScheme and InternalPermissionManager take them in Iterables.
 */
package jetbrains.charisma.persistence.security;

import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

public enum Permission {
  /**
   * Arguments run persistent class, Operation, the name key, the lowercased name key, the
   * description key, then an optional ringPermissionKey and the global flag. Each class and
   * operation pair is used by one constant only, so PermissionAux.findPermission maps every pair
   * back to exactly one constant; a second constant with the same pair would replace the first in
   * that index.
   */
  READ_ISSUE("Issue", Operation.READ, "youtrack.permission.read_issue", "youtrack.permission.read_issue_lowercased", "youtrack.permission.View_issues_public_fields_only", false),
  PRIVATE_READ_ISSUE("Issue", Operation.PRIVATE_READ, "youtrack.permission.private_read_issue", "youtrack.permission.private_read_issue_lowercased", "youtrack.permission.View_issue_private_fields", false),
  UPDATE_ISSUE("Issue", Operation.UPDATE, "youtrack.permission.update_issue", "youtrack.permission.update_issue_lowercased", "youtrack.permission.Update_issue_s_public_fields", false),
  CREATE_ISSUE("Issue", Operation.CREATE, "youtrack.permission.create_issue", "youtrack.permission.create_issue_lowercased", "youtrack.permission.Create_new_issue", false),
  DELETE_ISSUE("Issue", Operation.DELETE, "youtrack.permission.delete_issue", "youtrack.permission.delete_issue_lowercased", "youtrack.permission.Delete_issues", false),
  LINK_ISSUE("Issue", Operation.LINK, "youtrack.permission.link_issue", "youtrack.permission.link_issue_lowercased", "youtrack.permission.Set_relationships_between_issues", false),
  CREATE_ATTACHMENT_ISSUE("IssueAttachment", Operation.CREATE, "youtrack.permission.create_attachment_issue", "youtrack.permission.create_attachment_issue", "youtrack.permission.Attach_files_or_screenshots_to_issues", false),
  UPDATE_ATTACHMENT_ISSUE("IssueAttachment", Operation.UPDATE, "youtrack.permission.update_attachment_issue", "youtrack.permission.update_attachment_issue_lowercased", "youtrack.permission.Modify_files_attached_to_issue_and_modify_attachment_visibility", false),
  DELETE_ATTACHMENT_ISSUE("IssueAttachment", Operation.DELETE, "youtrack.permission.delete_attachment_issue", "youtrack.permission.delete_attachment_issue_lowercased", "youtrack.permission.Delete_files_attached_to_issues", false),
  PRIVATE_UPDATE_ISSUE("Issue", Operation.PRIVATE_UPDATE, "youtrack.permission.private_update_issue", "youtrack.permission.private_update_issue_lowercased", "youtrack.permission.Update_issue_private_fields", false),
  CREATE_COMMENT("IssueComment", Operation.CREATE, "youtrack.permission.create_comment", "youtrack.permission.create_comment_lowercased", "youtrack.permission.Comment_issues", false),
  READ_COMMENT("IssueComment", Operation.READ, "youtrack.permission.read_comment", "youtrack.permission.read_comment_lowercased", "youtrack.permission.View_issues_comments", false),
  UPDATE_COMMENT("IssueComment", Operation.UPDATE, "youtrack.permission.update_comment", "youtrack.permission.update_comment_lowercased", "youtrack.permission.Edit_own_comments", false),
  DELETE_COMMENT("IssueComment", Operation.DELETE, "youtrack.permission.delete_comment", "youtrack.permission.delete_comment_lowercased", "youtrack.permission.Delete_own_comments", false),
  UPDATE_NOT_OWN_COMMENT("IssueComment", Operation.UPDATE_NOT_OWN, "youtrack.permission.update_not_own_comment", "youtrack.permission.update_not_own_comment_lowercased", "youtrack.permission.Edit_comments_posted_by_other_users", false),
  DELETE_NOT_OWN_COMMENT("IssueComment", Operation.DELETE_NOT_OWN, "youtrack.permission.delete_not_own_comment", "youtrack.permission.delete_not_own_comment_lowercased", "youtrack.permission.Delete_comments_posted_by_other_users", false),
  /**
   * First constant passing true for global. 21 of the 47 constants do so: READ_USER through
   * UPDATE_NOT_OWN_PROFILE, and the four UserGroup constants. Every constant before this one
   * belongs to Issue, IssueAttachment or IssueComment and passes false.
   */
  READ_USER("User", Operation.READ, "youtrack.permission.read_user", "youtrack.permission.read_user_lowercased", "youtrack.permission.View_the_list_of_registered_user_accounts_and_their_access_rights", "jetbrains.jetpass.user-read", true),
  UPDATE_USER("User", Operation.UPDATE, "youtrack.permission.update_user", "youtrack.permission.update_user_lowercased", "youtrack.permission.Modify_roles_and_group_memberships_for_user_accounts_ban_and_merge_user_accounts", "jetbrains.jetpass.user-update", true),
  CREATE_USER("User", Operation.CREATE, "youtrack.permission.create_user", "youtrack.permission.create_user_lowercased", "youtrack.permission.Create_new_user", "jetbrains.jetpass.user-create", true),
  /**
   * Uses the six-argument constructor, so getRingPermissionKey returns null here. The same holds
   * for READ_NOT_OWN_PROFILE, UPDATE_NOT_OWN_PROFILE and every non-global constant, leaving 18
   * constants with a key.
   */
  DELETE_USER("User", Operation.DELETE, "youtrack.permission.delete_user", "youtrack.permission.delete_user_lowercased", "youtrack.permission.Delete_user_accounts", true),
  READ_ROLE("Role", Operation.READ, "youtrack.permission.read_role", "youtrack.permission.read_role_lowercased", "youtrack.permission._View_the_list_of_roles", "jetbrains.jetpass.role-read", true),
  UPDATE_ROLE("Role", Operation.UPDATE, "youtrack.permission.update_role", "youtrack.permission.update_role_lowercased", "youtrack.permission.Modify_role_properties", "jetbrains.jetpass.role-update", true),
  CREATE_ROLE("Role", Operation.CREATE, "youtrack.permission.create_role", "youtrack.permission.create_role_lowercased", "youtrack.permission._Create_new_role", "jetbrains.jetpass.role-create", true),
  DELETE_ROLE("Role", Operation.DELETE, "youtrack.permission.delete_role", "youtrack.permission.delete_role_lowercased", "youtrack.permission.Delete_role", "jetbrains.jetpass.role-delete", true),
  CREATE_PROJECT("Project", Operation.CREATE, "youtrack.permission.create_project", "youtrack.permission.create_project_lowercased", "youtrack.permission.Create_new_project", "jetbrains.jetpass.project-create", true),
  READ_PROJECT("Project", Operation.READ, "youtrack.permission.read_project", "youtrack.permission.read_project_lowercased", "youtrack.permission.View_project_properties", "jetbrains.jetpass.project-read", true),
  UPDATE_PROJECT("Project", Operation.UPDATE, "youtrack.permission.update_project", "youtrack.permission.update_project_lowercased", "youtrack.permission.Edit_project_properties_Unlocks_Silent_Apply_button_in_command_dialog", "jetbrains.jetpass.project-update", true),
  DELETE_PROJECT("Project", Operation.DELETE, "youtrack.permission.delete_project", "youtrack.permission.delete_project_lowercased", "youtrack.permission.Delete_project", "jetbrains.jetpass.project-delete", true),
  /**
   * The only constant using Operation.ADMIN and the only one for ApplicationMetaData.
   */
  ADMIN_APP("ApplicationMetaData", Operation.ADMIN, "youtrack.permission.admin_app", "youtrack.permission.admin_app_lowercased", "youtrack.permission.Manage_low-level_administrative_actions_like_integrations_with_third-party_services_and_database_backup", "jetbrains.jetpass.low-level", true),
  READ_PROFILE("UserProfile", Operation.READ, "youtrack.permission.read_profile", "youtrack.permission.read_profile_lowercased", "youtrack.permission.View_own_profile", "jetbrains.jetpass.profile-readSelf", true),
  READ_NOT_OWN_PROFILE("UserProfile", Operation.READ_NOT_OWN, "youtrack.permission.read_not_own_profile", "youtrack.permission.read_not_own_profile_lowercased", "youtrack.permission.View_profile_of_any_user", true),
  UPDATE_PROFILE("UserProfile", Operation.UPDATE, "youtrack.permission.update_profile", "youtrack.permission.update_profile_lowercased", "youtrack.permission.Update_own_profile", "jetbrains.jetpass.profile-updateSelf", true),
  UPDATE_NOT_OWN_PROFILE("UserProfile", Operation.UPDATE_NOT_OWN, "youtrack.permission.update_not_own_profile", "youtrack.permission.update_not_own_profile_lowercased", "youtrack.permission.Update_profile_of_any_user_Allows_editing_and_deleting_any_tag_and_saved_search_on_user_s_profile_page", true),
  CREATE_WATCH_FOLDER("WatchFolder", Operation.CREATE, "youtrack.permission.create_watch_folder", "youtrack.permission.create_watch_folder_lowercased", "youtrack.permission.Create_tag_saved_search_or_report", false),
  UPDATE_WATCH_FOLDER("WatchFolder", Operation.UPDATE, "youtrack.permission.update_watch_folder", "youtrack.permission.update_watch_folder_lowercased", "youtrack.permission.Allows_editing_shared_tag_or_saved_search_if_user_belongs_to_shared_group", false),
  DELETE_WATCH_FOLDER("WatchFolder", Operation.DELETE, "youtrack.permission.delete_watch_folder", "youtrack.permission.delete_watch_folder_lowercased", "youtrack.permission.Delete_own_tag_or_saved_search", false),
  SHARE_WATCH_FOLDER("WatchFolder", Operation.SHARE, "youtrack.permission.share_watch_folder", "youtrack.permission.share_watch_folder_lowercased", "youtrack.permission.Share_own_tag_or_saved_search_for_other_users", false),
  READ_USERGROUP("UserGroup", Operation.READ, "youtrack.permission.read_usergroup", "youtrack.permission.read_usergroup_lowercased", "youtrack.permission._View_the_list_of_user_groups", "jetbrains.jetpass.group-read", true),
  CREATE_USERGROUP("UserGroup", Operation.CREATE, "youtrack.permission.create_usergroup", "youtrack.permission.create_usergroup_lowercased", "youtrack.permission._Create_new_user_groups", "jetbrains.jetpass.group-create", true),
  UPDATE_USERGROUP("UserGroup", Operation.UPDATE, "youtrack.permission.update_usergroup", "youtrack.permission.update_usergroup_lowercased", "youtrack.permission.Modify_properties_of_user_groups", "jetbrains.jetpass.group-update", true),
  DELETE_USERGROUP("UserGroup", Operation.DELETE, "youtrack.permission.delete_usergroup", "youtrack.permission.delete_usergroup_lowercased", "youtrack.permission.Delete_user_groups", "jetbrains.jetpass.group-delete", true),
  /**
   * These three use Issue operations that no other class has, so PermissionAux lists
   * VIEW_WATCHERS, UPDATE_WATCHES and VIEW_VOTERS only under Issue; note that UPDATE_WATCHERS maps
   * to Operation.UPDATE_WATCHES.
   */
  VIEW_WATCHERS("Issue", Operation.VIEW_WATCHERS, "youtrack.permission.view_watchers", "youtrack.permission.view_watchers_lowercased", "youtrack.permission.View_the_list_of_users_who_are_watching_an_issue_available_in_full_issue_view", false),
  UPDATE_WATCHERS("Issue", Operation.UPDATE_WATCHES, "youtrack.permission.update_watchers", "youtrack.permission.update_watchers_lowercased", "youtrack.permission.Set_another_user_as_a_watcher_for_an_issue", false),
  VIEW_VOTERS("Issue", Operation.VIEW_VOTERS, "youtrack.permission.view_voters", "youtrack.permission.view_voters_lowercased", "youtrack.permission.View_the_list_of_users_who_have_voted_for_an_issue_available_in_full_issue_view", false),
  /**
   * IssueWorkItem gets only READ, UPDATE and UPDATE_NOT_OWN, so PermissionAux.findPermission
   * returns null for IssueWorkItem with CREATE or DELETE.
   */
  READ_WORK_ITEM("IssueWorkItem", Operation.READ, "youtrack.permission.read_work_item", "youtrack.permission.read_work_item_lowercased", "youtrack.permission.View_issue_work_items", false),
  UPDATE_WORK_ITEM("IssueWorkItem", Operation.UPDATE, "youtrack.permission.update_work_item", "youtrack.permission.update_work_item_lowercased", "youtrack.permission.Add_and_edit_work_items", false),
  UPDATE_NOT_OWN_WORK_ITEM("IssueWorkItem", Operation.UPDATE_NOT_OWN, "youtrack.permission.update_not_own_work_item", "youtrack.permission.update_not_own_work_item_lowercased", "youtrack.permission.Edit_work_items_created_by_other_users", false);


  /**
   * Not final, but these fields are assigned only in the constructors and have no setters, so each
   * constant's values stay fixed once the enum is initialised.
   */
  private Operation operation;
  private final String persistentClass;
  private String localizationId;
  private String localizationIdForLowercased;
  private String localizationIdForDescription;
  /**
   * Left null when a constant is built with the six-argument constructor.
   */
  private String ringPermissionKey;
  /**
   * Read back by isGlobal; this enum attaches no other behaviour to it.
   */
  private boolean global;

  /**
   * Six-argument form: ringPermissionKey keeps its default null. Otherwise the arguments follow
   * the same order as in the seven-argument form.
   */
  private Permission(String persistentClass, Operation operation, String localizationId, String localizationIdForLowercased, String localizationIdForDescription, boolean global) {
    this.persistentClass = persistentClass;
    this.operation = operation;
    this.localizationId = localizationId;
    this.localizationIdForLowercased = localizationIdForLowercased;
    this.localizationIdForDescription = localizationIdForDescription;
    this.global = global;
  }

  /**
   * Assigns the same fields as the six-argument form plus ringPermissionKey; the order of
   * assignments does not matter since each field is set independently.
   */
  private Permission(String persistentClass, Operation operation, String localizationId, String localizationIdForLowercased, String localizationIdForDescription, String ringPermissionKey, boolean global) {
    this.operation = operation;
    this.persistentClass = persistentClass;
    this.localizationId = localizationId;
    this.localizationIdForLowercased = localizationIdForLowercased;
    this.localizationIdForDescription = localizationIdForDescription;
    this.ringPermissionKey = ringPermissionKey;
    this.global = global;
  }

  /**
   * Returns exactly what getHumanizedName returns, as getName does, so the three give the same
   * text.
   */
  public String getVisibleName() {
    return getHumanizedName();
  }

  /**
   * Looks up the "localizer" bean on every call and resolves localizationId with an empty argument
   * array, so the text is produced at call time rather than stored. The call works only while
   * ServiceLocator can supply that bean.
   */
  public String getHumanizedName() {
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg(localizationId, new Object[0]);
  }

  /**
   * Same lookup as getHumanizedName, but with the lowercased key.
   */
  public String getLowercasedHumanizedName() {
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg(localizationIdForLowercased, new Object[0]);
  }

  /**
   * Same lookup as getHumanizedName, but with the description key.
   */
  public String getHumanizedDescription() {
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg(localizationIdForDescription, new Object[0]);
  }

  /**
   * A class name string such as "Issue"; PermissionAux groups the constants by it.
   */
  public String getPersistentClass() {
    return persistentClass;
  }

  /**
   * Returns the localized name, not the constant name. Enum.name() and toString() still give
   * identifiers such as READ_ISSUE, which is the form valueOf expects.
   */
  public String getName() {
    return getHumanizedName();
  }

  public Operation getOperation() {
    return operation;
  }

  public String getRingPermissionKey() {
    return ringPermissionKey;
  }

  public boolean isGlobal() {
    return global;
  }

}
