/*
 * The three kinds of avatar: an uploaded file, a Gravatar, or no picture.
 */
package jetbrains.charisma.user.avatar;

public enum AvatarType {
    FILE, GRAVATAR, NO_PICTURE
}
