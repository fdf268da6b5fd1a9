package jetbrains.charisma.service;

public class UniqueNameUtil {
}
