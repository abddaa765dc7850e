package com.torrotix.commons.services.event;

import org.codehaus.jettison.json.JSONObject;

/**
 * An event: a set of named properties, sent as JSON text.
 */
public class Event {

    private final JSONObject properties;

    public Event(JSONObject properties) {
        if (properties == null) {
            throw new NullPointerException("properties");
        }
        this.properties = properties;
    }

    public JSONObject getProperties() {
        return properties;
    }
}
