/*
 * Runs Example.main with a fresh service registry bound and standard output captured, then looks
 * in the printout for a variable read, a resolve and a ping.
 */
package com.torrotix.devilfish.example;

import static org.junit.Assert.*;

import com.torrotix.devilfish.server.ServiceRegistry;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class ExampleTest {

    @Test(timeout = 30000)
    public void readmeExampleSetsAVariableAndPings() throws Exception {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream out = System.out;
        ServiceRegistry.bindInstance(new ServiceRegistry());
        System.setOut(new PrintStream(printed, true));
        try {
            Example.main(new String[0]);
        }
        finally {
            System.setOut(out);
            ServiceRegistry.bindInstance(null);
        }
        assertTrue(printed.toString().contains("Var greeting over the socket protocol: hello"));
        assertTrue(printed.toString().contains("Resolved over the socket protocol: hello, agent"));
        assertTrue(printed.toString().contains("Ping over JMS: answered"));
    }
}
