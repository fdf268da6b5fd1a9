package jetbrains.mps.webr.runtime.util;

import org.apache.commons.lang.StringUtils;

public class DomainUtil {

    private DomainUtil() {
    }

    public static String getDomainPattern(String fqDomain) {
        String result = null;
        if (StringUtils.isNotEmpty(fqDomain)) {
            String[] split = fqDomain.split("\\."); //NON-NLS
            // A bare "www" gives an empty string.
            if (split[0].equalsIgnoreCase("www")) { //NON-NLS
                StringBuilder builder = new StringBuilder();
                for (int i = 1; i < split.length; i++) {
                    builder.append('.').append(split[i]);
                }
                result = builder.toString();
            }
        }
        return result;
    }
}
