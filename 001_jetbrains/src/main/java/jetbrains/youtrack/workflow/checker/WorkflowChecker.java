/*
 * Validates a workflow rule against one project. For each type requirement the rule declares, it
 * resolves the matching project entity value and passes both to a TypeChecker, which gets this
 * object as its listener. The four listener callbacks each wrap the report, together with the rule
 * and project, in a ValidationProblem subtype. They append it to one shared list, which check and
 * getProblems both return directly.
 */
package jetbrains.youtrack.workflow.checker;

import java.util.ArrayList;
import java.util.List;

import jetbrains.charisma.persistence.customfields.requirement.FieldRequirement;
import jetbrains.charisma.persistence.customfields.requirement.TypeRequirement;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.youtrack.workflow.model.Rule;
import jetbrains.youtrack.workflow.wrappers.EntityValueResolver;
import jetbrains.youtrack.workflow.wrappers.TypedValueResolver;
import jetbrains.youtrack.workflow.wrappers.ValueResolveUtil;

public class WorkflowChecker implements TypeProblemListener
{
	/**
	 * Accumulates across calls: nothing clears it, so a second check call appends to the problems
	 * left by the first.
	 */
	private List<ValidationProblem> problems = ListSequence.fromList(new ArrayList<ValidationProblem>());
	private ValueResolveUtil resolveUtil;
	private Rule myRule;
	private Entity myProject;
	
	public WorkflowChecker(Rule rule, Entity project, ValueResolveUtil valueResolveUtil)
	{
		super();
		setRule(rule);
		setProject(project);
		this.resolveUtil = valueResolveUtil;
	}
		
	public Iterable<ValidationProblem> check()
	{
		Rule rule = getRule();
		// With no rule nothing is checked, and the list is returned as it stands, which is empty
		// on a fresh instance.
		if(rule != null)
		{
			// One checker serves every requirement, and this is passed as its listener, so
			// whatever it reports lands in problems.
			TypeChecker checker = new TypeChecker(this, resolveUtil);
			for(TypeRequirement typeRequirement : Sequence.fromIterable(rule.getRequirements()))
			{
				// Each requirement's name selects the project value resolver it is checked
				// against.
				checker.check(typeRequirement, this.resolveUtil.getProjectEntityValueResolver(null,getProject(),typeRequirement.getName(),false));
			}
		}
		return problems;
	}
	
	public void noSuchField(TypeRequirement typeRequirement, FieldRequirement fieldRequirement)
	{
		ListSequence.fromList(problems).addElement(new NoSuchFieldProblem(getRule(), getProject(), typeRequirement, fieldRequirement));
	}

	public void noSuchValue(TypeRequirement typeRequirement, EntityValueResolver typeResolver, String value)
	{
		ListSequence.fromList(problems).addElement(new NoSuchValueProblem(getRule(), getProject(), typeRequirement, typeResolver, value));
	}

	public void badTypeName(FieldRequirement fieldRequirement, TypedValueResolver resolver)
	{
		ListSequence.fromList(problems).addElement(new BadTypeNameProblem(getRule(), getProject(), fieldRequirement, resolver));
	}
	
	public void badCardinality(FieldRequirement fieldRequirement, TypedValueResolver resolver)
	{
		ListSequence.fromList(problems).addElement(new BadCardinalityProblem(getRule(), getProject(), fieldRequirement, resolver));
	}

    public Iterable<ValidationProblem> getProblems(){
        return problems;
    }
    
	public Rule getRule()
	{
		return myRule;
	}
	private void setRule(Rule value)
	{
		myRule = value;
	}

	public Entity getProject()
	{
		return myProject;
	}
	private void setProject(Entity value)
	{
		myProject = value;
	}
}
