package jetbrains.charisma.persistence.customfields.requirement;

public interface FieldRequirement {
}
