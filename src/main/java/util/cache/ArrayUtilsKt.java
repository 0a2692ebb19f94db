/*
 * Array helpers for sorted lookups and sizing: shared empty arrays, binary search over the first
 * size elements of an int or long array, and growth sizes derived from idealBucketSize.
 */
package util.cache;

import kotlin.jvm.internal.Intrinsics;

public abstract class ArrayUtilsKt {
    public static final int[] EMPTY_INTS = new int[0];
    public static final long[] EMPTY_LONGS = new long[0];
    public static final Object[] EMPTY_OBJECTS = new Object[0];

    /**
     * Needs the first size elements sorted ascending; returns the match index, or ~insertion point
     * when absent, e.g. [2,5,9] with value 6 ends with lo 2 and returns -3.
     */
    public static final int binarySearchInt(int[] array, int size, int value) {
        Intrinsics.checkNotNullParameter(array, "array");
        int lo = 0;
        int hi = size - 1;
        while (lo <= hi) {
            // The unsigned shift halves the sum correctly even when lo + hi exceeds
            // Integer.MAX_VALUE.
            int mid = (lo + hi) >>> 1;
            int midVal = array[mid];
            if (midVal < value) {
                lo = mid + 1;
            } else if (midVal <= value) {
                return mid;
            } else {
                hi = mid - 1;
            }
        }
        return ~lo;
    }

    public static final int binarySearchLong(long[] array, int size, long value) {
        Intrinsics.checkNotNullParameter(array, "array");
        int lo = 0;
        int hi = size - 1;
        while (lo <= hi) {
            int mid = (lo + hi) >>> 1;
            long midVal = array[mid];
            if (midVal < value) {
                lo = mid + 1;
            } else if (midVal <= value) {
                return mid;
            } else {
                hi = mid - 1;
            }
        }
        return ~lo;
    }

    public static final boolean objectsEqual(Object first, Object second) {
        return Intrinsics.areEqual(first, second);
    }

    // Rounds up to the next size of the form 2^n - 12 (n from 4 to 31)
    public static final int idealBucketSize(int size) {
        // Starting at n = 4 makes 4 the smallest result, so 0 or negative sizes return 4; a size
        // above the n = 31 bucket is returned unchanged.
        int i = 4;
        while (true) {
            if (i >= 32) {
                break;
            }
            int targetSize = (1 << i) - 12;
            if (size > targetSize) {
                i++;
            } else {
                size = targetSize;
                break;
            }
        }
        return size;
    }

    public static final int idealIntArraySize(int need) {
        // Scales to bytes, rounds, then scales back: need 10 gives 40, rounds to 52, returns 13.
        return idealBucketSize(need * 4) / 4;
    }

    public static final int idealObjectArraySize(int need) {
        return idealBucketSize(need * 8) / 8;
    }
}
