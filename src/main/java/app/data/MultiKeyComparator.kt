/*
 * Orders JsonData by several path keys in turn, and the first key with a nonzero result decides.
 * Each key compares like the single-key comparator: empty values last, numbers by value and other
 * values as text. One ascending flag applies to every key.
 */
package app.data

import com.quaridor.ccmd.data.tools.TemplateUtils

class MultiKeyComparator(private val keys: Array<String>, private val ascending: Boolean) : Comparator<JsonData> {

    override fun compare(obj1: JsonData, obj2: JsonData): Int {
        var result = 0
        for (i in keys) {
            // Each key must be non-blank after trimming, since its first character is read.
            var k = i.trim()
            // a leading dot marks a relative key; it is stripped before the lookup
            if (k[0] == '.') {
                k = k.substring(1)
            }

            val a = obj1.getPathValue(k)
            val b = obj2.getPathValue(k)

            if (a.isEmpty()) {
                result = if (b.isEmpty()) 0 else 1
            } else if (b.isEmpty()) {
                result = -1
            } else
                if (TemplateUtils.isFloat(a) && TemplateUtils.isFloat(b)) {
                    result = if (ascending) java.lang.Float.compare(a.toFloat(), b.toFloat()) else java.lang.Float.compare(b.toFloat(), a.toFloat())
                } else if (TemplateUtils.isLong(a) && TemplateUtils.isLong(b)) {
                    result = if (ascending) java.lang.Long.compare(a.toLong(), b.toLong()) else java.lang.Long.compare(b.toLong(), a.toLong())
                } else {
                    result = if (ascending) a.compareTo(b) else b.compareTo(a)
                }
            // A tie falls through to the next key; if every key ties, or keys is empty, the result
            // is 0.
            if (result != 0) {
                break
            }
        }
        return result
    }

}
