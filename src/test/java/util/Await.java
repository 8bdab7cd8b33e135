package util;

import java.io.File;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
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

    public interface Main {
	void run() throws Exception;
    }

    /**
     * Runs a program's main with its standard input from here: once ready holds, each line is typed
     * and followed by the pause, then the input ends. The test fails if the main throws.
     */
    public static void console(Main main, BooleanSupplier ready, long pause, String... lines) throws Exception {
	InputStream stdin = System.in;
	PipedOutputStream console = new PipedOutputStream();
	System.setIn(new PipedInputStream(console));
	Exception[] thrown = new Exception[1];
	Thread program = new Thread(() -> {
		try {
		    main.run();
		} catch(Exception e) {
		    thrown[0] = e;
		}
	    });
	program.start();
	until("the program", ready);
	for(String line : lines) {
	    console.write((line + "\n").getBytes());
	    console.flush();
	    Thread.sleep(pause);
	}
	console.close();
	program.join(10000);
	System.setIn(stdin);
	if(thrown[0] != null) fail("the main threw", thrown[0]);
    }

    /** The file's text, or "" while it cannot be read. */
    public static String read(File f) {
	try {
	    return new String(Files.readAllBytes(f.toPath()));
	} catch(Exception e) {
	    return "";
	}
    }

    /** Whether each node of the DOT text is declared once. */
    public static boolean declaredOnce(String dot) {
	List<String> names = dot.lines().filter(l -> l.contains(" [label=") && !l.contains("->")).map(l -> l.trim().split(" ")[0]).toList();
	return names.size() == new HashSet<>(names).size();
    }

    public static int freePort() throws Exception {
	try(ServerSocket s = new ServerSocket(0)) {
	    return s.getLocalPort();
	}
    }
}
