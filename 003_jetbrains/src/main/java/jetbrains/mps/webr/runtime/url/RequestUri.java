/*
 * Splits a request URI into slash-separated elements once, when it is built, by storing boundary
 * positions in slashIndeces. getElement and getTail then cut substrings between those boundaries.
 * The context path is used only by getFullUri. A null or empty URI leaves slashIndeces unset, and
 * both methods that read it check the URI before touching the array.
 */
package jetbrains.mps.webr.runtime.url;

import java.util.ArrayList;
import java.util.List;

import jetbrains.mps.internal.collections.runtime.ArrayUtils;
import jetbrains.mps.internal.collections.runtime.ListSequence;

import org.apache.commons.lang.StringUtils;

public class RequestUri {

    private String shortUri;
    private String contextPath;
    /**
     * Holds -1 when the URI has no leading slash, then each slash position, then the length. For
     * "a/b" this is [-1, 1, 3]; for "/a//b" it is [0, 2, 3, 5].
     */
    private int[] slashIndeces;

    public RequestUri(String shortUri) {
        this.shortUri = shortUri;
        if (StringUtils.isNotEmpty(shortUri)) {
            int len = shortUri.length();
            List<Integer> slashIdx = ListSequence.fromList(new ArrayList<Integer>());

            // set slashIdx
            if (shortUri.charAt(0) != '/') {
                // The -1 sentinel makes element 0 start at index 0, as if a slash came before it.
                ListSequence.fromList(slashIdx).addElement(-1);
            }

            int seekStart = 0;
            while (seekStart < len) {
                int idx = shortUri.indexOf('/', seekStart);
                if (idx != -1) {
                    seekStart = idx + 1;
                    ListSequence.fromList(slashIdx).addElement(idx);
                } else {
                    seekStart = len;
                }
            }
            // This closing boundary makes the last element end at the end of the string.
            ListSequence.fromList(slashIdx).addElement(shortUri.length());
            this.slashIndeces = ArrayUtils.toIntArray(ListSequence.fromList(slashIdx));
        }
    }

    public RequestUri(String contextPath, String shortUri) {
        this(shortUri);
        this.contextPath = contextPath;
    }

    public String getElement(int idx) {
        if (!StringUtils.isEmpty(shortUri) && idx >= 0 && idx < slashIndeces.length - 1) {
            // Adjacent boundaries mean an empty element, which is returned as null. In "/a//b",
            // element 1 is null and element 2 is "b".
            if ((slashIndeces[idx] + 1) < slashIndeces[idx + 1]) {
                return StringUtils.substring(shortUri, slashIndeces[idx] + 1, slashIndeces[idx + 1]);
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    public String getTail(int idx) {
        return this.getTail(idx, true);
    }

    public String getTail(int idx, boolean includeStartSlash) {
        // idx counts elements. An index past the last element gives null, and a negative one gives
        // the whole URI.
        if (StringUtils.isEmpty(shortUri) || idx >= slashIndeces.length - 1) {
            return null;
        } else if (idx < 0) {
            return shortUri;
        } else {
            // For "a/b", getTail(1) is "/b" and getTail(1, false) is "b". At idx 0, Math.max
            // clamps the -1 sentinel to 0.
            return StringUtils.substring(shortUri, Math.max(0, slashIndeces[idx] + (includeStartSlash ? 0 : 1)));
        }

    }

    public String getShortUri() {
        return shortUri;
    }

    /**
     * Null when the URI was made without a context path.
     */
    public String getContextPath() {
        return contextPath;
    }

    public String getFullUri() {
        return contextPath + shortUri;
    }

    @Override
    public String toString() {
        return shortUri;
    }
}
