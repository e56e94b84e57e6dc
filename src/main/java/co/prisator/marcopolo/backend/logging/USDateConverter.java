/*
 * start() builds one USCachingDateFormatter from the converter's options, and convert() formats
 * every event's timestamp with it. start() must therefore run before convert().
 */
package co.prisator.marcopolo.backend.logging;

import ch.qos.logback.classic.pattern.ClassicConverter;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.CoreConstants;

import java.util.List;
import java.util.TimeZone;

/**
 * logback's %d / %date, formatted in Locale.US: options are the pattern (or ISO8601) and a time zone.
 */
public class USDateConverter extends ClassicConverter {
    private USCachingDateFormatter _formatter;

    @Override
    public void start() {
        String pattern = getFirstOption();
        // A missing first option, or "ISO8601" in any letter case, selects the ISO8601 pattern.
        if (pattern == null || pattern.equalsIgnoreCase(CoreConstants.ISO8601_STR)) {
            pattern = CoreConstants.ISO8601_PATTERN;
        }
        _formatter = new USCachingDateFormatter(pattern);

        List<String> options = getOptionList();
        // The second option is a time zone id. TimeZone.getTimeZone falls back to GMT for ids it
        // does not know, and without this option the formatter keeps its default zone.
        if (options != null && options.size() > 1) {
            _formatter.setTimeZone(TimeZone.getTimeZone(options.get(1)));
        }
        super.start();
    }

    @Override
    public String convert(ILoggingEvent event) {
        return _formatter.format(event.getTimeStamp());
    }
}
