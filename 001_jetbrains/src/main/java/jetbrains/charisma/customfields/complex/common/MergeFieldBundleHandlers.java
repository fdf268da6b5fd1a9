/*
 * Holds a list of bundle-merge handlers; the setter stores the given reference as is.
 */
package jetbrains.charisma.customfields.complex.common;

import java.util.List;

public class MergeFieldBundleHandlers {

    private List<MergeFieldBundleHandler> myHandlers;

    public List<MergeFieldBundleHandler> getHandlers() {
        return myHandlers;
    }

    public void setHandlers(List<MergeFieldBundleHandler> value) {
        myHandlers = value;
    }

}
