/* Stands in for the Situate client library: a streaming JSON writer over Jackson. */
package com.dallara.situate;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.Collection;

public final class JSONUtils {

    public static final ObjectMapper MAPPER = new ObjectMapper();

    private JSONUtils() {
    }

    public static JBuilder create() {
        return new JBuilder();
    }

    public static class JBuilder {

        private final StringWriter text = new StringWriter();
        private final JsonGenerator generator;

        private JBuilder() {
            try {
                generator = MAPPER.getFactory().createGenerator(text);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        public JBuilder startObject() {
            try {
                generator.writeStartObject();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return this;
        }

        public JBuilder endObject() {
            try {
                generator.writeEndObject();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return this;
        }

        public JBuilder append(String name, Object value) throws NoJSONMappingException {
            try {
                generator.writeFieldName(name);
                write(value);
            } catch (IOException e) {
                throw new NoJSONMappingException(name + ": " + e.getMessage());
            }
            return this;
        }

        private void write(Object value) throws IOException, NoJSONMappingException {
            if (value == null) {
                generator.writeNull();
            } else if (value instanceof JSONSupport) {
                ((JSONSupport) value).encodeJSON(this);
            } else if (value instanceof Collection || value instanceof Object[]) {
                generator.writeStartArray();
                for (Object item : value instanceof Collection ? (Collection<?>) value : Arrays.asList((Object[]) value)) {
                    write(item);
                }
                generator.writeEndArray();
            } else {
                MAPPER.writeValue(generator, value);
            }
        }

        @Override
        public String toString() {
            try {
                generator.flush();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return text.toString();
        }
    }
}
