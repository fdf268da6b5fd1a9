/*
 * A plain bean for a remote project version: identity, ordering and release state, each with a
 * getter and setter.
 */
package jetbrains.charisma.jira.plugin.soap.beans;

import java.util.Date;

public class RemoteVersion {
    private String id;
    private String name;
    /**
     * Boxed, so a missing sequence stays null, and ordering by it must allow for that.
     */
    private Long sequence;
    /**
     * The primitive flags are false until set.
     */
    private boolean archived;
    private boolean released;
    /**
     * Date is mutable, and the getter and setter hand over the same object, so callers share it.
     */
    private Date releaseDate;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getSequence() {
        return sequence;
    }

    public void setSequence(Long sequence) {
        this.sequence = sequence;
    }

    public boolean isArchived() {
        return archived;
    }

    public void setArchived(boolean archived) {
        this.archived = archived;
    }

    public boolean isReleased() {
        return released;
    }

    public void setReleased(boolean released) {
        this.released = released;
    }

    public Date getReleaseDate() {
        return releaseDate;
    }

    public void setReleaseDate(Date releaseDate) {
        this.releaseDate = releaseDate;
    }
}
