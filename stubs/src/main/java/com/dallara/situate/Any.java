/* Stands in for the Situate client library: a JSON value. */
package com.dallara.situate;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.NullNode;

public class Any {

    private final JsonNode value;

    public Any(JsonNode value) {
        this.value = value == null ? NullNode.getInstance() : value;
    }

    public String getString() throws TypeException {
        if (!value.isTextual()) {
            throw new TypeException("Not a string: " + value);
        }
        return value.textValue();
    }

    public boolean getBoolean() throws TypeException {
        if (!value.isBoolean()) {
            throw new TypeException("Not a boolean: " + value);
        }
        return value.booleanValue();
    }

    public JsonNode toJSON() {
        return value;
    }
}
