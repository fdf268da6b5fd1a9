// Stand-in for the language workbench's platform (not the original): a step of a popup.
package com.intellij.openapi.ui.popup;

public interface PopupStep<T> {
}
