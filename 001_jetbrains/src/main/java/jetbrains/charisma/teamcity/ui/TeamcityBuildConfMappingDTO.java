/*
 * Holds the editable settings of one mapping between a project and a TeamCity build configuration,
 * copying them out of a stored mapping entity or filling defaults, and writing them back. The
 * constructor reads every attribute and association of the entity into private fields, and callers
 * change them through the setters. getOrCreate then pushes all fields back into the same entity,
 * or into a new one, in a single pass. The static getBuildFields helper lists the project's custom
 * fields whose bundle type key is "CUSTOM_BUILD", the candidates for the buildField setting.
 */
package jetbrains.charisma.teamcity.ui;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.List;

import jetbrains.buildServer.server.rest.data.BuildTypeRef;
import jetbrains.buildServer.server.rest.data.ProjectRef;
import jetbrains.charisma.customfields.complex.common.BundleCustomFieldType;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.teamcity.persistence.TeamcityBuildConfMappingImpl;
import jetbrains.charisma.teamcity.persistence.TeamcityServerImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class TeamcityBuildConfMappingDTO {

  /**
   * The stored mapping this DTO was loaded from, or null for a mapping not yet persisted;
   * getOrCreate reads it but never assigns it.
   */
  private Entity buildConf;
  private Entity myProject;
  private Entity myServer;
  private boolean myProcessRedBuilds;
  private boolean myProcessMatchingIssues;
  private String myQuery;
  private boolean myProcessRelatedIssues;
  private Entity myMaintainer;
  private Entity myBuildField;
  private boolean myAddEachBuild;
  private String myCommand;
  private String myTeamcityProjectId;
  private String myTeamcityProjectName;
  private String myTeamcityBuildTypeId;
  private String myTeamcityBuildTypeName;
  private boolean myAccessRestricted;
  private List<Entity> myVisibleForGroups;

  /**
   * The project argument is only kept when buildConf is null; for an existing mapping it is
   * replaced by the entity's own "project" link.
   */
  public TeamcityBuildConfMappingDTO(Entity buildConf, Entity project) {
    this.buildConf = buildConf;
    this.setProject(project);
    if (!(EntityOperations.equals(this.buildConf, null))) {
      // Overwrites the project set above, so the entity's project wins over the argument.
      this.setProject(AssociationSemantics.getToOne(this.buildConf, "project"));
      this.setServer(AssociationSemantics.getToOne(this.buildConf, "server"));
      this.setProcessRedBuilds((Boolean) PrimitiveAssociationSemantics.get(this.buildConf, "processRedBuilds", Boolean.class, null));
      this.setProcessMatchingIssues((Boolean) PrimitiveAssociationSemantics.get(this.buildConf, "processMatchingIssues", Boolean.class, null));
      this.setProcessRelatedIssues((Boolean) PrimitiveAssociationSemantics.get(this.buildConf, "processRelatedIssues", Boolean.class, null));
      this.setQuery((String) PrimitiveAssociationSemantics.get(this.buildConf, "query", String.class, null));
      this.setMaintainer(AssociationSemantics.getToOne(this.buildConf, "maintainer"));
      this.setBuildField(AssociationSemantics.getToOne(this.buildConf, "buildField"));
      this.setAddEachBuild((Boolean) PrimitiveAssociationSemantics.get(this.buildConf, "addEachBuild", Boolean.class, null));
      this.setCommand((String) PrimitiveAssociationSemantics.get(this.buildConf, "command", String.class, null));
      this.setTeamcityProjectId((String) PrimitiveAssociationSemantics.get(this.buildConf, "teamcityProjectId", String.class, null));
      this.setTeamcityProjectName((String) PrimitiveAssociationSemantics.get(this.buildConf, "teamcityProjectName", String.class, null));
      this.setTeamcityBuildTypeId((String) PrimitiveAssociationSemantics.get(this.buildConf, "teamcityBuildTypeId", String.class, null));
      this.setTeamcityBuildTypeName((String) PrimitiveAssociationSemantics.get(this.buildConf, "teamcityBuildTypeName", String.class, null));
      this.setAccessRestricted((Boolean) PrimitiveAssociationSemantics.get(this.buildConf, "accessRestricted", Boolean.class, null));
      // Copies the to-many association into a list, so later edits to the DTO's list do not touch
      // the entity until getOrCreate runs.
      this.setVisibleForGroups(Sequence.fromIterable(AssociationSemantics.getToMany(this.buildConf, "visibleForGroups")).toListSequence());
    } else {
      // Defaults for a new mapping: the default TeamCity server, the current user as maintainer,
      // related-issue processing on, matching-issue processing off, and a query over the previous
      // and current build times. buildField, command, the TeamCity ids and visibleForGroups stay
      // null, and the other flags stay false.
      this.setServer(TeamcityServerImpl.getDefault());
      this.setMaintainer(CurrentUserResidence.getResident());
      this.setProcessRelatedIssues(true);
      this.setProcessMatchingIssues(false);
      this.setQuery("State: Fixed State: Verified resolved date: ${prev.build.time} .. ${build.time}");
    }
  }
  /**
   * Returns null when no TeamCity project id is set, null and "" alike, so callers can tell "no
   * project chosen" from a real reference; the name is copied as is and may itself be null.
   */
  public ProjectRef getProjectRef() {
    ProjectRef pr = null;
    if (TeamcityBuildConfMappingDTO.isNotEmpty(getTeamcityProjectId())) {
      pr = new ProjectRef();
      pr.id = getTeamcityProjectId();
      pr.name = getTeamcityProjectName();
    }
    return pr;
  }
  /**
   * Picks the first CUSTOM_BUILD field of the current project, so call it after setProject when
   * the project changes.
   */
  public void resetBuildField() {
    this.setBuildField(QueryOperations.getFirst(getBuildFields()));
  }
  public Iterable<Entity> getBuildFields() {
    return getBuildFields(getProject());
  }
  /**
   * For each field of the project, looks up its prototype's type and keeps the field only when
   * that type is a BundleCustomFieldType whose key is "CUSTOM_BUILD". The kept entities are recast
   * as BundleProjectCustomField. A null project gives an empty query of that type instead of an
   * error.
   */
  public static Iterable<Entity> getBuildFields(final Entity project) {
    if (!(EntityOperations.equals(project, null))) {
      return Sequence.fromIterable(((Iterable<Entity>) AssociationSemantics.getToMany(project, "fields"))).where(new IWhereFilter<Entity>() {
        public boolean accept(Entity it) {
          // safeCast turns any non-bundle type, or a null type, into null, so the check below
          // drops those fields.
          BundleCustomFieldType fieldType = TeamcityBuildConfMappingDTO.safeCast(((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(((Entity) AssociationSemantics.getToOne(it, "prototype")), "AbstractCustomFieldPrototype")).getType(((Entity) AssociationSemantics.getToOne(it, "prototype"))), BundleCustomFieldType.class);
          return fieldType != null && "CUSTOM_BUILD".equals(fieldType.getKey());
        }
      }).select(new ISelector<Entity, Entity>() {
        public Entity select(Entity it) {
          return DnqUtils.cast(it, "BundleProjectCustomField");
        }
      });
    } else {
      return QueryOperations.<Entity>empty("BundleProjectCustomField");
    }
  }
  /**
   * Unlike getProjectRef, always builds a reference, even when the id and name are both null.
   */
  public BuildTypeRef getBuildTypeRef() {
    BuildTypeRef bt = new BuildTypeRef();
    bt.id = getTeamcityBuildTypeId();
    bt.name = getTeamcityBuildTypeName();
    return bt;
  }
  /**
   * Writes every DTO field into the mapping entity, constructing a new
   * TeamcityBuildConfMappingImpl when the DTO was built without one, and returns that entity. The
   * new entity is not stored back into buildConf, so each call on such a DTO constructs another
   * one.
   */
  public Entity getOrCreate() {
    // Holder object so the anonymous visitor below can refer to the entity chosen here.
    final Wrappers._T<Entity> buildConfRef = new Wrappers._T<Entity>(buildConf);
    if (EntityOperations.equals(buildConfRef.value, null)) {
      buildConfRef.value = TeamcityBuildConfMappingImpl.constructor();
    }
    DirectedAssociationSemantics.setToOne(buildConfRef.value, "project", getProject());
    DirectedAssociationSemantics.setToOne(buildConfRef.value, "server", getServer());
    PrimitiveAssociationSemantics.set(buildConfRef.value, "processRedBuilds", getProcessRedBuilds(), Boolean.class);
    PrimitiveAssociationSemantics.set(buildConfRef.value, "processMatchingIssues", getProcessMatchingIssues(), Boolean.class);
    PrimitiveAssociationSemantics.set(buildConfRef.value, "processRelatedIssues", getProcessRelatedIssues(), Boolean.class);
    PrimitiveAssociationSemantics.set(buildConfRef.value, "query", getQuery(), String.class);
    DirectedAssociationSemantics.setToOne(buildConfRef.value, "maintainer", getMaintainer());
    DirectedAssociationSemantics.setToOne(buildConfRef.value, "buildField", getBuildField());
    PrimitiveAssociationSemantics.set(buildConfRef.value, "addEachBuild", getAddEachBuild(), Boolean.class);
    PrimitiveAssociationSemantics.set(buildConfRef.value, "command", getCommand(), String.class);
    PrimitiveAssociationSemantics.set(buildConfRef.value, "teamcityProjectId", getTeamcityProjectId(), String.class);
    PrimitiveAssociationSemantics.set(buildConfRef.value, "teamcityProjectName", getTeamcityProjectName(), String.class);
    PrimitiveAssociationSemantics.set(buildConfRef.value, "teamcityBuildTypeId", getTeamcityBuildTypeId(), String.class);
    PrimitiveAssociationSemantics.set(buildConfRef.value, "teamcityBuildTypeName", getTeamcityBuildTypeName(), String.class);
    PrimitiveAssociationSemantics.set(buildConfRef.value, "accessRestricted", getAccessRestricted(), Boolean.class);
    // Clears the group links first, so the stored set ends up equal to the DTO's list rather than
    // a union with the old links.
    DirectedAssociationSemantics.clearToMany(buildConfRef.value, "visibleForGroups");
    ListSequence.fromList(getVisibleForGroups()).visitAll(new IVisitor<Entity>() {
      public void visit(Entity __addallit__) {
        DirectedAssociationSemantics.createToMany(buildConfRef.value, "visibleForGroups", __addallit__);
      }
    });
    return buildConfRef.value;
  }
  /**
   * True only for a non-null string with at least one character; for example null and "" both give
   * false, while " " gives true.
   */
  public static boolean isNotEmpty(String str) {
    return str != null && str.length() > 0;
  }
  /**
   * Returns null both for a null object (isInstance is false for null) and for an object of
   * another type, instead of throwing ClassCastException.
   */
  private static <T> T safeCast(Object o, Class<T> type) {
    return type.isInstance(o) ? (T) o : null;
  }
  public Entity getProject() {
    return myProject;
  }
  public void setProject(Entity value) {
    myProject = value;
  }
  public Entity getServer() {
    return myServer;
  }
  public void setServer(Entity value) {
    myServer = value;
  }
  public boolean getProcessRedBuilds() {
    return myProcessRedBuilds;
  }
  public void setProcessRedBuilds(boolean value) {
    myProcessRedBuilds = value;
  }
  public boolean getProcessMatchingIssues() {
    return myProcessMatchingIssues;
  }
  public void setProcessMatchingIssues(boolean value) {
    myProcessMatchingIssues = value;
  }
  public String getQuery() {
    return myQuery;
  }
  public void setQuery(String value) {
    myQuery = value;
  }
  public boolean getProcessRelatedIssues() {
    return myProcessRelatedIssues;
  }
  public void setProcessRelatedIssues(boolean value) {
    myProcessRelatedIssues = value;
  }
  public Entity getMaintainer() {
    return myMaintainer;
  }
  public void setMaintainer(Entity value) {
    myMaintainer = value;
  }
  public Entity getBuildField() {
    return myBuildField;
  }
  public void setBuildField(Entity value) {
    myBuildField = value;
  }
  public boolean getAddEachBuild() {
    return myAddEachBuild;
  }
  public void setAddEachBuild(boolean value) {
    myAddEachBuild = value;
  }
  public String getCommand() {
    return myCommand;
  }
  public void setCommand(String value) {
    myCommand = value;
  }
  public String getTeamcityProjectId() {
    return myTeamcityProjectId;
  }
  public void setTeamcityProjectId(String value) {
    myTeamcityProjectId = value;
  }
  public String getTeamcityProjectName() {
    return myTeamcityProjectName;
  }
  public void setTeamcityProjectName(String value) {
    myTeamcityProjectName = value;
  }
  public String getTeamcityBuildTypeId() {
    return myTeamcityBuildTypeId;
  }
  public void setTeamcityBuildTypeId(String value) {
    myTeamcityBuildTypeId = value;
  }
  public String getTeamcityBuildTypeName() {
    return myTeamcityBuildTypeName;
  }
  public void setTeamcityBuildTypeName(String value) {
    myTeamcityBuildTypeName = value;
  }
  public boolean getAccessRestricted() {
    return myAccessRestricted;
  }
  public void setAccessRestricted(boolean value) {
    myAccessRestricted = value;
  }
  public List<Entity> getVisibleForGroups() {
    return myVisibleForGroups;
  }
  public void setVisibleForGroups(List<Entity> value) {
    myVisibleForGroups = value;
  }
}
