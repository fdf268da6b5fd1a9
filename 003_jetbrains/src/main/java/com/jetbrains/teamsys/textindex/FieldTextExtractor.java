package com.jetbrains.teamsys.textindex;

import com.jetbrains.teamsys.database.Entity;

import org.jetbrains.annotations.Nullable;

public interface FieldTextExtractor {
  /**
   * May return null; callers must handle a field with no text.
   */
  @Nullable
  String getText(Entity entity);
}
