package jetbrains.jetpass.api.authority.profile;

/**
 * Interface used to distinguish base avatar
 */
public interface DefaultAvatar extends Avatar {
}
