package com.torrotix.devilfish.services.var.ssh;

import com.torrotix.devilfish.server.ServiceRegistry;
import com.torrotix.devilfish.services.environment.EnvironmentService;
import com.torrotix.devilfish.services.var.VarService;
import com.torrotix.devilfish.services.var.VarServiceDefaultVariables;
import com.torrotix.devilfish.services.var.VarServicePersistence;
import com.torrotix.devilfish.services.var.Variable;

import java.util.Map;

public class SshVarService extends VarService {
    public SshVarService (VarServicePersistence persistence) {
        this(null, persistence);
    }

    public SshVarService(VarServiceDefaultVariables defaultVars,
            VarServicePersistence persistence) {
        super(defaultVars, persistence, false);
    }

    /**
     * Each call rebuilds the env/ variables from the current environment, so a variable dropped
     * from the environment is also dropped here.
     */
    @Override
    public Variable[] getVarArray() {
        // env var service
        EnvironmentService envService = (EnvironmentService)
                ServiceRegistry.getInstance().getService(EnvironmentService.SERVICE_NAME);
        Map<String, String> environment = envService.getEnvironment();

        // get current vars
        Variable[] vars = super.getVarArray();

        // remove environment variables
        for (Variable v : vars) {
            String name = v.getName();
            // The loop walks the array taken before any removal, so removeVar does not disturb the
            // iteration.
            if (name.startsWith(ENV_PREFIX)) {
                removeVar(name);
            }
        }

        // add passed environment variables
        for (Map.Entry<String, String> e : environment.entrySet()) {
            // An environment key PATH becomes the variable env/PATH.
            String name = ENV_PREFIX + e.getKey();
            setVarValue(name, e.getValue());
        }

        // return vars
        return super.getVarArray();
    }
}
