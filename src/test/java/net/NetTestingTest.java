/*
 * Runs net.NetTesting as a separate Java process with this test's class path, in a fresh temporary
 * directory, and drives it through its standard input. The test waits for the received-messages
 * file, lets the clients send, then issues console commands and expects the process to exit.
 */
package net;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;
import static util.Await.*;

class NetTestingTest {

    @Test
    void clientsSendToEachOtherAndWriteWhatTheyReceive() throws Exception {
	File dir = Files.createTempDirectory("nettesting").toFile();
	Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				       "net.NetTesting", "this", "" + freePort(), "2", "50", "grp")
	    .directory(dir).redirectErrorStream(true).redirectOutput(new File(dir, "out.txt")).start();
	OutputStream console = p.getOutputStream();
	File received = new File(dir, "testing.txt");
	// testing.txt appearing shows the program is up; "resume" then starts the sending.
	until("the program", received::exists);
	console.write("resume\n".getBytes());
	console.flush();
	until("received messages", () -> received.length() > 100);
	// All the remaining commands go in one write, ending with quit, and the process must exit
	// within 30 seconds.
	console.write("pause\nclose 0\nnew\nnew 50\nquit\n".getBytes());
	console.flush();
	assertTrue(p.waitFor(30, TimeUnit.SECONDS));
	String lines = new String(Files.readAllBytes(received.toPath()));
	// Lines from both gc0- and gc1- must be in the file.
	assertTrue(lines.contains("[NameID[gc0-") && lines.contains("[NameID[gc1-"));
    }
}
