/*
 * Carries a user's details record, with scalar id and url plus four nested objects. When built
 * from a UserDetails, it converts the email through EmailJSON's constructor but keeps authModule,
 * provider and user as stubs that hold only their id. Rendering follows the same brace-and-flag
 * scheme as the other data objects and hands nested values to their own append on the shared
 * builder.
 */
package jetbrains.jetpass.rest.dto;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import jetbrains.jetpass.api.authority.details.UserDetails;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Jackson writes and expects a "type" property that names the concrete class; when that property
 * is absent on input, a DetailsJSON itself is created.
 */
@XmlRootElement(name = "details")
@XmlAccessorType(XmlAccessType.FIELD)
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type", defaultImpl = DetailsJSON.class)
public class DetailsJSON implements UserDetails {

    @XmlElement(name = "id")
    private String id;
    @XmlElement(name = "url")
    private String url;
    @XmlElement(name = "email")
    private EmailJSON email;
    @XmlElement(name = "authModule")
    private AuthmoduleJSON authModule;
    @XmlElement(name = "provider")
    private AuthproviderJSON provider;
    @XmlElement(name = "user")
    private UserJSON user;

    /**
     * url is not taken from the source and stays null. Each nested value is converted only when
     * the source returns it non-null, so absent parts remain null and are left out of the
     * rendering.
     */
    public DetailsJSON(@NotNull final UserDetails that) {
        setId(that.getId());
        // getEmail is called twice, once for the null test and once to build the EmailJSON from
        // the source email.
        if (that.getEmail() != null) {
            setEmail(new EmailJSON(that.getEmail()));
        }
        if (that.getAuthModule() != null) {
            // Only the id is carried over, which makes a reference stub rather than a copy;
            // provider and user below follow the same pattern.
            final AuthmoduleJSON reference = new AuthmoduleJSON();
            reference.setId(that.getAuthModule().getId());
            setAuthModule(reference);
        }
        if (that.getProvider() != null) {
            final AuthproviderJSON reference = new AuthproviderJSON();
            reference.setId(that.getProvider().getId());
            setProvider(reference);
        }
        if (that.getUser() != null) {
            final UserJSON reference = new UserJSON();
            reference.setId(that.getUser().getId());
            setUser(reference);
        }
    }

    /**
     * Leaves every field null, as binders need before they fill the fields.
     */
    public DetailsJSON() {
    }

    @Nullable
    public String getId() {
        return id;
    }

    @Nullable
    public String getUrl() {
        return url;
    }

    @Nullable
    public EmailJSON getEmail() {
        return email;
    }

    @Nullable
    public AuthmoduleJSON getAuthModule() {
        return authModule;
    }

    @Nullable
    public AuthproviderJSON getProvider() {
        return provider;
    }

    @Nullable
    public UserJSON getUser() {
        return user;
    }

    @XmlTransient
    public void setId(@Nullable final String id) {
        this.id = id;
    }

    @XmlTransient
    public void setUrl(@Nullable final String url) {
        this.url = url;
    }

    @XmlTransient
    public void setEmail(@Nullable final EmailJSON email) {
        this.email = email;
    }

    @XmlTransient
    public void setAuthModule(@Nullable final AuthmoduleJSON authModule) {
        this.authModule = authModule;
    }

    @XmlTransient
    public void setProvider(@Nullable final AuthproviderJSON provider) {
        this.provider = provider;
    }

    @XmlTransient
    public void setUser(@Nullable final UserJSON user) {
        this.user = user;
    }

    @Override
    public String toString() {
        return append(new StringBuilder()).toString();
    }

    /**
     * Braces wrap the pairs. With only id "d1" and a user stub set, the output is {"id": d1,
     * "user": followed by whatever the stub's append writes, then }.
     */
    @NotNull
    public StringBuilder append(@NotNull final StringBuilder builder) {
        builder.append('{');
        appendFields(builder, true);
        builder.append('}');
        return builder;
    }

    /**
     * Keeps the same contract as the other appendFields. Only non-null fields are written, in
     * declaration order, with a separator before every pair but the first. The returned flag is
     * true only if the caller passed true and nothing was written.
     */
    protected boolean appendFields(@NotNull final StringBuilder builder,
                                   boolean firstProperty) {
        if (id != null) {
            if (firstProperty) {
                firstProperty = false;
            } else {
                builder.append(", ");
            }
            builder.append('"').append("id").append("\": ");
            builder.append(id);
        }
        if (url != null) {
            if (firstProperty) {
                firstProperty = false;
            } else {
                builder.append(", ");
            }
            builder.append('"').append("url").append("\": ");
            builder.append(url);
        }
        if (email != null) {
            if (firstProperty) {
                firstProperty = false;
            } else {
                builder.append(", ");
            }
            builder.append('"').append("email").append("\": ");
            // The nested value writes itself through its own append into the same builder, so no
            // intermediate string is built for it.
            email.append(builder);
        }
        if (authModule != null) {
            if (firstProperty) {
                firstProperty = false;
            } else {
                builder.append(", ");
            }
            builder.append('"').append("authModule").append("\": ");
            authModule.append(builder);
        }
        if (provider != null) {
            if (firstProperty) {
                firstProperty = false;
            } else {
                builder.append(", ");
            }
            builder.append('"').append("provider").append("\": ");
            provider.append(builder);
        }
        if (user != null) {
            if (firstProperty) {
                firstProperty = false;
            } else {
                builder.append(", ");
            }
            builder.append('"').append("user").append("\": ");
            user.append(builder);
        }
        return firstProperty;
    }
}
