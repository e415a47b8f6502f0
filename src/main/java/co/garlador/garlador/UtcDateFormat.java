package co.garlador.garlador;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Parses numeric offsets, a literal 'Z' read as UTC, and ISO-8601 'X' offsets. getThreadInstance gives
 * one instance per thread.
 */
class UtcDateFormat extends SimpleDateFormat {

    private final SimpleDateFormat utcFormat;
    // Null where the platform doesn't support the 'X' pattern letter
    private SimpleDateFormat fallbackFormat;

    {
        utcFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        try {
            fallbackFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSX", Locale.US);
        } catch (IllegalArgumentException e) {
            fallbackFormat = null;
        }
    }

    UtcDateFormat() {
        // 'Z' is specified like "+0000" exactly and in ISO-8601 it's like "+00:00", which means we'll need conversion
        super("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
        // Formatting uses the device time zone.
        setTimeZone(TimeZone.getDefault());
    }

    @NonNull
    static UtcDateFormat getThreadInstance() {
        return instances.get();
    }

    @Override
    @Nullable
    public Date parse(@NonNull String input, @NonNull ParsePosition position) {
        // Each fallback runs only if the previous parse returned null.
        Date date = super.parse(input, position);
        if (date == null) {
            date = utcFormat.parse(input, position);
        }
        if (date == null && fallbackFormat != null) {
            date = fallbackFormat.parse(input, position);
        }
        return date;
    }

    @NonNull
    final String formatWithColon(Date date) {
        String formatted = this.format(date);
        // "+0000" becomes "Z"; any other offset gets a colon, so "+0200" becomes "+02:00".
        if (formatted.substring(formatted.length() - 4, formatted.length()).equals("0000")) {
            return formatted.substring(0, formatted.length() - 5) + "Z";
        }
        return formatted.substring(0, formatted.length() - 2) + ":" + formatted.substring(formatted.length() - 2);
    }

    private static final ThreadLocal<UtcDateFormat> instances = new ThreadLocal<UtcDateFormat>() {
        @Override
        protected UtcDateFormat initialValue() {
            return create();
        }
        protected UtcDateFormat create() {
            return new UtcDateFormat();
        }
    };
}
