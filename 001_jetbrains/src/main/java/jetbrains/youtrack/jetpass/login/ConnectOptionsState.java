/*
 * Holds one set of connection settings (URL, both timeouts, service id and secret) so
 * AuthClientWrapper can tell by equals whether its clients need reconfiguring. No field has a
 * setter, so a value never changes after construction.
 */
package jetbrains.youtrack.jetpass.login;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class ConnectOptionsState {

  private final String url;
  private final Integer readTimeout;
  private final Integer connectTimeout;
  private String serviceId;
  private String serviceSecret;

  /**
   * connectTimeout comes before readTimeout here, though the fields are declared the other way
   * round; callers must keep this order.
   */
  public ConnectOptionsState(String url, Integer connectTimeout, Integer readTimeout, String serviceId, String serviceSecret) {
    this.url = url;
    this.connectTimeout = connectTimeout;
    this.readTimeout = readTimeout;
    this.serviceId = serviceId;
    this.serviceSecret = serviceSecret;
  }

  /**
   * Built from the same five fields as equals, so equal snapshots hash alike.
   */
  @Override
  public int hashCode() {
    return new HashCodeBuilder().append(url).append(connectTimeout).append(readTimeout).append(serviceId).append(serviceSecret).toHashCode();
  }

  /**
   * Two nulls in the same field count as equal, so an unset URL or secret matches another unset
   * one.
   */
  @Override
  public boolean equals(final Object o) {
    if (this == o) return true;
    if (!(o instanceof ConnectOptionsState)) return false;
    final ConnectOptionsState that = (ConnectOptionsState) o;
    return new EqualsBuilder().append(url, that.url).append(connectTimeout, that.connectTimeout).append(readTimeout, that.readTimeout).append(serviceId, that.serviceId).append(serviceSecret, that.serviceSecret).isEquals();
  }

  public String getUrl() {
    return url;
  }

  public Integer getReadTimeout() {
    return readTimeout;
  }

  public Integer getConnectTimeout() {
    return connectTimeout;
  }

  public String getServiceId() {
    return serviceId;
  }

  public String getServiceSecret() {
    return serviceSecret;
  }
}
