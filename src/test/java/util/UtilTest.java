package util;

import java.awt.Font;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTextArea;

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

    static void pick(JMenu menu, String path) {
	for(String name : path.split("/")) {
	    for(java.awt.Component c : menu.getMenuComponents())
		if(((JMenuItem)c).getText().equals(name)) {
		    if(c instanceof JMenu) menu = (JMenu)c;
		    else ((JMenuItem)c).doClick();
		}
	}
    }

    @Test
    void fontMenusChangeOneChoiceAndKeepTheOthers() {
	JTextArea area = new JTextArea();
	area.setFont(new Font("Serif", Font.PLAIN, 20));
	pick(MenuFactory.createFontMenu("Font", area), "Style/BOLD");
	assertEquals("Serif bold 20", area.getFont().getName() + (area.getFont().isBold() ? " bold " : " ") + area.getFont().getSize());
	JMenu radio = MenuFactory.createFontMenu2("Font", area);
	pick(radio, "Family/Courier");
	pick(radio, "Size/14");
	assertEquals("Courier 14", area.getFont().getName() + " " + area.getFont().getSize());
    }

    @Test
    void aLoggerMakesItsMissingFolder() throws Exception {
	File dir = new File(Files.createTempDirectory("logs").toFile(), "missing");
	new Logger(dir.getPath(), "t").log("logged");
	assertEquals("logged\n", new String(Files.readAllBytes(dir.listFiles()[0].toPath())));
    }
}
