/*
 * Tests for the util helpers, each building its own temporary folder or Swing components so no
 * state is shared between tests: the downloader runs in a separate JVM, the Queue's blocking
 * removal is driven from worker threads, the font menus are clicked directly, and a Logger writes
 * into a folder that does not exist yet.
 */
package util;

import java.awt.Font;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import javax.swing.JMenuBar;
import javax.swing.JTextArea;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class UtilTest {

    @Test
    void mainDownloadsTheURLIntoTheWorkingFolder() throws Exception {
	File dir = Files.createTempDirectory("download").toFile();
	File source = new File(dir, "source.txt");
	Files.write(source.toPath(), "downloaded text".getBytes());
	// Runs util.Util with the same java binary and class path in the temp folder, so the
	// download's copy is written next to the source.
	Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				       "util.Util", source.toURI().toString()).directory(dir).inheritIO().start();
	// waitFor returns false if the process is still running after 30 seconds, which fails the test
	// rather than hanging it.
	assertTrue(p.waitFor(30, TimeUnit.SECONDS));
	// The expected copy name is the source's full path with each slash turned into an underscore,
	// e.g. /tmp/download1/source.txt becomes _tmp_download1_source.txt.
	File copy = new File(dir, source.getPath().replaceAll("/", "_"));
	assertEquals("downloaded text", new String(Files.readAllBytes(copy.toPath())));
    }

    @Test
    void aConsumerWaitingOnTheQueueReturnsAtItsTimeoutOrOnceBlockingIsTurnedOff() throws Exception {
	Queue<String> q = new Queue<>();
	// Slots start non-null so that assertNull proves each blockingRemove really returned null
	// instead of never finishing.
	Object[] got = {"nothing yet", "nothing yet"};
	Thread timed = new Thread(() -> got[1] = q.blockingRemove(100));
	timed.start();
	timed.join(5000);
	assertFalse(timed.isAlive());
	assertNull(got[1]);
	Thread consumer = new Thread(() -> got[0] = q.blockingRemove());
	consumer.start();
	// Gives the consumer time to enter its blocking wait before blocking is switched off, so the
	// test covers waking a waiting thread.
	Thread.sleep(200);
	q.setBlocking(false);
	consumer.join(5000);
	assertFalse(consumer.isAlive());
	assertNull(got[0]);
    }

    @Test
    void fontMenusChangeOneChoiceAndKeepTheOthers() {
	JTextArea area = new JTextArea();
	area.setFont(new Font("Serif", Font.PLAIN, 20));
	JMenuBar bar = new JMenuBar();
	bar.add(MenuFactory.createFontMenu("Font", area));
	Dialogs.item(bar, "BOLD").doClick();
	assertEquals("Serif bold 20", area.getFont().getName() + (area.getFont().isBold() ? " bold " : " ") + area.getFont().getSize());
	JMenuBar radio = new JMenuBar();
	radio.add(MenuFactory.createRadioFontMenu("Font", area));
	Dialogs.item(radio, "Courier").doClick();
	// Choosing the size after the family must keep the chosen family.
	Dialogs.item(radio, "14").doClick();
	assertEquals("Courier 14", area.getFont().getName() + " " + area.getFont().getSize());
    }

    @Test
    void aLoggerMakesItsMissingFolder() throws Exception {
	// The folder named missing is never created here, so the Logger has to make it before writing.
	File dir = new File(Files.createTempDirectory("logs").toFile(), "missing");
	new Logger(dir.getPath(), "t").log("logged");
	// The one file in the new folder must hold the message ended by a newline.
	assertEquals("logged\n", new String(Files.readAllBytes(dir.listFiles()[0].toPath())));
    }
}
