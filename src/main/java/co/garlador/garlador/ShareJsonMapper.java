/*
 * Wraps one Gson instance configured for this library's types. Field names come from JsonKey
 * annotations and fall back to the Java field name, and dates pass through UtcDateFormat. Parse
 * errors surface as the checked MalformedShareException, so every caller has to handle bad input.
 */
package co.garlador.garlador;

import com.google.gson.FieldNamingStrategy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.reflect.Field;
import java.text.ParseException;
import java.util.Date;

/**
 * JSON of shares and API answers: a field's name is its JsonKey's, dates are ISO-8601.
 */
class ShareJsonMapper {
    /**
     * nullSafe wraps the date adapter so that a null Date never reaches write or read; it is
     * written and read as JSON null instead.
     */
    private final Gson gson = new GsonBuilder()
            .setFieldNamingStrategy(new FieldNamingStrategy() {
                @Override
                public String translateName(Field field) {
                    JsonKey key = field.getAnnotation(JsonKey.class);
                    return key == null ? field.getName() : key.name();
                }
            })
            .registerTypeAdapter(Date.class, new TypeAdapter<Date>() {
                @Override
                public void write(JsonWriter out, Date date) throws IOException {
                    // Writes the offset with a colon, for example +02:00, or Z when the zone is
                    // UTC.
                    out.value(UtcDateFormat.getThreadInstance().formatWithColon(date));
                }

                @Override
                public Date read(JsonReader in) throws IOException {
                    try {
                        // Accepts Z, +0200 and +02:00 offsets. An unparsable string such as
                        // yesterday becomes a JsonParseException and then a
                        // MalformedShareException.
                        return UtcDateFormat.getThreadInstance().parse(in.nextString());
                    } catch (ParseException e) {
                        throw new JsonParseException(e);
                    }
                }
            }.nullSafe())
            .create();

    <T> T fromJson(String json, Class<T> type) throws MalformedShareException {
        try {
            return gson.fromJson(json, type);
        } catch (JsonParseException e) {
            throw new MalformedShareException(e);
        }
    }

    String toJson(Object object) {
        return gson.toJson(object);
    }
}
