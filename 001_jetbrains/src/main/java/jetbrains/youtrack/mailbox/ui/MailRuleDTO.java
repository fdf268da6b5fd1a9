/*
 * Holds the editable settings of one mail rule as plain fields, so a form can change them without
 * touching the stored entity until create() is called. The constructor either copies the settings
 * from an existing rule entity or, for a null rule, fills defaults for a new one. create() then
 * writes the field values onto the entity it was built from, or onto a freshly constructed
 * MailRuleImpl, and links the rule into its mailbox. Between the constructor and create(), the
 * setters are the only way the values change.
 */
package jetbrains.youtrack.mailbox.ui;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.youtrack.mailbox.persistent.MailRuleImpl;

import org.jetbrains.annotations.Nullable;

public class MailRuleDTO {
    /**
     * The entity being edited, or null when this object describes a rule that does not exist yet;
     * create() chooses between updating and constructing on this value.
     */
    private Entity rule;

    private Entity myProject;
    private Entity myMailbox;
    private Entity myMaintainer;
    private String myFolder;
    private String myTo;
    private boolean myFilterAutoReplies;
    private boolean myFilterByRegexes;
    private String myAutoReplyRegexes;
    private Entity myFromPolicy;
    private String myNewIssueCommand;
    private String myNewCommentCommand;
    private boolean myStarRecipients;
    private boolean myDeleteAfterFetch;
    private boolean myOriginalTimestamps;

    public MailRuleDTO(@Nullable Entity rule) {
        this.rule = rule;
        if (!EntityOperations.equals(rule, null)) {
            setProject(AssociationSemantics.getToOne(rule, "project"));
            setMailbox(AssociationSemantics.getToOne(rule, "mailbox"));
            setMaintainer(AssociationSemantics.getToOne(rule, "maintainer"));
            setFolder((String) PrimitiveAssociationSemantics.get(rule, "folder", String.class, null));
            setTo((String) PrimitiveAssociationSemantics.get(rule, "to", String.class, null));

            // This and the other Boolean reads below are unboxed into primitive setters, so the
            // stored property must hold a value; a null there throws NullPointerException during
            // construction.
            setFilterAutoReplies((Boolean) PrimitiveAssociationSemantics.get(rule, "filterAutoReplies", Boolean.class, null));
            setFilterByRegexes((Boolean) PrimitiveAssociationSemantics.get(rule, "filterByRegexes", Boolean.class, null));
            setAutoReplyRegexes((String) PrimitiveAssociationSemantics.get(rule, "autoReplyRegexes", String.class, null));

            setNewIssueCommand((String) PrimitiveAssociationSemantics.get(rule, "newIssueCommand", String.class, null));
            setNewCommentCommand((String) PrimitiveAssociationSemantics.get(rule, "newCommentCommand", String.class, null));
            setStarRecipients((Boolean) PrimitiveAssociationSemantics.get(rule, "starRecipients", Boolean.class, null));
            setDeleteAfterFetch((Boolean) PrimitiveAssociationSemantics.get(rule, "deleteAfterFetch", Boolean.class, null));
            setFromPolicy(AssociationSemantics.getToOne(rule, "fromPolicy"));
            setOriginalTimestamps((Boolean) PrimitiveAssociationSemantics.get(rule, "originalTimestamps", Boolean.class, null));
        } else {
            // A new rule is attached by default to the first Mailbox the query returns, and its
            // maintainer is the current user.
            setMailbox(QueryOperations.getFirst(QueryOperations.queryGetAll("Mailbox")));
            setMaintainer(CurrentUserResidence.getResident());
            // Only these flags are set explicitly. filterByRegexes keeps Java's default of false,
            // and project, folder, recipient, regexes, commands and fromPolicy stay null until the
            // form sets them.
            setFilterAutoReplies(true);
            setStarRecipients(true);
            setDeleteAfterFetch(false);
            setOriginalTimestamps(false);
        }
    }

    /**
     * Returns the entity that now carries this object's values: the original rule when one was
     * given, otherwise a new one from MailRuleImpl.constructor(). Calling it twice on a DTO built
     * from null constructs two entities, because the new entity is kept only in the local variable
     * and never in the rule field.
     */
    public Entity create() {
        Entity _rule = rule;
        if (EntityOperations.equals(_rule, null)) {
            _rule = MailRuleImpl.constructor();
        }
        DirectedAssociationSemantics.setToOne(_rule, "project", getProject());
        // The mailbox is set through its aggregation, naming the parent's rules side and the
        // child's mailbox side, rather than with setToOne on the rule as the project and
        // maintainer are.
        AggregationAssociationSemantics.setManyToOne(getMailbox(), "rules", "mailbox", _rule);
        DirectedAssociationSemantics.setToOne(_rule, "maintainer", getMaintainer());

        PrimitiveAssociationSemantics.set(_rule, "folder", getFolder(), String.class);
        PrimitiveAssociationSemantics.set(_rule, "to", getTo(), String.class);
        // The boolean getters are autoboxed here, so these properties are always written with a
        // non-null value.
        PrimitiveAssociationSemantics.set(_rule, "filterAutoReplies", getFilterAutoReplies(), Boolean.class);
        PrimitiveAssociationSemantics.set(_rule, "filterByRegexes", getFilterByRegexes(), Boolean.class);
        PrimitiveAssociationSemantics.set(_rule, "autoReplyRegexes", getAutoReplyRegexes(), String.class);

        PrimitiveAssociationSemantics.set(_rule, "newIssueCommand", getNewIssueCommand(), String.class);
        PrimitiveAssociationSemantics.set(_rule, "newCommentCommand", getNewCommentCommand(), String.class);
        PrimitiveAssociationSemantics.set(_rule, "starRecipients", getStarRecipients(), Boolean.class);
        PrimitiveAssociationSemantics.set(_rule, "deleteAfterFetch", getDeleteAfterFetch(), Boolean.class);
        PrimitiveAssociationSemantics.set(_rule, "originalTimestamps", getOriginalTimestamps(), Boolean.class);
        return _rule;
    }

    public Entity getProject() {
        return myProject;
    }

    public void setProject(Entity value) {
        myProject = value;
    }

    public Entity getMailbox() {
        return myMailbox;
    }

    public void setMailbox(Entity value) {
        myMailbox = value;
    }

    public Entity getMaintainer() {
        return myMaintainer;
    }

    public void setMaintainer(Entity value) {
        myMaintainer = value;
    }

    public String getFolder() {
        return myFolder;
    }

    public void setFolder(String value) {
        myFolder = value;
    }

    public String getTo() {
        return myTo;
    }

    public void setTo(String value) {
        myTo = value;
    }

    public boolean getFilterAutoReplies() {
        return myFilterAutoReplies;
    }

    public void setFilterAutoReplies(boolean value) {
        myFilterAutoReplies = value;
    }

    public boolean getFilterByRegexes() {
        return myFilterByRegexes;
    }

    public void setFilterByRegexes(boolean value) {
        myFilterByRegexes = value;
    }

    public String getAutoReplyRegexes() {
        return myAutoReplyRegexes;
    }

    public void setAutoReplyRegexes(String value) {
        myAutoReplyRegexes = value;
    }

    public Entity getFromPolicy() {
        return myFromPolicy;
    }

    public void setFromPolicy(Entity value) {
        myFromPolicy = value;
    }

    public String getNewIssueCommand() {
        return myNewIssueCommand;
    }

    public void setNewIssueCommand(String value) {
        myNewIssueCommand = value;
    }

    public String getNewCommentCommand() {
        return myNewCommentCommand;
    }

    public void setNewCommentCommand(String value) {
        myNewCommentCommand = value;
    }

    public boolean getStarRecipients() {
        return myStarRecipients;
    }

    public void setStarRecipients(boolean value) {
        myStarRecipients = value;
    }

    public boolean getDeleteAfterFetch() {
        return myDeleteAfterFetch;
    }

    public void setDeleteAfterFetch(boolean value) {
        myDeleteAfterFetch = value;
    }

    public boolean getOriginalTimestamps() {
        return myOriginalTimestamps;
    }

    public void setOriginalTimestamps(boolean value) {
        myOriginalTimestamps = value;
    }
}
