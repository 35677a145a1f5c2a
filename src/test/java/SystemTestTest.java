/*
 * Runs the agent as a child JVM with its command line assembled here, or runs SystemTest in this
 * JVM, and checks the rows it publishes on standard output. fix writes shell scripts into a fresh
 * temporary directory that agent puts first on PATH, so a test can fix what a command prints
 * before running the agent. agent and rows turn the child's output into a table keyed by the part
 * of each key after '#', and leave the drill-down line in dd. measure runs in-process so that
 * several SystemTest instances share whatever they keep between runs.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

// Runs SystemTest as Agent joins it, on the stand-ins in stubs/ (first on PATH under Maven), with
// fixed Solaris captures put ahead of them where a rule needs exact figures.
public class SystemTestTest
{
	static final String VMSTAT_HEAD = " kthr memory page disk faults cpu\n"
		+ " r b w swap free si so pi po fr de sr s0 s1 s2 s3 in sy cs us sy id\n";
	static final String IDLE_ROW = "0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 100\n";
	static final String SWAP_512 = "total: 524288k bytes allocated + 0k reserved = 524288k used, 1024k available\n";
	static final int NCPU = Runtime.getRuntime ().availableProcessors ();

	private File fixed;
	/**
	 * Last drill-down line seen by rows; only agent runs set it, measure leaves it as it was.
	 */
	private String dd;

	@Before
	public void setUp () throws Exception
	{
		// A new directory for each test, so scripts written by one test never reach the next.
		fixed = Files.createTempDirectory ("fixed").toFile ();
	}

	// puts a command ahead on PATH that prints the text
	private void fix (String name, String text) throws Exception
	{
		File f = new File (fixed, name);
		FileWriter w = new FileWriter (f);
		// The quoted END marker stops the shell from expanding $ or backslashes in the text; the
		// text must end in a newline so END stands on its own line, which every constant here
		// does.
		w.write ("#!/bin/sh\ncat <<'END'\n" + text + "END\n");
		w.close ();
		f.setExecutable (true);
	}

	// runs Agent in a child JVM, on one CPU when up, in the zone when it is not null; returns the
	// rows by the part of their key after '#' and keeps the drill-down line in dd
	private Hashtable agent (boolean up, String zone, String args) throws Exception
	{
		ArrayList cmd = new ArrayList ();
		if (up)
		{
			// Pins the child to CPU 0, so the JVM inside it sees a single processor.
			cmd.add ("taskset");
			cmd.add ("-c");
			cmd.add ("0");
		}
		cmd.add (System.getProperty ("java.home") + "/bin/java");
		cmd.add ("-cp");
		cmd.add (System.getProperty ("java.class.path"));
		cmd.add ("Agent");
		// Every run gets host sol1 and a duration of 1 ahead of the test's own arguments.
		StringTokenizer st = new StringTokenizer ("-host sol1 -duration 1 " + args);
		while (st.hasMoreTokens ())
			cmd.add (st.nextToken ());
		ProcessBuilder pb = new ProcessBuilder (cmd);
		pb.environment ().put ("PATH", fixed + ":" + System.getenv ("PATH"));
		if (zone != null)
			pb.environment ().put ("ZONENAME", zone);
		pb.redirectError (ProcessBuilder.Redirect.INHERIT);
		Process p = pb.start ();
		// Standard output is read to its end before waitFor, so the child never blocks on a full
		// pipe; its errors go straight to this process's stderr.
		StringBuffer out = new StringBuffer ();
		BufferedReader r = new BufferedReader (new InputStreamReader (p.getInputStream ()));
		String line;
		while ((line = r.readLine ()) != null)
			out.append (line).append ("\n");
		// A nonzero exit fails the test and shows everything the child printed.
		assertEquals (out.toString (), 0, p.waitFor ());
		return rows (out.toString ());
	}

	private Hashtable rows (String out)
	{
		Hashtable rows = new Hashtable ();
		String [] lines = out.split ("\n");
		for (int i = 0; i < lines.length; i++)
		{
			if (lines [i].startsWith ("cpuDDList"))
			{
				dd = lines [i];
				continue;
			}
			StringTokenizer st = new StringTokenizer (lines [i]);
			String key = st.nextToken ();
			// Each row is expected to carry exactly eight values after its key.
			double [] row = new double [8];
			for (int j = 0; j < 8; j++)
				row [j] = Double.parseDouble (st.nextToken ());
			// With no '#' in the key, indexOf gives -1 and the whole key is kept.
			rows.put (key.substring (key.indexOf ('#') + 1), row);
		}
		return rows;
	}

	private double [] row (Hashtable rows, String key)
	{
		assertTrue (key + " in " + rows.keySet (), rows.containsKey (key));
		return (double []) rows.get (key);
	}

	static double memFreeMB () throws Exception
	{
		BufferedReader r = new BufferedReader (new FileReader ("/proc/meminfo"));
		String line;
		while (!(line = r.readLine ()).startsWith ("MemFree:"))
			;
		r.close ();
		// Skips the eight characters of "MemFree:"; the kB figure divided by 1024 gives MB, so
		// 2097152 kB would be 2048.
		return Double.parseDouble (new StringTokenizer (line.substring (8)).nextToken ()) / 1024;
	}

	@Test
	public void fewerThanTwoArgumentsPrintsUsageAndMeasuresNothing () throws Exception
	{
		PrintStream out = System.out, err = System.err;
		ByteArrayOutputStream o = new ByteArrayOutputStream (), e = new ByteArrayOutputStream ();
		System.setOut (new PrintStream (o));
		System.setErr (new PrintStream (e));
		try
		{
			// Agent returns before executeTest when given fewer than two arguments, so standard
			// output must stay empty; the usage text is expected from the SystemTest constructor.
			Agent.main (new String [] {"-host"});
		}
		finally
		{
			System.setOut (out);
			System.setErr (err);
		}
		assertTrue (e.toString ().startsWith ("Usage: SystemTest -host"));
		assertEquals ("", o.toString ());
	}

	@Test
	public void multiprocessorHostHasCpuRowsAndSummary () throws Exception
	{
		assertTrue ("needs a multiprocessor host", NCPU > 1);
		fix ("swap", SWAP_512);
		Hashtable rows = agent (false, null, "-summary yes");
		// One row per CPU plus the Summary row.
		assertEquals (NCPU + 1, rows.size ());
		double total = 0;
		for (int i = 0; i < NCPU; i++)
			total += row (rows, "cpu" + i) [0];
		double [] summary = row (rows, "Summary");
		assertEquals (total / NCPU, summary [0], 0.001);
		// 524288k used in the swap line divided by 1024 is 512 MB.
		assertEquals (512, summary [4], 0);
		assertEquals (memFreeMB (), summary [5], memFreeMB () / 10);

		rows = agent (false, null, "-summary no");
		assertEquals (NCPU, rows.size ());
		for (int i = 0; i < NCPU; i++)
		{
			double [] cpu = row (rows, "cpu" + i);
			// Indexes 2 to 6 must all be set; an unset value would be -5.
			for (int j = 2; j < 7; j++)
				assertTrue ("value " + j, cpu [j] >= 0);
			assertEquals (512, cpu [4], 0);
		}
	}

	@Test
	public void uniprocessorSummaryFromVmstatAndSwap () throws Exception
	{
		// Expected figures come from the last row: 17 is us 12 plus sy 5 (100 minus idle 83), 3 is
		// r, 1 is b and 7 is the sr column.
		fix ("vmstat", VMSTAT_HEAD + IDLE_ROW + IDLE_ROW
			+ "3 1 0 1000 2097152 0 0 0 0 0 0 7 0 0 0 0 100 200 300 12 5 83\n");
		fix ("swap", SWAP_512);
		Hashtable rows = agent (true, null, "-summary yes");
		assertEquals (1, rows.size ());
		double [] summary = row (rows, "Summary");
		assertEquals (17, summary [0], 0);
		assertEquals (5, summary [1], 0);
		assertEquals (3, summary [2], 0);
		assertEquals (1, summary [3], 0);
		assertEquals (512, summary [4], 0);
		// free from kstat's freemem and the page size, not vmstat's column
		assertTrue (summary [5] != 2048);
		assertEquals (memFreeMB (), summary [5], memFreeMB () / 10);
		assertEquals (7, summary [6], 0);
	}

	@Test
	public void iostatGivesSummaryCpu () throws Exception
	{
		// From the last row, 10 us plus 5 sy gives 15; with -include_wait the wait 3 is added for
		// 18, and index 1 is expected to stay at its unset -5.
		fix ("iostat", "cpu\nus sy wt id\n 1 1 0 98\n 10 5 3 82\n");
		double [] summary = row (agent (false, null, "-summary yes -useiostat yes"), "Summary");
		assertEquals (15, summary [0], 0);
		assertEquals (5, summary [1], 0);
		summary = row (agent (false, null, "-summary yes -useiostat yes -include_wait yes"), "Summary");
		assertEquals (18, summary [0], 0);
		assertEquals (-5, summary [1], 0);
	}

	@Test
	public void nonGlobalZoneHasKernelRowsAndZoneRow () throws Exception
	{
		// Setting ZONENAME makes the child act as if it ran inside zone web1.
		Hashtable rows = agent (false, "web1", "-summary yes");
		for (int i = 0; i < NCPU; i++)
			row (rows, "kernel:cpu" + i);
		// The zone's busy share is expected not to exceed the whole kernel's.
		assertTrue (row (rows, "web1") [0] <= row (rows, "kernel:Summary") [0]);

		rows = agent (true, "web1", "-summary yes");
		row (rows, "kernel:Summary");
		row (rows, "web1");
	}

	@Test
	public void zonesWatchedFromTheGlobalZone () throws Exception
	{
		Hashtable rows = agent (false, null, "-summary yes -zonenames z1,z2");
		// One row per CPU plus a Summary row for each of the two zones.
		assertEquals (2 * (NCPU + 1), rows.size ());
		for (int i = 0; i < NCPU; i++)
		{
			row (rows, "z1:cpu" + i);
			row (rows, "z2:cpu" + i);
		}
		row (rows, "z1:Summary");
		row (rows, "z2:Summary");

		rows = agent (true, null, "-summary yes -zonenames z1,z2");
		assertEquals (2, rows.size ());
		// On one CPU each zone gets a single row whose key after '#' begins with ':'.
		assertTrue (row (rows, ":z1") [5] > 0);
		row (rows, ":z2");
	}

	@Test
	public void zonesTakeCpuAndSysFromIostat () throws Exception
	{
		// The last row gives 10 us plus 5 sy, so 15 busy and 5 system.
		fix ("iostat", "cpu\nus sy wt id\n 1 1 0 98\n 10 5 0 85\n");
		double [] zone = row (agent (true, null, "-useiostat yes -zonenames z1"), ":z1");
		assertEquals (15, zone [0], 0);
		assertEquals (5, zone [1], 0);
		zone = row (agent (false, null, "-summary yes -useiostat yes -zonenames z1"), "z1:Summary");
		assertEquals (15, zone [0], 0);
		assertEquals (5, zone [1], 0);
		assertTrue (dd, dd.contains ("#z1:Summary"));
	}

	@Test
	public void vmstatCapturesOutOfBounds () throws Exception
	{
		fix ("vmstat", VMSTAT_HEAD + IDLE_ROW + IDLE_ROW + "0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 120\n");
		// An idle of 120 must yield 0 busy rather than 100 minus 120, -20.
		assertEquals (0, row (agent (true, null, "-include_wait yes -zonenames z1"), ":z1") [0], 0);

		// a four-line capture: execute fails three times and nothing is published
		fix ("vmstat", VMSTAT_HEAD + IDLE_ROW + IDLE_ROW);
		assertEquals (0, agent (false, null, "-summary yes").size ());
		assertEquals ("cpuDDList [] memDDList []", dd);
	}

	// runs SystemTest in this JVM, where its cache lives; returns what it publishes
	private String measure (SystemTest test) throws Exception
	{
		PrintStream out = System.out;
		ByteArrayOutputStream o = new ByteArrayOutputStream ();
		System.setOut (new PrintStream (o));
		try
		{
			assertTrue (test.executeTest ());
		}
		finally
		{
			System.setOut (out);
		}
		return o.toString ();
	}

	/**
	 * The second instance must replay the first's rows in under a second; after stopTest the third
	 * must measure afresh, taking at least two seconds, and give the same number of lines.
	 */
	@Test
	public void cacheReplaysRowsUntilStopped () throws Exception
	{
		String [] args = {"-host", "sol1", "-duration", "1", "-summary", "yes"};
		SystemTest first = new SystemTest (args);
		try
		{
			String rows = measure (first);
			assertFalse (rows.isEmpty ());

			SystemTest second = new SystemTest (args);
			long start = System.currentTimeMillis ();
			assertEquals (rows, measure (second));
			assertTrue (System.currentTimeMillis () - start < 1000);
			assertTrue (second.memDDList.contains ("#Summary"));

			second.stopTest ();
			SystemTest third = new SystemTest (args);
			start = System.currentTimeMillis ();
			assertEquals (rows.split ("\n").length, measure (third).split ("\n").length);
			assertTrue (System.currentTimeMillis () - start >= 2000);
		}
		finally
		{
			// Stopping the first instance in finally ends its measuring even when an assertion
			// fails.
			first.stopTest ();
		}
	}
}
