/*
 * Exposes two POST endpoints under /user/banner, both run through the transactional filter and
 * both using the shared bannerHeader bean. The plain POST lets any logged-in user record that they
 * saw the banner with a given checksum. The /reload POST is for administrators on non-hosted
 * instances: it optionally switches the banner file path, then rereads the file.
 */
package jetbrains.youtrack.banner;

import com.sun.jersey.spi.container.ResourceFilters;

import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import jetbrains.charisma.rest.IsLoggedInSecurityConstraint;
import jetbrains.mps.webr.rpc.rest.runtime.TransactionalResourceFilter;
import jetbrains.mps.webr.rpc.rest.runtime.Resource;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

@Path("/user/banner")
@Produces({MediaType.APPLICATION_XML + ";charset=UTF-8", MediaType.APPLICATION_JSON + ";charset=UTF-8"})
@ResourceFilters({TransactionalResourceFilter.class})
public class User_bannerResource implements Resource {

  @POST
  public Response post(@QueryParam("checksum") long checksum) {
    IsLoggedInSecurityConstraint.check();
    final BannerHeader header = ((BannerHeader) ServiceLocator.getBean("bannerHeader"));
    header.rememberSeenBanner(checksum);
    return Response.ok(
        "ok"
    ).build();
  }

  @POST
  @Path("/reload")
  public Response post_Reload(@QueryParam("path") String path) {
    // The check runs before the path is touched, so a refused caller changes nothing.
    IsRootAndNotHostedSecurityConstraint.check();
    // An absent or empty path keeps the current one; updatePath's result is ignored, so a
    // nonexistent path is still stored and the reload below then clears the content.
    if (path != null && path.length() > 0) {
      BannerHeader header = ((BannerHeader) ServiceLocator.getBean("bannerHeader"));
      header.updatePath(path);
    }
    BannerHeader header = ((BannerHeader) ServiceLocator.getBean("bannerHeader"));
    // Rereads even when no path was given, so edits to the existing file take effect.
    header.updateContent();
    return Response.ok(
        "ok"
    ).build();
  }
}
