/* Stands in for the Situate client library: ordered names, each with a JSON value. */
package com.dallara.situate;

import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonValue;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.LinkedHashMap;
import java.util.Map;

public class Attributes {

    private final Map<String, Any> attributes = new LinkedHashMap<>();

    public Any getAttribute(String name) {
        return attributes.get(name);
    }

    @JsonAnySetter
    public void setAttribute(String name, Object value) {
        attributes.put(name, value instanceof Any ? (Any) value : new Any(JSONUtils.MAPPER.valueToTree(value)));
    }

    public String[] getAttributeNames() {
        return attributes.keySet().toArray(new String[0]);
    }

    @JsonValue
    public ObjectNode toJSON() throws NoJSONMappingException {
        ObjectNode json = JSONUtils.MAPPER.createObjectNode();
        attributes.forEach((name, value) -> json.set(name, value.toJSON()));
        return json;
    }
}
