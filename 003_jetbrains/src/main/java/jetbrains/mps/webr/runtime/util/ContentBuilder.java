/*
 * Renders content to a string by running a renderer against a fresh TBuilderContext and returning
 * its text. It accepts three kinds of renderer: a subclass's doRender, a Closure, or a
 * _FunctionTypes literal, and each path prepares the context the same way. When
 * shouldLinkIdToWindow is false, the context gets the current window id from BaseApplication. The
 * given TemplateComponent, which may be null, is pushed as the current one before rendering.
 */
package jetbrains.mps.webr.runtime.util;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

import webr.framework.controller.BaseApplication;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Used to build string representation of some content. It is often used to build html for component representation.
 */
public abstract class ContentBuilder {

    /**
     * Writes into the supplied context. Each render call creates a new context, so nothing is kept
     * between calls.
     */
    public abstract void doRender(TBuilderContext iBuilderAppendable);

    public String render(boolean shouldLinkIdToWindow, TemplateComponent tc) {
        TBuilderContext appendable = new TBuilderContext();
        if (!shouldLinkIdToWindow) {
            appendable.setWindowId(BaseApplication.getCurrentWindowId());
        }

        // Pushed before rendering so the renderer sees tc as its current template component. The
        // shorter overloads pass null.
        appendable.pushCurrentTemplateComponent(tc);
        this.doRender(appendable);
        return appendable.getText();

    }

    public String render(boolean shouldRemoveWindow) {
        // The flag goes straight through as shouldLinkIdToWindow, so true means no window id is
        // set.
        return render(shouldRemoveWindow, null);
    }


    ////////////// STATIC  ///////////////////////////////////////////////////////////////////

    public static String toString(Closure functionLiteral, boolean shouldLinkIdToWindow, TemplateComponent tc) {
        TBuilderContext appendable = new TBuilderContext();
        if (!shouldLinkIdToWindow) {
            appendable.setWindowId(BaseApplication.getCurrentWindowId());
        }
        appendable.pushCurrentTemplateComponent(tc);
        functionLiteral.render(appendable);
        return appendable.getText();
    }

    public static String toString(Closure functionLiteral, boolean shouldLinkIdToWindow) {
        return toString(functionLiteral, shouldLinkIdToWindow, null);
    }

    /**
     * Same steps as the Closure variant, for function literals that accept TBuilderContext or any
     * supertype of it.
     */
    public static String toString(_FunctionTypes._void_P1_E0<? super TBuilderContext> functionLiteral, boolean shouldLinkIdToWindow, TemplateComponent tc) {
        TBuilderContext appendable = new TBuilderContext();
        if (!shouldLinkIdToWindow) {
            appendable.setWindowId(BaseApplication.getCurrentWindowId());
        }
        appendable.pushCurrentTemplateComponent(tc);
        functionLiteral.invoke(appendable);
        return appendable.getText();
    }

    public static String toString(_FunctionTypes._void_P1_E0<? super TBuilderContext> functionLiteral, boolean shouldLinkIdToWindow) {
        return toString(functionLiteral, shouldLinkIdToWindow, null);
    }

    /**
     * Single-method callback, so a renderer can be given as an anonymous class or a lambda.
     */
    public static interface Closure {
        public void render(TBuilderContext iBuilderAppendable);
    }
}
