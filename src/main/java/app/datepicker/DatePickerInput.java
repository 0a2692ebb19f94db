/*
 * Links a date format pattern such as "dd-MM-yyyy" to an Android date picker dialog and back. The
 * constructor reads the pattern from FormatSource, derives a one-character separator and creates a
 * DatePickerFragment that reports back to this object. parseValue fills year, month and day from
 * existing text so that show can preselect them in the dialog. onDateSet stores the picked numbers
 * in parts, buildFormattedValue writes them into the pattern, and the text goes to the
 * DateChangeListener. Month is zero-based in the fields, as DatePicker uses it, and one-based in
 * text.
 */
package app.datepicker;

import android.app.DatePickerDialog;
import android.widget.DatePicker;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import kotlin.collections.CollectionsKt;

import app.format.FormatSource;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

import kotlin.text.StringsKt;
import kotlin.text.Regex;

public final class DatePickerInput implements DatePickerDialog.OnDateSetListener {
    private DatePickerFragment dialog;
    /**
     * Year, month and day start at -1, meaning unknown; show passes on only the ones that are not
     * -1.
     */
    private int year;
    private int month;
    private int day;
    private DateChangeListener listener;
    private String pattern;
    private String separator;
    /**
     * Insertion-ordered map from pattern token ("yyyy", "dd", "MM") to the picked number, filled
     * only by onDateSet.
     */
    private final Map<String, Integer> parts;
    private String formattedValue;

    public DatePickerInput(FormatSource format, DateChangeListener ccmdDateSetListener) {
        this.pattern = "";
        this.separator = "";
        this.parts = new LinkedHashMap();
        this.formattedValue = "";

        this.listener = ccmdDateSetListener;
        this.year = -1;
        this.month = -1;
        this.day = -1;

        String patternText = format.getString();
        this.pattern = patternText;
        String separatorSource = format.getString();
        // Gives "" when the pattern does not start with a known token, or when it is a single
        // token with nothing after it.
        this.separator = extractSeparator(separatorSource);
        String splitSource = format.getString();
        // Escaping makes separators such as "." or "/" match literally instead of as regex syntax.
        List splitList = new Regex(Regex.Companion.escape(this.separator)).split(splitSource, 0);
        // drops trailing empty parts
        List trimmedList = null;
        if (!splitList.isEmpty()) {
            ListIterator listIterator = splitList.listIterator(splitList.size());
            while (listIterator.hasPrevious()) {
                if (!(((String) listIterator.previous()).length() == 0)) {
                    // After previous() returns the last non-empty element, nextIndex() is that
                    // element's index: for ["MM", "dd", ""] it is 1, so take keeps 2 elements.
                    trimmedList = CollectionsKt.take(splitList, listIterator.nextIndex() + 1);
                    break;
                }
            }
        }
        // The list stays null when the split result is empty or every element is empty.
        if (trimmedList == null) {
            trimmedList = CollectionsKt.emptyList();
        }
        String[] keys = (String[]) trimmedList.toArray(new String[0]);
        for (String str : keys) {
            this.parts.get(str);
        }
        String monthSource = format.getString();
        // When the pattern holds all of MM, dd and yyyy, the fragment is used as is. Otherwise the
        // pattern is passed to setType, so a pattern such as "yyyy" alone reaches the fragment.
        if (StringsKt.contains(monthSource, "MM", false)) {
            String daySource = format.getString();
            if (StringsKt.contains(daySource, "dd", false)) {
                String yearSource = format.getString();
                if (StringsKt.contains(yearSource, "yyyy", false)) {
                    DatePickerFragment datePickerFragment = new DatePickerFragment();
                    this.dialog = datePickerFragment;
                    datePickerFragment.setOnDateSetListener(this);
                    return;
                }
            }
        }
        DatePickerFragment datePickerFragment2 = new DatePickerFragment();
        this.dialog = datePickerFragment2;
        datePickerFragment2.setOnDateSetListener(this);
        this.dialog.setType(this.pattern);
    }

    /**
     * Starts from the pattern and replaces each token with its number. With pattern "dd-yyyy", day
     * 4 and year 987, the result is "04-987", because only MM and dd are padded to two digits.
     */
    private final void buildFormattedValue() {
        this.formattedValue = this.pattern;
        for (Map.Entry<String, Integer> entry : this.parts.entrySet()) {
            String str;
            if (Intrinsics.areEqual(entry.getKey(), "MM") || Intrinsics.areEqual(entry.getKey(), "dd")) {
                String str2 = this.formattedValue;
                // Locale.ENGLISH keeps the padded digits ASCII even where the device locale would
                // format numbers with other digit characters.
                String value = String.format(Locale.ENGLISH, "%02d", Arrays.copyOf(new Object[]{entry.getValue()}, 1));
                str = StringsKt.replace(str2, entry.getKey(), value, false);
            } else {
                String str3 = this.formattedValue;
                str = StringsKt.replace(str3, entry.getKey(), String.valueOf(entry.getValue().intValue()), false);
            }
            this.formattedValue = str;
        }
    }

    /**
     * Returns the character right after a leading two-letter token (index 2) or "yyyy" (index 4).
     * For example, "dd-MM-yyyy" gives "-".
     */
    private final String extractSeparator(String pattern) {
        if (pattern.length() > 2) {
            if (StringsKt.startsWith(pattern, "MM", false) || StringsKt.startsWith(pattern, "dd", false)) {
                String string = Character.toString(pattern.charAt(2));
                return string;
            }
            if (pattern.length() > 4 && StringsKt.startsWith(pattern, "yyyy", false)) {
                String string2 = Character.toString(pattern.charAt(4));
                return string2;
            }
        }
        return "";
    }

    /**
     * An empty pattern or empty text leaves the fields as they were. Integer.parseInt throws
     * NumberFormatException on non-numeric parts.
     */
    public final void parseValue(String formattedValue) {
        if (this.pattern.length() == 0) {
            return;
        }
        if (formattedValue.length() == 0) {
            return;
        }
        // With no separator, the whole text is one number for the single token the pattern names.
        // Any other pattern is ignored.
        if (this.separator.length() == 0) {
            String str = this.pattern;
            switch (str.hashCode()) {
                case 2464:
                    if (str.equals("MM")) {
                        // Subtracting one turns text month 1..12 into DatePicker's 0..11.
                        this.month = Integer.parseInt(formattedValue) - 1;
                    }
                    break;
                case 3200:
                    if (str.equals("dd")) {
                        this.day = Integer.parseInt(formattedValue);
                    }
                    break;
                case 3724864:
                    if (str.equals("yyyy")) {
                        this.year = Integer.parseInt(formattedValue);
                    }
                    break;
                default:
                    break;
            }
            return;
        }
        String str2 = this.pattern;
        Regex patternSplitter = new Regex(Regex.Companion.escape(this.separator));
        List patternList = patternSplitter.split(str2, 0);
        // drops trailing empty parts
        List trimmedPattern = null;
        if (!patternList.isEmpty()) {
            ListIterator listIterator = patternList.listIterator(patternList.size());
            while (listIterator.hasPrevious()) {
                if (!(((String) listIterator.previous()).length() == 0)) {
                    trimmedPattern = CollectionsKt.take(patternList, listIterator.nextIndex() + 1);
                    break;
                }
            }
        }
        if (trimmedPattern == null) {
            trimmedPattern = CollectionsKt.emptyList();
        }
        String[] patternParts = (String[]) trimmedPattern.toArray(new String[0]);
        Regex valueSplitter = new Regex(Regex.Companion.escape(this.separator));
        List valueList = valueSplitter.split(formattedValue, 0);
        // drops trailing empty parts
        List trimmedValue = null;
        if (!valueList.isEmpty()) {
            ListIterator listIterator2 = valueList.listIterator(valueList.size());
            while (listIterator2.hasPrevious()) {
                if (!(((String) listIterator2.previous()).length() == 0)) {
                    trimmedValue = CollectionsKt.take(valueList, listIterator2.nextIndex() + 1);
                    break;
                }
            }
        }
        if (trimmedValue == null) {
            trimmedValue = CollectionsKt.emptyList();
        }
        String[] valueParts = (String[]) trimmedValue.toArray(new String[0]);
        // Pattern and value parts are paired by position: "dd/MM" with "05/11" sets day 5 and
        // month 10. A value with fewer parts than the pattern throws
        // ArrayIndexOutOfBoundsException at the first missing index.
        for (int i = 0; i < patternParts.length; i++) {
            String str3 = patternParts[i];
            switch (str3.hashCode()) {
                case 2464:
                    if (str3.equals("MM")) {
                        this.month = Integer.parseInt(valueParts[i]) - 1;
                    }
                    break;
                case 3200:
                    if (str3.equals("dd")) {
                        this.day = Integer.parseInt(valueParts[i]);
                    }
                    break;
                case 3724864:
                    if (str3.equals("yyyy")) {
                        this.year = Integer.parseInt(valueParts[i]);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    public final void show(FragmentManager fragmentManager, String tag) {
        // Nothing is shown unless the pattern contains at least one known token.
        if (StringsKt.contains(this.pattern, "yyyy", false)
                || StringsKt.contains(this.pattern, "MM", false)
                || StringsKt.contains(this.pattern, "dd", false)) {
            if (this.year != -1) {
                this.dialog.setYear(this.year);
            }
            if (this.month != -1) {
                this.dialog.setMonth(this.month);
            }
            if (this.day != -1) {
                this.dialog.setDay(this.day);
            }
            DialogFragment dialogFragment = this.dialog;
            if (dialogFragment != null) {
                dialogFragment.show(fragmentManager, tag);
            }
        }
    }

    /**
     * Only parts changes here, not the year, month and day fields, so a later show still
     * preselects what parseValue last set.
     */
    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        this.parts.put("yyyy", year);
        this.parts.put("dd", day);
        // The month is stored one-based, so the text shows 1..12.
        this.parts.put("MM", Integer.valueOf(month + 1));
        buildFormattedValue();
        DateChangeListener dateChangeListener = this.listener;
        if (dateChangeListener != null) {
            dateChangeListener.onValueChanged(this.formattedValue);
        }
    }

    public interface DateChangeListener {
        void onValueChanged(String value);
    }
}
