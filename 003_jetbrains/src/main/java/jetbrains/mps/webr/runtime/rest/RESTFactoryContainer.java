/*
 * Holds the registered resource factories and asks them in list order for a resource matching a
 * URI and method. The first non-null answer wins.
 */
package jetbrains.mps.webr.runtime.rest;

import java.util.ArrayList;
import java.util.List;

public class RESTFactoryContainer {

    private List<ResourceFactory> myFactories = new ArrayList<ResourceFactory>();

    public Resource createResourceFor(String uri, RestMethod method) {
        for (ResourceFactory rf : myFactories) {
            Resource r = rf.createResource(uri, method);
            if (r != null) {
                return r;
            }
        }
        return null;
    }

    public void setFactories(List<ResourceFactory> factories) {
        // Appends rather than replaces, so factories from an earlier call stay ahead of the new
        // ones in lookup order.
        myFactories.addAll(factories);
    }
}
