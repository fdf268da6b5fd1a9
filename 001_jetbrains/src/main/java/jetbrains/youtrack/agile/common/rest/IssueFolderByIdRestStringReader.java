/*
 * Resolves a REST string to an issue folder entity by its id, and fails with a localized not-found
 * error when no folder matches.
 */
package jetbrains.youtrack.agile.common.rest;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.rpc.rest.runtime.RESTNotFoundException;
import jetbrains.mps.webr.rpc.rest.runtime.TransformerStringReader;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

public class IssueFolderByIdRestStringReader extends TransformerStringReader {
    public IssueFolderByIdRestStringReader() {
        // The reader name matches the prefix of the message key used below.
        super("issueFolderById");
    }

    @Override
    public Entity fromString(String source) {
        Entity issueFodler = IssueFolderImpl.findById(source);
        // A null lookup result means no folder has this id.
        if (EntityOperations.equals(issueFodler, null)) {
            // The message gets the requested id as its argument.
            throw new RESTNotFoundException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("issueFolderById.There_is_no_issue_folder_with_id", source));
        }
        return issueFodler;
    }
}
