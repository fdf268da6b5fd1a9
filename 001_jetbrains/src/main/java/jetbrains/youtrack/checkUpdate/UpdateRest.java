/*
 * Client for the update service. getProducts builds one Jersey client on first use, from the
 * configured URL, the Jackson provider and the timeouts. It then adds the params as query
 * parameters and GETs Products. getProduct narrows the result by code, getChannel by status, and
 * getNewerBuild keeps the channel only when its build number exceeds the given one. Each of these
 * calls makes a fresh request, and the setters must run before the first request because the
 * client is built once.
 */
package jetbrains.youtrack.checkUpdate;

import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.client.config.ClientConfig;
import com.sun.jersey.api.client.config.DefaultClientConfig;

import java.util.Map;

import jetbrains.mps.internal.collections.runtime.IMapping;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.webr.rpc.rest.json.jackson.provider.JacksonJaxbContextResolverProvider;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class UpdateRest {
  
  /**
   * Built on the first request and reused; later changes to the URL or timeouts have no effect on
   * it.
   */
  private WebResource webResource;
  private String myUpdateUrl;
  /**
   * Both timeouts are in seconds and are converted to milliseconds (30 becomes 30000); zero or
   * negative leaves the client default.
   */
  private int mySocketTimeout;
  private int myReadTimeout;


  public Products getProducts(Map<String, String> params) {
    if (this.webResource == null) {
      final ClientConfig config = new DefaultClientConfig();
      config.getSingletons().add(((JacksonJaxbContextResolverProvider) ServiceLocator.getBean("jacksonJaxbProvider")));
      if (getSocketTimeout() > 0) {
        config.getProperties().put(ClientConfig.PROPERTY_CONNECT_TIMEOUT, getSocketTimeout() * 1000);
      }
      if (getReadTimeout() > 0) {
        config.getProperties().put(ClientConfig.PROPERTY_READ_TIMEOUT, getReadTimeout() * 1000);
      }
      final Client c = Client.create(config);
      this.webResource = c.resource(getUpdateUrl());
    }
    // queryParam returns a new resource, so parameters are added to this local copy and the cached
    // base never accumulates them.
    WebResource webResource = this.webResource;
    if (MapSequence.fromMap(params).isNotEmpty()) {
      for (IMapping<String, String> param : MapSequence.fromMap(params)) {
        webResource = webResource.queryParam(param.key(), param.value());
      }
    }
    
    // For a non-success HTTP status, Jersey's get throws UniformInterfaceException, which
    // propagates to the caller.
    return (Products) webResource.get(Products.class);
  }

  @Nullable
  public Product getProduct(@NotNull String code, Map<String, String> params) {
    final Products products = getProducts(params);
    for (Product product : ListSequence.fromList(products.getProduct())) {
      for (String c : ListSequence.fromList(product.getCode())) {
        if (code.equalsIgnoreCase(c)) {
          return product;
        }
      }
    }
    return null;
  }

  @Nullable
  public Channel getChannel(@NotNull final String productCode, @NotNull final ChannelStatus channelStatus, Map<String, String> params) {
    Product product = getProduct(productCode, params);
    if (product == null) {
      return null;
    }
    Channel result = null;
    ChannelStatus current = null;
    for (Channel channel : ListSequence.fromList(product.getChannel())) {
      final ChannelStatus newStatus = getChannelStatus(channel);
      if (channelStatus.matches(newStatus, current)) {
        current = newStatus;
        result = channel;
      }
    }
    return result;
  }

  @Nullable
  public Channel getNewerBuild(@NotNull String productCode, @NotNull ChannelStatus channelStatus, @NotNull String oldBuild, Map<String, String> params) {
    Channel channel = getChannel(productCode, channelStatus, params);
    if (channel == null) {
      return null;
    }
    final Build build = channel.getBuild();
    if (BuildCompareUtil.isNewer(build, oldBuild)) {
      return channel;
    }
    return null;
  }

  /**
   * Status text that matches no constant throws IllegalArgumentException, which stops getChannel.
   */
  private ChannelStatus getChannelStatus(Channel channel) {
    if (isEmpty_e1bcby_a0a0e(channel.getStatus())) {
      return null;
    }
    return ChannelStatus.valueOf(channel.getStatus().toUpperCase());
  }

  public String getUpdateUrl() {
    return myUpdateUrl;
  }

  public void setUpdateUrl(String value) {
    myUpdateUrl = value;
  }

  public int getSocketTimeout() {
    return mySocketTimeout;
  }

  public void setSocketTimeout(int value) {
    mySocketTimeout = value;
  }

  public int getReadTimeout() {
    return myReadTimeout;
  }

  public void setReadTimeout(int value) {
    myReadTimeout = value;
  }

  public static boolean isEmpty_e1bcby_a0a0e(String value) {
    return value == null || value.length() == 0;
  }
}
