/*
 * Keeps one HttpClient and base URL per thread. Resource_Client reads them through getCurrent, so
 * create must run on the thread first. clear removes the pair, so the next create builds a fresh
 * client.
 */
package jetbrains.mps.webr.client.runtime;

import org.apache.commons.httpclient.HttpClient;

public class HttpClientHandler {

  private static ThreadLocal<HttpClientAndUrl> httpClient = new ThreadLocal<HttpClientAndUrl>();

  private HttpClientHandler() {
  }

  public static HttpClientAndUrl getCurrent() {
    return httpClient.get();
  }

  public static void create(String url) {
    // A second create on the same thread keeps the earlier client and URL and ignores the new url.
    if (httpClient.get() == null) {
      httpClient.set(new HttpClientAndUrl(new HttpClient(), url));
    }
  }

  public static void clear() {
    httpClient.remove();
  }

  public static class HttpClientAndUrl {

    public HttpClient client;
    public String url;

    public HttpClientAndUrl(HttpClient client, String url) {
      this.client = client;
      this.url = url;
    }
  }
}
