/*
 * Persistent-class behaviour for TeamcityServer entities. New servers get default timeouts and the
 * enabled flag, the url is trimmed before each flush, and a localized message is given when an SSL
 * key link blocks removal. It also builds links to TeamCity pages from the url. process and
 * processAsync first test the connection through TeamcityRest; only on success does doProcess walk
 * the server's build configuration mappings in non-archived projects. Each mapping is processed
 * and flushed on its own, and a failure is logged without stopping the rest.
 */
package jetbrains.charisma.teamcity.persistence;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.IncomingLinkViolation;
import com.jetbrains.teamsys.dnq.database.MessageBuilder;

import java.util.Collection;

import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.charisma.teamcity.rest.TeamcityRest;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.And;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.LinksEqualDecorator;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.exodus.query.UnaryNot;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TeamcityServerImpl extends BasePersistentClassImpl {

  /**
   * This is the key under which run registers this instance and under which constructor looks it
   * up.
   */
  private static String __ENTITY_TYPE__ = "TeamcityServer";

  public static int MAX_TIMEOUT = 300;
  /**
   * Boolean.getBoolean is true only when the system property exists and equals "true", ignoring
   * case. Otherwise integration stays on.
   */
  public static final boolean DISABLE_TEAMCITY_INTEGRATION = Boolean.getBoolean("jetbrains.youtrack.disableTeamcityIntegration");

  protected static Log log = LogFactory.getLog(TeamcityServerImpl.class);

  /**
   * Registers this object as the persistent class for TeamcityServer, so
   * getPersistentClassInstance calls resolve to it. Those calls rely on this registration having
   * been made.
   */
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }



  @Override
  protected Entity _constructor(String _entityType_) {
    Entity entity = super._constructor(_entityType_);
    // New servers start with both timeouts at 30 and enabled set to true, so the scheduled rule
    // picks them up without further setup.
    PrimitiveAssociationSemantics.set(entity, "socketTimeOut", 30, Integer.class);
    PrimitiveAssociationSemantics.set(entity, "readTimeOut", 30, Integer.class);
    PrimitiveAssociationSemantics.set(entity, "enabled", true, Boolean.class);
    return entity;
  }

  /**
   * Only the "sslKey" link gets a custom description; any other link name gets a plain
   * IncomingLinkViolation.
   */
  public IncomingLinkViolation createIncomingLinkViolation(String name) {
    final String linkName = name;
    if ("sslKey".equals(linkName)) {
      return new IncomingLinkViolation(linkName) {
        public Collection<String> getDescription() {
          return createPerInstanceErrorMessage(new MessageBuilder() {
            public String build(Iterable<Entity> linkedEntities, Entity entity, boolean hasMore) {
              // The message is built per instance, filling placeholder {0} with the url property
              // of the entity passed to build.
              return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("TeamcityServer.SSL_key_for_TeamCity_server_configuration_Server_URL_{0}", new Object[]{PrimitiveAssociationSemantics.get(entity, "url", String.class, null)});
            }
          });
        }
      };
    }
    return new IncomingLinkViolation(linkName);
  }

  @Override
  public void executeBeforeFlushTrigger(Entity entity) {
    // The base trigger runs first, then the url is trimmed. For example, "  U  " is stored as "U",
    // and null stays null.
    super.executeBeforeFlushTrigger(entity);
    PrimitiveAssociationSemantics.set(entity, "url", trim_4j1vb9_a2a1a3((String) PrimitiveAssociationSemantics.get(entity, "url", String.class, null)), String.class);
  }


  /**
   * Synchronous path: testSync returns null on success or an error text otherwise. On failure only
   * a warning is logged, and no mappings are processed.
   */
  public void process(Entity entity) {
    final String err = TeamcityRest.testSync(entity);
    if (err == null) {
      ((TeamcityServerImpl) DnqUtils.getPersistentClassInstance(entity, "TeamcityServer")).doProcess(entity);
    } else if (log.isWarnEnabled()) {
      log.warn("Error while checking connection to server " + ((String) PrimitiveAssociationSemantics.get(entity, "url", String.class, null)) + ": " + err);
    }
  }

  /**
   * Asynchronous path: the callback receives the server and the test result. A failure is logged
   * at error level instead of warn.
   */
  public void processAsync(Entity entity) {
    TeamcityRest.testAsync(entity, new _FunctionTypes._void_P2_E0<Entity, String>() {
      public void invoke(Entity server, String err) {
        if (err == null) {
          ((TeamcityServerImpl) DnqUtils.getPersistentClassInstance(server, "TeamcityServer")).doProcess(server);
        } else if (log.isErrorEnabled()) {
          log.error("Error while checking connection to server " + ((String) PrimitiveAssociationSemantics.get(server, "url", String.class, null)) + ": " + err);
        }
      }
    });
  }

  private void doProcess(final Entity entity) {
    // The query selects mappings linked to this server whose project does not have archived set to
    // true. The result is copied into a list before visiting, and the loop flushes the session
    // after each mapping.
    Sequence.fromIterable(QueryOperations.query(null, "TeamcityBuildConfMapping", new And(new LinkEqual("server", entity), new UnaryNot(new LinksEqualDecorator("project", new PropertyEqual("archived", Boolean.TRUE), "Project"))))).toListSequence().visitAll(new IVisitor<Entity>() {
      public void visit(Entity bc) {

        try {
          ((TeamcityBuildConfMappingImpl) DnqUtils.getPersistentClassInstance(bc, "TeamcityBuildConfMapping")).process(bc);
          // Flushing per mapping stores each mapping's changes before the next one runs.
          DnqUtils.getCurrentTransientSession().flush();
        } catch (Throwable e) {
          if (log.isErrorEnabled()) {
            log.error("Error while processing Teamcity integration for project [" + (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(bc, "project"), "name", String.class, IssueFolderImpl.getNullName()) + "]", e);
          }
        }
      }
    });
  }

  /**
   * With url "U" and buildId 42 this returns "U/viewLog.html?buildId=42".
   */
  public String getBuildHref(long buildId, Entity entity) {
    return ((String) PrimitiveAssociationSemantics.get(entity, "url", String.class, null)) + "/viewLog.html?buildId=" + buildId;
  }

  /**
   * With url "U" and changeId 7 this returns
   * "U/viewModification.html?modId=7&tab=vcsModificationFiles".
   */
  public String getChangeHref(long changeId, Entity entity) {
    return ((String) PrimitiveAssociationSemantics.get(entity, "url", String.class, null)) + "/viewModification.html?modId=" + changeId + "&tab=vcsModificationFiles";
  }

  /**
   * The String overload builds the same path as the long version, with the id appended as given.
   */
  public String getBuildHref(String buildId, Entity entity) {
    return ((String) PrimitiveAssociationSemantics.get(entity, "url", String.class, null)) + "/viewLog.html?buildId=" + buildId;
  }

  /**
   * The build type id is appended as given after "/viewType.html?buildTypeId=".
   */
  public String getBuildTypeHref(String buildTypeId, Entity entity) {
    return ((String) PrimitiveAssociationSemantics.get(entity, "url", String.class, null)) + "/viewType.html?buildTypeId=" + buildTypeId;
  }

  public String getProjectHref(String projectId, Entity entity) {
    return ((String) PrimitiveAssociationSemantics.get(entity, "url", String.class, null)) + "/project.html?projectId=" + projectId;
  }

  /**
   * Creates the entity through the registered instance, so the defaults set in _constructor apply.
   */
  public static Entity constructor() {
    return ((TeamcityServerImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }

  /**
   * Returns the first server found by an unfiltered query; no ordering is applied here.
   */
  public static Entity getDefault() {
    return QueryOperations.getFirst(QueryOperations.queryGetAll("TeamcityServer"));
  }

  /**
   * Null-safe trim, used before flush on the url.
   */
  public static String trim_4j1vb9_a2a1a3(String text) {
    return text == null ? null : text.trim();
  }
}
