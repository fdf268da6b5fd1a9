/*
 * Holds a list of CustomFieldReplaceHandler objects that is set from outside and returned as the
 * same reference.
 */
package jetbrains.charisma.persistence.customfields;

import java.util.List;

public class CustomFieldCloneHandlers {
    private List<CustomFieldReplaceHandler> myHandlers;

    public List<CustomFieldReplaceHandler> getHandlers() {
        return myHandlers;
    }

    public void setHandlers(final List<CustomFieldReplaceHandler> handlers) {
        myHandlers = handlers;
    }
}
