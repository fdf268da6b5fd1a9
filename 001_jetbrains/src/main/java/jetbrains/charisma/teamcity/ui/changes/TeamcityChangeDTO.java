/*
 * Holds one TeamCity change as a flat set of public fields for the changes UI. It is filled either
 * from a change fetched over REST for an issue, or from a stored change entity. The REST path
 * leaves source null and starts with no command executions. The entity path copies the stored
 * fields and asks the persistent class for its command executions. Equality and hashing follow
 * that split: by stored entity when source is set, otherwise by the numeric change id.
 */
package jetbrains.charisma.teamcity.ui.changes;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Collections;

import jetbrains.buildServer.server.rest.data.Change;
import jetbrains.charisma.teamcity.persistence.CommandExecutionInfo;
import jetbrains.charisma.teamcity.persistence.TeamcityChangeImpl;
import jetbrains.charisma.teamcity.rest.TeamcityRest;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class TeamcityChangeDTO {

  /**
   * Stored entity this object was read from; it is null for objects built from REST, which
   * switches equals and hashCode over to the id.
   */
  public Entity source;

  public Entity server;
  public long id;
  public String teamcityUserName;
  public Entity user;
  public byte userNotFoundReason;
  public Long date;
  public String comment;
  public String version;
  public int files;
  public Entity issue;
  public Iterable<CommandExecutionInfo> commandExecutionInfos;
  public byte state;

  /**
   * Builds from a live REST change; state keeps its default 0 and source stays null.
   */
  public TeamcityChangeDTO(Entity issue, TeamcityRest teamcity, Change change) {
    this.issue = issue;
    this.id = change.id;
    this.teamcityUserName = change.username;
    this.date = TeamcityRest.toDatetime(change.date);
    // Null or empty comments become null; otherwise each ${revision} placeholder is replaced, so
    // "fixed in ${revision}" with display version "1.2" becomes "fixed in 1.2".
    this.comment = isEmpty(change.comment) ? null : change.comment.replace("${revision}", change.displayVersion);
    this.version = change.displayVersion;
    // Counts the listed file changes, falling back to 0 when either the change list or its file
    // list is null.
    this.files = change.fileChanges == null ? 0 : (change.fileChanges.files == null ? 0 : change.fileChanges.files.size());
    this.server = teamcity.getTeamcityServer();

    // The resolver returns a pair: element 0 is kept as the user entity and element 1 as the
    // userNotFoundReason byte.
    Tuples._2<Entity, Byte> data = TeamcityChangeImpl.resolveUser(teamcity, change);
    this.user = (Entity) data._0();
    this.userNotFoundReason = (Byte) data._1();
    this.commandExecutionInfos = Sequence.fromIterable(Collections.<CommandExecutionInfo>emptyList());
  }

  public TeamcityChangeDTO(Entity source) {
    this.source = source;
    this.server = AssociationSemantics.getToOne(source, "server");
    this.id = (Long) PrimitiveAssociationSemantics.get(source, "id", Long.class, null);
    this.teamcityUserName = (String) PrimitiveAssociationSemantics.get(source, "teamcityUserName", String.class, null);
    this.user = AssociationSemantics.getToOne(source, "user");
    // A missing stored reason reads as 0.
    this.userNotFoundReason = (Byte) PrimitiveAssociationSemantics.get(source, "userNotFoundReason", Byte.class, Byte.valueOf((byte) 0));
    this.date = (Long) PrimitiveAssociationSemantics.get(source, "date", null);
    this.comment = PrimitiveAssociationSemantics.getBlobAsString(source, "comment");
    this.version = (String) PrimitiveAssociationSemantics.get(source, "version", String.class, null);
    this.files = (Integer) PrimitiveAssociationSemantics.get(source, "files", Integer.class, null);
    this.issue = AssociationSemantics.getToOne(source, "issue");
    this.commandExecutionInfos = ((TeamcityChangeImpl) DnqUtils.getPersistentClassInstance(source, "TeamcityChange")).getCommandExecutionInfos(source);
    this.state = (Byte) PrimitiveAssociationSemantics.get(source, "state", Byte.class, null);
  }

  public boolean hasCommands() {
    return Sequence.fromIterable(this.commandExecutionInfos).isNotEmpty();
  }

  @Override
  public int hashCode() {
    // Without a source this folds the id the same way Long.hashCode does, so id 5 hashes to 5;
    // objects with a source hash by the entity instead.
    if (EntityOperations.equals(source, null)) {
      return (int) ((id ^ (id >>> 32)));
    }
    return source.hashCode();
  }

  @Override
  public boolean equals(Object obj) {
    if (EntityOperations.equals(source, null)) {
      return obj instanceof TeamcityChangeDTO && ((TeamcityChangeDTO) obj).id == id;
    }
    return obj instanceof TeamcityChangeDTO && EntityOperations.equals(source, ((TeamcityChangeDTO) obj).source);
  }

  /**
   * Converts eagerly into a list, so every entity is read into a DTO once, at call time, rather
   * than on each iteration.
   */
  public static Iterable<TeamcityChangeDTO> build(Iterable<Entity> change) {
    return Sequence.fromIterable(change).select(new ISelector<Entity, TeamcityChangeDTO>() {
      public TeamcityChangeDTO select(Entity it) {
        return new TeamcityChangeDTO(it);
      }
    }).toListSequence();
  }

  public static boolean isEmpty(String v) {
    return v == null || v.length() == 0;
  }
}
