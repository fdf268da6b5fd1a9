package jetbrains.charisma.main;

public class FieldRelatedUserConstraintValidationException {
}
