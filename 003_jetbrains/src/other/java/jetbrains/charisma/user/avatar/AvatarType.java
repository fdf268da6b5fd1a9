/*
 * Lists three avatar kinds: uploaded file, Gravatar, or no picture.
 */
package jetbrains.charisma.user.avatar;

public enum AvatarType {
  FILE,
  GRAVATAR,
  NO_PICTURE;
}
