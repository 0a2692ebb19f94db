/*
 * Orders versions by their integer parts and prints them joined with dots; the list is kept as
 * given, and compareTo and toString only read it.
 */
package app.version;

import java.util.List;

/**
 * A version as AppVersion.parseVersion gives it: major, minor and patch numbers, compared in that
 * order.
 */
public final class Version implements Comparable<Version> {
    private final List<Integer> parts;

    public Version(List<Integer> parts) {
        this.parts = parts;
    }

    @Override
    public int compareTo(Version other) {
        // Only positions both versions have are compared, and the first unequal part decides, so
        // 1.10 ranks above 1.9 because 10 > 9.
        for (int i = 0; i < Math.min(parts.size(), other.parts.size()); i++) {
            int diff = Integer.compare(parts.get(i), other.parts.get(i));
            if (diff != 0) {
                return diff;
            }
        }
        // When all shared parts are equal, the longer list ranks higher: 1.2 sorts before 1.2.0.
        return Integer.compare(parts.size(), other.parts.size());
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        for (Integer part : parts) {
            // A dot goes only between parts, so an empty list prints as "".
            if (builder.length() > 0) {
                builder.append('.');
            }
            builder.append(part);
        }
        return builder.toString();
    }
}
