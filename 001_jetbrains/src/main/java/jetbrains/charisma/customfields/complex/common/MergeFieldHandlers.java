/*
 * Holds a list of field-merge handlers; the setter keeps the given reference.
 */
package jetbrains.charisma.customfields.complex.common;

import java.util.List;

public class MergeFieldHandlers {

    private List<MergeFieldHandler> myHandlers;

    public List<MergeFieldHandler> getHandlers() {
        return myHandlers;
    }

    public void setHandlers(List<MergeFieldHandler> value) {
        myHandlers = value;
    }

}
