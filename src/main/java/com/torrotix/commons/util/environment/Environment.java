package com.torrotix.commons.util.environment;

import com.torrotix.commons.util.Case;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * A set of environment variables whose names compare with or without regard to case.
 */
public class Environment {
    /**
     * @param nameCase how the variable names compare
     * @param variables the names and values; copied
     */
    public static Environment create(Case nameCase, Map<String, String> variables) {
        Map<String, String> map;
        if (nameCase == Case.INSENSITIVE) {
            map = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
        }
        else {
            map = new HashMap<String, String>();
        }
        map.putAll(variables);
        return new Environment(map);
    }

    private final Map<String, String> variables;

    private Environment(Map<String, String> variables) {
        this.variables = variables;
    }

    /**
     * @return the variables, read-only
     */
    public Map<String, String> getVariables() {
        return Collections.unmodifiableMap(variables);
    }
}
