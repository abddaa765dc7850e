package com.torrotix.devilfish.services.environment;

import com.torrotix.commons.util.environment.Environment;
import com.torrotix.devilfish.server.Service;
import com.torrotix.devilfish.services.var.VarService;

import java.util.Map;

/**
 * Tells the environment variables of the host that the agent works on. Subclasses read them from
 * elsewhere (a remote host, say) by overriding {@link #getEnvironment()}.
 */
public class EnvironmentService implements Service {
    public static final String SERVICE_NAME = "Environment";

    private final Environment environment;

    /** The var service of the same agent. */
    private final VarService varService;

    public EnvironmentService(Environment environment, VarService varService) {
        this.environment = environment;
        this.varService = varService;
    }

    public String getServiceName() {
        return SERVICE_NAME;
    }

    /**
     * @return the environment variables by name
     */
    public Map<String, String> getEnvironment() {
        return environment.getVariables();
    }
}
