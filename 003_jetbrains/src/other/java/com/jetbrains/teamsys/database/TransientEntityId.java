/*
 * Marker interface extending EntityId without adding any members.
 */
package com.jetbrains.teamsys.database;

public interface TransientEntityId extends EntityId {
}
