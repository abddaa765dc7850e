package com.torrotix.devilfish.services.var;

import java.io.Serializable;

/**
 * A named variable and its value, as the var service lists them.
 */
public class Variable implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String name;
    private final String value;

    public Variable(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
