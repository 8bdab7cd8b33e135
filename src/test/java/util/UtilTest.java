package util;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class UtilTest {

    @Test
    void mainDownloadsTheURLIntoTheWorkingFolder() throws Exception {
	File dir = Files.createTempDirectory("download").toFile();
	File source = new File(dir, "source.txt");
	Files.write(source.toPath(), "downloaded text".getBytes());
	Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				       "util.Util", source.toURI().toString()).directory(dir).inheritIO().start();
	assertTrue(p.waitFor(30, TimeUnit.SECONDS));
	File copy = new File(dir, source.getPath().replaceAll("/", "_"));
	assertEquals("downloaded text", new String(Files.readAllBytes(copy.toPath())));
    }

    @Test
    void aConsumerWaitingOnTheQueueReturnsOnceBlockingIsTurnedOff() throws Exception {
	Queue<String> q = new Queue<>();
	Object[] got = {"nothing yet"};
	Thread consumer = new Thread(() -> got[0] = q.blockingRemove());
	consumer.start();
	Thread.sleep(200);
	q.setBlocking(false);
	consumer.join(5000);
	assertFalse(consumer.isAlive());
	assertNull(got[0]);
    }
}
