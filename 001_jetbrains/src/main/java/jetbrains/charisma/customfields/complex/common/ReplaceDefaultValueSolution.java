/*
 * Describes one fix offered for a problem: take an old value out of a project field's default
 * values and put a chosen new value in its place. The constructor renders the localized HTML
 * description once and hands it to ProblemSolution. The new value may start as null and be set
 * later through setNewValue, and canBeApplied stays false until it is non-null. apply performs the
 * swap on the stored entities, while hashCode and blindlyEquals compare solutions by old value,
 * field and new value.
 */
package jetbrains.charisma.customfields.complex.common;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.charisma.smartui.problem.ProblemSolution;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class ReplaceDefaultValueSolution extends ProblemSolution {
	private final Entity oldValue;
	private final Entity projectField;
	private Entity myNewValue;

	/**
	 * Each name is HTML-escaped and wrapped in a bold span as arguments {0}, {1} and {2} of the
	 * localized message: the old value's name, the name of the field's prototype, and the name of
	 * the field's project, with IssueFolderImpl.getNullName() as the default for that last lookup.
	 */
	public ReplaceDefaultValueSolution(final Entity oldValue, final Entity newValue, final Entity projectField) {
		super(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
			public void invoke(TBuilderContext builderContext) {
				((Localizer) ServiceLocator.<Object>getBean("localizer")).localizedMsgForTemplateContent("ReplaceDefaultValueSolution.Replace{0}with_another_value_to_be_the_default_of_the{1}field_for_the{2}project", builderContext, new Object[]{new _FunctionTypes._void_P1_E0<TBuilderContext>() {
					public void invoke(TBuilderContext builderContext) {
						builderContext.append("<span class=\"bold\">");
						builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.<String>get(oldValue, "name", String.class, null)));
						builderContext.append("</span>");
					}
				}, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
					public void invoke(TBuilderContext builderContext) {
						builderContext.append("<span class=\"bold\">");
						builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.<String>get(AssociationSemantics.getToOne(projectField, "prototype"), "name", String.class, null)));
						builderContext.append("</span>");
					}
				}, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
					public void invoke(TBuilderContext builderContext) {
						builderContext.append("<span class=\"bold\">");
						builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.<String>get(AssociationSemantics.getToOne(projectField, "project"), "name", String.class, IssueFolderImpl.getNullName())));
						builderContext.append("</span>");
					}
				}});
			}
		}, false));
		this.oldValue = oldValue;
		this.projectField = projectField;
		// Set last, through the setter, so the new value may be null here and chosen later.
		setNewValue(newValue);
	}

	/**
	 * Removes the old value from defaultValues first, then adds the new value and gives it an
	 * order. It expects a non-null new value, which is what canBeApplied checks, and an integer
	 * order counter already set on the field, since that counter is unboxed with intValue.
	 * Example: a counter of 512 is written back as 768, and 768 is also stored as the added
	 * value's element order.
	 */
	public void apply() {
		DirectedAssociationSemantics.removeToMany(projectField, "defaultValues", oldValue);
		new _FunctionTypes._return_P0_E0<Comparable>() {
			public Comparable invoke() {
				Entity addend = getNewValue();
				DirectedAssociationSemantics.createToMany(projectField, "defaultValues", addend);
				// advance the field's order counter and give the added value that position
				return PrimitiveAssociationSemantics.set(addend, "_int_element_order_BundleProjectCustomField_defaultValues", PrimitiveAssociationSemantics.set(projectField, "_int_association_order_BundleProjectCustomField_defaultValues", ((Integer) PrimitiveAssociationSemantics.<Integer>get(projectField, "_int_association_order_BundleProjectCustomField_defaultValues", Integer.class, null)).intValue() + 256, Integer.class), Integer.class);
			}
		}.invoke();
	}

	public String getTemplate() {
		return "ReplaceDefaultValueSolution";
	}

	public boolean canBeApplied() {
		return !(com.jetbrains.teamsys.dnq.database.EntityOperations.equals(getNewValue(), null));
	}

	/**
	 * Returns the old value being replaced, not the project field.
	 */
	public Entity getField() {
		return oldValue;
	}

	/**
	 * Sums the three hashes, using 0 for a null new value; since the new value is mutable, the
	 * hash changes after setNewValue, in line with blindlyEquals, which also compares it.
	 */
	public int hashCode() {
		return oldValue.hashCode() + projectField.hashCode() + (com.jetbrains.teamsys.dnq.database.EntityOperations.equals(getNewValue(), null) ? 0 : getNewValue().hashCode());
	}

	/**
	 * Equal only to another ReplaceDefaultValueSolution with the same old value, field and new
	 * value, all compared through EntityOperations.equals, so two null new values count as equal.
	 */
	protected boolean blindlyEquals(ProblemSolution solution) {
		if (!(solution instanceof ReplaceDefaultValueSolution)) {
			return false;
		}
		ReplaceDefaultValueSolution that = (ReplaceDefaultValueSolution) solution;
		return (com.jetbrains.teamsys.dnq.database.EntityOperations.equals(oldValue, that.oldValue)) && (com.jetbrains.teamsys.dnq.database.EntityOperations.equals(projectField, that.projectField)) && (com.jetbrains.teamsys.dnq.database.EntityOperations.equals(getNewValue(), that.getNewValue()));
	}

	public Entity getNewValue() {
		return myNewValue;
	}

	public void setNewValue(Entity value) {
		myNewValue = value;
	}
}
