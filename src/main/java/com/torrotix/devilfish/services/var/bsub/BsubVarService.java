/*
 * Keeps environment-derived variables in step with the current environment each time the variable
 * list is read. getVarArray looks up the environment service from the global registry and deletes
 * every variable whose name starts with ENV_PREFIX. It then writes one prefixed variable for each
 * environment entry and returns the refreshed list from the superclass.
 */
package com.torrotix.devilfish.services.var.bsub;

import com.torrotix.devilfish.server.ServiceRegistry;
import com.torrotix.devilfish.services.environment.EnvironmentService;
import com.torrotix.devilfish.services.var.VarService;
import com.torrotix.devilfish.services.var.VarServiceDefaultVariables;
import com.torrotix.devilfish.services.var.VarServicePersistence;
import com.torrotix.devilfish.services.var.Variable;

import java.util.Map;

public class BsubVarService extends VarService {

    /**
     * Constructor
     * 
     * @param persistence
     */
    public BsubVarService(VarServicePersistence persistence) {
        // Chains to the two-argument constructor with null default variables.
        this(null, persistence);
    }

    /**
     * Constructor
     * 
     * @param defaultVars
     * @param persistence
     */
    public BsubVarService(VarServiceDefaultVariables defaultVars, VarServicePersistence persistence) {
        super(defaultVars, persistence, false);
    }

    @Override
    public Variable[] getVarArray() {
        EnvironmentService envService = 
            (EnvironmentService) ServiceRegistry.getInstance().getService(EnvironmentService.SERVICE_NAME);
        Map<String, String> environment = envService.getEnvironment();

        // This snapshot is the one walked by the removal loop, so the loop sees the names as they
        // stood before any removal.
        Variable[] variables = super.getVarArray();
        
        // remove old environment variables
        for (Variable v : variables) {
            String name = v.getName();
            // Stale prefixed variables are cleared first, so a variable whose environment key has
            // disappeared does not survive the refresh.
            if (name.startsWith(ENV_PREFIX)) {
                removeVar(name);
            }
        }

        // add new environment variables
        for (Map.Entry<String, String> e : environment.entrySet()) {
            // For example, the key PATH is stored under ENV_PREFIX followed by PATH.
            String name = ENV_PREFIX + e.getKey();
            setVarValue(name, e.getValue());
        }

        // The list is read again so it includes the removals and additions made above.
        return super.getVarArray();
    }
}
