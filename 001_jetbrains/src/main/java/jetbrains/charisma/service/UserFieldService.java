package jetbrains.charisma.service;

public class UserFieldService {
}
