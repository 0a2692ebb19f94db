/*
 * Orders JsonData by one key's string value, with empty values last in either direction. Two
 * numeric values compare as floats, or else as longs, and anything else compares as text. The
 * ascending flag reverses every comparison except the placement of empty values.
 */
package app.data

import com.quaridor.ccmd.data.tools.TemplateUtils

class KeyComparator(private val k: String, private val ascending: Boolean) : Comparator<JsonData> {

    override fun compare(obj1: JsonData, obj2: JsonData): Int {
        val a = obj1.getStringOrEmpty(k)
        val b = obj2.getStringOrEmpty(k)
        if (a.isEmpty()) {
            return if (b.isEmpty()) 0 else 1
        } else if (b.isEmpty()) {
            return -1
        }
        if (TemplateUtils.isFloat(a) && TemplateUtils.isFloat(b)) {
            return if (ascending) java.lang.Float.compare(a.toFloat(), b.toFloat()) else java.lang.Float.compare(b.toFloat(), a.toFloat())
        } else if (TemplateUtils.isLong(a) && TemplateUtils.isLong(b)) {
            return if (ascending) java.lang.Long.compare(a.toLong(), b.toLong()) else java.lang.Long.compare(b.toLong(), a.toLong())
        }
        return if (ascending) a.compareTo(b) else b.compareTo(a)
    }
}
