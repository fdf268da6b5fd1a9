/*
 * Builds the projects section of the issue-folder sidebar for one user. Its title is the localized
 * "ProjectsSidebarSettings.Projects" message. Its folders are the projects the user may read
 * issues in, and its pin state comes from ProjectPinImpl. Whether the section is expanded is kept
 * in the user profile's "projectsExpanded" property.
 */
package jetbrains.charisma.smartui.watchFolder;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.ProjectPinImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class ProjectsSidebarSettings extends IssueFolderSidebarSettings<Entity> {
    public ProjectsSidebarSettings(Entity explicitUser) {
        super(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("ProjectsSidebarSettings.Projects"), explicitUser, true);
    }

    public Iterable<Entity> getAllSortedFolders() {
        // Resolves the registered "User" persistent class for the user and asks it for the
        // projects that pass READ_ISSUE. The same user entity serves both to pick the class
        // instance and as the subject of the permission check.
        return (((UserImpl) DnqUtils.getPersistentClassInstance(getUser(), "User"))).getProjects(Permission.READ_ISSUE, getUser());
    }

    protected boolean isPinned(Entity folder, Entity user) {
        return ProjectPinImpl.isPinned(user, folder);
    }

    protected boolean getPersistentExpanded() {
        return (Boolean) PrimitiveAssociationSemantics.get(getUserProfile(), "projectsExpanded", Boolean.class, null);
    }

    /**
     * Writes the flag to the same "projectsExpanded" property that getPersistentExpanded reads, so
     * the expanded state persists across sessions in the user profile.
     */
    protected void setPersistentExpanded(boolean expanded) {
        PrimitiveAssociationSemantics.set(getUserProfile(), "projectsExpanded", expanded, Boolean.class);
    }
}
