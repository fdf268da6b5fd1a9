/*
 * Maps a url and HTTP method to the matching "/project" resource. The url must first pass
 * Project_Resource.test, and the remainder is then offered to each candidate's test() in a fixed
 * order.
 */
package jetbrains.charisma.restold;

import jetbrains.mps.webr.runtime.rest.Resource;
import jetbrains.mps.webr.runtime.rest.ResourceFactory;
import jetbrains.mps.webr.runtime.rest.RestMethod;

public class Project_ResourceFactory implements ResourceFactory {
  public Resource createResource(String url, RestMethod method) {
    // The untrimmed url is kept because each resource's processUrl chain strips "/project" itself.
    String baseUrl = url;
    //  check url  
    url = Project_Resource.test(url);
    if (url == null) {
      return null;
    }
    // Only GET and POST are routed, and any other method returns null.
    switch (method) {
      case GET:
        // A candidate matches only when its test() consumes the whole remainder and returns "",
        // and the first match wins. For "/project/all", Project_byname_get.test("/all") is null,
        // then Project_all_get.test("/all") is "".
        if ("".equals(Project_byname_get.test(url))) {
          Project_byname_get res = new Project_byname_get();
          // The value returned by processUrl is ignored. For byname, this call already looks up
          // the project and can throw 404 or 400.
          res.processUrl(baseUrl);
          return res;
        }
        if ("".equals(Project_all_get.test(url))) {
          Project_all_get res = new Project_all_get();
          res.processUrl(baseUrl);
          return res;
        }
        if ("".equals(Project_issues_get.test(url))) {
          Project_issues_get res = new Project_issues_get();
          res.processUrl(baseUrl);
          return res;
        }
        if ("".equals(Project_priorities_get.test(url))) {
          Project_priorities_get res = new Project_priorities_get();
          res.processUrl(baseUrl);
          return res;
        }
        if ("".equals(Project_states_get.test(url))) {
          Project_states_get res = new Project_states_get();
          res.processUrl(baseUrl);
          return res;
        }
        if ("".equals(Project_types_get.test(url))) {
          Project_types_get res = new Project_types_get();
          res.processUrl(baseUrl);
          return res;
        }
        if ("".equals(Project_resolutions_get.test(url))) {
          Project_resolutions_get res = new Project_resolutions_get();
          res.processUrl(baseUrl);
          return res;
        }
        if ("".equals(Project_links_get.test(url))) {
          Project_links_get res = new Project_links_get();
          res.processUrl(baseUrl);
          return res;
        }
        break;

      case POST:
        if ("".equals(Project_importIssue_post.test(url))) {
          Project_importIssue_post res = new Project_importIssue_post();
          res.processUrl(baseUrl);
          return res;
        }
        if ("".equals(Project_importLinks_post.test(url))) {
          Project_importLinks_post res = new Project_importLinks_post();
          res.processUrl(baseUrl);
          return res;
        }
        if ("".equals(Project_importIssues_post.test(url))) {
          Project_importIssues_post res = new Project_importIssues_post();
          res.processUrl(baseUrl);
          return res;
        }
        break;

    }
    // Returns null when no candidate fully matches.
    return null;
  }

}
