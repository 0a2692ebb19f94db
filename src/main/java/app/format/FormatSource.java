package app.format;

import java.text.DecimalFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import app.data.JsonData;

/**
 * A named value format from the content's "formats" (AppFormats / settings.formats): each key is a
 * format name, its value an object with "type" (Alpha, Date or Number), "pattern" and "inputType"
 * (PASSWORD, NUMBER, PHONE, ZIP, EMAIL, ...), or just the pattern text. An Alpha pattern is a mask
 * whose '#' places take the input's letters and digits in turn; a Date pattern is a date pattern
 * (MM/dd/yyyy); a Number pattern a decimal pattern (#,##0.00).
 */
public class FormatSource {

    public enum FormatType {
        Alpha,
        Date,
        Number
    }

    private static final String MISSING_VALUE = "Missing value.";
    private static final String INVALID_VALUE = "Invalid value.";
    private static final String[] DATE_PATTERNS = {
            "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "MM/dd/yyyy", "MM/dd/yy"};

    private static final List<FormatSource> formats = new ArrayList<>();

    private final String name;
    private String pattern = "";
    private String inputType = "";
    private FormatType formatType = null;

    public FormatSource(String name) {
        this.name = name == null ? "" : name;
        for (FormatSource known : getAll()) {
            if (known.name.equalsIgnoreCase(this.name)) {
                this.pattern = known.pattern;
                this.inputType = known.inputType;
                this.formatType = known.formatType;
                break;
            }
        }
    }

    private FormatSource(String name, JsonData definition, String patternText) {
        this.name = name;
        if (definition != null) {
            this.pattern = definition.getStringOrDefault("pattern", "");
            this.inputType = definition.getStringOrDefault("inputType", "").toUpperCase(Locale.ROOT);
            for (FormatType type : FormatType.values()) {
                if (type.name().equalsIgnoreCase(definition.getStringOrDefault("type", ""))) {
                    this.formatType = type;
                }
            }
        } else {
            this.pattern = patternText == null ? "" : patternText;
        }
    }

    /** Replaces the known formats with those of {@code data}. */
    public static synchronized void load(JsonData data) {
        List<FormatSource> loaded = new ArrayList<>();
        Iterator keys = data.keys();
        while (keys.hasNext()) {
            String key = (String) keys.next();
            JsonData definition = data.getObject(key);
            loaded.add(new FormatSource(key, definition, definition == null ? data.getStringOrEmpty(key) : null));
        }
        formats.clear();
        formats.addAll(loaded);
    }

    public static synchronized List<FormatSource> getAll() {
        return new ArrayList<>(formats);
    }

    public static List<FormatSource> getFormats() {
        return getAll();
    }

    /** The value read as a date of {@code pattern}, or of a common date form when it is null; null if it is none. */
    public static Date parseDate(String value, String pattern) {
        if (value == null) {
            return null;
        }
        String text = value.trim().replace("'", "");
        String[] patterns = pattern != null ? new String[]{pattern} : DATE_PATTERNS;
        for (String candidate : patterns) {
            SimpleDateFormat dateFormat = new SimpleDateFormat(candidate, Locale.US);
            dateFormat.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = dateFormat.parse(text, position);
            if (date != null && position.getIndex() == text.length()) {
                return date;
            }
        }
        return null;
    }

    public String getName() {
        return name;
    }

    public String getPattern() {
        return pattern;
    }

    public String getString() {
        return pattern;
    }

    public String getInputType() {
        return inputType;
    }

    public FormatType getFormatType() {
        return formatType;
    }

    /** The value written in this format; a value that does not fit the format is handed back as it is. */
    public String format(String value) {
        if (value == null) {
            return "";
        }
        if (pattern.isEmpty() || formatType == null) {
            return value;
        }
        switch (formatType) {
            case Date:
                Date date = parseDate(value, null);
                return date == null ? value : new SimpleDateFormat(pattern, Locale.US).format(date);
            case Number:
                try {
                    return new DecimalFormat(pattern).format(Double.parseDouble(value.trim()));
                } catch (IllegalArgumentException e) {
                    return value;
                }
            default:
                return applyMask(value);
        }
    }

    public String formatValue(String value) {
        return format(value);
    }

    public String apply(String value) {
        return format(value);
    }

    public String formatText(String value) {
        return format(value);
    }

    /** "" when the value is acceptable, else the message to show. */
    public String validateValue(String value, boolean required) {
        if (value == null || value.trim().isEmpty()) {
            return required ? MISSING_VALUE : "";
        }
        if (formatType == FormatType.Date && !pattern.isEmpty() && parseDate(value, pattern) == null) {
            return INVALID_VALUE;
        }
        if (formatType == FormatType.Alpha && !pattern.isEmpty()
                && countPlaces(value) != countMaskPlaces()) {
            return INVALID_VALUE;
        }
        return "";
    }

    private String applyMask(String value) {
        StringBuilder out = new StringBuilder();
        int next = 0;
        for (int i = 0; i < pattern.length(); i++) {
            while (next < value.length() && !Character.isLetterOrDigit(value.charAt(next))) {
                next++;
            }
            if (next >= value.length()) {
                break;
            }
            char maskChar = pattern.charAt(i);
            if (maskChar == '#') {
                out.append(value.charAt(next++));
            } else {
                out.append(maskChar);
            }
        }
        return out.toString();
    }

    private int countMaskPlaces() {
        int count = 0;
        for (int i = 0; i < pattern.length(); i++) {
            if (pattern.charAt(i) == '#') {
                count++;
            }
        }
        return count;
    }

    private static int countPlaces(String value) {
        int count = 0;
        for (int i = 0; i < value.length(); i++) {
            if (Character.isLetterOrDigit(value.charAt(i))) {
                count++;
            }
        }
        return count;
    }
}
