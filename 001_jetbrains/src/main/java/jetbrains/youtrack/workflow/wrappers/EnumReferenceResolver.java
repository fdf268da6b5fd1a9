/*
 * Maps a name to the matching value of the type named by getTypeName.
 */
package jetbrains.youtrack.workflow.wrappers;

/**
 * Finds the value of one type that a workflow names by a string (see EnumReference).
 */
public interface EnumReferenceResolver<T> {

  String getTypeName();

  T resolve(String enumReference);
}
