/*
 * Reformats a JSON string with Jackson's default pretty printer by parsing it into a generic
 * object and writing it back; input that fails to parse is returned unchanged.
 */
package com.dorlatro.util;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

public class JsonPrettyFormat {
    private ObjectMapper objectMapper = new ObjectMapper();

    public String format(String json) {
        try {
            Object o = objectMapper.readValue(json, Object.class);
            String j = objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(o);
            return j != null ? j : json;
        } catch (IOException e) {
            return json;
        }
    }
}
