/*
 * Maps POST requests under /file to a File_post resource, and any other method or path yields
 * null.
 */
package jetbrains.charisma.restold;

import jetbrains.mps.webr.runtime.rest.Resource;
import jetbrains.mps.webr.runtime.rest.ResourceFactory;
import jetbrains.mps.webr.runtime.rest.RestMethod;

public class File_ResourceFactory implements ResourceFactory {
  public Resource createResource(String baseUrl, RestMethod method) {
    String url = baseUrl;
    url = File_Resource.test(url);
    if (url == null) return null;
    switch(method) {
      case POST: {
        // Only an exact "/file" or "/file/" matches, because File_post.test passes the remainder
        // through unchanged and it must be empty.
        if("".equals(File_post.test(url))) {
          File_post res = new File_post();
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
