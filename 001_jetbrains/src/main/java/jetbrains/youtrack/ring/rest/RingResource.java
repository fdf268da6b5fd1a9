/*
 * REST endpoints under /ring, each run inside the transactional resource filter. The root GET
 * builds a Ring snapshot from the ringSettings bean and the current localization config.
 * /adminUiTranslation returns the admin UI translation table as JSON.
 */
package jetbrains.youtrack.ring.rest;

import com.sun.jersey.spi.container.ResourceFilters;

import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.localization.main.TranslationsAware;

@Path("/ring")
@Produces({"application/xml;charset=UTF-8", "application/json;charset=UTF-8"})
@ResourceFilters({jetbrains.mps.webr.rpc.rest.runtime.TransactionalResourceFilter.class})
public class RingResource implements jetbrains.mps.webr.rpc.rest.runtime.Resource {

  @GET
  public Ring get() {
    // The Ring constructor does all its reads at this point, so the response shows settings and
    // user state as of this request.
    return new Ring((Entity) ServiceLocator.getBean("ringSettings"), ((TranslationsAware) ServiceLocator.getBean("translationsAware")).getL10nConfig());
  }

  @GET
  @Path("/adminUiTranslation")
  @Produces("application/json;charset=UTF-8")
  public Map<String, Map<String, String>> get_AdminUiTranslation(@QueryParam("build") String build, @QueryParam("lang") String lang) {
    // build and lang are ignored
    Map<String, Map<String, String>> map = new HashMap<String, Map<String, String>>();
    // The map has a single key, the language code of the application locale such as de, which maps
    // to the table from default text to localized text.
    map.put(ApplicationMetaDataImpl.getLocale().getLanguage(), ((HubAdminUITranslation) ServiceLocator.getBean("adminUITranslation")).getTranslation());
    return map;
  }
}
