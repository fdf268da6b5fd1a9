/*
 * Immutable snapshot of the connection settings read from one settings entity: base URL, connect
 * and read timeouts in seconds, service id and secret. Equality and hash code cover all five
 * fields, so two snapshots are equal exactly when every setting that shapes the clients matches.
 */
package jetbrains.youtrack.ring.login;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.exodus.entitystore.Entity;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class ConnectOptionsState {
  private final String url;
  private final Integer readTimeout;
  private final Integer connectTimeout;
  private final String serviceId;
  private final String serviceSecret;

  public ConnectOptionsState(Entity settings) {
    url = (String) PrimitiveAssociationSemantics.get(settings, "url", String.class, null);
    // A stored timeout of 0 falls back to 10 seconds and any other value is kept, so 30 stays 30.
    // HubClients later multiplies these values by 1000.
    connectTimeout = (Integer) PrimitiveAssociationSemantics.get(settings, "connectTimeout", Integer.class, null) == 0 ? 10 : (Integer) PrimitiveAssociationSemantics.get(settings, "connectTimeout", Integer.class, null);
    readTimeout = (Integer) PrimitiveAssociationSemantics.get(settings, "readTimeout", Integer.class, null) == 0 ? 10 : (Integer) PrimitiveAssociationSemantics.get(settings, "readTimeout", Integer.class, null);
    serviceId = (String) PrimitiveAssociationSemantics.get(settings, "serviceId", String.class, null);
    serviceSecret = (String) PrimitiveAssociationSemantics.get(settings, "secret", String.class, null);
  }

  @Override
  public int hashCode() {
    // Uses the same five fields as equals, which keeps hashCode consistent with equals.
    return new HashCodeBuilder().
      append(url).
      append(connectTimeout).
      append(readTimeout).
      append(serviceId).
      append(serviceSecret).
      toHashCode();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof ConnectOptionsState)) return false;
    ConnectOptionsState that = (ConnectOptionsState) o;
    return new EqualsBuilder().
      append(url, that.url).
      append(connectTimeout, that.connectTimeout).
      append(readTimeout, that.readTimeout).
      append(serviceId, that.serviceId).
      append(serviceSecret, that.serviceSecret).
      isEquals();
  }

  public String getUrl() {
    return url;
  }

  public Integer getReadTimeout() {
    return readTimeout;
  }

  public Integer getLongReadTimeout(){
    // Fixed at 600 seconds (ten minutes) whatever the settings say; only the long-timeout client
    // uses it, as with getLongConnectTimeout.
    return 10 * 60;
  }

  public Integer getConnectTimeout() {
    return connectTimeout;
  }

  public Integer getLongConnectTimeout() {
    return 10 * 60;
  }

  public String getServiceId() {
    return serviceId;
  }

  public String getServiceSecret() {
    return serviceSecret;
  }
}
