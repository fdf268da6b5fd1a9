/*
 * Declares the JAX-RPC service that hands out JiraSoapService stubs, for its default address or a
 * given port URL.
 */
package jetbrains.charisma.jira.client.soap;

public interface JiraSoapServiceService extends javax.xml.rpc.Service {
    String getcharismasoapserviceAddress();

    JiraSoapService getcharismasoapservice() throws javax.xml.rpc.ServiceException;

    JiraSoapService getcharismasoapservice(java.net.URL portAddress) throws javax.xml.rpc.ServiceException;
}
