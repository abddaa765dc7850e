package com.torrotix.devilfish.services.var;

import com.torrotix.devilfish.server.Service;
import com.torrotix.devilfish.server.ServiceRegistry;

import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Holds named variables on a host. Text passed to {@link #resolve(String)} has its variable
 * references, written <code>${name}</code>, replaced by the variables' values.
 */
public class VarService implements Service {
    public static final String SERVICE_NAME = "Var";

    /** Prefix of the variables that mirror environment variables. */
    public static final String ENV_PREFIX = "env/";

    private static final Logger log = Logger.getLogger(VarService.class);

    private static final Pattern REFERENCE = Pattern.compile("\\$\\{([^}]+)\\}");

    /**
     * @return the var service of the current registry, or null when none is registered
     */
    public static VarService getInstance() {
        return (VarService) ServiceRegistry.getInstance().getService(SERVICE_NAME);
    }

    private final Map<String, String> variables = new TreeMap<String, String>();
    private final VarServiceDefaultVariables defaultVars;
    private final VarServicePersistence persistence;
    private final boolean mirrorEnvironment;

    /**
     * @param defaultVars the variables to start with and to reset to; may be null
     * @param persistence where {@link #persist()} and {@link #restore()} keep the variables; may be null
     * @param mirrorEnvironment whether the variables hold this process's environment as
     *        <code>env/NAME</code>; services that take the environment from elsewhere pass false
     */
    public VarService(VarServiceDefaultVariables defaultVars, VarServicePersistence persistence,
            boolean mirrorEnvironment) {
        this.defaultVars = defaultVars;
        this.persistence = persistence;
        this.mirrorEnvironment = mirrorEnvironment;
        resetVariables();
    }

    public String getServiceName() {
        return SERVICE_NAME;
    }

    /**
     * @return the value of the variable, or null when there is none
     */
    public synchronized String getVarValue(String name) {
        return variables.get(name);
    }

    /**
     * Sets a variable; a null value removes it.
     */
    public synchronized void setVarValue(String name, String value) {
        if (value == null) {
            variables.remove(name);
        }
        else {
            variables.put(name, value);
        }
    }

    public synchronized void removeVar(String name) {
        variables.remove(name);
    }

    /**
     * @return all variables, sorted by name
     */
    public synchronized Variable[] getVarArray() {
        Variable[] result = new Variable[variables.size()];
        int i = 0;
        for (Map.Entry<String, String> e : variables.entrySet()) {
            result[i++] = new Variable(e.getKey(), e.getValue());
        }
        return result;
    }

    /**
     * Replaces each <code>${name}</code> in the text by the variable's value; a reference to an
     * unknown variable stays as written.
     */
    public synchronized String resolve(String text) {
        if (text == null) {
            return null;
        }
        Matcher matcher = REFERENCE.matcher(text);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            String value = variables.get(matcher.group(1));
            String replacement = (value != null) ? value : matcher.group();
            matcher.appendReplacement(result, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    /**
     * Drops all variables and sets the defaults (and the environment, if mirrored) again.
     */
    public synchronized void resetToDefaults() {
        resetVariables();
    }

    /**
     * Stores the variables through the persistence, if the service has one.
     */
    public synchronized void persist() throws IOException {
        if (persistence != null) {
            persistence.store(variables);
            log.debug("Stored " + variables.size() + " variables");
        }
    }

    /**
     * Replaces the variables by those stored through the persistence, if it has any.
     */
    public synchronized void restore() throws IOException {
        if (persistence != null) {
            Map<String, String> stored = persistence.load();
            if (stored != null) {
                variables.clear();
                variables.putAll(stored);
                mirrorEnvironment();
                log.debug("Restored " + stored.size() + " variables");
            }
        }
    }

    private void resetVariables() {
        variables.clear();
        if (defaultVars != null) {
            variables.putAll(defaultVars.getVariables());
        }
        mirrorEnvironment();
    }

    private void mirrorEnvironment() {
        if (mirrorEnvironment) {
            for (Map.Entry<String, String> e : System.getenv().entrySet()) {
                variables.put(ENV_PREFIX + e.getKey(), e.getValue());
            }
        }
    }
}
