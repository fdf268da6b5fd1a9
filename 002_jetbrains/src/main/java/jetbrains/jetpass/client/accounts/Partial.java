/*
 * Defines typed field descriptors and a typed container for them. Each nested class wraps a name
 * string passed to BaseField, and Partial<T> groups descriptors of one class, and of its
 * subclasses, in a FieldPartial. Shared constants such as User.ID cover fixed names, while
 * upper-case static methods such as User.GROUPS(UserGroup.NAME) create a fresh descriptor and pass
 * other descriptors to setSubFields, so selections can nest to any depth. The lower-case static
 * factories come in varargs and Iterable forms and all end in _partial, which returns null rather
 * than a Partial for null or empty input; union and the public constructors always yield an
 * instance. Subclass descriptors redeclare the inherited constants and methods with their own type
 * so they fit a Partial of that subclass, and fromSet turns plain strings into descriptors of a
 * chosen class.
 */
package jetbrains.jetpass.client.accounts;

import java.util.Set;

import jetbrains.jetpass.client.BaseField;
import jetbrains.jetpass.client.FieldPartial;

/**
 * Partial adds no state of its own; every constructor passes straight to FieldPartial. The bound T
 * extends BaseField ties one instance to a single descriptor class and its subclasses. A
 * Partial<Details> can therefore hold Jbadetails or Ldapdetails descriptors next to Details ones,
 * while a Partial<Jbadetails> cannot hold a plain Details descriptor.
 */
public class Partial<T extends BaseField> extends FieldPartial<T> {

    /**
     * Reached from _partial(T...) and from direct calls. A call with no arguments hands
     * FieldPartial an empty array, not null. Unlike the static factories it makes no emptiness
     * check, so new Partial<User>() yields an instance rather than null.
     */
    public Partial(final T... fields) {
        super(fields);
    }

    /**
     * Chosen over the Iterable overload whenever the argument's static type is a Set, because Set
     * is the more specific parameter type. A HashSet<User> argument lands here, while an
     * ArrayList<User> falls through to the Iterable constructor.
     */
    public Partial(final Set<T> fields) {
        super(fields);
    }

    /**
     * Accepts any Iterable, and this is the constructor that _partial(Iterable) reaches after its
     * emptiness probe. It returns an instance even for an empty source, because the null-for-empty
     * rule lives only in _partial.
     */
    public Partial(final Iterable<T> fields) {
        super(fields);
    }

    /**
     * Combines this selection with another of the same element type through the inherited
     * unionFields and wraps the result in a new Partial, so this method returns neither operand.
     * Because the result comes from new, it is never null, even when both inputs hold nothing; the
     * static factories behave differently on empty input. Any FieldPartial<T> is accepted, not
     * only a Partial.
     */
    public Partial<T> union(final FieldPartial<T> that) {
        return new Partial<T>(unionFields(that));
    }

    /**
     * First of the varargs factories. It only fixes T for type inference and defers to _partial.
     * Partial.authprovider() with no arguments returns null, and
     * Partial.authprovider(Authprovider.ID, Authprovider.NAME) returns a two-element
     * Partial<Authprovider>. The same pattern repeats for the other descriptor classes, each with
     * an Iterable twin further down.
     */
    public static Partial<Authprovider> authprovider(final Authprovider... fields) {
        return _partial(fields);
    }

    /**
     * Because the parameter is Avatar..., the call may mix Avatar, Defaultavatar, Gravatar and
     * Urlavatar constants; the resulting Partial is still typed Partial<Avatar>.
     */
    public static Partial<Avatar> avatar(final Avatar... fields) {
        return _partial(fields);
    }

    public static Partial<Contact> contact(final Contact... fields) {
        return _partial(fields);
    }

    /**
     * Partial.details(Coreuserdetails.ID) compiles because Coreuserdetails extends Details, but
     * Partial.coreuserdetails(Details.ID) does not, because a Details is not a Coreuserdetails.
     * This is why the subclasses redeclare the shared constants.
     */
    public static Partial<Coreuserdetails> coreuserdetails(final Coreuserdetails... fields) {
        return _partial(fields);
    }

    /**
     * The varargs array is typed Details[], so subclass descriptors such as Jbadetails.LOGIN or
     * Googledetails.IDENTIFIER can be passed alongside Details.ID, and all of them end up in one
     * Partial<Details>.
     */
    public static Partial<Details> details(final Details... fields) {
        return _partial(fields);
    }

    /**
     * Email extends Contact, so this result also fits wherever a Partial<? extends Contact> is
     * expected, although Partial.contact itself returns Partial<Contact>.
     */
    public static Partial<Email> email(final Email... fields) {
        return _partial(fields);
    }

    public static Partial<Emailuserdetails> emailuserdetails(final Emailuserdetails... fields) {
        return _partial(fields);
    }

    public static Partial<Jabber> jabber(final Jabber... fields) {
        return _partial(fields);
    }

    public static Partial<Jbadetails> jbadetails(final Jbadetails... fields) {
        return _partial(fields);
    }

    public static Partial<Jiradetails> jiradetails(final Jiradetails... fields) {
        return _partial(fields);
    }

    public static Partial<Ldapdetails> ldapdetails(final Ldapdetails... fields) {
        return _partial(fields);
    }

    public static Partial<Loginuserdetails> loginuserdetails(final Loginuserdetails... fields) {
        return _partial(fields);
    }

    public static Partial<Openiddetails> openiddetails(final Openiddetails... fields) {
        return _partial(fields);
    }

    /**
     * Accepts Plainpassword and Shapassword descriptors as well, since both extend Password.
     * Partial.password(Plainpassword.VALUE, Shapassword.HASHED_VALUE) gives a Partial<Password> of
     * two elements.
     */
    public static Partial<Password> password(final Password... fields) {
        return _partial(fields);
    }

    public static Partial<Permission> permission(final Permission... fields) {
        return _partial(fields);
    }

    public static Partial<Plainpassword> plainpassword(final Plainpassword... fields) {
        return _partial(fields);
    }

    public static Partial<Role> role(final Role... fields) {
        return _partial(fields);
    }

    /**
     * Service descriptors may already carry nested selections, for example
     * Service.ROLES(SpaceRole.ID). The nesting travels with the descriptor object into the
     * Partial; this factory does not inspect it.
     */
    public static Partial<Service> service(final Service... fields) {
        return _partial(fields);
    }

    public static Partial<Shapassword> shapassword(final Shapassword... fields) {
        return _partial(fields);
    }

    public static Partial<Space> space(final Space... fields) {
        return _partial(fields);
    }

    public static Partial<Project> project(final Project... fields) {
        return _partial(fields);
    }

    public static Partial<Resource> resource(final Resource... fields) {
        return _partial(fields);
    }

    public static Partial<SpaceRole> spaceRole(final SpaceRole... fields) {
        return _partial(fields);
    }

    public static Partial<ProjectRole> projectRole(final ProjectRole... fields) {
        return _partial(fields);
    }

    /**
     * For example, Partial.user(User.ID, User.GROUPS(UserGroup.NAME, UserGroup.ID)) builds a
     * two-element Partial<User> whose second element was given two UserGroup descriptors through
     * setSubFields.
     */
    public static Partial<User> user(final User... fields) {
        return _partial(fields);
    }

    public static Partial<UserGroup> userGroup(final UserGroup... fields) {
        return _partial(fields);
    }

    public static Partial<ServiceAPI> serviceAPI(final ServiceAPI... fields) {
        return _partial(fields);
    }

    public static Partial<AccessToken> accessToken(final AccessToken... fields) {
        return _partial(fields);
    }

    /**
     * Here Error means the nested Partial.Error, not java.lang.Error. Inside Partial the simple
     * name Error always resolves to the nested class, so code in this class that needs the
     * platform type must write java.lang.Error in full.
     */
    public static Partial<Error> error(final Error... fields) {
        return _partial(fields);
    }

    public static Partial<QueryAssist> queryAssist(final QueryAssist... fields) {
        return _partial(fields);
    }

    public static Partial<QueryStyleRange> queryStyleRange(final QueryStyleRange... fields) {
        return _partial(fields);
    }

    public static Partial<QuerySuggestItem> querySuggestItem(final QuerySuggestItem... fields) {
        return _partial(fields);
    }

    public static Partial<AggregationChange> aggregationChange(final AggregationChange... fields) {
        return _partial(fields);
    }

    /**
     * The element type Change admits AggregationChange, LinkChange and PrimitiveChange descriptors
     * too. Partial.change(Change.FIELD_NAME, PrimitiveChange.NEW_VALUE) gives a mixed
     * Partial<Change> of two.
     */
    public static Partial<Change> change(final Change... fields) {
        return _partial(fields);
    }

    public static Partial<Event> event(final Event... fields) {
        return _partial(fields);
    }

    public static Partial<LinkChange> linkChange(final LinkChange... fields) {
        return _partial(fields);
    }

    public static Partial<PrimitiveChange> primitiveChange(final PrimitiveChange... fields) {
        return _partial(fields);
    }

    public static Partial<AccessViewData> accessViewData(final AccessViewData... fields) {
        return _partial(fields);
    }

    public static Partial<AccessViewMode> accessViewMode(final AccessViewMode... fields) {
        return _partial(fields);
    }

    /**
     * Any descriptor from the Authmodule tree fits here, from Coreauthmodule down to
     * Githubauthmodule, because all of them extend Authmodule directly or through
     * Externalauthmodule.
     */
    public static Partial<Authmodule> authmodule(final Authmodule... fields) {
        return _partial(fields);
    }

    public static Partial<Coreauthmodule> coreauthmodule(final Coreauthmodule... fields) {
        return _partial(fields);
    }

    public static Partial<Guestauthmodule> guestauthmodule(final Guestauthmodule... fields) {
        return _partial(fields);
    }

    public static Partial<Openidauthmodule> openidauthmodule(final Openidauthmodule... fields) {
        return _partial(fields);
    }

    public static Partial<AccessViewDataChildren> accessViewDataChildren(final AccessViewDataChildren... fields) {
        return _partial(fields);
    }

    public static Partial<Externalauthmodule> externalauthmodule(final Externalauthmodule... fields) {
        return _partial(fields);
    }

    public static Partial<Jbaauthmodule> jbaauthmodule(final Jbaauthmodule... fields) {
        return _partial(fields);
    }

    public static Partial<Jiraauthmodule> jiraauthmodule(final Jiraauthmodule... fields) {
        return _partial(fields);
    }

    public static Partial<Ldapauthmodule> ldapauthmodule(final Ldapauthmodule... fields) {
        return _partial(fields);
    }

    public static Partial<Externalpasswordauthmodule> externalpasswordauthmodule(final Externalpasswordauthmodule... fields) {
        return _partial(fields);
    }

    public static Partial<AccessGrantOption> accessGrantOption(final AccessGrantOption... fields) {
        return _partial(fields);
    }

    public static Partial<AccessGrantOptionList> accessGrantOptionList(final AccessGrantOptionList... fields) {
        return _partial(fields);
    }

    public static Partial<AccessViewDataContainingGroupSource> accessViewDataContainingGroupSource(final AccessViewDataContainingGroupSource... fields) {
        return _partial(fields);
    }

    public static Partial<AccessViewDataOwnRoleSource> accessViewDataOwnRoleSource(final AccessViewDataOwnRoleSource... fields) {
        return _partial(fields);
    }

    public static Partial<AccessViewDataParentGroupSource> accessViewDataParentGroupSource(final AccessViewDataParentGroupSource... fields) {
        return _partial(fields);
    }

    /**
     * AccessViewDataSource declares no constants, so callers supply descriptors from its three
     * subclasses or ones built with new AccessViewDataSource(name).
     */
    public static Partial<AccessViewDataSource> accessViewDataSource(final AccessViewDataSource... fields) {
        return _partial(fields);
    }

    public static Partial<AddGroupOption> addGroupOption(final AddGroupOption... fields) {
        return _partial(fields);
    }

    public static Partial<AddNewGroupOption> addNewGroupOption(final AddNewGroupOption... fields) {
        return _partial(fields);
    }

    public static Partial<Credentials> credentials(final Credentials... fields) {
        return _partial(fields);
    }

    public static Partial<GrantRoleOption> grantRoleOption(final GrantRoleOption... fields) {
        return _partial(fields);
    }

    public static Partial<CachedPermission> cachedPermission(final CachedPermission... fields) {
        return _partial(fields);
    }

    public static Partial<Profile> profile(final Profile... fields) {
        return _partial(fields);
    }

    public static Partial<Defaultavatar> defaultavatar(final Defaultavatar... fields) {
        return _partial(fields);
    }

    public static Partial<Gravatar> gravatar(final Gravatar... fields) {
        return _partial(fields);
    }

    public static Partial<Urlavatar> urlavatar(final Urlavatar... fields) {
        return _partial(fields);
    }

    public static Partial<Googleauthmodule> googleauthmodule(final Googleauthmodule... fields) {
        return _partial(fields);
    }

    public static Partial<Googledetails> googledetails(final Googledetails... fields) {
        return _partial(fields);
    }

    public static Partial<VcsUserName> vcsUserName(final VcsUserName... fields) {
        return _partial(fields);
    }

    public static Partial<Externaloauth2module> externaloauth2module(final Externaloauth2module... fields) {
        return _partial(fields);
    }

    public static Partial<Githubauthmodule> githubauthmodule(final Githubauthmodule... fields) {
        return _partial(fields);
    }

    public static Partial<Githubdetails> githubdetails(final Githubdetails... fields) {
        return _partial(fields);
    }

    /**
     * Settings is the parent of License, PublicSettings, SmtpSettings and JabberSettings, so this
     * factory can collect descriptors of all four into one Partial<Settings>.
     */
    public static Partial<Settings> settings(final Settings... fields) {
        return _partial(fields);
    }

    public static Partial<License> license(final License... fields) {
        return _partial(fields);
    }

    public static Partial<LicenseInfo> licenseInfo(final LicenseInfo... fields) {
        return _partial(fields);
    }

    public static Partial<PublicSettings> publicSettings(final PublicSettings... fields) {
        return _partial(fields);
    }

    public static Partial<SmtpSettings> smtpSettings(final SmtpSettings... fields) {
        return _partial(fields);
    }

    public static Partial<JabberSettings> jabberSettings(final JabberSettings... fields) {
        return _partial(fields);
    }

    public static Partial<BaseInfo> baseInfo(final BaseInfo... fields) {
        return _partial(fields);
    }

    public static Partial<Certificate> certificate(final Certificate... fields) {
        return _partial(fields);
    }

    public static Partial<CertificateInfo> certificateInfo(final CertificateInfo... fields) {
        return _partial(fields);
    }

    /**
     * Inside Partial the simple name KeyStore means the nested descriptor class, so the platform
     * key-store type would have to be written by its full name here.
     */
    public static Partial<KeyStore> keyStore(final KeyStore... fields) {
        return _partial(fields);
    }

    public static Partial<KeyStoreData> keyStoreData(final KeyStoreData... fields) {
        return _partial(fields);
    }

    /**
     * Inside Partial the simple name Locale resolves to the nested descriptor class, which shadows
     * any imported Locale within the class body, so the platform locale type needs its fully
     * qualified name here.
     */
    public static Partial<Locale> locale(final Locale... fields) {
        return _partial(fields);
    }

    /**
     * First of the Iterable twins, meant for selections built at run time, such as a List or
     * Arrays.asList(Authprovider.fromSet(names)). A List<Authprovider> reaches this overload and
     * an Authprovider[] reaches the varargs one. Both end in _partial, so an empty list returns
     * null just as an empty varargs call does.
     */
    public static Partial<Authprovider> authprovider(final Iterable<Authprovider> fields) {
        return _partial(fields);
    }

    public static Partial<Avatar> avatar(final Iterable<Avatar> fields) {
        return _partial(fields);
    }

    public static Partial<Contact> contact(final Iterable<Contact> fields) {
        return _partial(fields);
    }

    public static Partial<Coreuserdetails> coreuserdetails(final Iterable<Coreuserdetails> fields) {
        return _partial(fields);
    }

    /**
     * Unlike the varargs form, this overload does not accept a List<Jbadetails>, because generics
     * are invariant and List<Jbadetails> is not an Iterable<Details>. Such a list must be declared
     * as List<Details> or copied first.
     */
    public static Partial<Details> details(final Iterable<Details> fields) {
        return _partial(fields);
    }

    public static Partial<Email> email(final Iterable<Email> fields) {
        return _partial(fields);
    }

    public static Partial<Emailuserdetails> emailuserdetails(final Iterable<Emailuserdetails> fields) {
        return _partial(fields);
    }

    public static Partial<Jabber> jabber(final Iterable<Jabber> fields) {
        return _partial(fields);
    }

    public static Partial<Jbadetails> jbadetails(final Iterable<Jbadetails> fields) {
        return _partial(fields);
    }

    public static Partial<Jiradetails> jiradetails(final Iterable<Jiradetails> fields) {
        return _partial(fields);
    }

    public static Partial<Ldapdetails> ldapdetails(final Iterable<Ldapdetails> fields) {
        return _partial(fields);
    }

    public static Partial<Loginuserdetails> loginuserdetails(final Iterable<Loginuserdetails> fields) {
        return _partial(fields);
    }

    public static Partial<Openiddetails> openiddetails(final Iterable<Openiddetails> fields) {
        return _partial(fields);
    }

    public static Partial<Password> password(final Iterable<Password> fields) {
        return _partial(fields);
    }

    public static Partial<Permission> permission(final Iterable<Permission> fields) {
        return _partial(fields);
    }

    public static Partial<Plainpassword> plainpassword(final Iterable<Plainpassword> fields) {
        return _partial(fields);
    }

    public static Partial<Role> role(final Iterable<Role> fields) {
        return _partial(fields);
    }

    /**
     * A Set<Service> argument also lands here, because no Set overload exists among the factories.
     * From here _partial forwards it as an Iterable.
     */
    public static Partial<Service> service(final Iterable<Service> fields) {
        return _partial(fields);
    }

    public static Partial<Shapassword> shapassword(final Iterable<Shapassword> fields) {
        return _partial(fields);
    }

    public static Partial<Space> space(final Iterable<Space> fields) {
        return _partial(fields);
    }

    public static Partial<Project> project(final Iterable<Project> fields) {
        return _partial(fields);
    }

    public static Partial<Resource> resource(final Iterable<Resource> fields) {
        return _partial(fields);
    }

    public static Partial<SpaceRole> spaceRole(final Iterable<SpaceRole> fields) {
        return _partial(fields);
    }

    public static Partial<ProjectRole> projectRole(final Iterable<ProjectRole> fields) {
        return _partial(fields);
    }

    /**
     * Partial.user(Arrays.asList(User.ID, User.LOGIN)) returns a two-element Partial<User>, and
     * Partial.user(new ArrayList<User>()) returns null.
     */
    public static Partial<User> user(final Iterable<User> fields) {
        return _partial(fields);
    }

    public static Partial<UserGroup> userGroup(final Iterable<UserGroup> fields) {
        return _partial(fields);
    }

    public static Partial<ServiceAPI> serviceAPI(final Iterable<ServiceAPI> fields) {
        return _partial(fields);
    }

    public static Partial<AccessToken> accessToken(final Iterable<AccessToken> fields) {
        return _partial(fields);
    }

    /**
     * Error is again the nested descriptor class, so the argument must be an
     * Iterable<Partial.Error>, not a collection of platform errors.
     */
    public static Partial<Error> error(final Iterable<Error> fields) {
        return _partial(fields);
    }

    public static Partial<QueryAssist> queryAssist(final Iterable<QueryAssist> fields) {
        return _partial(fields);
    }

    public static Partial<QueryStyleRange> queryStyleRange(final Iterable<QueryStyleRange> fields) {
        return _partial(fields);
    }

    public static Partial<QuerySuggestItem> querySuggestItem(final Iterable<QuerySuggestItem> fields) {
        return _partial(fields);
    }

    public static Partial<AggregationChange> aggregationChange(final Iterable<AggregationChange> fields) {
        return _partial(fields);
    }

    public static Partial<Change> change(final Iterable<Change> fields) {
        return _partial(fields);
    }

    public static Partial<Event> event(final Iterable<Event> fields) {
        return _partial(fields);
    }

    public static Partial<LinkChange> linkChange(final Iterable<LinkChange> fields) {
        return _partial(fields);
    }

    public static Partial<PrimitiveChange> primitiveChange(final Iterable<PrimitiveChange> fields) {
        return _partial(fields);
    }

    public static Partial<AccessViewData> accessViewData(final Iterable<AccessViewData> fields) {
        return _partial(fields);
    }

    public static Partial<AccessViewMode> accessViewMode(final Iterable<AccessViewMode> fields) {
        return _partial(fields);
    }

    /**
     * As with the varargs form, the Iterable must be typed Iterable<Authmodule> to mix subclasses;
     * a List<Ldapauthmodule> needs the ldapauthmodule overload instead.
     */
    public static Partial<Authmodule> authmodule(final Iterable<Authmodule> fields) {
        return _partial(fields);
    }

    public static Partial<Coreauthmodule> coreauthmodule(final Iterable<Coreauthmodule> fields) {
        return _partial(fields);
    }

    public static Partial<Guestauthmodule> guestauthmodule(final Iterable<Guestauthmodule> fields) {
        return _partial(fields);
    }

    public static Partial<Openidauthmodule> openidauthmodule(final Iterable<Openidauthmodule> fields) {
        return _partial(fields);
    }

    public static Partial<AccessViewDataChildren> accessViewDataChildren(final Iterable<AccessViewDataChildren> fields) {
        return _partial(fields);
    }

    public static Partial<Externalauthmodule> externalauthmodule(final Iterable<Externalauthmodule> fields) {
        return _partial(fields);
    }

    public static Partial<Jbaauthmodule> jbaauthmodule(final Iterable<Jbaauthmodule> fields) {
        return _partial(fields);
    }

    public static Partial<Jiraauthmodule> jiraauthmodule(final Iterable<Jiraauthmodule> fields) {
        return _partial(fields);
    }

    public static Partial<Ldapauthmodule> ldapauthmodule(final Iterable<Ldapauthmodule> fields) {
        return _partial(fields);
    }

    public static Partial<Externalpasswordauthmodule> externalpasswordauthmodule(final Iterable<Externalpasswordauthmodule> fields) {
        return _partial(fields);
    }

    public static Partial<AccessGrantOption> accessGrantOption(final Iterable<AccessGrantOption> fields) {
        return _partial(fields);
    }

    public static Partial<AccessGrantOptionList> accessGrantOptionList(final Iterable<AccessGrantOptionList> fields) {
        return _partial(fields);
    }

    public static Partial<AccessViewDataContainingGroupSource> accessViewDataContainingGroupSource(final Iterable<AccessViewDataContainingGroupSource> fields) {
        return _partial(fields);
    }

    public static Partial<AccessViewDataOwnRoleSource> accessViewDataOwnRoleSource(final Iterable<AccessViewDataOwnRoleSource> fields) {
        return _partial(fields);
    }

    public static Partial<AccessViewDataParentGroupSource> accessViewDataParentGroupSource(final Iterable<AccessViewDataParentGroupSource> fields) {
        return _partial(fields);
    }

    public static Partial<AccessViewDataSource> accessViewDataSource(final Iterable<AccessViewDataSource> fields) {
        return _partial(fields);
    }

    public static Partial<AddGroupOption> addGroupOption(final Iterable<AddGroupOption> fields) {
        return _partial(fields);
    }

    public static Partial<AddNewGroupOption> addNewGroupOption(final Iterable<AddNewGroupOption> fields) {
        return _partial(fields);
    }

    public static Partial<Credentials> credentials(final Iterable<Credentials> fields) {
        return _partial(fields);
    }

    public static Partial<GrantRoleOption> grantRoleOption(final Iterable<GrantRoleOption> fields) {
        return _partial(fields);
    }

    public static Partial<CachedPermission> cachedPermission(final Iterable<CachedPermission> fields) {
        return _partial(fields);
    }

    public static Partial<Profile> profile(final Iterable<Profile> fields) {
        return _partial(fields);
    }

    public static Partial<Defaultavatar> defaultavatar(final Iterable<Defaultavatar> fields) {
        return _partial(fields);
    }

    public static Partial<Gravatar> gravatar(final Iterable<Gravatar> fields) {
        return _partial(fields);
    }

    public static Partial<Urlavatar> urlavatar(final Iterable<Urlavatar> fields) {
        return _partial(fields);
    }

    public static Partial<Googleauthmodule> googleauthmodule(final Iterable<Googleauthmodule> fields) {
        return _partial(fields);
    }

    public static Partial<Googledetails> googledetails(final Iterable<Googledetails> fields) {
        return _partial(fields);
    }

    public static Partial<VcsUserName> vcsUserName(final Iterable<VcsUserName> fields) {
        return _partial(fields);
    }

    public static Partial<Externaloauth2module> externaloauth2module(final Iterable<Externaloauth2module> fields) {
        return _partial(fields);
    }

    public static Partial<Githubauthmodule> githubauthmodule(final Iterable<Githubauthmodule> fields) {
        return _partial(fields);
    }

    public static Partial<Githubdetails> githubdetails(final Iterable<Githubdetails> fields) {
        return _partial(fields);
    }

    /**
     * Settings subclasses reach this overload only through an Iterable<Settings>, for the same
     * invariance reason as the other Iterable twins.
     */
    public static Partial<Settings> settings(final Iterable<Settings> fields) {
        return _partial(fields);
    }

    public static Partial<License> license(final Iterable<License> fields) {
        return _partial(fields);
    }

    public static Partial<LicenseInfo> licenseInfo(final Iterable<LicenseInfo> fields) {
        return _partial(fields);
    }

    public static Partial<PublicSettings> publicSettings(final Iterable<PublicSettings> fields) {
        return _partial(fields);
    }

    public static Partial<SmtpSettings> smtpSettings(final Iterable<SmtpSettings> fields) {
        return _partial(fields);
    }

    public static Partial<JabberSettings> jabberSettings(final Iterable<JabberSettings> fields) {
        return _partial(fields);
    }

    public static Partial<BaseInfo> baseInfo(final Iterable<BaseInfo> fields) {
        return _partial(fields);
    }

    public static Partial<Certificate> certificate(final Iterable<Certificate> fields) {
        return _partial(fields);
    }

    public static Partial<CertificateInfo> certificateInfo(final Iterable<CertificateInfo> fields) {
        return _partial(fields);
    }

    public static Partial<KeyStore> keyStore(final Iterable<KeyStore> fields) {
        return _partial(fields);
    }

    public static Partial<KeyStoreData> keyStoreData(final Iterable<KeyStoreData> fields) {
        return _partial(fields);
    }

    /**
     * Last of the Iterable twins. Like the others, it returns null for a null or empty Iterable
     * and otherwise a new Partial<Locale> built from the same Iterable.
     */
    public static Partial<Locale> locale(final Iterable<Locale> fields) {
        return _partial(fields);
    }

    /**
     * This is the shared tail of every varargs factory. A null or zero-length array yields null;
     * otherwise it returns a new Partial built on the array. For example, user(User.ID) gives
     * length 1 and a Partial, user() gives length 0 and null, and user((User[]) null) also gives
     * null. The || short-circuit checks for null before reading length. Callers must test the
     * result for null before calling union or other methods on it.
     */
    public static <T extends BaseField> Partial<T> _partial(final T... fields) {
        return fields == null || fields.length == 0 ? null : new Partial<T>(fields);
    }

    /**
     * Applies the same null-for-empty rule to Iterable input. The probe takes its own iterator
     * from fields and drops it after hasNext, so the constructor receives the original Iterable,
     * not the probed iterator. An Iterable that yields its elements only once may arrive already
     * spent. Overloads are chosen by static type, so a Set passed through here still reaches the
     * Iterable constructor, never the Set one.
     */
    public static <T extends BaseField> Partial<T> _partial(final Iterable<T> fields) {
        return fields == null || !fields.iterator().hasNext() ? null : new Partial<T>(fields);
    }

    /**
     * Descriptor type for Authprovider fields. AUTO_JOIN_GROUPS is a method rather than a constant
     * because it takes UserGroup descriptors, and it builds a new instance on each call.
     */
    public static class Authprovider extends BaseField {

        /**
         * Each constant is created once, when the class initialises, and reused by every caller.
         * The code shown here never calls setSubFields on these shared objects; nested selections
         * get fresh objects from the upper-case methods.
         */
        public static final Authprovider ID = new Authprovider("id");
        public static final Authprovider URL = new Authprovider("url");
        public static final Authprovider NAME = new Authprovider("name");
        public static final Authprovider SERVER_URL = new Authprovider("serverUrl");
        public static final Authprovider TYPE_NAME = new Authprovider("typeName");

        /**
         * Public, so any name can be wrapped, not only the listed constants. new
         * Authprovider("typeName") and Authprovider.TYPE_NAME carry the same name string but are
         * distinct objects. fromSet relies on this constructor.
         */
        public Authprovider(final String name) {
            super(name);
        }

        /**
         * Covariant override of BaseField.copy that rebuilds the descriptor from getName() alone.
         * The constructor takes nothing else, so anything handed to setSubFields on the original
         * is not passed to the new object by this method.
         */
        @Override
        public Authprovider copy() {
            return new Authprovider(getName());
        }

        /**
         * Creates a fresh "autoJoinGroups" descriptor and passes the given UserGroup descriptors
         * to setSubFields. For example, AUTO_JOIN_GROUPS(UserGroup.ID, UserGroup.NAME) hands over
         * two descriptors. Called with no arguments, setSubFields receives an empty array, not
         * null.
         */
        public static Authprovider AUTO_JOIN_GROUPS(final UserGroup... subFields) {
            Authprovider field = new Authprovider("autoJoinGroups");
            field.setSubFields(subFields);
            return field;
        }

        /**
         * Turns plain names into descriptors of exactly this class, one per set element, in the
         * set's iteration order. A LinkedHashSet of "id" then "url" gives [Authprovider("id"),
         * Authprovider("url")]. The array is sized from set.size() before the loop, so the set
         * must not change during the call. An empty set gives a zero-length array, which _partial
         * then turns into null, and a null set throws NullPointerException at set.size().
         */
        public static Authprovider[] fromSet(final Set<String> set) {
            final Authprovider[] fields = new Authprovider[set.size()];
            int i = 0;
            for (String fieldName : set) {
                fields[i++] = new Authprovider(fieldName);
            }
            return fields;
        }
    }

    /**
     * Base descriptor for avatar fields. Defaultavatar, Gravatar and Urlavatar extend it and
     * repeat URL and PICTURE_URL with their own types. User.AVATAR and Profile.AVATAR take Avatar
     * descriptors and so accept the subclasses as well.
     */
    public static class Avatar extends BaseField {

        public static final Avatar URL = new Avatar("url");
        public static final Avatar PICTURE_URL = new Avatar("pictureUrl");

        public Avatar(final String name) {
            super(name);
        }

        /**
         * Every Avatar subclass overrides copy again, so a copy keeps the runtime class of its
         * source: a Gravatar copied through an Avatar reference comes back as a Gravatar.
         */
        @Override
        public Avatar copy() {
            return new Avatar(getName());
        }

        /**
         * Always builds plain Avatar objects, even for a name that only a subclass declares, such
         * as "avatarUrl"; Urlavatar.fromSet is the call that yields Urlavatar descriptors.
         */
        public static Avatar[] fromSet(final Set<String> set) {
            final Avatar[] fields = new Avatar[set.size()];
            int i = 0;
            for (String fieldName : set) {
                fields[i++] = new Avatar(fieldName);
            }
            return fields;
        }
    }

    /**
     * Contact holds a single constant, VERIFIED. Email and Jabber extend it and redeclare VERIFIED
     * with their own type, so Email.VERIFIED and Contact.VERIFIED are separate objects carrying
     * the same name. User.CONTACTS takes Contact descriptors and therefore accepts Email and
     * Jabber ones.
     */
    public static class Contact extends BaseField {

        public static final Contact VERIFIED = new Contact("verified");

        public Contact(final String name) {
            super(name);
        }

        @Override
        public Contact copy() {
            return new Contact(getName());
        }

        /**
         * An empty set yields an empty Contact[], and passing that to Partial.contact gives null,
         * not an empty Partial.
         */
        public static Contact[] fromSet(final Set<String> set) {
            final Contact[] fields = new Contact[set.size()];
            int i = 0;
            for (String fieldName : set) {
                fields[i++] = new Contact(fieldName);
            }
            return fields;
        }
    }

    /**
     * Extends Details and hides each of its static members with a same-named one of type
     * Coreuserdetails, adding JABBER, PASSWORD and ORIGIN_SERVICE. Without these redeclarations,
     * Coreuserdetails.ID would resolve to the inherited Details.ID, whose type would not fit a
     * Partial<Coreuserdetails>.
     */
    public static class Coreuserdetails extends Details {

        public static final Coreuserdetails ID = new Coreuserdetails("id");
        public static final Coreuserdetails URL = new Coreuserdetails("url");

        public Coreuserdetails(final String name) {
            super(name);
        }

        @Override
        public Coreuserdetails copy() {
            return new Coreuserdetails(getName());
        }

        /**
         * Hides Details.EMAIL. Narrowing the return type to Coreuserdetails is allowed for a
         * hiding static method because it is a subtype. Coreuserdetails.EMAIL(Email.EMAIL,
         * Email.VERIFIED) yields an "email" descriptor given two Email descriptors.
         */
        public static Coreuserdetails EMAIL(final Email... subFields) {
            Coreuserdetails field = new Coreuserdetails("email");
            field.setSubFields(subFields);
            return field;
        }

        /**
         * The parameter is Authmodule..., so descriptors from any class in the Authmodule tree,
         * such as Ldapauthmodule.FILTER, may be passed as sub-fields.
         */
        public static Coreuserdetails AUTH_MODULE(final Authmodule... subFields) {
            Coreuserdetails field = new Coreuserdetails("authModule");
            field.setSubFields(subFields);
            return field;
        }

        public static Coreuserdetails PROVIDER(final Authprovider... subFields) {
            Coreuserdetails field = new Coreuserdetails("provider");
            field.setSubFields(subFields);
            return field;
        }

        /**
         * Nests a User selection, which can nest further in turn:
         * USER(User.GROUPS(UserGroup.NAME)) reaches three levels, and nothing here limits the
         * depth.
         */
        public static Coreuserdetails USER(final User... subFields) {
            Coreuserdetails field = new Coreuserdetails("user");
            field.setSubFields(subFields);
            return field;
        }

        public static Coreuserdetails JABBER(final Jabber... subFields) {
            Coreuserdetails field = new Coreuserdetails("jabber");
            field.setSubFields(subFields);
            return field;
        }

        /**
         * Plainpassword and Shapassword descriptors are accepted as well, because both extend
         * Password.
         */
        public static Coreuserdetails PASSWORD(final Password... subFields) {
            Coreuserdetails field = new Coreuserdetails("password");
            field.setSubFields(subFields);
            return field;
        }

        /**
         * The stored name is the string "originService"; only that string travels with the object,
         * not the method's upper-case name.
         */
        public static Coreuserdetails ORIGIN_SERVICE(final Service... subFields) {
            Coreuserdetails field = new Coreuserdetails("originService");
            field.setSubFields(subFields);
            return field;
        }

        /**
         * Yields Coreuserdetails objects, not Details ones, so the result can go straight into
         * Partial.coreuserdetails.
         */
        public static Coreuserdetails[] fromSet(final Set<String> set) {
            final Coreuserdetails[] fields = new Coreuserdetails[set.size()];
            int i = 0;
            for (String fieldName : set) {
                fields[i++] = new Coreuserdetails(fieldName);
            }
            return fields;
        }
    }

    /**
     * Root of the details descriptors. Coreuserdetails, Jbadetails, Jiradetails, Ldapdetails,
     * Openiddetails, Googledetails and Githubdetails extend it, each repeating ID, URL and the
     * four methods with its own type. User.DETAILS takes Details descriptors, so a mix of these
     * subclasses can sit under one "details" descriptor.
     */
    public static class Details extends BaseField {

        public static final Details ID = new Details("id");
        public static final Details URL = new Details("url");

        public Details(final String name) {
            super(name);
        }

        @Override
        public Details copy() {
            return new Details(getName());
        }

        /**
         * Each call returns a new object, so two EMAIL calls with different arguments never share
         * state. Reusing one returned descriptor in two selections, however, puts the same object
         * in both.
         */
        public static Details EMAIL(final Email... subFields) {
            Details field = new Details("email");
            field.setSubFields(subFields);
            return field;
        }

        public static Details AUTH_MODULE(final Authmodule... subFields) {
            Details field = new Details("authModule");
            field.setSubFields(subFields);
            return field;
        }

        public static Details PROVIDER(final Authprovider... subFields) {
            Details field = new Details("provider");
            field.setSubFields(subFields);
            return field;
        }

        public static Details USER(final User... subFields) {
            Details field = new Details("user");
            field.setSubFields(subFields);
            return field;
        }

        /**
         * The names are copied as given, with no validation, so a name that no constant declares
         * still produces a Details descriptor.
         */
        public static Details[] fromSet(final Set<String> set) {
            final Details[] fields = new Details[set.size()];
            int i = 0;
            for (String fieldName : set) {
                fields[i++] = new Details(fieldName);
            }
            return fields;
        }
    }

    /**
     * Extends Contact with an EMAIL constant. It is the parameter type of the EMAIL methods on the
     * details classes and on Profile.
     */
    public static class Email extends Contact {

        public static final Email VERIFIED = new Email("verified");
        public static final Email EMAIL = new Email("email");

        public Email(final String name) {
            super(name);
        }

        @Override
        public Email copy() {
            return new Email(getName());
        }

        /**
         * An Email[] from here can also be passed where Contact... is expected, for instance to
         * User.CONTACTS, because Java arrays are covariant.
         */
        public static Email[] fromSet(final Set<String> set) {
            final Email[] fields = new Email[set.size()];
            int i = 0;
            for (String fieldName : set) {
                fields[i++] = new Email(fieldName);
            }
            return fields;
        }
    }

    /**
     * Repeats every Coreuserdetails member with its own type and adds no constant of its own. Its
     * descriptors differ from Coreuserdetails ones only in class, and that class is what lets them
     * into a Partial<Emailuserdetails>.
     */
    public static class Emailuserdetails extends Coreuserdetails {

        public static final Emailuserdetails ID = new Emailuserdetails("id");
        public static final Emailuserdetails URL = new Emailuserdetails("url");

        public Emailuserdetails(final String name) {
            super(name);
        }

        @Override
        public Emailuserdetails copy() {
            return new Emailuserdetails(getName());
        }

        /**
         * Same shape as Coreuserdetails.EMAIL; only the class of the returned descriptor differs,
         * which decides which typed Partial it can join.
         */
        public static Emailuserdetails EMAIL(final Email... subFields) {
            Emailuserdetails field = new Emailuserdetails("email");
            field.setSubFields(subFields);
            return field;
        }

        public static Emailuserdetails AUTH_MODULE(final Authmodule... subFields) {
            Emailuserdetails field = new Emailuserdetails("authModule");
            field.setSubFields(subFields);
            return field;
        }

        public static Emailuserdetails PROVIDER(final Authprovider... subFields) {
            Emailuserdetails field = new Emailuserdetails("provider");
            field.setSubFields(subFields);
            return field;
        }

        public static Emailuserdetails USER(final User... subFields) {
            Emailuserdetails field = new Emailuserdetails("user");
            field.setSubFields(subFields);
            return field;
        }

        public static Emailuserdetails JABBER(final Jabber... subFields) {
            Emailuserdetails field = new Emailuserdetails("jabber");
            field.setSubFields(subFields);
            return field;
        }

        public static Emailuserdetails PASSWORD(final Password... subFields) {
            Emailuserdetails field = new Emailuserdetails("password");
            field.setSubFields(subFields);
            return field;
        }

        public static Emailuserdetails ORIGIN_SERVICE(final Service... subFields) {
            Emailuserdetails field = new Emailuserdetails("originService");
            field.setSubFields(subFields);
            return field;
        }

        /**
         * Produces Emailuserdetails objects, which also satisfy Coreuserdetails and Details
         * parameters through inheritance.
         */
        public static Emailuserdetails[] fromSet(final Set<String> set) {
            final Emailuserdetails[] fields = new Emailuserdetails[set.size()];
            int i = 0;
            for (String fieldName : set) {
                fields[i++] = new Emailuserdetails(fieldName);
            }
            return fields;
        }
    }

    /**
     * Extends Contact with a JABBER constant. It is the parameter type of the JABBER methods on
     * Coreuserdetails, its subclasses and Profile.
     */
    public static class Jabber extends Contact {

        public static final Jabber VERIFIED = new Jabber("verified");
        public static final Jabber JABBER = new Jabber("jabber");

        public Jabber(final String name) {
            super(name);
        }

        @Override
        public Jabber copy() {
            return new Jabber(getName());
        }

        /**
         * Set elements are used in iteration order, so for a HashSet the order of the returned
         * array is unspecified.
         */
        public static Jabber[] fromSet(final Set<String> set) {
            final Jabber[] fields = new Jabber[set.size()];
            int i = 0;
            for (String fieldName : set) {
                fields[i++] = new Jabber(fieldName);
            }
            return fields;
        }
    }

    /**
     * Adds LOGIN, FIRST_NAME, LAST_NAME and CHANGE_PASSWORD_URL to the Details set. Selecting
     * these names needs a Jbadetails-typed descriptor, or a Partial<Details> holding one.
     */
    public static class Jbadetails extends Details {

        public static final Jbadetails ID = new Jbadetails("id");
        public static final Jbadetails URL = new Jbadetails("url");
        public static final Jbadetails LOGIN = new Jbadetails("login");
        public static final Jbadetails FIRST_NAME = new Jbadetails("firstName");
        public static final Jbadetails LAST_NAME = new Jbadetails("lastName");
        public static final Jbadetails CHANGE_PASSWORD_URL = new Jbadetails("changePasswordUrl");

        public Jbadetails(final String name) {
            super(name);
        }

        @Override
        public Jbadetails copy() {
            return new Jbadetails(getName());
        }

        /**
         * The four methods here mirror Details exactly; only the return type changes to
         * Jbadetails.
         */
        public static Jbadetails EMAIL(final Email... subFields) {
            Jbadetails field = new Jbadetails("email");
            field.setSubFields(subFields);
            return field;
        }

        public static Jbadetails AUTH_MODULE(final Authmodule... subFields) {
            Jbadetails field = new Jbadetails("authModule");
            field.setSubFields(subFields);
            return field;
        }

        public static Jbadetails PROVIDER(final Authprovider... subFields) {
            Jbadetails field = new Jbadetails("provider");
            field.setSubFields(subFields);
            return field;
        }

        public static Jbadetails USER(final User... subFields) {
            Jbadetails field = new Jbadetails("user");
            field.setSubFields(subFields);
            return field;
        }

        /**
         * fromSet(Set.of("login")) gives a one-element Jbadetails array, equivalent in name to
         * Jbadetails.LOGIN but a separate object.
         */
        public static Jbadetails[] fromSet(final Set<String> set) {
            final Jbadetails[] fields = new Jbadetails[set.size()];
            int i = 0;
            for (String fieldName : set) {
                fields[i++] = new Jbadetails(fieldName);
            }
            return fields;
        }
    }

    /**
     * Unlike Jbadetails, it offers a single FULL_NAME rather than separate first and last names,
     * alongside LOGIN and CHANGE_PASSWORD_URL.
     */
    public static class Jiradetails extends Details {

        public static final Jiradetails ID = new Jiradetails("id");
        public static final Jiradetails URL = new Jiradetails("url");
        public static final Jiradetails LOGIN = new Jiradetails("login");
        public static final Jiradetails FULL_NAME = new Jiradetails("fullName");
        public static final Jiradetails CHANGE_PASSWORD_URL = new Jiradetails("changePasswordUrl");

        public Jiradetails(final String name) {
            super(name);
        }

        @Override
        public Jiradetails copy() {
            return new Jiradetails(getName());
        }

        public static Jiradetails EMAIL(final Email... subFields) {
            Jiradetails field = new Jiradetails("email");
            field.setSubFields(subFields);
            return field;
        }

        public static Jiradetails AUTH_MODULE(final Authmodule... subFields) {
            Jiradetails field = new Jiradetails("authModule");
            field.setSubFields(subFields);
            return field;
        }

        public static Jiradetails PROVIDER(final Authprovider... subFields) {
            Jiradetails field = new Jiradetails("provider");
            field.setSubFields(subFields);
            return field;
        }

        public static Jiradetails USER(final User... subFields) {
            Jiradetails field = new Jiradetails("user");
            field.setSubFields(subFields);
            return field;
        }

        /**
         * Builds Jiradetails instances. The Details parent type means the result can also be
         * handed to User.DETAILS.
         */
        public static Jiradetails[] fromSet(final Set<String> set) {
            final Jiradetails[] fields = new Jiradetails[set.size()];
            int i = 0;
            for (String fieldName : set) {
                fields[i++] = new Jiradetails(fieldName);
            }
            return fields;
        }
    }

    /**
     * Adds USERID, FULL_NAME and CHANGE_PASSWORD_URL to the shared Details members.
     */
    public static class Ldapdetails extends Details {

        public static final Ldapdetails ID = new Ldapdetails("id");
        public static final Ldapdetails URL = new Ldapdetails("url");
        /**
         * The stored name is exactly "userid", all lower case. fromSet does no case folding, so an
         * input of "userId" becomes a different name.
         */
        public static final Ldapdetails USERID = new Ldapdetails("userid");
        public static final Ldapdetails FULL_NAME = new Ldapdetails("fullName");
        public static final Ldapdetails CHANGE_PASSWORD_URL = new Ldapdetails("changePasswordUrl");

        public Ldapdetails(final String name) {
            super(name);
        }

        @Override
        public Ldapdetails copy() {
            return new Ldapdetails(getName());
        }

        public static Ldapdetails EMAIL(final Email... subFields) {
            Ldapdetails field = new Ldapdetails("email");
            field.setSubFields(subFields);
            return field;
        }

        public static Ldapdetails AUTH_MODULE(final Authmodule... subFields) {
            Ldapdetails field = new Ldapdetails("authModule");
            field.setSubFields(subFields);
            return field;
        }

        public static Ldapdetails PROVIDER(final Authprovider... subFields) {
            Ldapdetails field = new Ldapdetails("provider");
            field.setSubFields(subFields);
            return field;
        }

        public static Ldapdetails USER(final User... subFields) {
            Ldapdetails field = new Ldapdetails("user");
            field.setSubFields(subFields);
            return field;
        }

        /**
         * An empty input set gives an empty array; a set holding null gives a descriptor built
         * from a null name, since the loop does not filter elements.
         */
        public static Ldapdetails[] fromSet(final Set<String> set) {
            final Ldapdetails[] fields = new Ldapdetails[set.size()];
            int i = 0;
            for (String fieldName : set) {
                fields[i++] = new Ldapdetails(fieldName);
            }
            return fields;
        }
    }

    /**
     * Extends Coreuserdetails, not Details directly, adding LOGIN to the Coreuserdetails members.
     */
    public static class Loginuserdetails extends Coreuserdetails {

        public static final Loginuserdetails ID = new Loginuserdetails("id");
        public static final Loginuserdetails URL = new Loginuserdetails("url");
        public static final Loginuserdetails LOGIN = new Loginuserdetails("login");

        public Loginuserdetails(final String name) {
            super(name);
        }

        @Override
        public Loginuserdetails copy() {
            return new Loginuserdetails(getName());
        }

        public static Loginuserdetails EMAIL(final Email... subFields) {
            Loginuserdetails field = new Loginuserdetails("email");
            field.setSubFields(subFields);
            return field;
        }

        public static Loginuserdetails AUTH_MODULE(final Authmodule... subFields) {
            Loginuserdetails field = new Loginuserdetails("authModule");
            field.setSubFields(subFields);
            return field;
        }

        public static Loginuserdetails PROVIDER(final Authprovider... subFields) {
            Loginuserdetails field = new Loginuserdetails("provider");
            field.setSubFields(subFields);
            return field;
        }

        public static Loginuserdetails USER(final User... subFields) {
            Loginuserdetails field = new Loginuserdetails("user");
            field.setSubFields(subFields);
            return field;
        }

        public static Loginuserdetails JABBER(final Jabber... subFields) {
            Loginuserdetails field = new Loginuserdetails("jabber");
            field.setSubFields(subFields);
            return field;
        }

        public static Loginuserdetails PASSWORD(final Password... subFields) {
            Loginuserdetails field = new Loginuserdetails("password");
            field.setSubFields(subFields);
            return field;
        }

        public static Loginuserdetails ORIGIN_SERVICE(final Service... subFields) {
            Loginuserdetails field = new Loginuserdetails("originService");
            field.setSubFields(subFields);
            return field;
        }

        /**
         * Produces Loginuserdetails objects, which also satisfy Coreuserdetails and Details
         * parameters.
         */
        public static Loginuserdetails[] fromSet(final Set<String> set) {
            final Loginuserdetails[] fields = new Loginuserdetails[set.size()];
            int i = 0;
            for (String fieldName : set) {
                fields[i++] = new Loginuserdetails(fieldName);
            }
            return fields;
        }
    }

    /**
     * Adds IDENTIFIER, FULL_NAME and AVATAR to the shared Details members.
     */
    public static class Openiddetails extends Details {

        public static final Openiddetails ID = new Openiddetails("id");
        public static final Openiddetails URL = new Openiddetails("url");
        public static final Openiddetails IDENTIFIER = new Openiddetails("identifier");
        public static final Openiddetails FULL_NAME = new Openiddetails("fullName");
        /**
         * AVATAR here is a plain constant with no nested descriptors, whereas User.AVATAR is a
         * method that takes Avatar descriptors; the two share only the name "avatar".
         */
        public static final Openiddetails AVATAR = new Openiddetails("avatar");

        public Openiddetails(final String name) {
            super(name);
        }

        @Override
        public Openiddetails copy() {
            return new Openiddetails(getName());
        }

        public static Openiddetails EMAIL(final Email... subFields) {
            Openiddetails field = new Openiddetails("email");
            field.setSubFields(subFields);
            return field;
        }

        public static Openiddetails AUTH_MODULE(final Authmodule... subFields) {
            Openiddetails field = new Openiddetails("authModule");
            field.setSubFields(subFields);
            return field;
        }

        public static Openiddetails PROVIDER(final Authprovider... subFields) {
            Openiddetails field = new Openiddetails("provider");
            field.setSubFields(subFields);
            return field;
        }

        public static Openiddetails USER(final User... subFields) {
            Openiddetails field = new Openiddetails("user");
            field.setSubFields(subFields);
            return field;
        }

        /**
         * Builds Openiddetails instances one per set element, in iteration order.
         */
        public static Openiddetails[] fromSet(final Set<String> set) {
            final Openiddetails[] fields = new Openiddetails[set.size()];
            int i = 0;
            for (String fieldName : set) {
                fields[i++] = new Openiddetails(fieldName);
            }
            return fields;
        }
    }

    /**
     * Base password descriptor with one constant, OLD_VALUE. Plainpassword adds VALUE and
     * Shapassword adds HASHED_VALUE.
     */
    public static class Password extends BaseField {

        public static final Password OLD_VALUE = new Password("oldValue");

        public Password(final String name) {
            super(name);
        }

        @Override
        public Password copy() {
            return new Password(getName());
        }

        /**
         * Yields plain Password objects even for "value" or "hashedValue"; the subclass fromSet
         * methods give subclass-typed ones.
         */
        public static Password[] fromSet(final Set<String> set) {
            final Password[] fields = new Password[set.size()];
            int i = 0;
            for (String fieldName : set) {
                fields[i++] = new Password(fieldName);
            }
            return fields;
        }
    }

    /**
     * Eight constants plus SERVICE, the only member that nests descriptors of another type.
     */
    public static class Permission extends BaseField {

        public static final Permission ID = new Permission("id");
        public static final Permission KEY = new Permission("key");
        public static final Permission URL = new Permission("url");
        public static final Permission NAME = new Permission("name");
        public static final Permission DESCRIPTION = new Permission("description");
        public static final Permission GLOBAL = new Permission("global");
        public static final Permission ENTITY_TYPE = new Permission("entityType");
        public static final Permission OPERATION = new Permission("operation");

        public Permission(final String name) {
            super(name);
        }

        @Override
        public Permission copy() {
            return new Permission(getName());
        }

        /**
         * Nests Service selections, and Service.PERMISSIONS nests Permission in turn.
         * Permission.SERVICE(Service.PERMISSIONS(Permission.KEY)) is a valid cycle between the two
         * types, built by the caller one level at a time, so it always ends.
         */
        public static Permission SERVICE(final Service... subFields) {
            Permission field = new Permission("service");
            field.setSubFields(subFields);
            return field;
        }

        /**
         * Builds Permission instances from names, one per element, keeping the set's iteration
         * order.
         */
        public static Permission[] fromSet(final Set<String> set) {
            final Permission[] fields = new Permission[set.size()];
            int i = 0;
            for (String fieldName : set) {
                fields[i++] = new Permission(fieldName);
            }
            return fields;
        }
    }

    /**
     * Redeclares OLD_VALUE with its own type and adds VALUE.
     */
    public static class Plainpassword extends Password {

        public static final Plainpassword OLD_VALUE = new Plainpassword("oldValue");
        public static final Plainpassword VALUE = new Plainpassword("value");

        public Plainpassword(final String name) {
            super(name);
        }

        @Override
        public Plainpassword copy() {
            return new Plainpassword(getName());
        }

        /**
         * Yields Plainpassword objects, which also fit the Password parameters of the PASSWORD
         * methods.
         */
        public static Plainpassword[] fromSet(final Set<String> set) {
            final Plainpassword[] fields = new Plainpassword[set.size()];
            int i = 0;
            for (String fieldName : set) {
                fields[i++] = new Plainpassword(fieldName);
            }
            return fields;
        }
    }

    /**
     * Four name constants plus PERMISSIONS for nesting Permission descriptors.
     */
    public static class Role extends BaseField {

        public static final Role ID = new Role("id");
        public static final Role URL = new Role("url");
        public static final Role NAME = new Role("name");
        public static final Role DESCRIPTION = new Role("description");

        public Role(final String name) {
            super(name);
        }

        @Override
        public Role copy() {
            return new Role(getName());
        }

        /**
         * For example, Role.PERMISSIONS(Permission.KEY, Permission.GLOBAL) creates a "permissions"
         * descriptor given two Permission descriptors.
         */
        public static Role PERMISSIONS(final Permission... subFields) {
            Role field = new Role("permissions");
            field.setSubFields(subFields);
            return field;
        }

        /**
         * Builds Role instances; the returned array has exactly set.size() elements.
         */
        public static Role[] fromSet(final Set<String> set) {
            final Role[] fields = new Role[set.size()];
            int i = 0;
            for (String fieldName : set) {
                fields[i++] = new Role(fieldName);
            }
            return fields;
        }
    }

    /**
     * Thirteen name constants and six methods, each nesting a different descriptor type.
     */
    public static class Service extends BaseField {

        public static final Service ID = new Service("id");
        public static final Service URL = new Service("url");
        public static final Service NAME = new Service("name");
        public static final Service HOME_URL = new Service("homeUrl");
        public static final Service USER_URI_PATTERN = new Service("userUriPattern");
        public static final Service GROUP_URI_PATTERN = new Service("groupUriPattern");
        public static final Service REDIRECT_URIS = new Service("redirectUris");
        public static final Service APPLICATION_NAME = new Service("applicationName");
        public static final Service VENDOR = new Service("vendor");
        public static final Service VERSION = new Service("version");
        public static final Service ICON_URL = new Service("iconUrl");
        public static final Service VERIFIED = new Service("verified");
        /**
         * Like every constant here, SECRET holds only a field name; the descriptor stores no
         * value.
         */
        public static final Service SECRET = new Service("secret");

        public Service(final String name) {
            super(name);
        }

        @Override
        public Service copy() {
            return new Service(getName());
        }

        /**
         * Resource.SERVICE nests Service, so Service and Resource can reference each other to
         * whatever depth the caller builds.
         */
        public static Service RESOURCES(final Resource... subFields) {
            Service field = new Service("resources");
            field.setSubFields(subFields);
            return field;
        }

        /**
         * ROLES takes SpaceRole descriptors and DEFAULT_ROLES takes Role ones. Passing the wrong
         * type fails at compile time because each parameter is typed.
         */
        public static Service ROLES(final SpaceRole... subFields) {
            Service field = new Service("roles");
            field.setSubFields(subFields);
            return field;
        }

        public static Service PROJECT_ROLES(final ProjectRole... subFields) {
            Service field = new Service("projectRoles");
            field.setSubFields(subFields);
            return field;
        }

        public static Service PERMISSIONS(final Permission... subFields) {
            Service field = new Service("permissions");
            field.setSubFields(subFields);
            return field;
        }

        public static Service DEFAULT_ROLES(final Role... subFields) {
            Service field = new Service("defaultRoles");
            field.setSubFields(subFields);
            return field;
        }

        /**
         * Nests ServiceAPI descriptors, whose class offers constants only and no nesting methods.
         */
        public static Service APIS(final ServiceAPI... subFields) {
            Service field = new Service("apis");
            field.setSubFields(subFields);
            return field;
        }

        /**
         * Names are wrapped as given; the array order follows the set's iterator.
         */
        public static Service[] fromSet(final Set<String> set) {
            final Service[] fields = new Service[set.size()];
            int i = 0;
            for (String fieldName : set) {
                fields[i++] = new Service(fieldName);
            }
            return fields;
        }
    }

    /**
     * Redeclares OLD_VALUE with its own type and adds HASHED_VALUE.
     */
    public static class Shapassword extends Password {

        public static final Shapassword OLD_VALUE = new Shapassword("oldValue");
        public static final Shapassword HASHED_VALUE = new Shapassword("hashedValue");

        public Shapassword(final String name) {
            super(name);
        }

        @Override
        public Shapassword copy() {
            return new Shapassword(getName());
        }

        /**
         * Yields Shapassword objects, which also satisfy Password-typed parameters.
         */
        public static Shapassword[] fromSet(final Set<String> set) {
            final Shapassword[] fields = new Shapassword[set.size()];
            int i = 0;
            for (String fieldName : set) {
                fields[i++] = new Shapassword(fieldName);
            }
            return fields;
        }
    }

    /**
     * Space and Project declare the same seven names and the same RESOURCES method, yet they are
     * separate types, so a Space descriptor cannot enter a Partial<Project>.
     */
    public static class Space extends BaseField {

        public static final Space ID = new Space("id");
        public static final Space URL = new Space("url");
        public static final Space KEY = new Space("key");
        public static final Space NAME = new Space("name");
        public static final Space ARCHIVED = new Space("archived");
        public static final Space DESCRIPTION = new Space("description");
        public static final Space ICON_URL = new Space("iconUrl");

        public Space(final String name) {
            super(name);
        }

        @Override
        public Space copy() {
            return new Space(getName());
        }

        /**
         * Creates a new "resources" descriptor and passes the Resource descriptors to
         * setSubFields.
         */
        public static Space RESOURCES(final Resource... subFields) {
            Space field = new Space("resources");
            field.setSubFields(subFields);
            return field;
        }

        /**
         * Builds Space instances from names, one per element.
         */
        public static Space[] fromSet(final Set<String> set) {
            final Space[] fields = new Space[set.size()];
            int i = 0;
            for (String fieldName : set) {
                fields[i++] = new Space(fieldName);
            }
            return fields;
        }
    }

    /**
     * Same members as Space but a distinct class, so a Project descriptor fits ProjectRole.PROJECT
     * and UserGroup.PROJECT but not the SPACE methods.
     */
    public static class Project extends BaseField {

        public static final Project ID = new Project("id");
        public static final Project URL = new Project("url");
        public static final Project KEY = new Project("key");
        public static final Project NAME = new Project("name");
        public static final Project ARCHIVED = new Project("archived");
        public static final Project DESCRIPTION = new Project("description");
        public static final Project ICON_URL = new Project("iconUrl");

        public Project(final String name) {
            super(name);
        }

        @Override
        public Project copy() {
            return new Project(getName());
        }

        /**
         * Mirrors Space.RESOURCES with a Project return type.
         */
        public static Project RESOURCES(final Resource... subFields) {
            Project field = new Project("resources");
            field.setSubFields(subFields);
            return field;
        }

        /**
         * Builds Project instances from names, one per element.
         */
        public static Project[] fromSet(final Set<String> set) {
            final Project[] fields = new Project[set.size()];
            int i = 0;
            for (String fieldName : set) {
                fields[i++] = new Project(fieldName);
            }
            return fields;
        }
    }

    /**
     * Six name constants plus SERVICE, which closes the loop with Service.RESOURCES.
     */
    public static class Resource extends BaseField {

        public static final Resource ID = new Resource("id");
        public static final Resource URL = new Resource("url");
        public static final Resource KEY = new Resource("key");
        public static final Resource NAME = new Resource("name");
        public static final Resource HOME_URL = new Resource("homeUrl");
        public static final Resource TYPE = new Resource("type");

        public Resource(final String name) {
            super(name);
        }

        @Override
        public Resource copy() {
            return new Resource(getName());
        }

        /**
         * Resource.SERVICE(Service.NAME) selects the service name beneath a resource, a one-level
         * nesting.
         */
        public static Resource SERVICE(final Service... subFields) {
            Resource field = new Resource("service");
            field.setSubFields(subFields);
            return field;
        }

        /**
         * Builds Resource instances, preserving the set's iteration order.
         */
        public static Resource[] fromSet(final Set<String> set) {
            final Resource[] fields = new Resource[set.size()];
            int i = 0;
            for (String fieldName : set) {
                fields[i++] = new Resource(fieldName);
            }
            return fields;
        }
    }

    /**
     * Holds only ID as a constant. Its other two members, ROLE and SPACE, pair a Role with a
     * Space.
     */
    public static class SpaceRole extends BaseField {

        public static final SpaceRole ID = new SpaceRole("id");

        public SpaceRole(final String name) {
            super(name);
        }

        @Override
        public SpaceRole copy() {
            return new SpaceRole(getName());
        }

        /**
         * Takes Role descriptors; ROLE() with no arguments still creates the "role" descriptor and
         * passes an empty array to setSubFields.
         */
        public static SpaceRole ROLE(final Role... subFields) {
            SpaceRole field = new SpaceRole("role");
            field.setSubFields(subFields);
            return field;
        }

        /**
         * Takes Space descriptors, so SPACE(Space.KEY) selects the key of the space.
         */
        public static SpaceRole SPACE(final Space... subFields) {
            SpaceRole field = new SpaceRole("space");
            field.setSubFields(subFields);
            return field;
        }

        /**
         * Builds SpaceRole instances from names.
         */
        public static SpaceRole[] fromSet(final Set<String> set) {
            final SpaceRole[] fields = new SpaceRole[set.size()];
            int i = 0;
            for (String fieldName : set) {
                fields[i++] = new SpaceRole(fieldName);
            }
            return fields;
        }
    }

    /**
     * Parallel to SpaceRole, pairing a Role with a Project instead of a Space.
     */
    public static class ProjectRole extends BaseField {

        public static final ProjectRole ID = new ProjectRole("id");

        public ProjectRole(final String name) {
            super(name);
        }

        @Override
        public ProjectRole copy() {
            return new ProjectRole(getName());
        }

        public static ProjectRole ROLE(final Role... subFields) {
            ProjectRole field = new ProjectRole("role");
            field.setSubFields(subFields);
            return field;
        }

        /**
         * Takes Project descriptors; the stored name is "project".
         */
        public static ProjectRole PROJECT(final Project... subFields) {
            ProjectRole field = new ProjectRole("project");
            field.setSubFields(subFields);
            return field;
        }

        /**
         * Builds ProjectRole instances from names.
         */
        public static ProjectRole[] fromSet(final Set<String> set) {
            final ProjectRole[] fields = new ProjectRole[set.size()];
            int i = 0;
            for (String fieldName : set) {
                fields[i++] = new ProjectRole(fieldName);
            }
            return fields;
        }
    }

    /**
     * Six name constants and eight methods, the widest nesting fan-out of the user-side
     * descriptors.
     */
    public static class User extends BaseField {

        public static final User ID = new User("id");
        public static final User LOGIN = new User("login");
        public static final User URL = new User("url");
        public static final User NAME = new User("name");
        public static final User BANNED = new User("banned");
        public static final User ALIAS_IDS = new User("aliasIds");

        public User(final String name) {
            super(name);
        }

        @Override
        public User copy() {
            return new User(getName());
        }

        /**
         * Takes Avatar descriptors and, by covariance, any Avatar subclass such as Gravatar.EMAIL.
         */
        public static User AVATAR(final Avatar... subFields) {
            User field = new User("avatar");
            field.setSubFields(subFields);
            return field;
        }

        /**
         * Profile declares no constants, so PROFILE is normally given descriptors built by
         * Profile's own methods, for example PROFILE(Profile.EMAIL(Email.EMAIL)).
         */
        public static User PROFILE(final Profile... subFields) {
            User field = new User("profile");
            field.setSubFields(subFields);
            return field;
        }

        /**
         * Takes Contact descriptors, so Email and Jabber ones can be mixed in one call.
         */
        public static User CONTACTS(final Contact... subFields) {
            User field = new User("contacts");
            field.setSubFields(subFields);
            return field;
        }

        public static User ROLES(final SpaceRole... subFields) {
            User field = new User("roles");
            field.setSubFields(subFields);
            return field;
        }

        public static User PROJECT_ROLES(final ProjectRole... subFields) {
            User field = new User("projectRoles");
            field.setSubFields(subFields);
            return field;
        }

        /**
         * UserGroup.USERS nests User in turn, so the two types can nest each other to any depth
         * the caller builds.
         */
        public static User GROUPS(final UserGroup... subFields) {
            User field = new User("groups");
            field.setSubFields(subFields);
            return field;
        }

        /**
         * Accepts any Details subclass, so one call can select Jbadetails.LOGIN and
         * Ldapdetails.USERID together.
         */
        public static User DETAILS(final Details... subFields) {
            User field = new User("details");
            field.setSubFields(subFields);
            return field;
        }

        /**
         * The stored name is "VCSUserNames"; the method name only splits the capitals with
         * underscores, and the string is what the descriptor carries.
         */
        public static User V_C_S_USER_NAMES(final VcsUserName... subFields) {
            User field = new User("VCSUserNames");
            field.setSubFields(subFields);
            return field;
        }

        /**
         * Builds User instances one per element; an empty set gives an empty array.
         */
        public static User[] fromSet(final Set<String> set) {
            final User[] fields = new User[set.size()];
            int i = 0;
            for (String fieldName : set) {
                fields[i++] = new User(fieldName);
            }
            return fields;
        }
    }

    /**
     * Eight name constants and seven methods. PARENT and SUBGROUPS take UserGroup itself, so group
     * selections can recurse.
     */
    public static class UserGroup extends BaseField {

        public static final UserGroup ID = new UserGroup("id");
        public static final UserGroup URL = new UserGroup("url");
        public static final UserGroup NAME = new UserGroup("name");
        public static final UserGroup DESCRIPTION = new UserGroup("description");
        public static final UserGroup ICON_URL = new UserGroup("iconUrl");
        public static final UserGroup AUTO_JOIN = new UserGroup("autoJoin");
        public static final UserGroup IMPLICIT = new UserGroup("implicit");
        public static final UserGroup QUERIED_SINGLETON = new UserGroup("queriedSingleton");

        public UserGroup(final String name) {
            super(name);
        }

        @Override
        public UserGroup copy() {
            return new UserGroup(getName());
        }

        public static UserGroup ROLES(final SpaceRole... subFields) {
            UserGroup field = new UserGroup("roles");
            field.setSubFields(subFields);
            return field;
        }

        public static UserGroup PROJECT_ROLES(final ProjectRole... subFields) {
            UserGroup field = new UserGroup("projectRoles");
            field.setSubFields(subFields);
            return field;
        }

        /**
         * Takes User descriptors; together with User.GROUPS this lets a selection alternate
         * between the two types.
         */
        public static UserGroup USERS(final User... subFields) {
            UserGroup field = new UserGroup("users");
            field.setSubFields(subFields);
            return field;
        }

        /**
         * UserGroup.PARENT(UserGroup.PARENT(UserGroup.NAME)) nests two levels, one per call; depth
         * depends only on how the caller nests the calls.
         */
        public static UserGroup PARENT(final UserGroup... subFields) {
            UserGroup field = new UserGroup("parent");
            field.setSubFields(subFields);
            return field;
        }

        public static UserGroup SUBGROUPS(final UserGroup... subFields) {
            UserGroup field = new UserGroup("subgroups");
            field.setSubFields(subFields);
            return field;
        }

        public static UserGroup SPACE(final Space... subFields) {
            UserGroup field = new UserGroup("space");
            field.setSubFields(subFields);
            return field;
        }

        public static UserGroup PROJECT(final Project... subFields) {
            UserGroup field = new UserGroup("project");
            field.setSubFields(subFields);
            return field;
        }

        /**
         * Builds UserGroup instances from names, in set order.
         */
        public static UserGroup[] fromSet(final Set<String> set) {
            final UserGroup[] fields = new UserGroup[set.size()];
            int i = 0;
            for (String fieldName : set) {
                fields[i++] = new UserGroup(fieldName);
            }
            return fields;
        }
    }

    /**
     * Offers four constants and no nesting methods, so ServiceAPI descriptors are always leaves.
     */
    public static class ServiceAPI extends BaseField {

        public static final ServiceAPI ID = new ServiceAPI("id");
        public static final ServiceAPI NAME = new ServiceAPI("name");
        public static final ServiceAPI TYPE = new ServiceAPI("type");
        public static final ServiceAPI DESCRIPTION = new ServiceAPI("description");

        public ServiceAPI(final String name) {
            super(name);
        }

        @Override
        public ServiceAPI copy() {
            return new ServiceAPI(getName());
        }

        /**
         * Builds ServiceAPI instances from names.
         */
        public static ServiceAPI[] fromSet(final Set<String> set) {
            final ServiceAPI[] fields = new ServiceAPI[set.size()];
            int i = 0;
            for (String fieldName : set) {
                fields[i++] = new ServiceAPI(fieldName);
            }
            return fields;
        }
    }

    /**
     * The names use snake_case, unlike the camelCase elsewhere; the constructor stores them
     * unchanged.
     */
    public static class AccessToken extends BaseField {

        public static final AccessToken ID_TOKEN = new AccessToken("id_token");
        public static final AccessToken ACCESS_TOKEN = new AccessToken("access_token");
        public static final AccessToken TOKEN_TYPE = new AccessToken("token_type");
        public static final AccessToken EXPIRES_IN = new AccessToken("expires_in");
        public static final AccessToken REFRESH_TOKEN = new AccessToken("refresh_token");
        public static final AccessToken SCOPE = new AccessToken("scope");

        public AccessToken(final String name) {
            super(name);
        }

        @Override
        public AccessToken copy() {
            return new AccessToken(getName());
        }

        /**
         * fromSet does not translate between naming styles, so "accessToken" and "access_token"
         * produce different descriptors.
         */
        public static AccessToken[] fromSet(final Set<String> set) {
            final AccessToken[] fields = new AccessToken[set.size()];
            int i = 0;
            for (String fieldName : set) {
                fields[i++] = new AccessToken(fieldName);
            }
            return fields;
        }
    }

    /**
     * Nested Error descriptor with six snake_case names. Within Partial it shadows java.lang.Error
     * wherever the simple name Error appears.
     */
    public static class Error extends BaseField {

        public static final Error ERROR = new Error("error");
        public static final Error ERROR_CODE = new Error("error_code");
        public static final Error ERROR_DESCRIPTION = new Error("error_description");
        public static final Error ERROR_DEVELOPER_MESSAGE = new Error("error_developer_message");
        public static final Error ERROR_URI = new Error("error_uri");
        public static final Error ERROR_FIELD = new Error("error_field");

        public Error(final String name) {
            super(name);
        }

        @Override
        public Error copy() {
            return new Error(getName());
        }

        /**
         * The returned array is a Partial.Error[], not an array of platform errors.
         */
        public static Error[] fromSet(final Set<String> set) {
            final Error[] fields = new Error[set.size()];
            int i = 0;
            for (String fieldName : set) {
                fields[i++] = new Error(fieldName);
            }
            return fields;
        }
    }

    /**
     * Two name constants plus two methods that nest style-range and suggestion descriptors.
     */
    public static class QueryAssist extends BaseField {

        public static final QueryAssist QUERY = new QueryAssist("query");
        public static final QueryAssist CARET = new QueryAssist("caret");

        public QueryAssist(final String name) {
            super(name);
        }

        @Override
        public QueryAssist copy() {
            return new QueryAssist(getName());
        }

        /**
         * Creates a "styleRanges" descriptor with the given QueryStyleRange descriptors.
         */
        public static QueryAssist STYLE_RANGES(final QueryStyleRange... subFields) {
            QueryAssist field = new QueryAssist("styleRanges");
            field.setSubFields(subFields);
            return field;
        }

        public static QueryAssist SUGGESTIONS(final QuerySuggestItem... subFields) {
            QueryAssist field = new QueryAssist("suggestions");
            field.setSubFields(subFields);
            return field;
        }

        /**
         * Builds QueryAssist instances from names.
         */
        public static QueryAssist[] fromSet(final Set<String> set) {
            final QueryAssist[] fields = new QueryAssist[set.size()];
            int i = 0;
            for (String fieldName : set) {
                fields[i++] = new QueryAssist(fieldName);
            }
            return fields;
        }
    }

    /**
     * Four constants and no nesting methods.
     */
    public static class QueryStyleRange extends BaseField {

        public static final QueryStyleRange START = new QueryStyleRange("start");
        public static final QueryStyleRange LENGTH = new QueryStyleRange("length");
        public static final QueryStyleRange STYLE = new QueryStyleRange("style");
        public static final QueryStyleRange TITLE = new QueryStyleRange("title");

        public QueryStyleRange(final String name) {
            super(name);
        }

        @Override
        public QueryStyleRange copy() {
            return new QueryStyleRange(getName());
        }

        /**
         * Builds QueryStyleRange instances from names.
         */
        public static QueryStyleRange[] fromSet(final Set<String> set) {
            final QueryStyleRange[] fields = new QueryStyleRange[set.size()];
            int i = 0;
            for (String fieldName : set) {
                fields[i++] = new QueryStyleRange(fieldName);
            }
            return fields;
        }
    }

    /**
     * Eleven constants and no nesting methods, so these descriptors are always leaves.
     */
    public static class QuerySuggestItem extends BaseField {

        public static final QuerySuggestItem PREFIX = new QuerySuggestItem("prefix");
        public static final QuerySuggestItem OPTION = new QuerySuggestItem("option");
        public static final QuerySuggestItem SUFFIX = new QuerySuggestItem("suffix");
        public static final QuerySuggestItem DESCRIPTION = new QuerySuggestItem("description");
        public static final QuerySuggestItem MATCHING_START = new QuerySuggestItem("matchingStart");
        public static final QuerySuggestItem MATCHING_END = new QuerySuggestItem("matchingEnd");
        public static final QuerySuggestItem CARET = new QuerySuggestItem("caret");
        public static final QuerySuggestItem COMPLETION_START = new QuerySuggestItem("completionStart");
        public static final QuerySuggestItem COMPLETION_END = new QuerySuggestItem("completionEnd");
        public static final QuerySuggestItem GROUP = new QuerySuggestItem("group");
        public static final QuerySuggestItem ICON = new QuerySuggestItem("icon");

        public QuerySuggestItem(final String name) {
            super(name);
        }

        @Override
        public QuerySuggestItem copy() {
            return new QuerySuggestItem(getName());
        }

        /**
         * Builds QuerySuggestItem instances, preserving the set's iteration order.
         */
        public static QuerySuggestItem[] fromSet(final Set<String> set) {
            final QuerySuggestItem[] fields = new QuerySuggestItem[set.size()];
            int i = 0;
            for (String fieldName : set) {
                fields[i++] = new QuerySuggestItem(fieldName);
            }
            return fields;
        }
    }

    /**
     * Extends Change, redeclaring FIELD_NAME and FIELD_TYPE and adding CHILD_CHANGES.
     */
    public static class AggregationChange extends Change {

        public static final AggregationChange FIELD_NAME = new AggregationChange("fieldName");
        public static final AggregationChange FIELD_TYPE = new AggregationChange("fieldType");

        public AggregationChange(final String name) {
            super(name);
        }

        @Override
        public AggregationChange copy() {
            return new AggregationChange(getName());
        }

        /**
         * Takes Change descriptors, so an aggregation can nest LinkChange, PrimitiveChange or
         * further AggregationChange descriptors, for example
         * CHILD_CHANGES(PrimitiveChange.OLD_VALUE, PrimitiveChange.NEW_VALUE).
         */
        public static AggregationChange CHILD_CHANGES(final Change... subFields) {
            AggregationChange field = new AggregationChange("childChanges");
            field.setSubFields(subFields);
            return field;
        }

        /**
         * Yields AggregationChange objects, which also satisfy the Change parameters of
         * Event.CHANGES.
         */
        public static AggregationChange[] fromSet(final Set<String> set) {
            final AggregationChange[] fields = new AggregationChange[set.size()];
            int i = 0;
            for (String fieldName : set) {
                fields[i++] = new AggregationChange(fieldName);
            }
            return fields;
        }
    }

    /**
     * Base change descriptor with two names. AggregationChange, LinkChange and PrimitiveChange
     * extend it.
     */
    public static class Change extends BaseField {

        public static final Change FIELD_NAME = new Change("fieldName");
        public static final Change FIELD_TYPE = new Change("fieldType");

        public Change(final String name) {
            super(name);
        }

        @Override
        public Change copy() {
            return new Change(getName());
        }

        /**
         * Yields plain Change objects even for a name such as "oldValue" that only PrimitiveChange
         * declares.
         */
        public static Change[] fromSet(final Set<String> set) {
            final Change[] fields = new Change[set.size()];
            int i = 0;
            for (String fieldName : set) {
                fields[i++] = new Change(fieldName);
            }
            return fields;
        }
    }

    /**
     * Ten name constants plus CHANGES for nesting change descriptors.
     */
    public static class Event extends BaseField {

        public static final Event ID = new Event("id");
        public static final Event URL = new Event("url");
        public static final Event TARGET_ID = new Event("targetId");
        public static final Event TARGET_TYPE = new Event("targetType");
        public static final Event TARGET_PRESENTATION = new Event("targetPresentation");
        public static final Event AUTHOR = new Event("author");
        public static final Event AUTHOR_PRESENTATION = new Event("authorPresentation");
        public static final Event AUTHOR_TYPE = new Event("authorType");
        public static final Event TYPE = new Event("type");
        public static final Event TIMESTAMP = new Event("timestamp");

        public Event(final String name) {
            super(name);
        }

        @Override
        public Event copy() {
            return new Event(getName());
        }

        /**
         * Takes Change descriptors of any subclass, e.g. CHANGES(LinkChange.ADDED_ITEMS,
         * LinkChange.REMOVED_ITEMS).
         */
        public static Event CHANGES(final Change... subFields) {
            Event field = new Event("changes");
            field.setSubFields(subFields);
            return field;
        }

        /**
         * Builds Event instances from names.
         */
        public static Event[] fromSet(final Set<String> set) {
            final Event[] fields = new Event[set.size()];
            int i = 0;
            for (String fieldName : set) {
                fields[i++] = new Event(fieldName);
            }
            return fields;
        }
    }

    /**
     * Adds REMOVED_ITEMS and ADDED_ITEMS to the two Change names.
     */
    public static class LinkChange extends Change {

        public static final LinkChange FIELD_NAME = new LinkChange("fieldName");
        public static final LinkChange FIELD_TYPE = new LinkChange("fieldType");
        public static final LinkChange REMOVED_ITEMS = new LinkChange("removedItems");
        public static final LinkChange ADDED_ITEMS = new LinkChange("addedItems");

        public LinkChange(final String name) {
            super(name);
        }

        @Override
        public LinkChange copy() {
            return new LinkChange(getName());
        }

        /**
         * Builds LinkChange instances from names.
         */
        public static LinkChange[] fromSet(final Set<String> set) {
            final LinkChange[] fields = new LinkChange[set.size()];
            int i = 0;
            for (String fieldName : set) {
                fields[i++] = new LinkChange(fieldName);
            }
            return fields;
        }
    }

    /**
     * Adds OLD_VALUE and NEW_VALUE to the two Change names.
     */
    public static class PrimitiveChange extends Change {

        public static final PrimitiveChange FIELD_NAME = new PrimitiveChange("fieldName");
        public static final PrimitiveChange FIELD_TYPE = new PrimitiveChange("fieldType");
        public static final PrimitiveChange OLD_VALUE = new PrimitiveChange("oldValue");
        public static final PrimitiveChange NEW_VALUE = new PrimitiveChange("newValue");

        public PrimitiveChange(final String name) {
            super(name);
        }

        @Override
        public PrimitiveChange copy() {
            return new PrimitiveChange(getName());
        }

        /**
         * Builds PrimitiveChange instances from names.
         */
        public static PrimitiveChange[] fromSet(final Set<String> set) {
            final PrimitiveChange[] fields = new PrimitiveChange[set.size()];
            int i = 0;
            for (String fieldName : set) {
                fields[i++] = new PrimitiveChange(fieldName);
            }
            return fields;
        }
    }

    /**
     * Three name constants and two methods that nest children and source descriptors.
     */
    public static class AccessViewData extends BaseField {

        public static final AccessViewData ID = new AccessViewData("id");
        public static final AccessViewData TEXT = new AccessViewData("text");
        public static final AccessViewData DETAILS = new AccessViewData("details");

        public AccessViewData(final String name) {
            super(name);
        }

        @Override
        public AccessViewData copy() {
            return new AccessViewData(getName());
        }

        /**
         * Takes AccessViewDataChildren descriptors, which can nest a source through FIRST_SOURCE.
         */
        public static AccessViewData CHILDREN(final AccessViewDataChildren... subFields) {
            AccessViewData field = new AccessViewData("children");
            field.setSubFields(subFields);
            return field;
        }

        /**
         * AccessViewDataSource has no constants of its own, so its descriptors come from its three
         * subclasses or from its public constructor.
         */
        public static AccessViewData SOURCE(final AccessViewDataSource... subFields) {
            AccessViewData field = new AccessViewData("source");
            field.setSubFields(subFields);
            return field;
        }

        /**
         * Builds AccessViewData instances from names.
         */
        public static AccessViewData[] fromSet(final Set<String> set) {
            final AccessViewData[] fields = new AccessViewData[set.size()];
            int i = 0;
            for (String fieldName : set) {
                fields[i++] = new AccessViewData(fieldName);
            }
            return fields;
        }
    }

    /**
     * Four constants and no nesting methods.
     */
    public static class AccessViewMode extends BaseField {

        public static final AccessViewMode ID = new AccessViewMode("id");
        public static final AccessViewMode TYPE = new AccessViewMode("type");
        public static final AccessViewMode PRIMARY = new AccessViewMode("primary");
        public static final AccessViewMode SECONDARY = new AccessViewMode("secondary");

        public AccessViewMode(final String name) {
            super(name);
        }

        @Override
        public AccessViewMode copy() {
            return new AccessViewMode(getName());
        }

        /**
         * Builds AccessViewMode instances from names.
         */
        public static AccessViewMode[] fromSet(final Set<String> set) {
            final AccessViewMode[] fields = new AccessViewMode[set.size()];
            int i = 0;
            for (String fieldName : set) {
                fields[i++] = new AccessViewMode(fieldName);
            }
            return fields;
        }
    }

    /**
     * Root of the module tree. Coreauthmodule, Guestauthmodule and Externalauthmodule extend it;
     * Openidauthmodule, Externalpasswordauthmodule and Externaloauth2module extend
     * Externalauthmodule; and Jbaauthmodule, Jiraauthmodule, Ldapauthmodule, Googleauthmodule and
     * Githubauthmodule extend those. Each level redeclares the six shared names with its own type.
     */
    public static class Authmodule extends BaseField {

        public static final Authmodule ID = new Authmodule("id");
        public static final Authmodule URL = new Authmodule("url");
        public static final Authmodule NAME = new Authmodule("name");
        public static final Authmodule ORDINAL = new Authmodule("ordinal");
        public static final Authmodule ACCOUNTS_SIZE = new Authmodule("accountsSize");
        public static final Authmodule DISABLED = new Authmodule("disabled");

        public Authmodule(final String name) {
            super(name);
        }

        @Override
        public Authmodule copy() {
            return new Authmodule(getName());
        }

        /**
         * Creates an "autoJoinGroups" descriptor with the given UserGroup descriptors; each
         * subclass has a same-named method returning its own type.
         */
        public static Authmodule AUTO_JOIN_GROUPS(final UserGroup... subFields) {
            Authmodule field = new Authmodule("autoJoinGroups");
            field.setSubFields(subFields);
            return field;
        }

        /**
         * Builds Authmodule instances from names, without regard to which subclass declares them.
         */
        public static Authmodule[] fromSet(final Set<String> set) {
            final Authmodule[] fields = new Authmodule[set.size()];
            int i = 0;
            for (String fieldName : set) {
                fields[i++] = new Authmodule(fieldName);
            }
            return fields;
        }
    }

    /**
     * Adds registration and captcha names to the six shared Authmodule names.
     */
    public static class Coreauthmodule extends Authmodule {

        public static final Coreauthmodule ID = new Coreauthmodule("id");
        public static final Coreauthmodule URL = new Coreauthmodule("url");
        public static final Coreauthmodule NAME = new Coreauthmodule("name");
        public static final Coreauthmodule ORDINAL = new Coreauthmodule("ordinal");
        public static final Coreauthmodule ACCOUNTS_SIZE = new Coreauthmodule("accountsSize");
        public static final Coreauthmodule DISABLED = new Coreauthmodule("disabled");
        public static final Coreauthmodule REGISTRATION_ENABLED = new Coreauthmodule("registrationEnabled");
        public static final Coreauthmodule CAPTCHA_ENABLED = new Coreauthmodule("captchaEnabled");
        public static final Coreauthmodule CAPTCHA_PUBLIC_KEY = new Coreauthmodule("captchaPublicKey");
        /**
         * Holds only the field name "captchaPrivateKey"; no key material is stored in the
         * descriptor.
         */
        public static final Coreauthmodule CAPTCHA_PRIVATE_KEY = new Coreauthmodule("captchaPrivateKey");

        public Coreauthmodule(final String name) {
            super(name);
        }

        @Override
        public Coreauthmodule copy() {
            return new Coreauthmodule(getName());
        }

        public static Coreauthmodule AUTO_JOIN_GROUPS(final UserGroup... subFields) {
            Coreauthmodule field = new Coreauthmodule("autoJoinGroups");
            field.setSubFields(subFields);
            return field;
        }

        /**
         * Builds Coreauthmodule instances from names.
         */
        public static Coreauthmodule[] fromSet(final Set<String> set) {
            final Coreauthmodule[] fields = new Coreauthmodule[set.size()];
            int i = 0;
            for (String fieldName : set) {
                fields[i++] = new Coreauthmodule(fieldName);
            }
            return fields;
        }
    }

    /**
     * Declares the same six names as Authmodule, typed as Guestauthmodule, and no extra ones.
     */
    public static class Guestauthmodule extends Authmodule {

        public static final Guestauthmodule ID = new Guestauthmodule("id");
        public static final Guestauthmodule URL = new Guestauthmodule("url");
        public static final Guestauthmodule NAME = new Guestauthmodule("name");
        public static final Guestauthmodule ORDINAL = new Guestauthmodule("ordinal");
        public static final Guestauthmodule ACCOUNTS_SIZE = new Guestauthmodule("accountsSize");
        public static final Guestauthmodule DISABLED = new Guestauthmodule("disabled");

        public Guestauthmodule(final String name) {
            super(name);
        }

        @Override
        public Guestauthmodule copy() {
            return new Guestauthmodule(getName());
        }

        public static Guestauthmodule AUTO_JOIN_GROUPS(final UserGroup... subFields) {
            Guestauthmodule field = new Guestauthmodule("autoJoinGroups");
            field.setSubFields(subFields);
            return field;
        }

        /**
         * Builds Guestauthmodule instances from names.
         */
        public static Guestauthmodule[] fromSet(final Set<String> set) {
            final Guestauthmodule[] fields = new Guestauthmodule[set.size()];
            int i = 0;
            for (String fieldName : set) {
                fields[i++] = new Guestauthmodule(fieldName);
            }
            return fields;
        }
    }

    /**
     * Declared above its superclass Externalauthmodule; the textual order of nested classes does
     * not matter in Java. Initialising Openidauthmodule first initialises Externalauthmodule and
     * Authmodule, so their constants exist before these.
     */
    public static class Openidauthmodule extends Externalauthmodule {

        public static final Openidauthmodule ID = new Openidauthmodule("id");
        public static final Openidauthmodule URL = new Openidauthmodule("url");
        public static final Openidauthmodule NAME = new Openidauthmodule("name");
        public static final Openidauthmodule ORDINAL = new Openidauthmodule("ordinal");
        public static final Openidauthmodule ACCOUNTS_SIZE = new Openidauthmodule("accountsSize");
        public static final Openidauthmodule DISABLED = new Openidauthmodule("disabled");
        public static final Openidauthmodule SERVER_URL = new Openidauthmodule("serverUrl");
        public static final Openidauthmodule CONNECTION_TIMEOUT = new Openidauthmodule("connectionTimeout");
        public static final Openidauthmodule READ_TIMEOUT = new Openidauthmodule("readTimeout");
        public static final Openidauthmodule ALLOWED_CREATE_NEW_USERS = new Openidauthmodule("allowedCreateNewUsers");
        public static final Openidauthmodule EMAIL_SCHEMA = new Openidauthmodule("emailSchema");
        public static final Openidauthmodule FIRST_NAME_SCHEMA = new Openidauthmodule("firstNameSchema");
        public static final Openidauthmodule LAST_NAME_SCHEMA = new Openidauthmodule("lastNameSchema");
        public static final Openidauthmodule FULL_NAME_SCHEMA = new Openidauthmodule("fullNameSchema");
        public static final Openidauthmodule AVATAR_SCHEMA = new Openidauthmodule("avatarSchema");
        public static final Openidauthmodule URL_PATTERN = new Openidauthmodule("urlPattern");
        public static final Openidauthmodule ICON_URL = new Openidauthmodule("iconUrl");

        public Openidauthmodule(final String name) {
            super(name);
        }

        @Override
        public Openidauthmodule copy() {
            return new Openidauthmodule(getName());
        }

        public static Openidauthmodule AUTO_JOIN_GROUPS(final UserGroup... subFields) {
            Openidauthmodule field = new Openidauthmodule("autoJoinGroups");
            field.setSubFields(subFields);
            return field;
        }

        /**
         * Creates a "keyStore" descriptor with the given KeyStore descriptors, which can nest data
         * and certificate descriptors in turn.
         */
        public static Openidauthmodule KEY_STORE(final KeyStore... subFields) {
            Openidauthmodule field = new Openidauthmodule("keyStore");
            field.setSubFields(subFields);
            return field;
        }

        /**
         * Builds Openidauthmodule instances from names.
         */
        public static Openidauthmodule[] fromSet(final Set<String> set) {
            final Openidauthmodule[] fields = new Openidauthmodule[set.size()];
            int i = 0;
            for (String fieldName : set) {
                fields[i++] = new Openidauthmodule(fieldName);
            }
            return fields;
        }
    }

    /**
     * Two name constants plus FIRST_SOURCE.
     */
    public static class AccessViewDataChildren extends BaseField {

        public static final AccessViewDataChildren TOTAL = new AccessViewDataChildren("total");
        public static final AccessViewDataChildren FIRST_TEXT = new AccessViewDataChildren("firstText");

        public AccessViewDataChildren(final String name) {
            super(name);
        }

        @Override
        public AccessViewDataChildren copy() {
            return new AccessViewDataChildren(getName());
        }

        /**
         * Takes AccessViewDataSource descriptors, including the ContainingGroup, OwnRole and
         * ParentGroup subclasses.
         */
        public static AccessViewDataChildren FIRST_SOURCE(final AccessViewDataSource... subFields) {
            AccessViewDataChildren field = new AccessViewDataChildren("firstSource");
            field.setSubFields(subFields);
            return field;
        }

        /**
         * Builds AccessViewDataChildren instances from names.
         */
        public static AccessViewDataChildren[] fromSet(final Set<String> set) {
            final AccessViewDataChildren[] fields = new AccessViewDataChildren[set.size()];
            int i = 0;
            for (String fieldName : set) {
                fields[i++] = new AccessViewDataChildren(fieldName);
            }
            return fields;
        }
    }

    /**
     * Adds the server, timeout and user-creation names to the shared Authmodule names, plus
     * KEY_STORE.
     */
    public static class Externalauthmodule extends Authmodule {

        public static final Externalauthmodule ID = new Externalauthmodule("id");
        public static final Externalauthmodule URL = new Externalauthmodule("url");
        public static final Externalauthmodule NAME = new Externalauthmodule("name");
        public static final Externalauthmodule ORDINAL = new Externalauthmodule("ordinal");
        public static final Externalauthmodule ACCOUNTS_SIZE = new Externalauthmodule("accountsSize");
        public static final Externalauthmodule DISABLED = new Externalauthmodule("disabled");
        public static final Externalauthmodule SERVER_URL = new Externalauthmodule("serverUrl");
        public static final Externalauthmodule CONNECTION_TIMEOUT = new Externalauthmodule("connectionTimeout");
        public static final Externalauthmodule READ_TIMEOUT = new Externalauthmodule("readTimeout");
        public static final Externalauthmodule ALLOWED_CREATE_NEW_USERS = new Externalauthmodule("allowedCreateNewUsers");

        public Externalauthmodule(final String name) {
            super(name);
        }

        @Override
        public Externalauthmodule copy() {
            return new Externalauthmodule(getName());
        }

        public static Externalauthmodule AUTO_JOIN_GROUPS(final UserGroup... subFields) {
            Externalauthmodule field = new Externalauthmodule("autoJoinGroups");
            field.setSubFields(subFields);
            return field;
        }

        /**
         * For example, KEY_STORE(KeyStore.NAME, KeyStore.DATA(KeyStoreData.BYTES)) nests a
         * keystore selection two levels deep.
         */
        public static Externalauthmodule KEY_STORE(final KeyStore... subFields) {
            Externalauthmodule field = new Externalauthmodule("keyStore");
            field.setSubFields(subFields);
            return field;
        }

        /**
         * Builds Externalauthmodule instances from names.
         */
        public static Externalauthmodule[] fromSet(final Set<String> set) {
            final Externalauthmodule[] fields = new Externalauthmodule[set.size()];
            int i = 0;
            for (String fieldName : set) {
                fields[i++] = new Externalauthmodule(fieldName);
            }
            return fields;
        }
    }

    /**
     * Extends Externalpasswordauthmodule and adds REGISTRATION_ENABLED to its twelve names.
     */
    public static class Jbaauthmodule extends Externalpasswordauthmodule {

        public static final Jbaauthmodule ID = new Jbaauthmodule("id");
        public static final Jbaauthmodule URL = new Jbaauthmodule("url");
        public static final Jbaauthmodule NAME = new Jbaauthmodule("name");
        public static final Jbaauthmodule ORDINAL = new Jbaauthmodule("ordinal");
        public static final Jbaauthmodule ACCOUNTS_SIZE = new Jbaauthmodule("accountsSize");
        public static final Jbaauthmodule DISABLED = new Jbaauthmodule("disabled");
        public static final Jbaauthmodule SERVER_URL = new Jbaauthmodule("serverUrl");
        public static final Jbaauthmodule CONNECTION_TIMEOUT = new Jbaauthmodule("connectionTimeout");
        public static final Jbaauthmodule READ_TIMEOUT = new Jbaauthmodule("readTimeout");
        public static final Jbaauthmodule ALLOWED_CREATE_NEW_USERS = new Jbaauthmodule("allowedCreateNewUsers");
        public static final Jbaauthmodule ALLOWED_TO_SAVE_PASSWORD = new Jbaauthmodule("allowedToSavePassword");
        public static final Jbaauthmodule CHANGE_PASSWORD_URI = new Jbaauthmodule("changePasswordUri");
        public static final Jbaauthmodule REGISTRATION_ENABLED = new Jbaauthmodule("registrationEnabled");

        public Jbaauthmodule(final String name) {
            super(name);
        }

        @Override
        public Jbaauthmodule copy() {
            return new Jbaauthmodule(getName());
        }

        public static Jbaauthmodule AUTO_JOIN_GROUPS(final UserGroup... subFields) {
            Jbaauthmodule field = new Jbaauthmodule("autoJoinGroups");
            field.setSubFields(subFields);
            return field;
        }

        public static Jbaauthmodule KEY_STORE(final KeyStore... subFields) {
            Jbaauthmodule field = new Jbaauthmodule("keyStore");
            field.setSubFields(subFields);
            return field;
        }

        /**
         * Builds Jbaauthmodule instances from names.
         */
        public static Jbaauthmodule[] fromSet(final Set<String> set) {
            final Jbaauthmodule[] fields = new Jbaauthmodule[set.size()];
            int i = 0;
            for (String fieldName : set) {
                fields[i++] = new Jbaauthmodule(fieldName);
            }
            return fields;
        }
    }

    /**
     * Declares the same twelve names as Externalpasswordauthmodule with its own type and adds
     * none.
     */
    public static class Jiraauthmodule extends Externalpasswordauthmodule {

        public static final Jiraauthmodule ID = new Jiraauthmodule("id");
        public static final Jiraauthmodule URL = new Jiraauthmodule("url");
        public static final Jiraauthmodule NAME = new Jiraauthmodule("name");
        public static final Jiraauthmodule ORDINAL = new Jiraauthmodule("ordinal");
        public static final Jiraauthmodule ACCOUNTS_SIZE = new Jiraauthmodule("accountsSize");
        public static final Jiraauthmodule DISABLED = new Jiraauthmodule("disabled");
        public static final Jiraauthmodule SERVER_URL = new Jiraauthmodule("serverUrl");
        public static final Jiraauthmodule CONNECTION_TIMEOUT = new Jiraauthmodule("connectionTimeout");
        public static final Jiraauthmodule READ_TIMEOUT = new Jiraauthmodule("readTimeout");
        public static final Jiraauthmodule ALLOWED_CREATE_NEW_USERS = new Jiraauthmodule("allowedCreateNewUsers");
        public static final Jiraauthmodule ALLOWED_TO_SAVE_PASSWORD = new Jiraauthmodule("allowedToSavePassword");
        public static final Jiraauthmodule CHANGE_PASSWORD_URI = new Jiraauthmodule("changePasswordUri");

        public Jiraauthmodule(final String name) {
            super(name);
        }

        @Override
        public Jiraauthmodule copy() {
            return new Jiraauthmodule(getName());
        }

        public static Jiraauthmodule AUTO_JOIN_GROUPS(final UserGroup... subFields) {
            Jiraauthmodule field = new Jiraauthmodule("autoJoinGroups");
            field.setSubFields(subFields);
            return field;
        }

        public static Jiraauthmodule KEY_STORE(final KeyStore... subFields) {
            Jiraauthmodule field = new Jiraauthmodule("keyStore");
            field.setSubFields(subFields);
            return field;
        }

        /**
         * Builds Jiraauthmodule instances from names.
         */
        public static Jiraauthmodule[] fromSet(final Set<String> set) {
            final Jiraauthmodule[] fields = new Jiraauthmodule[set.size()];
            int i = 0;
            for (String fieldName : set) {
                fields[i++] = new Jiraauthmodule(fieldName);
            }
            return fields;
        }
    }

    /**
     * Adds FILTER and FORMAT_D_N to the twelve Externalpasswordauthmodule names.
     */
    public static class Ldapauthmodule extends Externalpasswordauthmodule {

        public static final Ldapauthmodule ID = new Ldapauthmodule("id");
        public static final Ldapauthmodule URL = new Ldapauthmodule("url");
        public static final Ldapauthmodule NAME = new Ldapauthmodule("name");
        public static final Ldapauthmodule ORDINAL = new Ldapauthmodule("ordinal");
        public static final Ldapauthmodule ACCOUNTS_SIZE = new Ldapauthmodule("accountsSize");
        public static final Ldapauthmodule DISABLED = new Ldapauthmodule("disabled");
        public static final Ldapauthmodule SERVER_URL = new Ldapauthmodule("serverUrl");
        public static final Ldapauthmodule CONNECTION_TIMEOUT = new Ldapauthmodule("connectionTimeout");
        public static final Ldapauthmodule READ_TIMEOUT = new Ldapauthmodule("readTimeout");
        public static final Ldapauthmodule ALLOWED_CREATE_NEW_USERS = new Ldapauthmodule("allowedCreateNewUsers");
        public static final Ldapauthmodule ALLOWED_TO_SAVE_PASSWORD = new Ldapauthmodule("allowedToSavePassword");
        public static final Ldapauthmodule CHANGE_PASSWORD_URI = new Ldapauthmodule("changePasswordUri");
        public static final Ldapauthmodule FILTER = new Ldapauthmodule("filter");
        /**
         * The stored name is "formatDN"; the underscores exist only in the constant's identifier.
         */
        public static final Ldapauthmodule FORMAT_D_N = new Ldapauthmodule("formatDN");

        public Ldapauthmodule(final String name) {
            super(name);
        }

        @Override
        public Ldapauthmodule copy() {
            return new Ldapauthmodule(getName());
        }

        public static Ldapauthmodule AUTO_JOIN_GROUPS(final UserGroup... subFields) {
            Ldapauthmodule field = new Ldapauthmodule("autoJoinGroups");
            field.setSubFields(subFields);
            return field;
        }

        public static Ldapauthmodule KEY_STORE(final KeyStore... subFields) {
            Ldapauthmodule field = new Ldapauthmodule("keyStore");
            field.setSubFields(subFields);
            return field;
        }

        /**
         * Builds Ldapauthmodule instances from names.
         */
        public static Ldapauthmodule[] fromSet(final Set<String> set) {
            final Ldapauthmodule[] fields = new Ldapauthmodule[set.size()];
            int i = 0;
            for (String fieldName : set) {
                fields[i++] = new Ldapauthmodule(fieldName);
            }
            return fields;
        }
    }

    /**
     * Parent of the Jbaauthmodule, Jiraauthmodule and Ldapauthmodule descriptors. It adds
     * ALLOWED_TO_SAVE_PASSWORD and CHANGE_PASSWORD_URI to the Externalauthmodule names.
     */
    public static class Externalpasswordauthmodule extends Externalauthmodule {

        public static final Externalpasswordauthmodule ID = new Externalpasswordauthmodule("id");
        public static final Externalpasswordauthmodule URL = new Externalpasswordauthmodule("url");
        public static final Externalpasswordauthmodule NAME = new Externalpasswordauthmodule("name");
        public static final Externalpasswordauthmodule ORDINAL = new Externalpasswordauthmodule("ordinal");
        public static final Externalpasswordauthmodule ACCOUNTS_SIZE = new Externalpasswordauthmodule("accountsSize");
        public static final Externalpasswordauthmodule DISABLED = new Externalpasswordauthmodule("disabled");
        public static final Externalpasswordauthmodule SERVER_URL = new Externalpasswordauthmodule("serverUrl");
        public static final Externalpasswordauthmodule CONNECTION_TIMEOUT = new Externalpasswordauthmodule("connectionTimeout");
        public static final Externalpasswordauthmodule READ_TIMEOUT = new Externalpasswordauthmodule("readTimeout");
        public static final Externalpasswordauthmodule ALLOWED_CREATE_NEW_USERS = new Externalpasswordauthmodule("allowedCreateNewUsers");
        public static final Externalpasswordauthmodule ALLOWED_TO_SAVE_PASSWORD = new Externalpasswordauthmodule("allowedToSavePassword");
        public static final Externalpasswordauthmodule CHANGE_PASSWORD_URI = new Externalpasswordauthmodule("changePasswordUri");

        public Externalpasswordauthmodule(final String name) {
            super(name);
        }

        @Override
        public Externalpasswordauthmodule copy() {
            return new Externalpasswordauthmodule(getName());
        }

        public static Externalpasswordauthmodule AUTO_JOIN_GROUPS(final UserGroup... subFields) {
            Externalpasswordauthmodule field = new Externalpasswordauthmodule("autoJoinGroups");
            field.setSubFields(subFields);
            return field;
        }

        public static Externalpasswordauthmodule KEY_STORE(final KeyStore... subFields) {
            Externalpasswordauthmodule field = new Externalpasswordauthmodule("keyStore");
            field.setSubFields(subFields);
            return field;
        }

        /**
         * Builds Externalpasswordauthmodule instances from names.
         */
        public static Externalpasswordauthmodule[] fromSet(final Set<String> set) {
            final Externalpasswordauthmodule[] fields = new Externalpasswordauthmodule[set.size()];
            int i = 0;
            for (String fieldName : set) {
                fields[i++] = new Externalpasswordauthmodule(fieldName);
            }
            return fields;
        }
    }

    /**
     * Declares no constants and no nesting methods, so its names come only from the constructor,
     * fromSet or its three subclasses.
     */
    public static class AccessGrantOption extends BaseField {

        public AccessGrantOption(final String name) {
            super(name);
        }

        @Override
        public AccessGrantOption copy() {
            return new AccessGrantOption(getName());
        }

        /**
         * Builds AccessGrantOption instances; this is the only bulk way to obtain them from
         * strings.
         */
        public static AccessGrantOption[] fromSet(final Set<String> set) {
            final AccessGrantOption[] fields = new AccessGrantOption[set.size()];
            int i = 0;
            for (String fieldName : set) {
                fields[i++] = new AccessGrantOption(fieldName);
            }
            return fields;
        }
    }

    /**
     * One constant plus OPTIONS for nesting grant options.
     */
    public static class AccessGrantOptionList extends BaseField {

        public static final AccessGrantOptionList HAS_ALREADY = new AccessGrantOptionList("hasAlready");

        public AccessGrantOptionList(final String name) {
            super(name);
        }

        @Override
        public AccessGrantOptionList copy() {
            return new AccessGrantOptionList(getName());
        }

        /**
         * Takes AccessGrantOption descriptors, so AddGroupOption, AddNewGroupOption and
         * GrantRoleOption ones are accepted too.
         */
        public static AccessGrantOptionList OPTIONS(final AccessGrantOption... subFields) {
            AccessGrantOptionList field = new AccessGrantOptionList("options");
            field.setSubFields(subFields);
            return field;
        }

        /**
         * Builds AccessGrantOptionList instances from names.
         */
        public static AccessGrantOptionList[] fromSet(final Set<String> set) {
            final AccessGrantOptionList[] fields = new AccessGrantOptionList[set.size()];
            int i = 0;
            for (String fieldName : set) {
                fields[i++] = new AccessGrantOptionList(fieldName);
            }
            return fields;
        }
    }

    /**
     * Declares no constants; GROUP is its only way to name a field apart from the constructor and
     * fromSet.
     */
    public static class AccessViewDataContainingGroupSource extends AccessViewDataSource {

        public AccessViewDataContainingGroupSource(final String name) {
            super(name);
        }

        @Override
        public AccessViewDataContainingGroupSource copy() {
            return new AccessViewDataContainingGroupSource(getName());
        }

        /**
         * Creates a "group" descriptor with UserGroup descriptors, matching
         * AccessViewDataParentGroupSource.GROUP in name but not in type.
         */
        public static AccessViewDataContainingGroupSource GROUP(final UserGroup... subFields) {
            AccessViewDataContainingGroupSource field = new AccessViewDataContainingGroupSource("group");
            field.setSubFields(subFields);
            return field;
        }

        /**
         * Builds AccessViewDataContainingGroupSource instances from names.
         */
        public static AccessViewDataContainingGroupSource[] fromSet(final Set<String> set) {
            final AccessViewDataContainingGroupSource[] fields = new AccessViewDataContainingGroupSource[set.size()];
            int i = 0;
            for (String fieldName : set) {
                fields[i++] = new AccessViewDataContainingGroupSource(fieldName);
            }
            return fields;
        }
    }

    /**
     * One constant, GLOBAL, plus PROJECT and ROLE methods.
     */
    public static class AccessViewDataOwnRoleSource extends AccessViewDataSource {

        public static final AccessViewDataOwnRoleSource GLOBAL = new AccessViewDataOwnRoleSource("global");

        public AccessViewDataOwnRoleSource(final String name) {
            super(name);
        }

        @Override
        public AccessViewDataOwnRoleSource copy() {
            return new AccessViewDataOwnRoleSource(getName());
        }

        public static AccessViewDataOwnRoleSource PROJECT(final Project... subFields) {
            AccessViewDataOwnRoleSource field = new AccessViewDataOwnRoleSource("project");
            field.setSubFields(subFields);
            return field;
        }

        public static AccessViewDataOwnRoleSource ROLE(final Role... subFields) {
            AccessViewDataOwnRoleSource field = new AccessViewDataOwnRoleSource("role");
            field.setSubFields(subFields);
            return field;
        }

        /**
         * Builds AccessViewDataOwnRoleSource instances from names.
         */
        public static AccessViewDataOwnRoleSource[] fromSet(final Set<String> set) {
            final AccessViewDataOwnRoleSource[] fields = new AccessViewDataOwnRoleSource[set.size()];
            int i = 0;
            for (String fieldName : set) {
                fields[i++] = new AccessViewDataOwnRoleSource(fieldName);
            }
            return fields;
        }
    }

    /**
     * Same single GROUP method as the containing-group source, on a separate class.
     */
    public static class AccessViewDataParentGroupSource extends AccessViewDataSource {

        public AccessViewDataParentGroupSource(final String name) {
            super(name);
        }

        @Override
        public AccessViewDataParentGroupSource copy() {
            return new AccessViewDataParentGroupSource(getName());
        }

        public static AccessViewDataParentGroupSource GROUP(final UserGroup... subFields) {
            AccessViewDataParentGroupSource field = new AccessViewDataParentGroupSource("group");
            field.setSubFields(subFields);
            return field;
        }

        /**
         * Builds AccessViewDataParentGroupSource instances from names.
         */
        public static AccessViewDataParentGroupSource[] fromSet(final Set<String> set) {
            final AccessViewDataParentGroupSource[] fields = new AccessViewDataParentGroupSource[set.size()];
            int i = 0;
            for (String fieldName : set) {
                fields[i++] = new AccessViewDataParentGroupSource(fieldName);
            }
            return fields;
        }
    }

    /**
     * Base source descriptor with no constants; its three subclasses supply the named members.
     */
    public static class AccessViewDataSource extends BaseField {

        public AccessViewDataSource(final String name) {
            super(name);
        }

        @Override
        public AccessViewDataSource copy() {
            return new AccessViewDataSource(getName());
        }

        /**
         * Builds plain AccessViewDataSource instances from names.
         */
        public static AccessViewDataSource[] fromSet(final Set<String> set) {
            final AccessViewDataSource[] fields = new AccessViewDataSource[set.size()];
            int i = 0;
            for (String fieldName : set) {
                fields[i++] = new AccessViewDataSource(fieldName);
            }
            return fields;
        }
    }

    /**
     * Extends AccessGrantOption and adds only GROUP.
     */
    public static class AddGroupOption extends AccessGrantOption {

        public AddGroupOption(final String name) {
            super(name);
        }

        @Override
        public AddGroupOption copy() {
            return new AddGroupOption(getName());
        }

        /**
         * Creates a "group" descriptor with UserGroup descriptors.
         */
        public static AddGroupOption GROUP(final UserGroup... subFields) {
            AddGroupOption field = new AddGroupOption("group");
            field.setSubFields(subFields);
            return field;
        }

        /**
         * Builds AddGroupOption instances from names.
         */
        public static AddGroupOption[] fromSet(final Set<String> set) {
            final AddGroupOption[] fields = new AddGroupOption[set.size()];
            int i = 0;
            for (String fieldName : set) {
                fields[i++] = new AddGroupOption(fieldName);
            }
            return fields;
        }
    }

    /**
     * One constant, GROUP_NAME, plus PROJECT and ROLE methods.
     */
    public static class AddNewGroupOption extends AccessGrantOption {

        public static final AddNewGroupOption GROUP_NAME = new AddNewGroupOption("groupName");

        public AddNewGroupOption(final String name) {
            super(name);
        }

        @Override
        public AddNewGroupOption copy() {
            return new AddNewGroupOption(getName());
        }

        /**
         * Takes Project descriptors; the stored name is "project".
         */
        public static AddNewGroupOption PROJECT(final Project... subFields) {
            AddNewGroupOption field = new AddNewGroupOption("project");
            field.setSubFields(subFields);
            return field;
        }

        public static AddNewGroupOption ROLE(final Role... subFields) {
            AddNewGroupOption field = new AddNewGroupOption("role");
            field.setSubFields(subFields);
            return field;
        }

        /**
         * Builds AddNewGroupOption instances from names.
         */
        public static AddNewGroupOption[] fromSet(final Set<String> set) {
            final AddNewGroupOption[] fields = new AddNewGroupOption[set.size()];
            int i = 0;
            for (String fieldName : set) {
                fields[i++] = new AddNewGroupOption(fieldName);
            }
            return fields;
        }
    }

    /**
     * Two name constants; like every constant here, they carry field names and no credential
     * values.
     */
    public static class Credentials extends BaseField {

        public static final Credentials USERNAME = new Credentials("username");
        public static final Credentials PASSWORD = new Credentials("password");

        public Credentials(final String name) {
            super(name);
        }

        @Override
        public Credentials copy() {
            return new Credentials(getName());
        }

        /**
         * Builds Credentials instances from names.
         */
        public static Credentials[] fromSet(final Set<String> set) {
            final Credentials[] fields = new Credentials[set.size()];
            int i = 0;
            for (String fieldName : set) {
                fields[i++] = new Credentials(fieldName);
            }
            return fields;
        }
    }

    /**
     * Has the same PROJECT and ROLE methods as AddNewGroupOption but no GROUP_NAME constant.
     */
    public static class GrantRoleOption extends AccessGrantOption {

        public GrantRoleOption(final String name) {
            super(name);
        }

        @Override
        public GrantRoleOption copy() {
            return new GrantRoleOption(getName());
        }

        public static GrantRoleOption PROJECT(final Project... subFields) {
            GrantRoleOption field = new GrantRoleOption("project");
            field.setSubFields(subFields);
            return field;
        }

        public static GrantRoleOption ROLE(final Role... subFields) {
            GrantRoleOption field = new GrantRoleOption("role");
            field.setSubFields(subFields);
            return field;
        }

        /**
         * Builds GrantRoleOption instances from names.
         */
        public static GrantRoleOption[] fromSet(final Set<String> set) {
            final GrantRoleOption[] fields = new GrantRoleOption[set.size()];
            int i = 0;
            for (String fieldName : set) {
                fields[i++] = new GrantRoleOption(fieldName);
            }
            return fields;
        }
    }

    /**
     * One constant plus three methods nesting permission, project and resource descriptors.
     */
    public static class CachedPermission extends BaseField {

        public static final CachedPermission GLOBAL = new CachedPermission("global");

        public CachedPermission(final String name) {
            super(name);
        }

        @Override
        public CachedPermission copy() {
            return new CachedPermission(getName());
        }

        /**
         * Creates a "permission" descriptor, singular, with Permission descriptors, unlike
         * Role.PERMISSIONS, which uses the plural name.
         */
        public static CachedPermission PERMISSION(final Permission... subFields) {
            CachedPermission field = new CachedPermission("permission");
            field.setSubFields(subFields);
            return field;
        }

        public static CachedPermission PROJECTS(final Project... subFields) {
            CachedPermission field = new CachedPermission("projects");
            field.setSubFields(subFields);
            return field;
        }

        public static CachedPermission RESOURCES(final Resource... subFields) {
            CachedPermission field = new CachedPermission("resources");
            field.setSubFields(subFields);
            return field;
        }

        /**
         * Builds CachedPermission instances from names.
         */
        public static CachedPermission[] fromSet(final Set<String> set) {
            final CachedPermission[] fields = new CachedPermission[set.size()];
            int i = 0;
            for (String fieldName : set) {
                fields[i++] = new CachedPermission(fieldName);
            }
            return fields;
        }
    }

    /**
     * Declares no constants. Its three methods nest Avatar, Email and Jabber descriptors.
     */
    public static class Profile extends BaseField {

        public Profile(final String name) {
            super(name);
        }

        @Override
        public Profile copy() {
            return new Profile(getName());
        }

        /**
         * Takes any Avatar subclass, for example AVATAR(Urlavatar.AVATAR_URL).
         */
        public static Profile AVATAR(final Avatar... subFields) {
            Profile field = new Profile("avatar");
            field.setSubFields(subFields);
            return field;
        }

        public static Profile EMAIL(final Email... subFields) {
            Profile field = new Profile("email");
            field.setSubFields(subFields);
            return field;
        }

        public static Profile JABBER(final Jabber... subFields) {
            Profile field = new Profile("jabber");
            field.setSubFields(subFields);
            return field;
        }

        /**
         * Builds Profile instances from names.
         */
        public static Profile[] fromSet(final Set<String> set) {
            final Profile[] fields = new Profile[set.size()];
            int i = 0;
            for (String fieldName : set) {
                fields[i++] = new Profile(fieldName);
            }
            return fields;
        }
    }

    /**
     * Declares the same two names as Avatar, typed as Defaultavatar.
     */
    public static class Defaultavatar extends Avatar {

        public static final Defaultavatar URL = new Defaultavatar("url");
        public static final Defaultavatar PICTURE_URL = new Defaultavatar("pictureUrl");

        public Defaultavatar(final String name) {
            super(name);
        }

        @Override
        public Defaultavatar copy() {
            return new Defaultavatar(getName());
        }

        /**
         * Builds Defaultavatar instances from names.
         */
        public static Defaultavatar[] fromSet(final Set<String> set) {
            final Defaultavatar[] fields = new Defaultavatar[set.size()];
            int i = 0;
            for (String fieldName : set) {
                fields[i++] = new Defaultavatar(fieldName);
            }
            return fields;
        }
    }

    /**
     * Adds an EMAIL constant to the two Avatar names. It is a plain name, unrelated to the Email
     * descriptor class or to Profile.EMAIL.
     */
    public static class Gravatar extends Avatar {

        public static final Gravatar URL = new Gravatar("url");
        public static final Gravatar PICTURE_URL = new Gravatar("pictureUrl");
        public static final Gravatar EMAIL = new Gravatar("email");

        public Gravatar(final String name) {
            super(name);
        }

        @Override
        public Gravatar copy() {
            return new Gravatar(getName());
        }

        /**
         * Builds Gravatar instances from names.
         */
        public static Gravatar[] fromSet(final Set<String> set) {
            final Gravatar[] fields = new Gravatar[set.size()];
            int i = 0;
            for (String fieldName : set) {
                fields[i++] = new Gravatar(fieldName);
            }
            return fields;
        }
    }

    /**
     * Adds AVATAR_URL to the two Avatar names.
     */
    public static class Urlavatar extends Avatar {

        public static final Urlavatar URL = new Urlavatar("url");
        public static final Urlavatar PICTURE_URL = new Urlavatar("pictureUrl");
        public static final Urlavatar AVATAR_URL = new Urlavatar("avatarUrl");

        public Urlavatar(final String name) {
            super(name);
        }

        @Override
        public Urlavatar copy() {
            return new Urlavatar(getName());
        }

        /**
         * Builds Urlavatar instances from names.
         */
        public static Urlavatar[] fromSet(final Set<String> set) {
            final Urlavatar[] fields = new Urlavatar[set.size()];
            int i = 0;
            for (String fieldName : set) {
                fields[i++] = new Urlavatar(fieldName);
            }
            return fields;
        }
    }

    /**
     * Declares the same fourteen names as Externaloauth2module, typed as Googleauthmodule, and
     * adds none.
     */
    public static class Googleauthmodule extends Externaloauth2module {

        public static final Googleauthmodule ID = new Googleauthmodule("id");
        public static final Googleauthmodule URL = new Googleauthmodule("url");
        public static final Googleauthmodule NAME = new Googleauthmodule("name");
        public static final Googleauthmodule ORDINAL = new Googleauthmodule("ordinal");
        public static final Googleauthmodule ACCOUNTS_SIZE = new Googleauthmodule("accountsSize");
        public static final Googleauthmodule DISABLED = new Googleauthmodule("disabled");
        public static final Googleauthmodule SERVER_URL = new Googleauthmodule("serverUrl");
        public static final Googleauthmodule CONNECTION_TIMEOUT = new Googleauthmodule("connectionTimeout");
        public static final Googleauthmodule READ_TIMEOUT = new Googleauthmodule("readTimeout");
        public static final Googleauthmodule ALLOWED_CREATE_NEW_USERS = new Googleauthmodule("allowedCreateNewUsers");
        public static final Googleauthmodule CLIENT_ID = new Googleauthmodule("clientId");
        public static final Googleauthmodule CLIENT_SECRET = new Googleauthmodule("clientSecret");
        public static final Googleauthmodule REDIRECT_URI = new Googleauthmodule("redirectUri");
        public static final Googleauthmodule ICON_URL = new Googleauthmodule("iconUrl");

        public Googleauthmodule(final String name) {
            super(name);
        }

        @Override
        public Googleauthmodule copy() {
            return new Googleauthmodule(getName());
        }

        public static Googleauthmodule AUTO_JOIN_GROUPS(final UserGroup... subFields) {
            Googleauthmodule field = new Googleauthmodule("autoJoinGroups");
            field.setSubFields(subFields);
            return field;
        }

        public static Googleauthmodule KEY_STORE(final KeyStore... subFields) {
            Googleauthmodule field = new Googleauthmodule("keyStore");
            field.setSubFields(subFields);
            return field;
        }

        /**
         * Builds Googleauthmodule instances from names.
         */
        public static Googleauthmodule[] fromSet(final Set<String> set) {
            final Googleauthmodule[] fields = new Googleauthmodule[set.size()];
            int i = 0;
            for (String fieldName : set) {
                fields[i++] = new Googleauthmodule(fieldName);
            }
            return fields;
        }
    }

    /**
     * Same members as Openiddetails, IDENTIFIER, FULL_NAME and AVATAR, on a separate Details
     * subclass.
     */
    public static class Googledetails extends Details {

        public static final Googledetails ID = new Googledetails("id");
        public static final Googledetails URL = new Googledetails("url");
        public static final Googledetails IDENTIFIER = new Googledetails("identifier");
        public static final Googledetails FULL_NAME = new Googledetails("fullName");
        public static final Googledetails AVATAR = new Googledetails("avatar");

        public Googledetails(final String name) {
            super(name);
        }

        @Override
        public Googledetails copy() {
            return new Googledetails(getName());
        }

        public static Googledetails EMAIL(final Email... subFields) {
            Googledetails field = new Googledetails("email");
            field.setSubFields(subFields);
            return field;
        }

        public static Googledetails AUTH_MODULE(final Authmodule... subFields) {
            Googledetails field = new Googledetails("authModule");
            field.setSubFields(subFields);
            return field;
        }

        public static Googledetails PROVIDER(final Authprovider... subFields) {
            Googledetails field = new Googledetails("provider");
            field.setSubFields(subFields);
            return field;
        }

        public static Googledetails USER(final User... subFields) {
            Googledetails field = new Googledetails("user");
            field.setSubFields(subFields);
            return field;
        }

        /**
         * Builds Googledetails instances from names.
         */
        public static Googledetails[] fromSet(final Set<String> set) {
            final Googledetails[] fields = new Googledetails[set.size()];
            int i = 0;
            for (String fieldName : set) {
                fields[i++] = new Googledetails(fieldName);
            }
            return fields;
        }
    }

    /**
     * One constant, NAME. Its descriptors are nested through User.V_C_S_USER_NAMES.
     */
    public static class VcsUserName extends BaseField {

        public static final VcsUserName NAME = new VcsUserName("name");

        public VcsUserName(final String name) {
            super(name);
        }

        @Override
        public VcsUserName copy() {
            return new VcsUserName(getName());
        }

        /**
         * Builds VcsUserName instances from names.
         */
        public static VcsUserName[] fromSet(final Set<String> set) {
            final VcsUserName[] fields = new VcsUserName[set.size()];
            int i = 0;
            for (String fieldName : set) {
                fields[i++] = new VcsUserName(fieldName);
            }
            return fields;
        }
    }

    /**
     * Adds CLIENT_ID, CLIENT_SECRET, REDIRECT_URI and ICON_URL to the Externalauthmodule names.
     * Googleauthmodule and Githubauthmodule extend it.
     */
    public static class Externaloauth2module extends Externalauthmodule {

        public static final Externaloauth2module ID = new Externaloauth2module("id");
        public static final Externaloauth2module URL = new Externaloauth2module("url");
        public static final Externaloauth2module NAME = new Externaloauth2module("name");
        public static final Externaloauth2module ORDINAL = new Externaloauth2module("ordinal");
        public static final Externaloauth2module ACCOUNTS_SIZE = new Externaloauth2module("accountsSize");
        public static final Externaloauth2module DISABLED = new Externaloauth2module("disabled");
        public static final Externaloauth2module SERVER_URL = new Externaloauth2module("serverUrl");
        public static final Externaloauth2module CONNECTION_TIMEOUT = new Externaloauth2module("connectionTimeout");
        public static final Externaloauth2module READ_TIMEOUT = new Externaloauth2module("readTimeout");
        public static final Externaloauth2module ALLOWED_CREATE_NEW_USERS = new Externaloauth2module("allowedCreateNewUsers");
        public static final Externaloauth2module CLIENT_ID = new Externaloauth2module("clientId");
        /**
         * Holds only the name "clientSecret"; no secret value is stored in the descriptor.
         */
        public static final Externaloauth2module CLIENT_SECRET = new Externaloauth2module("clientSecret");
        public static final Externaloauth2module REDIRECT_URI = new Externaloauth2module("redirectUri");
        public static final Externaloauth2module ICON_URL = new Externaloauth2module("iconUrl");

        public Externaloauth2module(final String name) {
            super(name);
        }

        @Override
        public Externaloauth2module copy() {
            return new Externaloauth2module(getName());
        }

        public static Externaloauth2module AUTO_JOIN_GROUPS(final UserGroup... subFields) {
            Externaloauth2module field = new Externaloauth2module("autoJoinGroups");
            field.setSubFields(subFields);
            return field;
        }

        public static Externaloauth2module KEY_STORE(final KeyStore... subFields) {
            Externaloauth2module field = new Externaloauth2module("keyStore");
            field.setSubFields(subFields);
            return field;
        }

        /**
         * Builds Externaloauth2module instances from names.
         */
        public static Externaloauth2module[] fromSet(final Set<String> set) {
            final Externaloauth2module[] fields = new Externaloauth2module[set.size()];
            int i = 0;
            for (String fieldName : set) {
                fields[i++] = new Externaloauth2module(fieldName);
            }
            return fields;
        }
    }

    /**
     * Declares the same fourteen names as Externaloauth2module, typed as Githubauthmodule.
     */
    public static class Githubauthmodule extends Externaloauth2module {

        public static final Githubauthmodule ID = new Githubauthmodule("id");
        public static final Githubauthmodule URL = new Githubauthmodule("url");
        public static final Githubauthmodule NAME = new Githubauthmodule("name");
        public static final Githubauthmodule ORDINAL = new Githubauthmodule("ordinal");
        public static final Githubauthmodule ACCOUNTS_SIZE = new Githubauthmodule("accountsSize");
        public static final Githubauthmodule DISABLED = new Githubauthmodule("disabled");
        public static final Githubauthmodule SERVER_URL = new Githubauthmodule("serverUrl");
        public static final Githubauthmodule CONNECTION_TIMEOUT = new Githubauthmodule("connectionTimeout");
        public static final Githubauthmodule READ_TIMEOUT = new Githubauthmodule("readTimeout");
        public static final Githubauthmodule ALLOWED_CREATE_NEW_USERS = new Githubauthmodule("allowedCreateNewUsers");
        public static final Githubauthmodule CLIENT_ID = new Githubauthmodule("clientId");
        public static final Githubauthmodule CLIENT_SECRET = new Githubauthmodule("clientSecret");
        public static final Githubauthmodule REDIRECT_URI = new Githubauthmodule("redirectUri");
        public static final Githubauthmodule ICON_URL = new Githubauthmodule("iconUrl");

        public Githubauthmodule(final String name) {
            super(name);
        }

        @Override
        public Githubauthmodule copy() {
            return new Githubauthmodule(getName());
        }

        public static Githubauthmodule AUTO_JOIN_GROUPS(final UserGroup... subFields) {
            Githubauthmodule field = new Githubauthmodule("autoJoinGroups");
            field.setSubFields(subFields);
            return field;
        }

        public static Githubauthmodule KEY_STORE(final KeyStore... subFields) {
            Githubauthmodule field = new Githubauthmodule("keyStore");
            field.setSubFields(subFields);
            return field;
        }

        /**
         * Builds Githubauthmodule instances from names.
         */
        public static Githubauthmodule[] fromSet(final Set<String> set) {
            final Githubauthmodule[] fields = new Githubauthmodule[set.size()];
            int i = 0;
            for (String fieldName : set) {
                fields[i++] = new Githubauthmodule(fieldName);
            }
            return fields;
        }
    }

    /**
     * Like Googledetails, but with LOGIN in place of IDENTIFIER.
     */
    public static class Githubdetails extends Details {

        public static final Githubdetails ID = new Githubdetails("id");
        public static final Githubdetails URL = new Githubdetails("url");
        public static final Githubdetails LOGIN = new Githubdetails("login");
        public static final Githubdetails FULL_NAME = new Githubdetails("fullName");
        public static final Githubdetails AVATAR = new Githubdetails("avatar");

        public Githubdetails(final String name) {
            super(name);
        }

        @Override
        public Githubdetails copy() {
            return new Githubdetails(getName());
        }

        public static Githubdetails EMAIL(final Email... subFields) {
            Githubdetails field = new Githubdetails("email");
            field.setSubFields(subFields);
            return field;
        }

        public static Githubdetails AUTH_MODULE(final Authmodule... subFields) {
            Githubdetails field = new Githubdetails("authModule");
            field.setSubFields(subFields);
            return field;
        }

        public static Githubdetails PROVIDER(final Authprovider... subFields) {
            Githubdetails field = new Githubdetails("provider");
            field.setSubFields(subFields);
            return field;
        }

        public static Githubdetails USER(final User... subFields) {
            Githubdetails field = new Githubdetails("user");
            field.setSubFields(subFields);
            return field;
        }

        /**
         * Builds Githubdetails instances from names.
         */
        public static Githubdetails[] fromSet(final Set<String> set) {
            final Githubdetails[] fields = new Githubdetails[set.size()];
            int i = 0;
            for (String fieldName : set) {
                fields[i++] = new Githubdetails(fieldName);
            }
            return fields;
        }
    }

    /**
     * Base settings descriptor with ID and NAME. License, PublicSettings, SmtpSettings and
     * JabberSettings extend it.
     */
    public static class Settings extends BaseField {

        public static final Settings ID = new Settings("id");
        public static final Settings NAME = new Settings("name");

        public Settings(final String name) {
            super(name);
        }

        @Override
        public Settings copy() {
            return new Settings(getName());
        }

        /**
         * Builds plain Settings instances, even for names that only a subclass declares.
         */
        public static Settings[] fromSet(final Set<String> set) {
            final Settings[] fields = new Settings[set.size()];
            int i = 0;
            for (String fieldName : set) {
                fields[i++] = new Settings(fieldName);
            }
            return fields;
        }
    }

    /**
     * Adds LICENSE_KEY and LICENSE_NAME to the two Settings names, plus LICENSE_INFO.
     */
    public static class License extends Settings {

        public static final License ID = new License("id");
        public static final License NAME = new License("name");
        public static final License LICENSE_KEY = new License("licenseKey");
        public static final License LICENSE_NAME = new License("licenseName");

        public License(final String name) {
            super(name);
        }

        @Override
        public License copy() {
            return new License(getName());
        }

        /**
         * Takes LicenseInfo descriptors, whose class has constants only, so the nesting stops at
         * one level.
         */
        public static License LICENSE_INFO(final LicenseInfo... subFields) {
            License field = new License("licenseInfo");
            field.setSubFields(subFields);
            return field;
        }

        /**
         * Builds License instances from names.
         */
        public static License[] fromSet(final Set<String> set) {
            final License[] fields = new License[set.size()];
            int i = 0;
            for (String fieldName : set) {
                fields[i++] = new License(fieldName);
            }
            return fields;
        }
    }

    /**
     * Six name constants and no nesting methods.
     */
    public static class LicenseInfo extends BaseField {

        public static final LicenseInfo USER_COUNT = new LicenseInfo("userCount");
        public static final LicenseInfo EXPIRATION_DATE = new LicenseInfo("expirationDate");
        public static final LicenseInfo FREE_UPDATE_END = new LicenseInfo("freeUpdateEnd");
        public static final LicenseInfo HOSTED = new LicenseInfo("hosted");
        public static final LicenseInfo CHANGE_YOU_TRACK_LOGO_FORBIDDEN = new LicenseInfo("changeYouTrackLogoForbidden");
        public static final LicenseInfo GUEST_BAN_FORBIDDEN = new LicenseInfo("guestBanForbidden");

        public LicenseInfo(final String name) {
            super(name);
        }

        @Override
        public LicenseInfo copy() {
            return new LicenseInfo(getName());
        }

        /**
         * Builds LicenseInfo instances from names.
         */
        public static LicenseInfo[] fromSet(final Set<String> set) {
            final LicenseInfo[] fields = new LicenseInfo[set.size()];
            int i = 0;
            for (String fieldName : set) {
                fields[i++] = new LicenseInfo(fieldName);
            }
            return fields;
        }
    }

    /**
     * Adds two names to the Settings pair, plus LOCALE.
     */
    public static class PublicSettings extends Settings {

        public static final PublicSettings ID = new PublicSettings("id");
        public static final PublicSettings NAME = new PublicSettings("name");
        public static final PublicSettings HUB_MOTTO_HIDDEN = new PublicSettings("hubMottoHidden");
        public static final PublicSettings COMPANY_LOGO = new PublicSettings("companyLogo");

        public PublicSettings(final String name) {
            super(name);
        }

        @Override
        public PublicSettings copy() {
            return new PublicSettings(getName());
        }

        /**
         * Takes the nested Partial.Locale descriptors, not the platform locale type, e.g.
         * LOCALE(Locale.LANGUAGE, Locale.REGION).
         */
        public static PublicSettings LOCALE(final Locale... subFields) {
            PublicSettings field = new PublicSettings("locale");
            field.setSubFields(subFields);
            return field;
        }

        /**
         * Builds PublicSettings instances from names.
         */
        public static PublicSettings[] fromSet(final Set<String> set) {
            final PublicSettings[] fields = new PublicSettings[set.size()];
            int i = 0;
            for (String fieldName : set) {
                fields[i++] = new PublicSettings(fieldName);
            }
            return fields;
        }
    }

    /**
     * Adds seven connection names to the Settings pair, plus KEY_STORE.
     */
    public static class SmtpSettings extends Settings {

        public static final SmtpSettings ID = new SmtpSettings("id");
        public static final SmtpSettings NAME = new SmtpSettings("name");
        public static final SmtpSettings ENABLED = new SmtpSettings("enabled");
        public static final SmtpSettings HOST = new SmtpSettings("host");
        public static final SmtpSettings PORT = new SmtpSettings("port");
        public static final SmtpSettings PROTOCOL = new SmtpSettings("protocol");
        public static final SmtpSettings FROM = new SmtpSettings("from");
        public static final SmtpSettings LOGIN = new SmtpSettings("login");
        public static final SmtpSettings PASSWORD = new SmtpSettings("password");

        public SmtpSettings(final String name) {
            super(name);
        }

        @Override
        public SmtpSettings copy() {
            return new SmtpSettings(getName());
        }

        /**
         * Same nesting as the module KEY_STORE methods, returning an SmtpSettings descriptor.
         */
        public static SmtpSettings KEY_STORE(final KeyStore... subFields) {
            SmtpSettings field = new SmtpSettings("keyStore");
            field.setSubFields(subFields);
            return field;
        }

        /**
         * Builds SmtpSettings instances from names.
         */
        public static SmtpSettings[] fromSet(final Set<String> set) {
            final SmtpSettings[] fields = new SmtpSettings[set.size()];
            int i = 0;
            for (String fieldName : set) {
                fields[i++] = new SmtpSettings(fieldName);
            }
            return fields;
        }
    }

    /**
     * Adds seven connection names to the Settings pair and has no nesting method.
     */
    public static class JabberSettings extends Settings {

        public static final JabberSettings ID = new JabberSettings("id");
        public static final JabberSettings NAME = new JabberSettings("name");
        public static final JabberSettings ENABLED = new JabberSettings("enabled");
        public static final JabberSettings HOST = new JabberSettings("host");
        public static final JabberSettings PORT = new JabberSettings("port");
        public static final JabberSettings SERVICE_NAME = new JabberSettings("serviceName");
        /**
         * The stored name is "SASLEnabled"; the underscores exist only in the identifier.
         */
        public static final JabberSettings S_A_S_L_ENABLED = new JabberSettings("SASLEnabled");
        public static final JabberSettings LOGIN = new JabberSettings("login");
        public static final JabberSettings PASSWORD = new JabberSettings("password");

        public JabberSettings(final String name) {
            super(name);
        }

        @Override
        public JabberSettings copy() {
            return new JabberSettings(getName());
        }

        /**
         * Builds JabberSettings instances from names.
         */
        public static JabberSettings[] fromSet(final Set<String> set) {
            final JabberSettings[] fields = new JabberSettings[set.size()];
            int i = 0;
            for (String fieldName : set) {
                fields[i++] = new JabberSettings(fieldName);
            }
            return fields;
        }
    }

    /**
     * Eight name constants. CertificateInfo extends it, while Certificate repeats the same names
     * on a class that extends BaseField directly and so is not a BaseInfo.
     */
    public static class BaseInfo extends BaseField {

        public static final BaseInfo TYPE = new BaseInfo("type");
        public static final BaseInfo VERSION = new BaseInfo("version");
        public static final BaseInfo SERIAL_NUMBER = new BaseInfo("serialNumber");
        public static final BaseInfo ISSUED_BY = new BaseInfo("issuedBy");
        public static final BaseInfo ISSUED_TO = new BaseInfo("issuedTo");
        public static final BaseInfo VALID_FROM = new BaseInfo("validFrom");
        public static final BaseInfo VALID_TO = new BaseInfo("validTo");
        public static final BaseInfo ALGORITHM = new BaseInfo("algorithm");

        public BaseInfo(final String name) {
            super(name);
        }

        @Override
        public BaseInfo copy() {
            return new BaseInfo(getName());
        }

        /**
         * Builds BaseInfo instances from names.
         */
        public static BaseInfo[] fromSet(final Set<String> set) {
            final BaseInfo[] fields = new BaseInfo[set.size()];
            int i = 0;
            for (String fieldName : set) {
                fields[i++] = new BaseInfo(fieldName);
            }
            return fields;
        }
    }

    /**
     * Twelve names: the eight BaseInfo names plus ID, URL, NAME and DATA. It extends BaseField, so
     * its descriptors do not fit BaseInfo parameters.
     */
    public static class Certificate extends BaseField {

        public static final Certificate ID = new Certificate("id");
        public static final Certificate URL = new Certificate("url");
        public static final Certificate NAME = new Certificate("name");
        public static final Certificate DATA = new Certificate("data");
        public static final Certificate TYPE = new Certificate("type");
        public static final Certificate VERSION = new Certificate("version");
        public static final Certificate SERIAL_NUMBER = new Certificate("serialNumber");
        public static final Certificate ISSUED_BY = new Certificate("issuedBy");
        public static final Certificate ISSUED_TO = new Certificate("issuedTo");
        public static final Certificate VALID_FROM = new Certificate("validFrom");
        public static final Certificate VALID_TO = new Certificate("validTo");
        public static final Certificate ALGORITHM = new Certificate("algorithm");

        public Certificate(final String name) {
            super(name);
        }

        @Override
        public Certificate copy() {
            return new Certificate(getName());
        }

        /**
         * Builds Certificate instances from names.
         */
        public static Certificate[] fromSet(final Set<String> set) {
            final Certificate[] fields = new Certificate[set.size()];
            int i = 0;
            for (String fieldName : set) {
                fields[i++] = new Certificate(fieldName);
            }
            return fields;
        }
    }

    /**
     * Redeclares the eight BaseInfo names with its own type. It is the parameter type of
     * KeyStore.CERTIFICATES and KeyStore.CERTIFICATE.
     */
    public static class CertificateInfo extends BaseInfo {

        public static final CertificateInfo TYPE = new CertificateInfo("type");
        public static final CertificateInfo VERSION = new CertificateInfo("version");
        public static final CertificateInfo SERIAL_NUMBER = new CertificateInfo("serialNumber");
        public static final CertificateInfo ISSUED_BY = new CertificateInfo("issuedBy");
        public static final CertificateInfo ISSUED_TO = new CertificateInfo("issuedTo");
        public static final CertificateInfo VALID_FROM = new CertificateInfo("validFrom");
        public static final CertificateInfo VALID_TO = new CertificateInfo("validTo");
        public static final CertificateInfo ALGORITHM = new CertificateInfo("algorithm");

        public CertificateInfo(final String name) {
            super(name);
        }

        @Override
        public CertificateInfo copy() {
            return new CertificateInfo(getName());
        }

        /**
         * Builds CertificateInfo instances from names.
         */
        public static CertificateInfo[] fromSet(final Set<String> set) {
            final CertificateInfo[] fields = new CertificateInfo[set.size()];
            int i = 0;
            for (String fieldName : set) {
                fields[i++] = new CertificateInfo(fieldName);
            }
            return fields;
        }
    }

    /**
     * Three name constants plus DATA, CERTIFICATES and CERTIFICATE. Within Partial the simple name
     * KeyStore means this descriptor class.
     */
    public static class KeyStore extends BaseField {

        public static final KeyStore ID = new KeyStore("id");
        public static final KeyStore URL = new KeyStore("url");
        public static final KeyStore NAME = new KeyStore("name");

        public KeyStore(final String name) {
            super(name);
        }

        @Override
        public KeyStore copy() {
            return new KeyStore(getName());
        }

        /**
         * Takes KeyStoreData descriptors, whose class has only constants.
         */
        public static KeyStore DATA(final KeyStoreData... subFields) {
            KeyStore field = new KeyStore("data");
            field.setSubFields(subFields);
            return field;
        }

        /**
         * CERTIFICATES and CERTIFICATE both take CertificateInfo descriptors and differ only in
         * the stored name, plural "certificates" or singular "certificate".
         */
        public static KeyStore CERTIFICATES(final CertificateInfo... subFields) {
            KeyStore field = new KeyStore("certificates");
            field.setSubFields(subFields);
            return field;
        }

        public static KeyStore CERTIFICATE(final CertificateInfo... subFields) {
            KeyStore field = new KeyStore("certificate");
            field.setSubFields(subFields);
            return field;
        }

        /**
         * Builds KeyStore instances from names.
         */
        public static KeyStore[] fromSet(final Set<String> set) {
            final KeyStore[] fields = new KeyStore[set.size()];
            int i = 0;
            for (String fieldName : set) {
                fields[i++] = new KeyStore(fieldName);
            }
            return fields;
        }
    }

    /**
     * Two name constants and no nesting methods; PASSWORD is a name only and carries no value.
     */
    public static class KeyStoreData extends BaseField {

        public static final KeyStoreData BYTES = new KeyStoreData("bytes");
        public static final KeyStoreData PASSWORD = new KeyStoreData("password");

        public KeyStoreData(final String name) {
            super(name);
        }

        @Override
        public KeyStoreData copy() {
            return new KeyStoreData(getName());
        }

        /**
         * Builds KeyStoreData instances from names.
         */
        public static KeyStoreData[] fromSet(final Set<String> set) {
            final KeyStoreData[] fields = new KeyStoreData[set.size()];
            int i = 0;
            for (String fieldName : set) {
                fields[i++] = new KeyStoreData(fieldName);
            }
            return fields;
        }
    }

    /**
     * Three name constants. Within Partial this class shadows any other type called Locale, as
     * PublicSettings.LOCALE relies on.
     */
    public static class Locale extends BaseField {

        public static final Locale NAME = new Locale("name");
        public static final Locale LANGUAGE = new Locale("language");
        public static final Locale REGION = new Locale("region");

        public Locale(final String name) {
            super(name);
        }

        @Override
        public Locale copy() {
            return new Locale(getName());
        }

        /**
         * Builds Locale descriptors from names, in the set's iteration order. An empty set yields
         * an empty array, and Partial.locale turns that into null.
         */
        public static Locale[] fromSet(final Set<String> set) {
            final Locale[] fields = new Locale[set.size()];
            int i = 0;
            for (String fieldName : set) {
                fields[i++] = new Locale(fieldName);
            }
            return fields;
        }
    }
}
