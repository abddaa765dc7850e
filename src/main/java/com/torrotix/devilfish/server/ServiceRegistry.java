/*
 * Keeps services keyed by their own service name and picks which registry a thread sees.
 * getInstance returns the registry bound to the calling thread through bindInstance, or else one
 * shared default. The thread map holds its keys weakly, so a binding can be dropped once its
 * thread is no longer strongly reachable. The listing methods return names in sorted order, and
 * services in that same name order.
 */
package com.torrotix.devilfish.server;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.apache.log4j.Logger;

public class ServiceRegistry {
    
    private static final Logger log = Logger.getLogger(ServiceRegistry.class.getName());
    
    private static ServiceRegistry instance = new ServiceRegistry();
    
    /*
     * Registries bound to specific threads; these take precedence over the default instance.
     */
    private static Map<Thread, ServiceRegistry> boundRegistries =
        Collections.synchronizedMap(new WeakHashMap<Thread, ServiceRegistry>());
    
    public static ServiceRegistry getInstance() {
        // A thread never passed to bindInstance gets null here and falls back to the shared
        // default.
        ServiceRegistry threadInstance = boundRegistries.get(Thread.currentThread());
        return (threadInstance != null) ? threadInstance : instance;
    }

    public static void bindInstance(ServiceRegistry registry) {
        bindInstance(registry, Thread.currentThread());
    }
    
    public static void bindInstance(ServiceRegistry registry, Thread thread) {
        boundRegistries.put(thread, registry);
    }

    private Map<String, Service> name2service;
    
    public ServiceRegistry() {
        name2service = new HashMap<String, Service>();
    }
    
    public void addService(Service service) {
        // A second service with the same name replaces the first, since the map keeps one entry
        // per name.
        name2service.put(service.getServiceName(), service);
    }
    
    public Service getService(String name) {
        return name2service.get(name);
    }
    
    public String[] getServiceNameArray() {
        Set<String> keySet = name2service.keySet();
        String[] result = new String[keySet.size()];
        keySet.toArray(result);
        // Sorting fixes an alphabetical order, which getServiceArray reuses so both arrays line up
        // index by index.
        Arrays.sort(result);
        return result;
    }
    
    public Service[] getServiceArray() {
        String[] nameArray = getServiceNameArray();
        Service[] result = new Service[nameArray.length];
        for (int i = 0; i < nameArray.length; i++) {
            result[i] = getService(nameArray[i]);
        }
        return result;
    }
}
