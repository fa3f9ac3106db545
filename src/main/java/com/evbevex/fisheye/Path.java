package com.evbevex.fisheye;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * An immutable slash-separated path within a repository, held as its components. The root is the
 * path with no components. Empty components (leading, trailing or doubled slashes) are dropped, so
 * "/a//b/" and "a/b" are the same path. A ".." component that cannot be resolved marks a path that
 * lies above its base (see {@link #isAbove()}).
 */
public class Path implements Comparable<Path>, Serializable {

    public static final Path ROOT = new Path();

    private static final String UP = "..";
    private static final String ELLIPSIS = "...";

    private final String[] components;
    private transient String path;

    public Path() {
        this(new String[0]);
    }

    public Path(String path) {
        this(split(path));
    }

    public Path(Path parent, String child) {
        this(concat(parent.components, split(child)));
    }

    public Path(Path parent, Path child) {
        this(concat(parent.components, child.components));
    }

    public Path(String parent, Path child) {
        this(concat(split(parent), child.components));
    }

    public Path(String parent, String child) {
        this(concat(split(parent), split(child)));
    }

    private Path(String[] components) {
        this.components = components;
    }

    private static String[] split(String path) {
        if (path == null) {
            return new String[0];
        }
        List<String> result = new ArrayList<String>();
        for (String component : path.split("/")) {
            if (component.length() > 0) {
                result.add(component);
            }
        }
        return result.toArray(new String[result.size()]);
    }

    private static String[] concat(String[] first, String[] second) {
        String[] result = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }

    private Path sub(int from, int to) {
        return new Path(Arrays.copyOfRange(components, from, to));
    }

    /**
     * The path as a string: the components joined by "/", without a leading or trailing slash.
     * The root gives "".
     */
    public String getPath() {
        if (path == null) {
            StringBuilder sb = new StringBuilder();
            for (String component : components) {
                if (sb.length() > 0) {
                    sb.append('/');
                }
                sb.append(component);
            }
            path = sb.toString();
        }
        return path;
    }

    public boolean isRoot() {
        return components.length == 0;
    }

    public int numComponents() {
        return components.length;
    }

    public int getNumComponents() {
        return components.length;
    }

    public String getComponent(int i) {
        return components[i];
    }

    public String[] getComponents() {
        return components.clone();
    }

    /**
     * The path without its last component. The root is its own parent.
     */
    public Path getParent() {
        return isRoot() ? this : sub(0, components.length - 1);
    }

    /**
     * The last component, or "" for the root.
     */
    public String getName() {
        return isRoot() ? "" : components[components.length - 1];
    }

    /**
     * The last component of a slash-separated path string.
     */
    public static String parseName(String path) {
        return new Path(path).getName();
    }

    /**
     * The file extension of the name, without the dot; "" when the name has none. A leading dot
     * (as in ".cvsignore") does not start an extension.
     */
    public String getExtension() {
        String name = getName();
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(dot + 1) : "";
    }

    /**
     * The path without its first component.
     */
    public Path trimFirst() {
        return trimFirst(1);
    }

    /**
     * The path without its first count components; the root when it has no more than that.
     */
    public Path trimFirst(int count) {
        return count >= components.length ? ROOT : sub(count, components.length);
    }

    /**
     * The path without its last component.
     */
    public Path trimLast() {
        return getParent();
    }

    /**
     * The path without its first component: each successive tail of a path is one of its
     * suffixes, ending with the root.
     */
    public Path getTailPath() {
        return trimFirst(1);
    }

    /**
     * True when this path is the given one or lies beneath it.
     */
    public boolean hasPrefix(Path prefix) {
        return startsWith(prefix, true);
    }

    /**
     * True when the given path is this one or lies beneath it.
     */
    public boolean isAncestor(Path other) {
        return other.startsWith(this, true);
    }

    private boolean startsWith(Path prefix, boolean caseSensitive) {
        if (prefix.components.length > components.length) {
            return false;
        }
        for (int i = 0; i < prefix.components.length; i++) {
            if (!same(components[i], prefix.components[i], caseSensitive)) {
                return false;
            }
        }
        return true;
    }

    private static boolean same(String a, String b, boolean caseSensitive) {
        return caseSensitive ? a.equals(b) : a.equalsIgnoreCase(b);
    }

    /**
     * True when the path starts with an unresolved "..", that is when it lies above the path it
     * is relative to.
     */
    public boolean isAbove() {
        Path normal = normalize();
        return normal.components.length > 0 && UP.equals(normal.components[0]);
    }

    /**
     * The path with "." components dropped and each ".." resolved against the component before
     * it. A ".." with nothing left to resolve against is kept at the start.
     */
    public Path normalize() {
        List<String> result = new ArrayList<String>();
        for (String component : components) {
            if (".".equals(component)) {
                continue;
            }
            if (UP.equals(component) && !result.isEmpty() && !UP.equals(result.get(result.size() - 1))) {
                result.remove(result.size() - 1);
            } else {
                result.add(component);
            }
        }
        return new Path(result.toArray(new String[result.size()]));
    }

    /**
     * The path with "." components dropped and each ".." resolved; a ".." at the top is dropped,
     * so the result never lies above the root. Used on paths that come in with a request.
     */
    public Path simplify() {
        Path normal = normalize();
        int up = 0;
        while (up < normal.components.length && UP.equals(normal.components[up])) {
            up++;
        }
        return up == 0 ? normal : normal.sub(up, normal.components.length);
    }

    /**
     * This path relative to the given base, compared case-sensitively.
     */
    public Path getRelativePath(Path base) {
        return getRelativePath(base, true);
    }

    /**
     * This path relative to the given base. A path outside the base goes up with ".." from the
     * base to the common root, so it reads as {@link #isAbove()}.
     */
    public Path getRelativePath(Path base, boolean caseSensitive) {
        int common = commonLength(base, caseSensitive);
        List<String> result = new ArrayList<String>();
        for (int i = common; i < base.components.length; i++) {
            result.add(UP);
        }
        result.addAll(Arrays.asList(components).subList(common, components.length));
        return new Path(result.toArray(new String[result.size()]));
    }

    private int commonLength(Path other, boolean caseSensitive) {
        int n = Math.min(components.length, other.components.length);
        int i = 0;
        while (i < n && same(components[i], other.components[i], caseSensitive)) {
            i++;
        }
        return i;
    }

    /**
     * The longest path that both this path and the given one lie beneath.
     */
    public Path getCommonRoot(Path other) {
        return sub(0, commonLength(other, true));
    }

    /**
     * When this path ends with the given suffix, the part before the suffix; otherwise null.
     */
    public Path getStripTail(Path suffix, boolean caseSensitive) {
        int start = components.length - suffix.components.length;
        if (start < 0) {
            return null;
        }
        for (int i = 0; i < suffix.components.length; i++) {
            if (!same(components[start + i], suffix.components[i], caseSensitive)) {
                return null;
            }
        }
        return sub(0, start);
    }

    /**
     * The path shortened to at most maxLength characters by replacing leading components with
     * "...". The last component is always kept, even when it alone is longer.
     */
    public Path abbreviate(int maxLength) {
        if (getPath().length() <= maxLength || components.length <= 1) {
            return this;
        }
        int length = components[components.length - 1].length();
        int first = components.length - 1;
        while (first > 0 && ELLIPSIS.length() + 1 + components[first - 1].length() + 1 + length <= maxLength) {
            first--;
            length += components[first].length() + 1;
        }
        return new Path(concat(new String[] {ELLIPSIS}, Arrays.copyOfRange(components, first, components.length)));
    }

    /**
     * The path with each component URL-encoded (UTF-8), joined by "/".
     */
    public String getAsUrl() {
        StringBuilder sb = new StringBuilder();
        for (String component : components) {
            if (sb.length() > 0) {
                sb.append('/');
            }
            encode(component, sb);
        }
        return sb.toString();
    }

    private static void encode(String component, StringBuilder sb) {
        byte[] bytes;
        try {
            bytes = component.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        for (byte b : bytes) {
            char c = (char) (b & 0xff);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || "-_.~!*'()".indexOf(c) >= 0) {
                sb.append(c);
            } else {
                sb.append('%').append(Character.toUpperCase(Character.forDigit(c >> 4, 16)))
                        .append(Character.toUpperCase(Character.forDigit(c & 0xf, 16)));
            }
        }
    }

    public int compareTo(Path other) {
        int n = Math.min(components.length, other.components.length);
        for (int i = 0; i < n; i++) {
            int c = components[i].compareTo(other.components[i]);
            if (c != 0) {
                return c;
            }
        }
        return components.length - other.components.length;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Path && Arrays.equals(components, ((Path) o).components);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(components);
    }

    @Override
    public String toString() {
        return getPath();
    }

    /**
     * The path as a string, lower-cased (Locale.US) when the repository is not case sensitive: the form
     * the path is stored under in the repository's string tables.
     */
    public String getPath(boolean caseSensitive) {
        return caseSensitive ? getPath() : getPath().toLowerCase(java.util.Locale.US);
    }
}
