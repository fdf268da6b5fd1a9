package jetbrains.charisma.persistent;

public class IssueContainerExtension {
}
