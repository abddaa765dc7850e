/*
 * Covers several core helpers directly, without a broker. MethodCallService invokes a named method
 * reflectively on a Target produced by a serializable selector and returns a value or an
 * exception. PingService and BsubPingService are checked through a root-logger appender, NdcUtils
 * through its space-separated NDC handling, and ServiceRegistry through per-thread binding.
 */
package com.torrotix.devilfish.services;

import static org.junit.Assert.*;

import com.torrotix.devilfish.common.NdcUtils;
import com.torrotix.devilfish.server.ServiceRegistry;
import com.torrotix.devilfish.services.method.MethodCall;
import com.torrotix.devilfish.services.method.MethodCallResult;
import com.torrotix.devilfish.services.method.MethodCallService;
import com.torrotix.devilfish.services.method.RemoteException;
import com.torrotix.devilfish.services.method.TargetObjectSelector;
import com.torrotix.devilfish.services.ping.PingService;
import com.torrotix.devilfish.services.ping.bsub.BsubPingService;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.NDC;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Test;

public class CoreServicesTest {

    /**
     * Public and static so that reflection and the Target::new constructor reference can reach it.
     */
    public static class Target {
        public String greet(String name) {
            return "hello " + name;
        }

        public void fail() {
            throw new IllegalArgumentException("bad call");
        }
    }

    private static MethodCallResult call(String method, Class<?>[] types, Object[] args) {
        // The intersection cast makes the constructor reference both a TargetObjectSelector and
        // Serializable.
        TargetObjectSelector selector = (TargetObjectSelector & java.io.Serializable) Target::new;
        return new MethodCallService().callMethod(new MethodCall(method, types, args, selector));
    }

    @Test
    public void callMethodGivesValueOrException() {
        MethodCallResult result = call("greet", new Class<?>[] {String.class}, new Object[] {"agent"});
        assertEquals("hello agent", result.getValue());
        assertNull(result.getException());

        // An unknown method comes back as a NoSuchMethodException inside the result rather than
        // being thrown.
        assertTrue(call("missing", new Class<?>[0], new Object[0]).getException() instanceof NoSuchMethodException);

        // Both an empty array and null count as no arguments; the target's
        // IllegalArgumentException returns as a RemoteException that keeps the message "bad call".
        for (Object[] args : new Object[][] {new Object[0], null}) {
            Exception remote = call("fail", new Class<?>[0], args).getException();
            assertTrue(remote instanceof RemoteException);
            assertEquals("bad call", remote.getMessage());
        }
    }

    @Test
    public void pingLogs() {
        final List<String> messages = new ArrayList<String>();
        // Records each event as "loggerName:message" so the test can match exact strings.
        AppenderSkeleton appender = new AppenderSkeleton() {
            protected void append(LoggingEvent event) {
                messages.add(event.getLoggerName() + ":" + event.getMessage());
            }
            public void close() {
            }
            public boolean requiresLayout() {
                return false;
            }
        };
        // Attached to the root logger so both services' loggers are captured, and removed in
        // finally so later tests keep the normal logger setup.
        Logger.getRootLogger().addAppender(appender);
        try {
            new PingService().ping();
            new BsubPingService().ping();
        }
        finally {
            Logger.getRootLogger().removeAppender(appender);
        }
        // The two services log different text, "Ping" and "ping", under their own class names.
        assertTrue(messages.contains(PingService.class.getName() + ":Ping"));
        assertTrue(messages.contains(BsubPingService.class.getName() + ":ping"));
    }

    @Test
    public void ndcUtilsSplitAndRebuildTheStack() {
        // head is the first space-separated word and tail is the rest; a single word has no tail,
        // and head(null) is null.
        assertEquals("a", NdcUtils.head("a b c"));
        assertEquals("b c", NdcUtils.tail("a b c"));
        assertNull(NdcUtils.tail("a"));
        assertNull(NdcUtils.head(null));

        // replace pushes each word as its own NDC level, giving depth 3; popHead takes "x" off,
        // leaving "y z", and NDC.remove clears this thread's context for later tests.
        NdcUtils.replace("x y z");
        assertEquals(3, NDC.getDepth());
        assertEquals("x", NdcUtils.popHead());
        assertEquals("y z", NDC.get());
        NDC.remove();
    }

    @Test
    public void registryBoundToAThreadTakesPrecedence() throws Exception {
        final ServiceRegistry bound = new ServiceRegistry();
        bound.addService(new PingService());
        final ServiceRegistry[] seen = new ServiceRegistry[1];
        // The thread records what getInstance returns on it, and it is bound before it starts.
        Thread thread = new Thread(() -> seen[0] = ServiceRegistry.getInstance());
        ServiceRegistry.bindInstance(bound, thread);
        thread.start();
        thread.join();

        assertSame(bound, seen[0]);
        // On the test thread, getInstance still gives a different registry from the bound one.
        assertNotSame(bound, ServiceRegistry.getInstance());
        // Holds just the name of the one PingService added.
        assertArrayEquals(new String[] {"Ping"}, bound.getServiceNameArray());
    }
}
