/*
 * Batch command that creates one issue in a given project on behalf of the command's user,
 * stamping it with the command's moment. The caller sets project, summary and description, then
 * calls execute, which runs under a temporary server principal with time frozen at that moment.
 * execute stores the new entity so that getIssue can return it afterwards.
 */
package jetbrains.charisma.batch;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.event.EventIssueListener;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.userManagement.runtime.PrincipalManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class CreateIssueCommand extends BatchCommand {
    private Entity myProject;
    private String mySummary;
    private String myDescription;
    private Entity myIssue;

    public CreateIssueCommand(Entity user, Long moment, String issueRef, int lineNumber) {
        super(user, moment, issueRef, lineNumber);
    }

    /**
     * Setup and teardown nest: the principal is set before time is frozen and released after time
     * is unfrozen, and both finally blocks run even if issue construction or the flush throws.
     */
    @Override
    public void execute() {
        try {
            ((PrincipalManager) ServiceLocator.getBean("principalManager")).setTemporaryServerPrincipal(getUser());
            try {
                ((EventIssueListener) ServiceLocator.getBean("eventIssueListener")).freezeTime(getMoment(), true);
                // Project, summary and description are read here, so they must be set before
                // execute is called.
                Entity issue = IssueImpl.constructor(getUser(), getProject());
                PrimitiveAssociationSemantics.set(issue, "summary", getSummary(), String.class);
                PrimitiveAssociationSemantics.setBlobWithFixedNewlines(issue, "description", getDescription());
                // Both updated and created are set to the command moment, so a new issue starts
                // with identical timestamps.
                PrimitiveAssociationSemantics.set(issue, "updated", getMoment());
                PrimitiveAssociationSemantics.set(issue, "created", getMoment());
                // The issue is recorded before the flush, so if the flush throws, getIssue still
                // returns the unflushed entity.
                setIssue(issue);
                DnqUtils.getCurrentTransientSession().flush();
            } finally {
                ((EventIssueListener) ServiceLocator.getBean("eventIssueListener")).unfreezeTime();
            }
        } finally {
            ((PrincipalManager) ServiceLocator.getBean("principalManager")).unsetTemporaryServerPrincipal();
        }
    }

    public Entity getProject() {
        return myProject;
    }

    public void setProject(Entity value) {
        myProject = value;
    }


    public String getSummary() {
        return mySummary;
    }

    public void setSummary(String value) {
        mySummary = value;
    }


    public String getDescription() {
        return myDescription;
    }

    public void setDescription(String value) {
        myDescription = value;
    }


    /**
     * Null until execute reaches setIssue; only execute can set it, because the setter is private.
     */
    public Entity getIssue() {
        return myIssue;
    }

    private void setIssue(Entity value) {
        myIssue = value;
    }
}
