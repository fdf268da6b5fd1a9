/*
 * Groups an avatar, an email contact and a Jabber contact into one profile.
 */
package jetbrains.jetpass.api.authority;

import jetbrains.jetpass.api.authority.profile.Avatar;
import jetbrains.jetpass.api.authority.profile.EmailContact;
import jetbrains.jetpass.api.authority.profile.JabberContact;

public interface Profile {
    Avatar getAvatar();

    EmailContact getEmail();

    JabberContact getJabber();
}
