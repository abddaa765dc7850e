package com.torrotix.devilfish.services.var;

import java.util.HashMap;
import java.util.Map;

/**
 * The variables a var service starts with and returns to on {@link VarService#resetToDefaults()}.
 */
public class VarServiceDefaultVariables {
    private final Map<String, String> variables;

    /**
     * @param variables the default names and values; copied
     */
    public VarServiceDefaultVariables(Map<String, String> variables) {
        this.variables = new HashMap<String, String>(variables);
    }

    public Map<String, String> getVariables() {
        return new HashMap<String, String>(variables);
    }
}
