// Stand-in for the language workbench's platform (not the original): a popup step listing values.
package com.intellij.openapi.ui.popup;

public interface ListPopupStep<T> extends PopupStep<T> {
}
