package jetbrains.charisma.main;

public class PerformanceLog {
}
