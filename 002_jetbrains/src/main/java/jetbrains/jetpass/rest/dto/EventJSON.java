/*
 * Represents one recorded event: who acted (the author fields), what it acted on (the target
 * fields), its type and timestamp, plus a list of ChangeJSON entries. The copy constructor turns
 * each Change of a source Event into a ChangeJSON. setChanges then stores the items in a list that
 * this object owns. Rendering writes the non-null fields as "name": value pairs in declaration
 * order. changes is printed as a bracketed list whose items render themselves into the shared
 * builder.
 */
package jetbrains.jetpass.rest.dto;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import jetbrains.jetpass.api.event.Change;
import jetbrains.jetpass.api.event.Event;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@XmlRootElement(name = "event")
@XmlAccessorType(XmlAccessType.FIELD)
public class EventJSON implements Event {

    @XmlElement(name = "id")
    private String id;
    @XmlElement(name = "url")
    private String url;
    @XmlElement(name = "targetId")
    private String targetId;
    @XmlElement(name = "targetType")
    private String targetType;
    @XmlElement(name = "targetPresentation")
    private String targetPresentation;
    @XmlElement(name = "author")
    private String author;
    @XmlElement(name = "authorPresentation")
    private String authorPresentation;
    @XmlElement(name = "authorType")
    private String authorType;
    /**
     * Stays null when the copy constructor finds no changes on the source, but any call to
     * setChanges, even with null, makes it a non-null list. The difference shows in the rendering:
     * a null list leaves out the key, while an empty list prints "changes": [].
     */
    @XmlElement(name = "changes")
    private List<ChangeJSON> changes;
    @XmlElement(name = "type")
    private String type;
    @XmlElement(name = "timestamp")
    private Calendar timestamp;

    /**
     * url is not copied from the source and stays null; the other scalars are stored as the
     * source's getters return them.
     */
    public EventJSON(@NotNull final Event that) {
        setId(that.getId());
        setTargetId(that.getTargetId());
        setTargetType(that.getTargetType());
        setTargetPresentation(that.getTargetPresentation());
        setAuthor(that.getAuthor());
        setAuthorPresentation(that.getAuthorPresentation());
        setAuthorType(that.getAuthorType());
        // Each Change is wrapped in a new ChangeJSON, keeping the source's iteration order.
        if (that.getChanges() != null) {
            final List<ChangeJSON> aggregated = new ArrayList<ChangeJSON>();
            for (Change it : that.getChanges()) {
                aggregated.add(new ChangeJSON(it));
            }
            // setChanges copies the items again into its own ArrayList, so the aggregated list
            // itself is not kept.
            setChanges(aggregated);
        }
        setType(that.getType());
        setTimestamp(that.getTimestamp());
    }

    public EventJSON() {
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
    public String getTargetId() {
        return targetId;
    }

    @Nullable
    public String getTargetType() {
        return targetType;
    }

    @Nullable
    public String getTargetPresentation() {
        return targetPresentation;
    }

    @Nullable
    public String getAuthor() {
        return author;
    }

    @Nullable
    public String getAuthorPresentation() {
        return authorPresentation;
    }

    @Nullable
    public String getAuthorType() {
        return authorType;
    }

    /**
     * Hands out the stored list itself, not a copy. Because setChanges replaces the list, a
     * reference taken earlier keeps the old contents.
     */
    @Nullable
    public Iterable<ChangeJSON> getChanges() {
        return changes;
    }

    @Nullable
    public String getType() {
        return type;
    }

    @Nullable
    public Calendar getTimestamp() {
        return timestamp;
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
    public void setTargetId(@Nullable final String targetId) {
        this.targetId = targetId;
    }

    @XmlTransient
    public void setTargetType(@Nullable final String targetType) {
        this.targetType = targetType;
    }

    @XmlTransient
    public void setTargetPresentation(@Nullable final String targetPresentation) {
        this.targetPresentation = targetPresentation;
    }

    @XmlTransient
    public void setAuthor(@Nullable final String author) {
        this.author = author;
    }

    @XmlTransient
    public void setAuthorPresentation(@Nullable final String authorPresentation) {
        this.authorPresentation = authorPresentation;
    }

    @XmlTransient
    public void setAuthorType(@Nullable final String authorType) {
        this.authorType = authorType;
    }

    /**
     * Always replaces the field with a fresh ArrayList and copies the items one by one, so the
     * caller's Iterable is never retained and later edits to it do not show up here. A null
     * argument gives an empty list rather than null. Elements are added as they are, without
     * conversion.
     */
    @XmlTransient
    public void setChanges(@Nullable final Iterable<ChangeJSON> changes) {
        this.changes = new ArrayList<ChangeJSON>();
        if (changes != null) {
            for (ChangeJSON it : changes) {
                this.changes.add(it);
            }
        }
    }

    @XmlTransient
    public void setType(@Nullable final String type) {
        this.type = type;
    }

    @XmlTransient
    public void setTimestamp(@Nullable final Calendar timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Renders through append on a new builder. For example, an event with id "e1" and two changes
     * gives {"id": e1, "changes": [A, B]}, where A and B are whatever each change's append writes.
     */
    @Override
    public String toString() {
        return append(new StringBuilder()).toString();
    }

    @NotNull
    public StringBuilder append(@NotNull final StringBuilder builder) {
        builder.append('{');
        appendFields(builder, true);
        builder.append('}');
        return builder;
    }

    /**
     * Writes non-null fields in declaration order and returns true only if the caller passed true
     * and nothing was written. Passing false makes the first written pair start with ", ".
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
        if (targetId != null) {
            if (firstProperty) {
                firstProperty = false;
            } else {
                builder.append(", ");
            }
            builder.append('"').append("targetId").append("\": ");
            builder.append(targetId);
        }
        if (targetType != null) {
            if (firstProperty) {
                firstProperty = false;
            } else {
                builder.append(", ");
            }
            builder.append('"').append("targetType").append("\": ");
            builder.append(targetType);
        }
        if (targetPresentation != null) {
            if (firstProperty) {
                firstProperty = false;
            } else {
                builder.append(", ");
            }
            builder.append('"').append("targetPresentation").append("\": ");
            builder.append(targetPresentation);
        }
        if (author != null) {
            if (firstProperty) {
                firstProperty = false;
            } else {
                builder.append(", ");
            }
            builder.append('"').append("author").append("\": ");
            builder.append(author);
        }
        if (authorPresentation != null) {
            if (firstProperty) {
                firstProperty = false;
            } else {
                builder.append(", ");
            }
            builder.append('"').append("authorPresentation").append("\": ");
            builder.append(authorPresentation);
        }
        if (authorType != null) {
            if (firstProperty) {
                firstProperty = false;
            } else {
                builder.append(", ");
            }
            builder.append('"').append("authorType").append("\": ");
            builder.append(authorType);
        }
        if (changes != null) {
            if (firstProperty) {
                firstProperty = false;
            } else {
                builder.append(", ");
            }
            builder.append('"').append("changes").append("\": ");
            // A separate firstV flag places the separators between list items, independent of
            // firstProperty. Two changes give [x, y], and an empty list still writes the brackets
            // as [].
            builder.append('[');
            boolean firstV = true;
            for (final ChangeJSON v : changes) {
                if (firstV) {
                    firstV = false;
                } else {
                    builder.append(", ");
                }
                // Each element renders itself into the same builder, so every element in the list
                // must be non-null.
                v.append(builder);
            }
            builder.append(']');
        }
        if (type != null) {
            if (firstProperty) {
                firstProperty = false;
            } else {
                builder.append(", ");
            }
            builder.append('"').append("type").append("\": ");
            builder.append(type);
        }
        if (timestamp != null) {
            if (firstProperty) {
                firstProperty = false;
            } else {
                builder.append(", ");
            }
            builder.append('"').append("timestamp").append("\": ");
            // The Calendar is written through its own toString, not as a formatted timestamp.
            builder.append(timestamp);
        }
        return firstProperty;
    }
}
