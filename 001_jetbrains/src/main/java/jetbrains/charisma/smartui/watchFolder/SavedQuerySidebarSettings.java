/*
 * Builds the sidebar section for saved searches. Its title comes from the localizer bean, its
 * folders from SavedQueryImpl for the user the base class resolves, and its expanded flag from a
 * user-profile property.
 */
package jetbrains.charisma.smartui.watchFolder;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import org.jetbrains.annotations.NotNull;

public class SavedQuerySidebarSettings extends IssueFolderSidebarSettings<Entity> {

    public SavedQuerySidebarSettings(Entity explicitUser, boolean collapsible) {
        // The title is looked up by key with no format arguments before the superclass constructor
        // runs.
        super(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("SavedQuerySidebarSettings.Saved_Searches", new Object[0]), explicitUser, collapsible);
    }

    @NotNull
    @Override
    public Iterable<Entity> getAllSortedFolders() {
        return SavedQueryImpl.getSavedQueries(getUser());
    }

    @Override
    protected boolean getPersistentExpanded() {
        // The getter and the setter must use the same property name, or they would read and write
        // different flags.
        return (Boolean) PrimitiveAssociationSemantics.get(getUserProfile(), "savedSearchesExpanded", Boolean.class, null);
    }

    @Override
    protected void setPersistentExpanded(boolean value) {
        PrimitiveAssociationSemantics.set(getUserProfile(), "savedSearchesExpanded", value, Boolean.class);
    }
}
