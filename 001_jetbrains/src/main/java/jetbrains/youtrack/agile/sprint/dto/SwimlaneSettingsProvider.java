/*
 * Decides how a board splits sprint issues into swimlanes. It reports whether swimlanes exist and
 * which issues form them, and builds them through initSwimlanes. addIssue places each issue and
 * returns the container that received it.
 */
package jetbrains.youtrack.agile.sprint.dto;

import java.util.Set;

import jetbrains.exodus.core.dataStructures.hash.LongHashMap;
import jetbrains.exodus.entitystore.Entity;

import org.jetbrains.annotations.Nullable;

public interface SwimlaneSettingsProvider {
  boolean isSwimlane(Entity issue);

  boolean canCreateSwimlane();

  boolean hasSwimlanes();

  int getSwimlanesSize();

  Iterable<? extends SwimlaneRow> getSwimlanes();

  SwimlaneRow getSwimlaneById(long id);

  void initSwimlanes(Board board, @Nullable Set<Long> hiddenSwimlanes);

  ITasksContainer addIssue(Board board, Entity issue, LongHashMap<ITasksContainer> processedIssues, @Nullable Set<Long> collapsedSwimlanes);
}
