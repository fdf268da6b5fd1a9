/*
 * A subclass of DefaultObjectWrapper that adds nothing, so it wraps objects exactly as its parent
 * does.
 */
package jetbrains.mps.webr.runtime.freemarker;

import freemarker.template.DefaultObjectWrapper;

public class MyDefaultObjectWrapper extends DefaultObjectWrapper {
}
