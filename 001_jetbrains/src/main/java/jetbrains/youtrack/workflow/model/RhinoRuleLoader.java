/*
 * Runs rule scripts in Rhino. Each call enters a context from the injected factory and builds a
 * fresh sealed standard scope. It runs the classpath initial script into that scope, then the
 * given script. load reads the global "rule" object as a Rule, and eval returns the script's
 * result. handleException turns script failures back into the Java exceptions they carry.
 */
package jetbrains.youtrack.workflow.model;

import java.io.IOException;
import java.io.InputStreamReader;

import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.JavaScriptException;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.WrappedException;

public class RhinoRuleLoader {
  /**
   * Resolved next to this class, so the resource must sit in the same package path.
   */
  private static String INITIAL_SCRIPT = "initialscript.js";
  private ContextFactory contextFactory;

  public Rule load(final String script, final String scriptName) {
    // A mutable holder, because the anonymous callback cannot assign a local variable.
    final Wrappers._T<Rule> res = new Wrappers._T<Rule>(null);
    runInContext(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Context ctx = Context.getCurrentContext();
        try {
          Scriptable scope = ctx.initStandardObjects(null, true);
          loadInitialScript(ctx, scope).evaluateString(scope, script, scriptName, 1, null);
          // The script must define a global named rule holding a Java Rule object. Otherwise the
          // cast or unwrap fails and goes through handleException.
          Object ruleObject = ctx.evaluateString(scope, "rule;", scriptName, 1, null);
          res.value = (Rule) ((NativeJavaObject) ruleObject).unwrap();
        } catch (Throwable e) {
          throw handleException(e);
        }
      }
    });
    return res.value;
  }

  public Object eval(final String script, final String scriptName) {
    final Wrappers._T<Object> res = new Wrappers._T<Object>(null);
    runInContext(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Context ctx = Context.getCurrentContext();
        try {
          Scriptable scope = ctx.initStandardObjects(null, true);
          loadInitialScript(ctx, scope);
          res.value = ctx.evaluateString(scope, script, scriptName, 1, null);
        } catch (Throwable e) {
          throw handleException(e);
        }
      }
    });
    // Unwrapped after leaving the context, so callers receive the plain Java object and not its
    // Rhino wrapper.
    if (res.value instanceof NativeJavaObject) {
      res.value = ((NativeJavaObject) res.value).unwrap();
    }
    return res.value;
  }

  private Context loadInitialScript(Context ctx, Scriptable scope) throws IOException {
    // Returns ctx so the caller can chain the next evaluation into the same scope.
    ctx.evaluateReader(scope, new InputStreamReader(RhinoRuleLoader.class.getResourceAsStream(INITIAL_SCRIPT)), INITIAL_SCRIPT, 1, null);
    return ctx;
  }

  public ContextFactory getContextFactory() {
    return contextFactory;
  }

  public void setContextFactory(ContextFactory contextFactory) {
    this.contextFactory = contextFactory;
  }

  /**
   * setContextFactory must have been called first. Context.exit runs in finally, so the thread
   * leaves the context even when the callback throws.
   */
  public void runInContext(final _FunctionTypes._void_P0_E0 run) {
    contextFactory.enterContext();
    try {
      run.invoke();
    } finally {
      Context.exit();
    }
  }

  /**
   * If a script threw a Java Throwable, for example an IllegalStateException, that same exception
   * is returned. A thrown non-Throwable value, such as a JS string, returns the
   * JavaScriptException itself. WrappedException is unwrapped, and checked exceptions are wrapped
   * in RuntimeException.
   */
  public static RuntimeException handleException(Throwable e) {
    if (e instanceof JavaScriptException) {
      Object v = ((JavaScriptException) e).getValue();
      if (v instanceof NativeJavaObject) {
        v = ((NativeJavaObject) v).unwrap();
      }
      if (!(v instanceof Throwable)) {
        return (JavaScriptException) e;
      }
      e = (Throwable) v;
    }
    if (e instanceof WrappedException) {
      e = ((WrappedException) e).getWrappedException();
    }
    if (e instanceof RuntimeException) {
      return (RuntimeException) e;
    }
    return new RuntimeException(e);
  }

  public static void assertContextExists() {
    // Only checked when JVM assertions are enabled.
    assert Context.getCurrentContext() != null;
  }

}
