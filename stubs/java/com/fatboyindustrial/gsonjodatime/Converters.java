/*
 * Stand-in for gson-jodatime's Converters (not served by any registry): registers Gson type
 * adapters that write Joda-Time values as ISO-8601 strings and read them back.
 */
package com.fatboyindustrial.gsonjodatime;

import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.Interval;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;
import org.joda.time.format.ISODateTimeFormat;

import java.io.IOException;

public class Converters {

    private abstract static class IsoAdapter<T> extends TypeAdapter<T> {
        abstract T parse(String text);

        @Override
        public void write(JsonWriter out, T value) throws IOException {
            if (value == null) {
                out.nullValue();
            } else {
                out.value(value.toString());
            }
        }

        @Override
        public T read(JsonReader in) throws IOException {
            if (in.peek() == JsonToken.NULL) {
                in.nextNull();
                return null;
            }
            final String text = in.nextString();
            return text.isEmpty() ? null : parse(text);
        }
    }

    /**
     * Registers only these six types; gson-jodatime's own registerAll also adds adapters for other
     * Joda types, such as Instant and DateMidnight.
     */
    public static GsonBuilder registerAll(GsonBuilder builder) {
        builder.registerTypeAdapter(DateTime.class, new IsoAdapter<DateTime>() {
            DateTime parse(String text) {
                return ISODateTimeFormat.dateTimeParser().withOffsetParsed().parseDateTime(text);
            }
        }.nullSafe());
        builder.registerTypeAdapter(LocalDate.class, new IsoAdapter<LocalDate>() {
            LocalDate parse(String text) {
                return LocalDate.parse(text);
            }
        }.nullSafe());
        builder.registerTypeAdapter(LocalDateTime.class, new IsoAdapter<LocalDateTime>() {
            LocalDateTime parse(String text) {
                return LocalDateTime.parse(text);
            }
        }.nullSafe());
        builder.registerTypeAdapter(LocalTime.class, new IsoAdapter<LocalTime>() {
            LocalTime parse(String text) {
                return LocalTime.parse(text);
            }
        }.nullSafe());
        builder.registerTypeAdapter(Duration.class, new IsoAdapter<Duration>() {
            Duration parse(String text) {
                return Duration.parse(text);
            }
        }.nullSafe());
        builder.registerTypeAdapter(Interval.class, new IsoAdapter<Interval>() {
            Interval parse(String text) {
                return Interval.parse(text);
            }
        }.nullSafe());
        return builder;
    }
}
