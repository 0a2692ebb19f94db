/*
 * Shows a date-choosing dialog: the platform DatePickerDialog when the type is "default",
 * otherwise a custom dialog with three number pickers for month, day and year. Callers set the
 * listener, type and starting date through the setters, and onCreateDialog reads those fields when
 * it builds the dialog. In the custom dialog, the month and year pickers recompute the day
 * picker's upper bound through daysInMonth. Both paths report the chosen date through the same
 * OnDateSetListener, with a zero-based month.
 */
package app.datepicker

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.ContextThemeWrapper
import android.view.View
import android.widget.NumberPicker
import androidx.fragment.app.DialogFragment
import com.quaridor.suteyoil.R
import java.util.Calendar
import java.util.GregorianCalendar

class DatePickerFragment : DialogFragment() {
    private var onDateSetListener: DatePickerDialog.OnDateSetListener? = null
    /**
     * The -1 values never last, because init replaces them with today's date; month is zero-based
     * like Calendar.MONTH.
     */
    private var year = -1
    private var month = -1
    private var day = -1
    /**
     * Any value other than "default" selects the custom layout, and its substrings decide which
     * pickers stay visible.
     */
    private var type = "default"

    private var maxYear = 2099
    private var minYear = 0

    /**
     * The year range is fixed at construction to 150 years either side of the current year, so a
     * current year Y gives Y-150 to Y+150 and the field defaults above are replaced.
     */
    init {
        val c = Calendar.getInstance()
        year = c.get(Calendar.YEAR)
        month = c.get(Calendar.MONTH)
        day = c.get(Calendar.DAY_OF_MONTH)
        maxYear = year + 150
        minYear = year - 150
    }

    /**
     * Setting the calendar to day 1 of the given zero-based month makes getActualMaximum return
     * that month's length, including leap years: month 1 gives 29 in a leap year and 28 otherwise.
     */
    private fun daysInMonth(year: Int, month: Int): Int {
        val gc = GregorianCalendar()
        gc[year, month] = 1
        return gc.getActualMaximum(Calendar.DAY_OF_MONTH)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        if(type == "default"){
            val d = DatePickerDialog(activity!!, android.R.style.Theme_Holo_Light_Dialog_MinWidth, onDateSetListener, year, month, day)
            d.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            return d
        }
        else {
            val contextThemeWrapper = ContextThemeWrapper(activity, R.style.AlertDialogCustom)

            val builder = AlertDialog.Builder(contextThemeWrapper)
            val inflater = activity!!.layoutInflater
            val layout = inflater.inflate(R.layout.date_picker_dialog, null)
            val monthPicker = layout.findViewById<View>(R.id.picker_month) as NumberPicker
            val dayPicker = layout.findViewById<View>(R.id.picker_day) as NumberPicker
            val yearPicker = layout.findViewById<View>(R.id.picker_year) as NumberPicker

            // The checks are case-sensitive substring tests, so a type of "MM/yyyy" hides only the
            // day picker. A hidden picker still keeps a value, and that value is passed to the
            // listener.
            if (!type.contains("MM")) {
                monthPicker.visibility = NumberPicker.GONE
            }
            if (!type.contains("dd")) {
                dayPicker.visibility = NumberPicker.GONE
            }
            if (!type.contains("yyyy")) {
                yearPicker.visibility = NumberPicker.GONE
            }

            //MONTH
            val monthArray = activity?.resources?.getStringArray(R.array.months)
            with(monthPicker) {
                minValue = 0
                maxValue = 11
                displayedValues = monthArray
                value = month
                descendantFocusability =
                        NumberPicker.FOCUS_BLOCK_DESCENDANTS
                // Shrinks the day range to the chosen month's length; the year used is the
                // year picker's current value.
                setOnValueChangedListener { picker, oldVal, newVal ->
                    dayPicker.maxValue = daysInMonth(yearPicker.value, newVal)
                }
            }

            //DAY
            with(dayPicker) {
                minValue = 1
                // Stays at 31 until the month or year picker changes.
                maxValue = 31
                value = day
                descendantFocusability =
                        NumberPicker.FOCUS_BLOCK_DESCENDANTS
            }

            //YEAR
            with(yearPicker) {
                minValue = minYear
                maxValue = maxYear
                // NumberPicker clamps a starting year that lies outside minYear..maxYear.
                value = year
                // This reads the month picker at the moment of change, so the day bound always
                // follows both pickers. NumberPicker lowers the day value whenever the new maximum
                // falls below it.
                setOnValueChangedListener { picker, oldVal, newVal ->
                    dayPicker.maxValue = daysInMonth(newVal, monthPicker.value)
                }
                descendantFocusability =
                        NumberPicker.FOCUS_BLOCK_DESCENDANTS
            }


            // The OK handler passes null as the view because no DatePicker exists here, so
            // listeners must not use that argument.
            builder.setView(layout)
                    // Add action buttons
                    .setPositiveButton(R.string.ok) { dialogInterface, id ->
                        onDateSetListener?.onDateSet(
                                null,
                                yearPicker.value,
                                monthPicker.value,
                                dayPicker.value
                        )
                    }
                    .setNegativeButton(R.string.cancel
                    ) { dialogInterface, id ->
                        // cancels the fragment's own dialog
                        dialog?.cancel()
                    }
            return builder.create()
        }
    }

    /**
     * These setters take effect only before onCreateDialog runs, and they do no range checking.
     */
    fun setDay(day: Int) {
        this.day = day
    }

    fun setOnDateSetListener(listener: DatePickerDialog.OnDateSetListener) {
        onDateSetListener = listener
    }

    fun setMonth(month: Int) {
        this.month = month
    }

    fun setType(type: String) {
        this.type = type
    }

    fun setYear(year: Int) {
        this.year = year
    }
}
