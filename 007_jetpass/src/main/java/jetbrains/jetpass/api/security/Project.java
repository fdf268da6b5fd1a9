package jetbrains.jetpass.api.security;

import jetbrains.jetpass.api.KeyItem;
import jetbrains.jetpass.api.NamedItem;

public interface Project extends NamedItem, KeyItem {
    Boolean isArchived();

    String getDescription();

    String getIconUrl();

    Iterable<? extends Resource> getResources();
}
