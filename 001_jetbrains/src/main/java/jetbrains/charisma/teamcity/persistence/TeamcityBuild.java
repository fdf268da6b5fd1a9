/*
 * Wraps a Build entity to read and write TeamCity details stored on it: a directed link to a
 * TeamCity server and three string properties for build id, build type id and build type name.
 * Each accessor goes straight to the entity, so the wrapper keeps no state of its own and every
 * write takes effect at once. registerAssociation adds the server link to the model metadata only
 * if it is not there, so calling it again changes nothing.
 */
package jetbrains.charisma.teamcity.persistence;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.metadata.AssociationEndCardinality;
import jetbrains.exodus.entitystore.metadata.AssociationType;
import jetbrains.exodus.entitystore.metadata.ModelMetaData;
import jetbrains.exodus.entitystore.metadata.ModelMetaDataImpl;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.jetbrains.annotations.NotNull;

public class TeamcityBuild {

  public static final String TEAMCITY_BUILD_NUMBER = "${build}";

  /**
   * Keys under which the server link and the three string properties are stored on the Build
   * entity.
   */
  private static final String TEAMCITY_SERVER = "__teamcity_server__";
  private static final String TEAMCITY_BUILD_ID = "__teamcity_buildid__";
  private static final String TEAMCITY_BUILD_TYPE_ID = "__teamcity_buildtype_id__";
  private static final String TEAMCITY_BUILD_TYPE_NAME = "__teamcity_buildtype_name__";

  private Entity build;

  private TeamcityBuild(Entity build) {
    this.build = build;
  }

  /**
   * The link has cardinality zero or one, so this gives null while no server is set; the value is
   * cast to TeamcityServer.
   */
  public Entity getServer() {
    return DnqUtils.cast(AssociationSemantics.getToOne(build, TEAMCITY_SERVER), "TeamcityServer");
  }

  public void setServer(Entity server) {
    DirectedAssociationSemantics.setToOne(build, TEAMCITY_SERVER, server);
  }

  public String getBuildTypeId() {
    return PrimitiveAssociationSemantics.get(this.build, TEAMCITY_BUILD_TYPE_ID, String.class, null);
  }
  public void setBuildTypeId(String id) {
    PrimitiveAssociationSemantics.set(build, TEAMCITY_BUILD_TYPE_ID, id);
  }

  public String getBuildTypeName() {
    return PrimitiveAssociationSemantics.get(this.build, TEAMCITY_BUILD_TYPE_NAME, String.class, null);
  }
  /**
   * Despite the parameter name, the value is stored as the build type name.
   */
  public void setBuildTypeName(String id) {
    PrimitiveAssociationSemantics.set(build, TEAMCITY_BUILD_TYPE_NAME, id);
  }

  public String getBuildId() {
    return PrimitiveAssociationSemantics.get(this.build, TEAMCITY_BUILD_ID, String.class, null);
  }
  public void setBuildId(String id) {
    PrimitiveAssociationSemantics.set(build, TEAMCITY_BUILD_ID, id);
  }


  @NotNull
  public static TeamcityBuild get(Entity b) {
    TeamcityBuild build = new TeamcityBuild(b);
    if (build == null) {
      throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "jetbrains/charisma/teamcity/persistence/TeamcityBuild", "get"));
    }
    return build;
  }

  /**
   * Declares a directed link from Build to TeamcityServer under the server key, with at most one
   * target per build, and skips the step when the metadata already has it.
   */
  static void registerAssociation() {
    if(!((ModelMetaDataImpl) (ModelMetaData) ServiceLocator.getBean("modelMetaData")).hasAssociation("Build", "TeamcityServer", TEAMCITY_SERVER)) {
      ((ModelMetaData) ServiceLocator.getBean("modelMetaData")).addAssociation("Build", "TeamcityServer", AssociationType.Directed, TEAMCITY_SERVER, AssociationEndCardinality._0_1, false, true, false, true, null, null, false, false, false, false);
    }
  }
}
