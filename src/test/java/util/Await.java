package util;

import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.fail;

/** Test helpers: bounded waiting and free loopback ports. */
public class Await {

    public static void until(String what, BooleanSupplier condition) {
	long end = System.currentTimeMillis() + 20000;
	while(!condition.getAsBoolean()) {
	    if(System.currentTimeMillis() > end) fail("Timed out waiting for " + what);
	    try { Thread.sleep(50); } catch(InterruptedException e) { fail(e); }
	}
    }

    public static int freePort() throws Exception {
	try(ServerSocket s = new ServerSocket(0)) {
	    return s.getLocalPort();
	}
    }
}
