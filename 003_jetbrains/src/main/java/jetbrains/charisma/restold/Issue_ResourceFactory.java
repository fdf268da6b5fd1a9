/*
 * Routes requests under /issue by method. Each candidate's test is tried in turn on the remainder
 * after /issue, and the first one that consumes it fully (returns "") is created and handed the
 * full URL. Otherwise the result is null.
 */
package jetbrains.charisma.restold;

import jetbrains.mps.webr.runtime.rest.Resource;
import jetbrains.mps.webr.runtime.rest.ResourceFactory;
import jetbrains.mps.webr.runtime.rest.RestMethod;

public class Issue_ResourceFactory implements ResourceFactory {
  public Resource createResource(String baseUrl, RestMethod method) {
    String url = baseUrl;
    url = Issue_Resource.test(url);
    if (url == null) return null;
    switch(method) {
      case POST: {
        if("".equals(Issue_post.test(url))) {
          Issue_post res = new Issue_post();
          // processUrl receives the full base URL, not the stripped remainder, because each
          // subclass strips /issue again through super.processUrl; for the attachment resources
          // this is where the issue is looked up, so a 404 or 403 can be thrown from here.
          res.processUrl(baseUrl);
          return res;
        }
        // "/attachment/A-1" matches here, but "/attachments/A-1" does not, because after the
        // 11-character prefix the next character is 's', not '/'.
        if("".equals(Issue_attachment_post.test(url))) {
          Issue_attachment_post res = new Issue_attachment_post();
          res.processUrl(baseUrl);
          return res;
        }
        if("".equals(Issue_attachment_post.test(url))) {
          Issue_attachment_post res = new Issue_attachment_post();
          res.processUrl(baseUrl);
          return res;
        }
        if("".equals(Issue_execute_post.test(url))) {
          Issue_execute_post res = new Issue_execute_post();
          res.processUrl(baseUrl);
          return res;
        }
        if("".equals(Issue_customField_post.test(url))) {
          Issue_customField_post res = new Issue_customField_post();
          res.processUrl(baseUrl);
          return res;
        }
        return null;
      }
      case GET: {
        if("".equals(Issue_byid_get.test(url))) {
          Issue_byid_get res = new Issue_byid_get();
          res.processUrl(baseUrl);
          return res;
        }
        if("".equals(Issue_attachments_get.test(url))) {
          Issue_attachments_get res = new Issue_attachments_get();
          res.processUrl(baseUrl);
          return res;
        }
        if("".equals(Issue_comments_get.test(url))) {
          Issue_comments_get res = new Issue_comments_get();
          res.processUrl(baseUrl);
          return res;
        }
        if("".equals(Issue_links_get.test(url))) {
          Issue_links_get res = new Issue_links_get();
          res.processUrl(baseUrl);
          return res;
        }
        return null;
      }
      default: {
        return null;
      }
    }
  }
}
