/* Stands in for the Situate client library: a named value; new Attribute() is the null value. */
package com.dallara.situate;

import com.fasterxml.jackson.databind.node.TextNode;

public class Attribute extends Any {

    public Attribute() {
        super(null);
    }

    public Attribute(String text) {
        super(TextNode.valueOf(text));
    }
}
