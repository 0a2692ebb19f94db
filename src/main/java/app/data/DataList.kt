package app.data

import com.quaridor.ccmd.data.tools.ExpressionEvaluator
import org.json.JSONObject

class DataList(private var dataList: MutableList<JsonData> = ArrayList()) : Iterable<JsonData> {

    fun add(data: JsonData) {
        dataList.add(data)
    }

    fun insert(index: Int, data: JsonData) {
        dataList.add(index, data)
    }

    fun isEmpty(): Boolean {
        return dataList.isEmpty()
    }

    override operator fun iterator(): Iterator<JsonData> {
        return dataList.iterator()
    }

    // retrieve the first data from the list matching the specific key value
    fun findFirst(key: String, value: Any?): JsonData {
        for (m: JsonData in dataList.iterator()) {
            // The stored value is read as a String, so a non-String value passed here never
            // matches.
            if (m.getStringOrEmpty(key) == value) {
                return m
            }
        }
        // No match gives an empty JsonData rather than null.
        return JsonData()
    }

    // filter all the data from the list matching the conditions
    fun filter(conditions: String): List<JsonData> {
        val result = ArrayList<JsonData>()
        for (m: JsonData in dataList.iterator()) {
            // The conditions string is evaluated separately against each element.
            val e = ExpressionEvaluator(conditions, m)
            if (e.evaluateBoolean()) {
                result.add(m)
            }
        }
        return result
    }

    fun findByString(value: String): JsonData {
        dataList.iterator().forEach {
            // Matches an object whose string form contains the value, ignoring case.
            if (it.toString().contains(value, true)) {
                return it
            }
        }
        return JsonData()
    }

    // retrieve all the data from the list
    fun getDataList() : MutableList<JsonData> {
        // This is the backing list itself, so changes to it show up in this DataList.
        return dataList
    }

    // helper function to group the data
    fun groupBy(key: String): Map<String, List<JsonData>> {
        return groupByKey(key, this.dataList)
    }

    fun groupByKey(key: String, list: List<JsonData>): MutableMap<String, MutableList<JsonData>> {
        val grouped = mutableMapOf<String, MutableList<JsonData>>()
        for (obj in list) {
            val k = obj.getPathValue(key)
            // mutableMapOf keeps insertion order, so groups come out in the order their first
            // member appears.
            val group = grouped.getOrPut(k) { mutableListOf() }
            group.add(obj)
        }

        return grouped
    }

    fun extractKey(key: String): JsonData {
        for (m: JsonData in dataList.iterator()) {
            if (m.hasKey(key)) {
                val jo = JSONObject()
                // The whole matching object is wrapped under key, e.g. {"key": {…all of m…}}, not
                // only its value for key.
                jo.put(key, m.json)
                return JsonData(jo)
            }
        }
        return JsonData()
    }

    // remove a data from the list
    fun remove(data: JsonData) {
        dataList.remove(data)
    }

    // sort by the value of a key
    fun sortBy(key: String, ascending: Boolean): DataList {
        // Sorts a copy; this DataList keeps its order.
        val stores: MutableList<JsonData> = dataList.sortedWith(keyComparator(key, ascending)).toMutableList()
        return DataList(stores)
    }

    // sort by the values of multiple keys
    fun sortByKeys(keys: Array<String>, ascending: Boolean): List<JsonData> {
        return dataList.sortedWith(keysComparator(keys, ascending)).toMutableList()
    }

    // key comparison for sorting
    private fun keyComparator(key: String, ascending: Boolean): Comparator<JsonData> {
        return KeyComparator(key, ascending)
    }

    // key comparison for sorting
    private fun keysComparator(keys: Array<String>, ascending: Boolean): Comparator<JsonData> {
        return MultiKeyComparator(keys, ascending)
    }
}
