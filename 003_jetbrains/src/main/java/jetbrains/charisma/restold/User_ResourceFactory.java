/*
 * Maps a request URL and HTTP method to a new "/user" resource action. It tries each GET action's
 * test in a fixed order and the POST login action's test, and it returns null when nothing
 * matches.
 */
package jetbrains.charisma.restold;

import jetbrains.mps.webr.runtime.rest.Resource;
import jetbrains.mps.webr.runtime.rest.ResourceFactory;
import jetbrains.mps.webr.runtime.rest.RestMethod;

public class User_ResourceFactory implements ResourceFactory {
  public User_ResourceFactory() {
  }

  public Resource createResource(String url, RestMethod method) {
    // The full URL is kept because each action's processUrl strips "/user" again itself.
    String baseUrl = url;
    url = User_Resource.test(url);
    if (url == null) {
      return null;
    }
    switch (method) {
      case GET:
        // A test must return "" to match, which means nothing is left after its segment:
        // "/user/bylogin/jdoe" fails the current test and matches bylogin.
        if ("".equals(User_current_get.test(url))) {
          User_current_get res = new User_current_get();
          res.processUrl(baseUrl);
          return res;
        }
        if ("".equals(User_bylogin_get.test(url))) {
          User_bylogin_get res = new User_bylogin_get();
          res.processUrl(baseUrl);
          return res;
        }
        if ("".equals(User_filters_get.test(url))) {
          User_filters_get res = new User_filters_get();
          res.processUrl(baseUrl);
          return res;
        }
        break;
      case POST:
        if ("".equals(User_login_post.test(url))) {
          User_login_post res = new User_login_post();
          res.processUrl(baseUrl);
          return res;
        }
        break;
    }
    // Other methods, and paths with extra trailing segments, get no resource.
    return null;
  }
}
