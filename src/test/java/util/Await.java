package util;

import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.fail;

/** Test helpers: bounded waiting and free loopback ports. */
public class Await {

    public static void until(String what, BooleanSupplier condition) {
	if(!within(20000, condition)) fail("Timed out waiting for " + what + Dialogs.showing());
    }

    /** Whether the condition holds within the time. */
    public static boolean within(long millis, BooleanSupplier condition) {
	long end = System.currentTimeMillis() + millis;
	while(!condition.getAsBoolean()) {
	    if(System.currentTimeMillis() > end) return false;
	    Dialogs.failOnError();
	    try { Thread.sleep(50); } catch(InterruptedException e) { fail(e); }
	}
	return true;
    }

    public static int freePort() throws Exception {
	try(ServerSocket s = new ServerSocket(0)) {
	    return s.getLocalPort();
	}
    }
}
