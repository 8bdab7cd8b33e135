/*
 * Appends lines to a new log file per instance, named from the given name and the creation time.
 */
package util;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Date;

public class Logger
{
	PrintWriter pw;
	File log;
	String name;

	public Logger (String path, String name)
	{
		this.name = name;
		
		try
		{
			log = new File (path, "logfile-" + name + "-" + new Date ().getTime ());
			new File (path).mkdirs ();
			// A failure is printed and leaves pw null, so log does nothing.
			pw = new PrintWriter (new FileWriter (log));
		}
		catch (Exception e) {e.printStackTrace ();}
	}

	public void log (String text)
	{
		if (pw == null) return;   // the log file could not be made
		pw.println (text);
	
		pw.flush ();
	}

	public String toString ()
	{
		return "Logger[name=" + name + ",file=" + log + "]";
	}
}
