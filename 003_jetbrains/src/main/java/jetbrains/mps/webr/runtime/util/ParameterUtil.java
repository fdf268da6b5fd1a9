package jetbrains.mps.webr.runtime.util;

import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import org.apache.commons.lang.ArrayUtils;

/**
 * Utility class for webr application specific work with parameters.
 * <p/>
 * Purpose: containment of bean dependencies.
 */
public class ParameterUtil {
    private ParameterUtil() {
    }

    /**
     * for HTML element id   (' - ' replaced with '_')
     */
    public static String getHtmlComponentId(String prefix, Object... args) {
        // Adds "id_" in front of getParameterString.
        return "id_" + ParameterUtil.getParameterString(prefix, args);
    }

    /**
     * for class name, cookie, etc    (' - ' prefix added when not post)
     */
    public static String getParameterString(String prefix, boolean shouldAddSpaces, Object... args) {
        // When shouldAddSpaces is false, a "-" is put before the result.
        return shouldAddSpaces ? ParameterUtil.getParameterString(prefix, args) : "-" + ParameterUtil.getParameterString(prefix, args); //NON-NLS
    }

    /**
     * Null arguments are skipped. Each other argument adds "_" plus its converted text with '-'
     * turned into '_'. If the converter yields "5" and "a-b", then prefix "row" gives "row_5_a_b".
     */
    public static String getParameterString(String prefix, Object... args) {
        StringBuilder builder = new StringBuilder(prefix);
        for (Object arg : args) {
            if (arg != null) {
                ParameterUtil.appendSingleElement(builder, arg);
            }
        }
        return builder.toString();
    }

    /**
     * Name of a posted input as a template registers it for reading back; with post it equals the
     * name getParameterStringWithPostDirect writes into the page.
     */
    public static String getParameterStringWithPost(String prefix, boolean post, Object... args) {
        return ParameterUtil.getParameterString(prefix, post, args);
    }

    public static String getParameterStringWithPost(String prefix) {
        return ParameterUtil.getParameterStringWithPost(prefix, true);
    }

    /**
     * Name of a posted input with a fixed text part, as written into the page. No overload takes
     * (String, Object...): with the boolean one it makes calls such as (name, true) ambiguous.
     */
    public static String getParameterStringWithPost(String prefix, String part, Object... args) {
        return ParameterUtil.getParameterString(prefix, ArrayUtils.add(args, 0, part));
    }

    /**
     * Name written into the page for a posted input.
     */
    public static String getParameterStringWithPostDirect(String prefix, Object... args) {
        return ParameterUtil.getParameterString(prefix, args);
    }

    /**
     * Value of a password input as written back into the page; no value gives "".
     */
    public static String wrapPasswordValue(Object value) {
        return value == null ? "" : value.toString();
    }

    private static void appendSingleElement(StringBuilder builder, Object object) {
        builder.append("_"); //NON-NLS
        // The converter bean is looked up again for every argument.
        TypeConvertManager convertManager = (TypeConvertManager) ServiceLocator.getBean("typeConvertManager");
        String asString = convertManager.toString(object);
        ParameterUtil.appendSafeString(builder, asString);
    }

    private static void appendSafeString(StringBuilder builder, String string) {
        if (string.indexOf('-') == -1) {
            builder.append(string);
        } else {
            builder.append(string.replace('-', '_'));
        }
    }


}
