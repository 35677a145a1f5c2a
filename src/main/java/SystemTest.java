/*
 * Gathers CPU, run queue, blocked processes, swap, free memory, page scan and steal figures for a
 * Solaris host or its zones by running vmstat, iostat, mpstat, prstat, swap, pagesize and kstat
 * and parsing their text output. The constructor fixes the period, repeat count, page size, zone
 * status and processor count. executeTest then either replays a shared cache younger than half the
 * measure period, or runs vmstat (per zone through zlogin when not local) and writes result rows.
 * Single-processor hosts get one Summary row per key; multi-processor hosts get per-CPU mpstat
 * rows plus an optional averaged Summary. Every row holds eight values at the positions named by
 * the static index fields, with -5 marking a figure that could not be read. The cache and its
 * timestamp are static and guarded by dsync, so all instances share them.
 */
import com.egurkha.util.EgUtilities;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

class SystemTest extends EgTest
{
	/**
	 * Sample count passed to vmstat, iostat, mpstat and prstat. The parsers count headers up to
	 * this number to find the last sample, so it must match the count on each command line.
	 */
	private int repeat = 3;
	/**
	 * Seconds between samples, set from -duration and passed to every sampling command. It
	 * defaults to 5 once at least two arguments are given.
	 */
	private int period;
	/**
	 * Millisecond time of the last cache store. executeTest replays lastResults only while the
	 * time since then is below half of minMeasurePeriod, and stopTest resets it to zero.
	 */
	private static long lastCacheTime = 0;
	private static long lastRunTime = 0;

	/**
	 * Shared by all instances. Maps each result key to a list of Doubles in index order, is
	 * replaced as a whole by hres after a full run, and is read or cleared only while holding
	 * dsync.
	 */
	private static Hashtable lastResults = new Hashtable ();
	/**
	 * Per-run map of the same key-to-values lists, filled only when cacheTestResults is set and
	 * published into lastResults at the end of executeTest.
	 */
	private Hashtable hres = new Hashtable ();
	/**
	 * A distinct String instance used only as the monitor for the static cache. executeTest holds
	 * it for its whole measurement, so concurrent runs in one JVM take turns.
	 */
	private static String dsync = new String ("dt");

	/**
	 * Values parsed from the host vmstat data row by execute; -5 marks a column that could not be
	 * read.
	 */
	private double cpuUtil = 0.0;
	private double run = 0.0;
	private double block = 0.0;
	private double swap = 0.0;
	private double free = 0.0;
	private double scan = 0.0;
	private double sysCpu = 0.0;
	private double idleCpu = 0.0;
	/**
	 * Page size in bytes from pagesize, or -5 when kstat is absent or parsing fails.
	 * findFreeMemory needs it to be non-negative to turn a page count into megabytes.
	 */
	private double page = -5;
	private double steal = -5;
	/**
	 * Per-zone counterparts filled by executeOnZone, which resets them to zero at the start of
	 * each call.
	 */
	private double zcpuUtil = 0.0;
	private double zsysCpu = 0.0;
	private double zrun = 0.0;
	private double zblock = 0.0;
	private double zswap = 0.0;
	private double zfree = 0.0;
	private double zscan = 0.0;
	private double zIdleCpu = 0.0;


	/**
	 * Key prefix for the single-processor Summary row and the per-zone keys. It is empty on
	 * multi-processor hosts, where sindex keys the summary instead.
	 */
	private String index;
	private EgUtilities egutil = null;
	/**
	 * Positions of the eight values inside each result row and cached list. numOutputFields=8 in
	 * the constructor matches them.
	 */
	private static int cpuUtilIndex = 0;
	private static int sysCpuIndex = 1;
	private static int runIndex = 2;
	private static int blockIndex = 3;
	private static int swapIndex = 4;
	private static int freeIndex = 5;
	private static int scanIndex = 6;
	private static int stealIndex = 7;

	private static String swapCmd = "swap -s";

	private boolean isMultiProcessor = false;
	private String  mpstat = "mpstat";

	/**
	 * Summary key for multi-processor hosts, built in the constructor with a kernel: prefix inside
	 * a non-global zone.
	 */
	private String sindex = "";
	/**
	 * Set by -summary yes or y. Per-CPU rows then carry only CPU and system values, and the queue,
	 * memory and scan figures appear once on an averaged Summary row.
	 */
	private boolean summary = false;
	/**
	 * Set by -useiostat yes or y. CPU and system utilisation then come from iostat -c instead of
	 * vmstat or mpstat, and no per-CPU rows are written.
	 */
	private boolean useiostat = false;
	/**
	 * Host iostat results written by executeiostat. executeTest resets CPU and SYSCPU to -5 before
	 * every run, so a failed iostat leaves -5.
	 */
	private double CPU = -5;
	private double SYSCPU = -5;
	private double IDLECPU = -5;
	/**
	 * Zone iostat results; executeiostatOnZone resets ZCPU and ZSYSCPU at each call.
	 */
	private double ZCPU = -5;
	private double ZSYSCPU = -5;
	private double ZIDLECPU  = -5;
	/**
	 * Zone name mapped to the list returned by executeOnZone, rebuilt each run on the non-local
	 * path.
	 */
	private Hashtable zoneValues;
	/**
	 * Zone name mapped to the two-value list returned by executeiostatOnZone.
	 */
	private Hashtable zoneIostatValues;
	private Hashtable zoneValue3;
	/**
	 * First line of zonename output, set when isNonGlobalZone finds a non-global zone.
	 */
	private String zoneName;
	/**
	 * True inside a non-global zone. It adds the kernel: prefix to keys and lets
	 * executeForLocalZone add per-zone prstat rows.
	 */
	public boolean is_non_global_zone = false;
	// Resource ids whose CPU utilization is above zero
	public ArrayList cpuDDList = new ArrayList();
	/**
	 * Info-field suffixes of rows whose free memory is above zero. Like cpuDDList, it is rebuilt
	 * at the start of every executeTest.
	 */
	public ArrayList memDDList = new ArrayList();
	public boolean isEnabledFreeMemDD = false;
	public boolean isDoneCpuDD = false;
	public boolean isDoneMemDD = false;
	/**
	 * Set by -include_wait true, yes or y. CPU then becomes 100 minus idle, so wait time counts as
	 * busy, instead of user plus system.
	 */
	public boolean isCpuFromIdle = false;

	/**
	 * Drops per-run state after a test. hres becomes null, so executeTest must create a new map
	 * before anything writes to it again.
	 */
	public void freeTest ()
	{
		cpuDDList = new ArrayList();
		memDDList = new ArrayList();
		isDoneCpuDD = false;
		isDoneMemDD = false;
		hres = null;
	}

	/**
	 * Empties the shared cache and zeroes its timestamp under dsync, so the next executeTest of
	 * any instance measures afresh. Nothing happens when caching is off.
	 */
	public void stopTest ()
	{
		if (cacheTestResults)
		{
			synchronized (dsync)
			{
				lastResults.clear ();
				lastCacheTime = 0;
			}
		}
	}

	public SystemTest (String [] args)
	{
		super (args);

		// Runs before the argument check because it only needs the zonename command. It creates
		// egutil if that field is still null.
		is_non_global_zone = isNonGlobalZone();

		// With fewer than two arguments the object is left half built: period stays 0, and index
		// and egutil are not assigned here.
		if (args.length < 2)
		{
			System.err.println (
				"Usage: SystemTest" +
				" -host <hostName>" +
				" -duration <period>" +
				" -summary <yes/no>"
				);
			return;
		}
		period = 5;

		for (int i = 0; i < args.length; i++)
		{
			if (args [i].equalsIgnoreCase ("-summary"))
			{
				// Each option consumes the argument after it as its value.
				i++;
				if (args[i].equalsIgnoreCase("yes") || args[i].equalsIgnoreCase("y"))
					summary = true;
			}
			else if (args [i].equalsIgnoreCase ("-duration"))
			{
				i++;
				// A trailing -duration with no value keeps the default period.
				if (i < args.length)
				{
					period = (Integer.parseInt (args [i]));
				}
			}
			else if (args [i].equalsIgnoreCase ("-host"))
			{
				i++;
				targetHost = new String (args [i]);
			}
			else if (args [i].equalsIgnoreCase ("-useiostat"))
			{
				i++;
				if (args[i].equalsIgnoreCase("yes") || args[i].equalsIgnoreCase("y"))
					useiostat = true;
			}
			else if (args[i].equalsIgnoreCase("-enable_memory_diagnosis")) {
        i++;
        String c = args[i].trim();
        if (c.equalsIgnoreCase("True") || c.equalsIgnoreCase("Yes") || c.equalsIgnoreCase("Y")){
          isEnabledFreeMemDD = true;
        }else{
          isEnabledFreeMemDD = false;
        }
      }
			else if (args[i].equalsIgnoreCase("-include_wait")) {
        i++;
        String c = args[i].trim();
        if (c != null && (c.equalsIgnoreCase("True") || c.equalsIgnoreCase("Yes") || c.equalsIgnoreCase("Y")))
          isCpuFromIdle = true;
        else
          isCpuFromIdle = false;
      }
		}

		numOutputFields = 8;
		// Chooses between one Summary row from vmstat or iostat and per-CPU rows from mpstat.
		isMultiProcessor = checkForMultiProcs();
		if (!isMultiProcessor){
			if(!is_non_global_zone){
				// Single-processor prefix; executeTest appends Summary to it, which gives
				// kernel:Summary inside a non-global zone.
				index = new String (siteName
					+ siteAndInfoSeparator
					+ infoFieldSeparator);
			}else{
				index = new String (siteName
					+ siteAndInfoSeparator
					+ infoFieldSeparator
					+ "kernel:");

			}
		}
		else
		{//for multiprocessor environment
			// Multi-processor runs build their per-CPU keys themselves and use sindex for the
			// summary, so index stays empty.
			index = "";
			if(!is_non_global_zone){
			    sindex =  new String(siteName
                    + siteAndInfoSeparator
                    + infoFieldSeparator
                    + "Summary");
			}else{
			    sindex =  new String(siteName
                    + siteAndInfoSeparator
                    + infoFieldSeparator
                    + "kernel:Summary");
			}
		}

		egutil = EgUtilities.createInstance ();
		// Must come after egutil is created, since calculatePageSize runs pagesize through it.
		calculatePageSize ();

		// For a local run RunVmstat is started with the same repeat and period. execute later
		// takes its lines from RunVmstat.runCmd rather than running its own command.
		if(localZone) {
			new RunVmstat(repeat, period, true);
		}


	}

	/**
	 * Runs mpstat once and reads element 0 of the result as the list of output lines. More than
	 * two lines counts as more than one processor, for example a header plus two CPU rows gives
	 * three. Missing output gives false.
	 */
	private boolean checkForMultiProcs ()
	{
		ArrayList outputLst = null;
		ArrayList arr1 = null;
		// Uses a local instance because the constructor calls this before it assigns the egutil
		// field itself.
		EgUtilities egutil = EgUtilities.createInstance();
		outputLst = egutil.getExecOutputLines(mpstat);
		if( outputLst != null && outputLst.size()>= 2)
		{
			arr1 = (ArrayList) outputLst.get(0);
			if ((arr1 == null) || (arr1.size() == 0))
			{
				return false;
			}
			else
			{
				if(arr1.size() > 2)
				{
					return true;
				}
				else
				{
					return false;
				}
			}
		}
		else
		{
		    return false;
		}
	}

	/**
	 * Sets page from the last line of pagesize output. Without /usr/bin/kstat free memory cannot
	 * be read as pages, so page stays -5 and execute falls back to vmstat's free column.
	 */
	private void calculatePageSize()
	{

		if (! new File("/usr/bin/kstat").exists() )
		{
			page = -5;
			return;
		}

		ArrayList outputLst = null;
		ArrayList arr1 = null;
		String t = null;
		String cmd = "pagesize";
		outputLst =  egutil.getExecOutputLines(cmd);

		// Output is used only when the result holds at least two elements; element 0 is the list
		// of output lines.
		if( outputLst == null || outputLst.size()<2)
		{
			page = -5;
			return;
		}

		 arr1 = (ArrayList) outputLst.get(0);
		 if ((arr1 == null) || (arr1.size() == 0))
		 {
			page = -5;
			return;
		}

		 t = ((String) arr1.get(arr1.size() - 1)).trim();
		 try
		 {
		    page = Double.parseDouble(t);
		 } catch (Exception e) {
			page = -5;
                 }
	}


	/**
	 * Runs iostat -c inside a zone and returns cpu and sys in that order. Missing, short or
	 * incomplete output returns two -5 values through setDefaultValues(2).
	 */
	private ArrayList executeiostatOnZone(String cmd)
	{
		ZCPU = -5;
		ZSYSCPU = -5;
	    	ArrayList arr1 = null;
	    	ArrayList arr2 = null;
		String t = "";
		ArrayList outputLst = egutil.getExecOutputLines(cmd);
	    if( outputLst == null || outputLst.size()< 2)
	    {
			System.out.println("Failed to run " + cmd);
			return setDefaultValues(2);
	    }

		arr1 = (ArrayList) outputLst.get(0);
		
		// Fewer than four lines is treated as incomplete output.
		if ((arr1 == null) || (arr1.size() < 4))
			return setDefaultValues(2);

		String token = "";

		// the last line holds the latest sample
		t = (String) arr1.get(arr1.size() -1);
		if( (t == null) || (t.length() == 0) )
			return setDefaultValues(2);

		 t = t.trim();

		 StringTokenizer st = new StringTokenizer(t);
			// Tokens are read as user, system, a skipped third column, then idle.
			if(st.countTokens() < 4)
				return setDefaultValues(2);
	
			token = st.nextToken();
			double user = -1;
			double ksys = -1;
			double kidle = 0;
		if (token != null)
			user = Double.parseDouble(token);
			token = st.nextToken();
		if (token != null)
			ksys = Double.parseDouble(token);
			token = st.nextToken();
			token = st.nextToken();
		if (token != null)
			kidle = Double.parseDouble(token);
		if ((user < 0) || (ksys < 0))
		{
			ZCPU = -5;
			ZSYSCPU = -5;
		}
		else
		{
			// Example: idle 93 gives ZCPU 7 while ZSYSCPU stays -5. Otherwise user 4 and sys 3
			// give ZCPU 7 and ZSYSCPU 3.
			if(isCpuFromIdle) {
				ZIDLECPU = kidle;
				if(ZIDLECPU>100) ZIDLECPU=100;
				ZCPU = 100 - ZIDLECPU;

			} else {
				ZSYSCPU = ksys;
				ZCPU = user+ksys;
			}
		}

		// cpu first, then sys, as the zone callers read them
		arr2=new ArrayList();
                arr2.add(new Double(ZCPU));
                arr2.add(new Double(ZSYSCPU));
                
		return arr2;
	}
	/**
	 * Host version of executeiostatOnZone. It writes the CPU, SYSCPU and IDLECPU fields instead of
	 * returning a list. A false result means no usable row, and its callers retry up to three
	 * times.
	 */
	private boolean executeiostat(String cmd)
	{
		ArrayList arr1 = null;
		String t = "";
		ArrayList outputLst = egutil.getExecOutputLines(cmd);
	    if( outputLst == null || outputLst.size()< 2)
	    {
			System.out.println("Failed to run " + cmd);
			return false;
	    }

		arr1 = (ArrayList) outputLst.get(0);
		if ((arr1 == null) || (arr1.size() < 4))
			return false;

		String token = "";

		// the last line holds the latest sample
		t = (String) arr1.get(arr1.size() -1);
		if( (t == null) || (t.length() == 0) )
			return false;
		t = t.trim();

		StringTokenizer st = new StringTokenizer(t);
		if(st.countTokens() < 4)
			return false;

		token = st.nextToken();
		double user = -1;
		double ksys = -1;
		double kidle = 0;
		if (token != null)
			user = Double.parseDouble(token);
		token = st.nextToken();
		if (token != null)
			ksys = Double.parseDouble(token);
		token = st.nextToken();
		token = st.nextToken();
		if (token != null)
			kidle = Double.parseDouble(token);

		if ((user < 0) || (ksys < 0))
		{
			CPU = -5;
			SYSCPU = -5;
		}
		else
		{
			if(isCpuFromIdle) {
				IDLECPU = kidle;
				if(IDLECPU>100) IDLECPU=100;
				CPU = 100 - IDLECPU;
			} else {
				SYSCPU = ksys;
				CPU = user+ksys;
			}
		}
		return true;
	}

	/**
	 * Runs vmstat -S through zlogin for one zone and returns eight values in index order. Any
	 * failure returns seven -5 values, which covers every position executeTest reads from this
	 * list, all below stealIndex.
	 */
	private ArrayList executeOnZone (String cmd,String zonename)

	{
		// Reset so a column missing from this zone's row cannot carry over from the previous zone.
		zcpuUtil = 0.0;
		zsysCpu = 0.0;
		zrun = 0.0;
		zblock = 0.0;
		zswap = 0.0;
		zfree = 0.0;
		zscan = 0.0;
		zIdleCpu = 0.0;

		ArrayList outputLst = null;
	    ArrayList arr1 = null;

		String t = "";

		outputLst =  egutil.getExecOutputLines(cmd);

		if( outputLst == null || outputLst.size()< 2)
		{
			System.out.println("Failed to run" + cmd);
			return setDefaultValues(7);
		}

		arr1 = (ArrayList) outputLst.get(0);
		if ((arr1 == null) || (arr1.size() < 5))
		{
			return 	setDefaultValues(7);
		}

                boolean stateChange = false;
                for(int i=0; i<arr1.size(); i++) {
                	String val = (String ) arr1.get(i);
                	// Output mentioning a state change is rejected. Because the test is indexOf >
                	// 0, a match at the very start of a line is not counted.
                	if(val.toLowerCase().indexOf("state change") > 0)
                		stateChange = true;
                }
                if(stateChange) {
                	//return default values
                	return setDefaultValues(7);
                }

		// As in execute, row 4 of the output is taken as the data row.
		t = (String)arr1.get(4);
		StringTokenizer st = new StringTokenizer(t);

		String [] out = new String[st.countTokens()];
		int len = st.countTokens();

		for(int i2 = 0; i2 < len; i2 ++)
		{
			out[i2] = st.nextToken();
			double d = 0;
			try {
				d = Double.parseDouble(out[i2]);
			} catch(Exception e) {
				d = -1;
			}

			// Unlike execute, a single negative or non-numeric column rejects the whole zone row.
			if(d < 0) {
				return setDefaultValues(7);
			}

			switch(i2)
			{
				case 0: zrun = d;
						break;

				case 1: zblock = d;
						break;

				// Swap and free are divided by 1024, for example 2097152 becomes 2048. Swap is
				// then replaced by the swap -s figure below.
				case 3: zswap = d / 1024;
						break;

				case 4: zfree = d / 1024;
						break;

				case 11: zscan = d;
						 break;

				case 19: zcpuUtil = d;
						 break;

				case 20: zsysCpu = d;
						 break;

				case 21: zIdleCpu = d;
						 break;

				default: break;
			}
		}

		//swap in megabytes
		zswap = findSwapUsedOnZone("zlogin " + zonename + " " + swapCmd);

		// Until here zcpuUtil holds user time from column 19. It now gets system time added, or is
		// replaced by 100 minus idle with idle capped at 100.
		if(isCpuFromIdle){
		    if(zIdleCpu > 100) zIdleCpu = 100;
		    zcpuUtil = 100 - zIdleCpu;
		}else
		    zcpuUtil += zsysCpu;

		ArrayList arr2 = new ArrayList();
		arr2.add(new Double(zcpuUtil));
		arr2.add(new Double(zsysCpu));
		arr2.add(new Double(zrun));
		arr2.add(new Double(zblock));
		arr2.add(new Double(zswap));
		arr2.add(new Double(zfree));
		arr2.add(new Double(zscan));
		arr2.add(new Double(steal));
		return arr2;
	}


	/**
	 * Parses host vmstat output into the run, block, swap, free, scan and CPU fields. It returns
	 * false on missing, short or state-change output so executeTest can retry; cmd appears only in
	 * the failure message.
	 */
	private boolean execute (String cmd)
	{
		// Agentless runs collect nothing here and only mark the test as dynamic-info.
		if( meAgentless ){
			isDynamicInfoTest = true;
			return true;

		}

		ArrayList outputLst = RunVmstat.runCmd();
		if( outputLst == null || outputLst.size()< 2)
		{
			System.out.println("Failed to run" + cmd);
			return false;
		}

	    ArrayList arr1 = (ArrayList) outputLst.get(0);
		if ((arr1 == null) || (arr1.size() < 5))
			return false;

                boolean stateChange = false;
                for(int i=0; i<arr1.size(); i++) {
                	String val = (String ) arr1.get(i);
                	if(val.toLowerCase().indexOf("state change") > 0)
                		stateChange = true;
                }
                if(stateChange) {
                	return false;
                }


		// Row 4 of the captured output is read as the data row, so at least five rows are needed.
		String t = (String) arr1.get(4);
		StringTokenizer st = new StringTokenizer(t);
		String[] out = new String[st.countTokens()];
		int len = st.countTokens();
		// Reset so CPU columns absent from a short row read as zero rather than keeping the
		// previous run's values.
		cpuUtil = 0;
		sysCpu = 0;
		idleCpu = 0;

		//Free
		double freeMem = findFreeMemory();

		for(int i2 = 0; i2 < len; i2 ++){
			out[i2] = st.nextToken();

			// -5 stands for an unparsable column. Swap and free are converted only when the value
			// is non-negative.
			double d = -5;
			try {
				d = Double.parseDouble(out[i2]);
			} catch(Exception e) {
				d = -5;
			}

			switch(i2){
				case 0:
					run = d;
					break;

				case 1:
					block = d;
					break;

				case 3:
					if(d>=0) swap = d / 1024 ;
					break;

				case 4:
					// vmstat's free column is used only when both page size and kstat failed: page
					// -5, freeMem -5 and a column of 2097152 give 2048. If page is known but kstat
					// failed, free becomes -5.
					if(page<=0 && freeMem<0 && d>=0)
						free = d / 1024;
						
					else
						free = freeMem;

					break;

				case 11:
					scan = d;
					break;

				case 19:
					cpuUtil = d;
					break;

				case 20:
					sysCpu = d;
					break;

				case 21:
					idleCpu = d;
					break;

				default: break;
			}
		}

		// For Cpu
		if(isCpuFromIdle) {
			if(idleCpu>100) idleCpu=100;
			if(idleCpu >= 0 ) cpuUtil = 100 - idleCpu;
			else cpuUtil = -5;
		} else {
			if(cpuUtil >= 0 && sysCpu >= 0 ) cpuUtil = cpuUtil + sysCpu;
				else cpuUtil = -5;
		}

		return true;
	}

	/**
	 * Reads the ZFS ARC size in bytes from kstat and returns megabytes, for example 536870912
	 * gives 512. It returns -5 when the line is missing or negative. Every line starting with size
	 * is parsed, so the last one wins.
	 */
	private double getCacheMemory()
	{
		double cacheMem = -5;
		String cmd = "/usr/bin/kstat zfs:0:arcstats:size";
		ArrayList outputLst =  egutil.getExecOutputLines(cmd);

		if( outputLst != null && outputLst.size() >= 2)
		{
			ArrayList arr1 = (ArrayList) outputLst.get(0);
			if ((arr1 != null) && (arr1.size() != 0))
			{
				int len = arr1.size();
				for(int i1 = 0; i1 < len; i1 ++)
				{
					String s1 = ((String)arr1.get(i1));
					s1 = s1.trim();
					if(s1.startsWith("size")){
						StringTokenizer st = new StringTokenizer(s1);
						st.nextToken();
						String x = st.nextToken();
						try
						{
							cacheMem = Double.parseDouble(x);
							if(cacheMem >= 0) {
								//in bytes
								cacheMem = cacheMem / (1024 * 1024);
							} else {
								cacheMem = -5;
							}
						}
						catch(Exception ee)
						{
							cacheMem = -5;
						}
					}
				}
			}
		}
		return cacheMem;
	}

	/**
	 * Converts the kstat freemem page count to megabytes with page, for example 262144 pages of
	 * 4096 bytes give 1024, then adds the ARC size. It returns -5 when the output, the freemem
	 * line or the page size is missing.
	 */
	private double findFreeMemory()
 	{
		double fMem = -5;
		String cmd = "/usr/bin/kstat -c pages";
		ArrayList outputLst = egutil.getExecOutputLines(cmd);

		if( outputLst != null && outputLst.size()>= 2)
		{
			ArrayList arr1 = (ArrayList) outputLst.get(0);
			if ((arr1 != null) && (arr1.size() != 0))
			{
			    int len = arr1.size();
                for(int i1 = 0; i1 < len; i1++)
                {
					String s = ((String)arr1.get(i1));
					s = s.trim();
					if(s.startsWith("freemem")){
						StringTokenizer st = new StringTokenizer(s);
						st.nextToken();
						String x = st.nextToken();
						try
						{
							fMem = Double.parseDouble(x);

							//freeMem in MB
							if( page >= 0) {
								fMem = fMem * page / (1024 * 1024) ;
							}else{
								fMem = -5;
							}
							// Stops at the first freemem line, whether or not it parsed.
							break;
						}
						catch(Exception e)
						{
							fMem = -5;
							break;
						}
					}
                                 }
			         // The ZFS ARC size is added to known free memory whenever it is positive, so the
			         // reported free figure includes reclaimable cache.
			         double cacheMem  = getCacheMemory();
			         if(cacheMem > 0 && fMem >= 0)
			         	fMem = fMem + cacheMem;
			}
			else
			{
				fMem = -5;
			}
		}
		else
		{
			fMem = -5;
		}
		return fMem;
 	}


 	/**
 	 * Takes the last line of swap -s, requires at least twelve tokens and hands the ninth to
 	 * parse, giving megabytes. Any other outcome gives -5.
 	 */
 	private double findSwapUsed()
 	{
		//swap in megabytes
		ArrayList outputLst = egutil.getExecOutputLines(swapCmd);
		ArrayList arr1 = null;

		if( outputLst != null && outputLst.size()>= 2)
		{
			arr1 = (ArrayList) outputLst.get(0);

			if ((arr1 == null) || (arr1.size() == 0))
			{
				return -5;
			}
			else
			{

		    		String s1 = (String)arr1.get(arr1.size() -1);
				StringTokenizer st = new StringTokenizer(s1);
				if(st.countTokens() < 12)
					return -5;

				// the ninth token holds the used amount
				st.nextToken();
				st.nextToken();
				st.nextToken();
				st.nextToken();
				st.nextToken();
				st.nextToken();
				st.nextToken();
				st.nextToken();
				String sUsed = st.nextToken();
				return parse(sUsed);
			}
		}
		else
		{
			return -5;
		}
	}

 	/**
 	 * Same parsing as findSwapUsed for the given command. executeOnZone passes a zlogin command so
 	 * the figure belongs to one zone.
 	 */
 	private double findSwapUsedOnZone(String command)
 	{
		//swap output in megabytes
		ArrayList outputLst = egutil.getExecOutputLines(command);
		ArrayList arr1 = null;

		if( outputLst != null && outputLst.size()>= 2)
		{
			arr1 = (ArrayList) outputLst.get(0);

			if ((arr1 == null) || (arr1.size() == 0))
			{
				return -5;
			}
			else
			{

		    		String s1 = (String)arr1.get(arr1.size() -1);
				StringTokenizer st = new StringTokenizer(s1);
				if(st.countTokens() < 12)
					return -5;

				// the ninth token holds the used amount
				st.nextToken();
				st.nextToken();
				st.nextToken();
				st.nextToken();
				st.nextToken();
				st.nextToken();
				st.nextToken();
				st.nextToken();
				String sUsed = st.nextToken();
				return parse(sUsed);
			}
		}
		else
		{
			return -5;
		}
	}

	/**
	 * Drops the final character, a unit suffix such as k, then divides kilobytes by 1024: 1048576k
	 * gives 1024.0. A non-numeric remainder gives -5.
	 */
	private double parse(String s)
	{
		double d = -5;
		int len = s.length();
		s = s.substring(0,len-1); //remove k
		try
		{
			d = Double.parseDouble(s);
			d = d/1024; //mb

		}catch(Exception e)
		{
			d = -5;
		}
		return d;
	 }

        /**
         * No cap: -1 fails the maxCpu >= 0 test.
         */
        private void executeForLocalZone() {
                executeForLocalZone(-1);
        }

	/**
	 * Inside a non-global zone, reads prstat -Z and adds one row per zone from the last sample,
	 * with only the CPU slot filled and -5 elsewhere. maxCpu caps each zone's figure at the host
	 * value the caller passes.
	 */
	private void executeForLocalZone(double maxCpu)
	{
		if(is_non_global_zone == false)
			return;

		int cnt =0;

		ZoneHelper zoneHelper = ZoneHelper.getInstance ();
		egutil = EgUtilities.createInstance();
		String prstatCmd = "prstat -Z " + period + " "+repeat + " | tr -s \" \" \"\"";
		ArrayList outputLst = zoneHelper.getCommandOutput(prstatCmd);


		if( outputLst == null || outputLst.size()<= 0)
			System.out.println("[SystemTest] output of  outputLst object is null");

		int size = 0;

		if(outputLst!=null &&  outputLst.size()>0)
		size = outputLst.size();

		// The final output line is never examined because the loop stops at size - 1.
		for(int i =0; i< size - 1; i++)
		{
			String s = (String)outputLst.get(i);

			// Each sample starts with a ZONEID header, so cnt tracks which sample the current row
			// belongs to.
			if (s.indexOf("ZONEID") > -1)
                cnt++;

			// only the rows of the last sample are used
			if(cnt == repeat &&  (s.indexOf("ZONEID") <= -1))
			{
					StringTokenizer st1 = new StringTokenizer(s);


					// Rows with fewer than eight tokens are skipped.
					if(st1.countTokens() >= 8)
	        		{
						// skip ZONEID, NPROC, SWAP, RSS, MEMORY and TIME
		    			st1.nextToken();
	                    st1.nextToken();
	                    st1.nextToken();
	                    st1.nextToken();
	                    st1.nextToken();
	                    st1.nextToken();

	                    // The seventh token is the value and the eighth the zone name. The value's
	                    // last character, such as the % in 12.5%, is cut off below.
	                    String sVal = st1.nextToken();
                        String sZone = st1.nextToken();

                        String keyZone = new String (siteName +
								siteAndInfoSeparator +
								infoFieldSeparator + sZone);

		 				if(sVal != null)
							sVal = sVal.substring(0,sVal.length() - 1);

						// cap the zone value at the given maximum
                                                if(maxCpu>=0) {
                                                        double d = -1;
                                                        try {
                                                                d = Double.parseDouble(sVal);
                                                        } catch (Exception e) {
                                                                d = -1;
                                                        }
                                                        // Example: a zone at 12.5 with maxCpu 7.0 is
                                                        // reported as "7.0". An unparsable value becomes -1
                                                        // and is kept unchanged.
                                                        if(d>maxCpu) sVal = maxCpu + "";
                                                }

						// Every zone row is added to the drill-down list, whatever its value.
						cpuDDList.add(infoFieldSeparator + sZone);
						addValueToResultSet (keyZone, cpuUtilIndex, sVal);
						addValueToResultSet (keyZone, sysCpuIndex, -5.0);
												addValueToResultSet (keyZone, runIndex, -5.0);
												addValueToResultSet (keyZone, blockIndex, -5.0);
												addValueToResultSet (keyZone, swapIndex, -5.0);
												addValueToResultSet (keyZone, freeIndex, -5.0);
												addValueToResultSet (keyZone, scanIndex, -5.0);
												addValueToResultSet (keyZone, stealIndex, -5.0);

		  				if (cacheTestResults)
						{
                                                	ArrayList arr2  = new ArrayList ();
                                                	// new Double(sVal) parses the same string, so the
                                                	// cached value equals the reported one.
                                                	arr2.add (new Double (sVal));
                                                        arr2.add (new Double (-5));
                                                        arr2.add (new Double (-5));
                                                        arr2.add (new Double (-5));
                                                        arr2.add (new Double (-5));
                                                        arr2.add (new Double (-5));
                                                        arr2.add (new Double (-5));
                                                        arr2.add (new Double (-5));

                                                        hres.put (keyZone, arr2);
                                                }

                                        }
			}
		}
	}

	/**
	 * Returns true only when a zonename binary exists and its output lines do not include exactly
	 * global; the first line is then kept in zoneName. A missing command or missing output means
	 * global.
	 */
	public boolean isNonGlobalZone()
	{

		File usrBinZonename = new File ("/usr/bin/zonename");
		File sbinZonename = new File ("/sbin/zonename");
		if (usrBinZonename.exists() || sbinZonename.exists())
		{
			//	Execute zonename to check if this is local zone
			if(egutil == null)
				egutil = EgUtilities.createInstance();

			ArrayList outputLst =  egutil.getExecOutputLines("zonename");
			ArrayList arr1 = null;

			if( outputLst == null || outputLst.size()<2)
			{
				return false;
			}

			 arr1 = (ArrayList) outputLst.get(0);
			if ((arr1 == null) || (arr1.indexOf("global") != -1))
			{
				return false;
			}
			else
			{
				zoneName = arr1.get(0).toString();
				return true;
			}

		}
		else
			return false;

	}

	public boolean executeTest ()
	{
		initTest ();
		// Drill-down lists and iostat results start empty each run, so nothing from the previous
		// run is reported.
		cpuDDList = new ArrayList();
		memDDList = new ArrayList();
		CPU = -5;
		SYSCPU = -5;
		// Held for the whole run, covering both the cache check and the final publish; the nested
		// locks on dsync below re-enter the same monitor.
		synchronized (dsync)
		{
			// Cached values are replayed while younger than half of minMeasurePeriod. With a
			// period of 300000 ms, a cache that is 100000 ms old is reused.
			if (cacheTestResults
			&& lastResults != null
			&& lastResults.size () > 0
			&& ((System.currentTimeMillis () - lastCacheTime)
				< (minMeasurePeriod / 2)))
			{
				Hashtable res = null;
				synchronized (dsync)
				{
					// A clone is iterated so a clear or replacement of lastResults cannot disturb
					// the enumeration.
					res = (Hashtable) lastResults.clone ();
				}
				Enumeration keys = res.keys ();
				while (keys.hasMoreElements ())
				{
					String key = (String) keys.nextElement ();
					ArrayList arr = (ArrayList)res.get (key);
					if (arr == null)
					{
						continue;
					}
					for (int i = 0; i < arr.size (); i ++)
					{
						double d = ((Double) arr.get (i)).doubleValue ();

						// Drill-down lists are rebuilt from cached values with the same above-zero
						// rules as a fresh run. Only the suffix from the last infoFieldSeparator
						// onward is kept.
						if(i==cpuUtilIndex && d>0) {
							int ndx = key.lastIndexOf(infoFieldSeparator);
							if(ndx>=0) {
								String opr = key.substring(ndx);
								cpuDDList.add(opr);
							}
						} else if(i==freeIndex && d>0) {
							int ndx = key.lastIndexOf(infoFieldSeparator);
							if(ndx>=0) {
								String opr = key.substring(ndx);
								memDDList.add(opr);
							}
						}

						addValueToResultSet (key, i, d);
					}
				}
				updateAllResultSets ();
				return true;

			}
			// Fresh per-run map; freeTest nulls it, so it must exist before any writer runs.
			hres = new Hashtable ();


			String cmd = "vmstat -S " + period + " " +repeat;

			boolean success = true;
			int cnt = 0;
				// Up to three attempts; the local path retries only while execute fails.
				for(int i = 0; i < 3; i ++)
				{
					if(localZone)
					{
						success = execute(cmd);
						if(success)
						{
							break;
						}
					} else {

						// Every zone in zonenames gets a list, with -5 defaults on failure, so
						// success is set whatever the zone results are.
						zoneValues = new Hashtable ();
      				ArrayList arr1  = null;
      				int len = zonenames.size();

						for(int i1 = 0; i1 < len; i1 ++)
						{
							String zone = (String) zonenames.get(i1);
							cmd = "zlogin " + zone + " vmstat -S " + period + " " +repeat;
							arr1 = executeOnZone(cmd, zone);
							zoneValues.put(zone, arr1);
							success = true;
						}
						if(success)
							break;
					}
				}
				// On failure the shared cache is emptied so no instance replays stale data. The
				// result sets are still updated and true is returned.
				if(!success)
				{
					if( cacheTestResults )
					{
							synchronized (dsync)
							{
								lastResults.clear();
							}
					}
					updateAllResultSets ();
					return true;
				}


				//swap in megabytes
				double swapUsed = findSwapUsed();
			if (!isMultiProcessor)
			{

				// One processor: a single row per key, with CPU from iostat and the rest from
				// vmstat, or everything from vmstat.
				if(useiostat) {

					String cmd4 = "iostat -c " + period + " " + repeat;
					cnt = 0;
					// iostat is tried up to three times. On the local path a failure leaves CPU
					// and SYSCPU at the -5 set at the start of the run.
					while( cnt < 3 ) {

						if(localZone) {
							boolean isSuccess = executeiostat(cmd4);
							if(isSuccess) break;
						} else {
							zoneIostatValues = new Hashtable ();
							ArrayList arr1  = null;
							int len = zonenames.size();

							for(int i1 = 0; i1 < len; i1 ++)
							{
								String zone = (String) zonenames.get(i1);
								cmd4 = "zlogin " + zone + " iostat -c " + period + " " + repeat;
								arr1 = executeiostatOnZone(cmd4);
								zoneIostatValues.put(zone, arr1);
								success = true;
							}
							if(success)
								break;
						}
						cnt++;
					}

					if(localZone) {

						// One Summary row, keyed by index plus Summary.
						String susage = index + "Summary";

						if(CPU>0) {
							int ndx = susage.lastIndexOf(infoFieldSeparator);

							if(ndx>=0) {
								String opr = susage.substring(ndx);
								cpuDDList.add(opr);
							}
						}

						addValueToResultSet (susage, cpuUtilIndex, CPU);
						addValueToResultSet (susage, sysCpuIndex, SYSCPU);
						addValueToResultSet (susage, runIndex, run);
						addValueToResultSet (susage, blockIndex, block);
						addValueToResultSet (susage, swapIndex, swapUsed);
						addValueToResultSet (susage, freeIndex, free);

						if(free>0) {
							int ndx = susage.lastIndexOf(infoFieldSeparator);
							if(ndx>=0) {
								String opr = susage.substring(ndx);
								memDDList.add(opr);
							}
						}

						addValueToResultSet (susage, scanIndex, scan);
						addValueToResultSet (susage, stealIndex, steal);

						if (cacheTestResults)
						{
							ArrayList arr2  = new ArrayList ();
							arr2.add (new Double (CPU));
							arr2.add (new Double (SYSCPU));
							arr2.add (new Double (run));
							arr2.add (new Double (block));
							arr2.add (new Double (swapUsed));
							arr2.add (new Double (free));
							arr2.add (new Double (scan));
							arr2.add (new Double (steal));
							hres.put (susage, arr2);
						}
						// Adds per-zone prstat rows capped at the host CPU value; it returns at
						// once outside a non-global zone.
						executeForLocalZone(CPU);
					} else {

						int len = zonenames.size();

						for(int i = 0; i < len; i ++)
						{
							String zone = (String) zonenames.get(i);
							// Zone rows are keyed by index, a colon and the zone name.
							String key = index + ":" + zone;
							// CPU values from iostat
							ArrayList arrZ = (ArrayList) zoneIostatValues.get(zone);
							ArrayList arr3  = new ArrayList ();
							// Slots 0 and 1 come from iostat and slots 2 to 6 from vmstat. The
							// loops stop before stealIndex, so the cached lists for these keys
							// hold seven values.
							for(int i2 = 0; i2 < runIndex; i2 ++)
							{
								double d = ((Double) arrZ.get(i2)).doubleValue ();
								addValueToResultSet (key, i2, d);
								arr3.add (new Double (d));
							}
							
							// remaining values from vmstat
							ArrayList arr2 = (ArrayList) zoneValues.get(zone);
							for(int i2 = runIndex; i2 < stealIndex; i2++)
							{
								double d = ((Double) arr2.get(i2)).doubleValue ();
								addValueToResultSet (key, i2, d);
								arr3.add (new Double (d));
							}
							if(cacheTestResults)
								hres.put (key, arr3);
						}
					}
				} else {

					if(localZone) {

						String susage = index + "Summary";
						if(cpuUtil>0) {
							int ndx = susage.lastIndexOf(infoFieldSeparator);

							if(ndx>=0) {
								String opr = susage.substring(ndx);
								cpuDDList.add(opr);
							}
						}

						addValueToResultSet (susage, cpuUtilIndex, cpuUtil);
						addValueToResultSet (susage, sysCpuIndex, sysCpu);
						addValueToResultSet (susage, runIndex, run);
						addValueToResultSet (susage, blockIndex, block);
						addValueToResultSet (susage, swapIndex, swapUsed);
						addValueToResultSet (susage, freeIndex, free);

						if(free>0) {
							int ndx = susage.lastIndexOf(infoFieldSeparator);

							if(ndx>=0) {
								String opr = susage.substring(ndx);
								memDDList.add(opr);
							}
						}

						addValueToResultSet (susage, scanIndex, scan);
						addValueToResultSet (susage, stealIndex, steal);

						if (cacheTestResults)
						{
							ArrayList arr2  = new ArrayList ();
							arr2.add (new Double (cpuUtil));
							arr2.add (new Double (sysCpu));
							arr2.add (new Double (run));
							arr2.add (new Double (block));
							arr2.add (new Double (swapUsed));
							arr2.add (new Double (free));
							arr2.add (new Double (scan));
							arr2.add (new Double (steal));
							hres.put (susage, arr2);
						}
						executeForLocalZone(cpuUtil);
					} else {

						int len = zonenames.size();

						for(int i = 0; i < len; i ++)
						{
							String zone = (String) zonenames.get(i);
							// Zoned variables
							ArrayList arr2 = (ArrayList) zoneValues.get(zone);
							String key = index + ":" + zone;


							ArrayList arr3  = new ArrayList ();
							// Copies slots 0 to 6 from the zone's vmstat list; the same seven
							// values go into the cache.
							for(int i2 = 0; i2 < stealIndex; i2 ++)
							{
								double d = ((Double) arr2.get(i2)).doubleValue ();

								addValueToResultSet (key, i2, d);
								arr3.add (new Double (d));
							}
							if(cacheTestResults)
								hres.put (key, arr3);
						}
					}
				}

				// Publishing replaces the shared map in one assignment rather than copying entries
				// into it.
				if( cacheTestResults )
				{
					synchronized (dsync)
					{
						lastResults = hres;
						lastCacheTime = System.currentTimeMillis ();
					}
				}


				updateAllResultSets ();
				return true;

			} else //for multiprocessor environment
			{
					// Several processors: a local run passes the vmstat figures to
					// runMultiProcTest, which writes the per-CPU and summary rows. Its result is
					// returned after the cache update.
					if( localZone )
					{
						boolean b = runMultiProcTest( run,  block,  swapUsed,  free,  scan );
                        				if( cacheTestResults )
                         			{
							synchronized (dsync)
							{
								lastResults = hres;
								lastCacheTime = System.currentTimeMillis ();
				                         }
                			   		}
						updateAllResultSets ();
						return b;
					}
					else
					{
						int len = this.zonenames.size();
						for(int i = 0; i < len ; i++)
						{
							String zone = (String) zonenames.get( i );

							ArrayList arrZ = (ArrayList) zoneValues.get(zone);
							run = ( (Double) arrZ.get(runIndex) ).doubleValue();
							block = ( (Double) arrZ.get(blockIndex) ).doubleValue();
							swap = ( (Double) arrZ.get(swapIndex) ).doubleValue();
							double freeMem = ( (Double) arrZ.get(freeIndex) ).doubleValue();
							// Free memory from the zone's vmstat list is kept only when page size
							// is unknown. Otherwise findFreeMemory, run without zlogin, supplies
							// it.
							if (page <= 0)
							{
								free = freeMem;
							}
							else
							{
								free = findFreeMemory();
							}
							scan = ( (Double) arrZ.get(scanIndex) ).doubleValue();

							runMultiProcsTestOnZone( run,  block,  swap,  free,  scan, zone, useiostat );
						}
						if( cacheTestResults )
						{
							synchronized (dsync)
							{
								lastResults = hres;
								lastCacheTime = System.currentTimeMillis ();
							}
						}
	                                        updateAllResultSets ();

						return true;
					}
			}
		}

	}

	/**
	 * Runs mpstat inside one zone through zlogin and writes a row per CPU keyed by zone and cpu
	 * id. A zone Summary follows, averaged over the CPU rows when summary is on, or taken from
	 * iostat when iostat is true. It returns false only when mpstat gives no output.
	 */
	public boolean runMultiProcsTestOnZone (double run, double block, double swap, double free, double scan, String zname, boolean iostat)
	{
		String cmd = "zlogin " + zname + " mpstat " + period + "  " +repeat;
		ArrayList outputLst = null;
		util = EgUtilities.createInstance();
		double kernel = -5;
		double user = -5;

		outputLst =  util.getExecOutputLines(cmd);
		if( outputLst != null && outputLst.size()>= 2)
		{
			ArrayList arr1 = (ArrayList) outputLst.get(0);
			int size = 0;
			int cnt = 0;
			int start = 0;
			String s = "";

			  if ((arr1 == null) || (arr1.size() == 0))
			{
				return true;
			}
			else
			{
				if (arr1 != null)
					size = arr1.size();

				// Stops at the repeat-th CPU header. If fewer headers appear, start ends past the
				// last line and no rows are read.
				for(start = 0; start <size; start ++)
				{
					s = (String)arr1.get(start);
					s = s.trim();

					if(s.startsWith("CPU"))
						cnt ++;


					// per-CPU values of the last sample follow this header
					if(cnt == repeat)
					{
							break;
					}
				}

				// Moves past the header to the first CPU row.
				start++;

				ArrayList a = new ArrayList();

				for(int i1 = start; i1 < size; i1 ++)
				{
					a.add(arr1.get(i1));
				}

				int val = a.size();
				double totCpuUtil = 0;
				double totSysCpu = 0;
				double idle = 0;

				String cusage = null;

				for(int i2 = 0; i2 < val; i2 ++)
				{
					s = (String)a.get(i2);
					s = s.trim();
					StringTokenizer st = new StringTokenizer(s);
					String[] out = new String[st.countTokens()];
					int len2 = st.countTokens();
					String cpuid = "";

					for(int i3 = 0; i3 < len2; i3 ++)
					{
						out[i3] = st.nextToken();

						// mpstat columns: 0 is the CPU id, 12 user, 13 system and 15 idle.
						// totSysCpu sums system time for the average.
						switch(i3)
						{
							case 0:
								cpuid = "cpu" + out[i3];
								break;

							case 12:
								user = Double.parseDouble(out[i3]);
								break;

							case 13:
								kernel = Double.parseDouble(out[i3]);
								totSysCpu = totSysCpu + kernel;
								break;

							case 15:
								idle = Double.parseDouble(out[i3]);
								break;
						}
					}

					double cpuUsage;
					if(isCpuFromIdle) {
						if(idle>100) idle=100;
						cpuUsage = 100 - idle;
						totCpuUtil = totCpuUtil + cpuUsage;
						
					} else {
						if(user >= 0) {
							cpuUsage = user + kernel;
							totCpuUtil = totCpuUtil + cpuUsage;
						}
						else cpuUsage = -5;
					}


					String conc = new String (siteName
							+ siteAndInfoSeparator
							+ infoFieldSeparator
							+ zname + ":" + cpuid);

					// When iostat is true no per-CPU rows are written, only the iostat Summary
					// below.
					if (iostat == false)
					{
						// With summary on, per-CPU rows carry only CPU and system values; queue,
						// memory and scan figures appear once on the Summary row.
						if (summary)
						{
							addValueToResultSet(conc, cpuUtilIndex, cpuUsage);
							addValueToResultSet(conc, sysCpuIndex, kernel);
							addValueToResultSet(conc, runIndex, -5.0);
							addValueToResultSet(conc, blockIndex, -5.0);
							addValueToResultSet(conc, swapIndex, -5.0);
							addValueToResultSet(conc, freeIndex, -5.0);
							addValueToResultSet(conc, scanIndex, -5.0);
							addValueToResultSet(conc, stealIndex, -5.0);

							if (cacheTestResults)
							{
								ArrayList arr2  = new ArrayList ();
								arr2.add (new Double (cpuUsage));
								arr2.add (new Double (kernel));
								arr2.add (new Double (-5.0));
								arr2.add (new Double (-5.0));
								arr2.add (new Double (-5.0));
								arr2.add (new Double (-5.0));
								arr2.add (new Double (-5.0));
								arr2.add (new Double (-5.0));
								hres.put (conc, arr2);
							}
						}
						else
						{
							if(cpuUsage>0) {
								int ndx = conc.lastIndexOf(infoFieldSeparator);
								if(ndx>=0) {
									String opr = conc.substring(ndx);
									cpuDDList.add(opr);
								}
							}
							addValueToResultSet(conc, cpuUtilIndex, cpuUsage);
							addValueToResultSet(conc, sysCpuIndex, kernel);
							addValueToResultSet(conc, runIndex, run);
							addValueToResultSet(conc, freeIndex, free);

							if(free>0) {
								int ndx = conc.lastIndexOf(infoFieldSeparator);
								if(ndx>=0) {
									String opr = conc.substring(ndx);
									memDDList.add(opr);
								}
							}

							addValueToResultSet(conc, scanIndex, scan);
							addValueToResultSet(conc, blockIndex, block);
							addValueToResultSet(conc, swapIndex, swap);
							addValueToResultSet(conc, stealIndex, steal);

							if (cacheTestResults)
							{
								ArrayList arr2  = new ArrayList ();
								arr2.add (new Double (cpuUsage));
								arr2.add (new Double (kernel));
								arr2.add (new Double (run));
								arr2.add (new Double (block));
								arr2.add (new Double (swap));
								arr2.add (new Double (free));
								arr2.add (new Double (scan));
								arr2.add (new Double (steal));
								hres.put (conc, arr2);
							}
						}
					}
				}

				if(summary && val > 0 && iostat == false)
				{
					cusage = new String(siteName
					+ siteAndInfoSeparator
					+ infoFieldSeparator
					+ zname + ":Summary");

					// Average over all CPU rows; rows of 10 and 30 give 20.
					double cpuUtil = totCpuUtil/val;

					double sysCpu = totSysCpu/val;

					if(cpuUtil>0) {
						int ndx = cusage.lastIndexOf(infoFieldSeparator);

						if(ndx>=0) {
							String opr = cusage.substring(ndx);
							cpuDDList.add(opr);
						}
					}
					addValueToResultSet(cusage, cpuUtilIndex, cpuUtil);
                    			addValueToResultSet(cusage, sysCpuIndex, sysCpu);
                    			addValueToResultSet(cusage, runIndex, run);
                    			addValueToResultSet(cusage, blockIndex, block);
                    			addValueToResultSet(cusage, swapIndex, swap);
                    			addValueToResultSet(cusage, freeIndex, free);

                                        if(free>0) {
                                                int ndx = cusage.lastIndexOf(infoFieldSeparator);
                                                if(ndx>=0) {
                                                        String opr = cusage.substring(ndx);
                                                        memDDList.add(opr);
                                                }
                                        }

                    			addValueToResultSet(cusage, scanIndex, scan);
                    			addValueToResultSet(cusage, stealIndex, steal);

                    			if (cacheTestResults)
                    			{
                            		  	ArrayList arr3  = new ArrayList ();
                            		  	arr3.add (new Double (cpuUtil));
                            			arr3.add (new Double (sysCpu));
                            			arr3.add (new Double (run));
                            			arr3.add (new Double (block));
                            			arr3.add (new Double (swap));
                            			arr3.add (new Double (free));
                            			arr3.add (new Double (scan));
                            			arr3.add (new Double (steal));
                            			hres.put (cusage, arr3);
                            		}
				}
				else if(iostat)
				{
					// The zone Summary's CPU and system values come from a separate iostat run in
					// the zone, and are -5 when that fails.
					cmd = "zlogin " + zname + " iostat -c " + period + " " +repeat;
					ArrayList arrZ = executeiostatOnZone(cmd);
					ZCPU = ((Double) arrZ.get(cpuUtilIndex)).doubleValue ();
		                    			ZSYSCPU = ((Double) arrZ.get(sysCpuIndex)).doubleValue ();

					cusage = new String(siteName
						+ siteAndInfoSeparator
						+ infoFieldSeparator
						+ zname + ":Summary");

                    			addValueToResultSet(cusage, cpuUtilIndex, ZCPU);
		             if(ZCPU>0) {
                            int ndx = cusage.lastIndexOf(infoFieldSeparator);

                            if(ndx>=0) {
                                String opr = cusage.substring(ndx);
                                cpuDDList.add(opr);
                            }
                    }
                    			addValueToResultSet(cusage, sysCpuIndex, ZSYSCPU);
                    			addValueToResultSet(cusage, runIndex, run);
                    			addValueToResultSet(cusage, blockIndex, block);
                    			addValueToResultSet(cusage, swapIndex, swap);
                    			addValueToResultSet(cusage, freeIndex, free);

                                        if(free>0) {
                                                int ndx = cusage.lastIndexOf(infoFieldSeparator);
                                                if(ndx>=0) {
                                                        String opr = cusage.substring(ndx);
                                                        memDDList.add(opr);
                                                }
                                        }

                    			addValueToResultSet(cusage, scanIndex, scan);
                    			addValueToResultSet(cusage, stealIndex, steal);

                    			if (cacheTestResults)
                    			{
                            		  	ArrayList arr3  = new ArrayList ();
                            		  	arr3.add (new Double (ZCPU));
                            			arr3.add (new Double (ZSYSCPU));
                            			arr3.add (new Double (run));
                            			arr3.add (new Double (block));
                            			arr3.add (new Double (swap));
                            			arr3.add (new Double (free));
                            			arr3.add (new Double (scan));
                            			arr3.add (new Double (steal));
                            			hres.put (cusage, arr3);
                            		}
	                }
			}
			
		}
		else
		{
			return false;
		}

		return true;
	}

	/**
	 * Builds a list of noOfValue entries, each -5, the unavailable marker the zone parsers return.
	 */
	private ArrayList setDefaultValues(int noOfValue)
	{
		ArrayList arr = new ArrayList();
		for(int i =0;i<noOfValue;i++){
			arr.add(new Double(-5));
		}
		
		return arr;
	}

	/**
	 * Host counterpart of runMultiProcsTestOnZone. It runs mpstat, writes per-CPU rows keyed by
	 * cpu id (with kernel: inside a non-global zone), then a Summary row from averages or from
	 * iostat, and finally the prstat zone rows. Any exception sets errorMsg and returns false.
	 */
	private boolean runMultiProcTest( double run, double block, double swap, double free, double scan)
	{
		try{
		ArrayList outputLst = null;

		String cmd = new String ("mpstat " + period + " " + repeat);
		outputLst =  EgUtilities.createInstance().getExecOutputLines(cmd);
		ArrayList arr1 = null;
		int size = 0;
        	int cnt = 0;
		String s = "";
		if( outputLst != null && outputLst.size()>= 2)
		{
			arr1 = (ArrayList) outputLst.get(0);
		    	if ((arr1 == null) || (arr1.size() == 0))
			{
				errorMsg = new String("Failed to run mpstat");
				return false;
			}
			else
			{

				// per-CPU values of the last sample follow its header
				int start=0;
				// start is set to the line after each examined line, so after the break it points
				// at the first CPU row of the last sample. With fewer headers it ends at the line
				// count and nothing is read.
				for(int i=0;i<arr1.size();i++)
				{
					start = i+1;
					String line = ((String) arr1.get(i)).trim();

					if(line.startsWith("CPU"))
						cnt ++;

					if(cnt==repeat)
				 	{
				 		break;
					}
				}

			   	int end = arr1.size();
				ArrayList a = new ArrayList();
				for(int i = start ; i < end ; i ++)
				{
					a.add(arr1.get(i));
				}
				double totCpuUtil = 0.0;
				double totSysCpu = 0.0;

				size = a.size();

				for(int i = 0 ; i < size; i ++)
				{
					s = (String)a.get(i);
					s = s.trim();

					StringTokenizer st = new StringTokenizer(s);
					String[] out = new String[st.countTokens()];
					int len2 = st.countTokens();
					String cpuid = "";
					// Reset for each row, so a short row reports -5 for its missing columns.
					double kernel = -5;
					double user = -5;
					double idle = -5;

					for(int i3 = 0; i3 < len2; i3 ++)
					{
						out[i3] = st.nextToken();

						switch(i3)
						{
							case 0:
								cpuid = "cpu" + out[i3];
								break;

							case 12:
								user = Double.parseDouble(out[i3]);
								break;

							case 13:
								kernel = Double.parseDouble(out[i3]);
								totSysCpu = totSysCpu + kernel;
								break;

							case 15:
								idle = Double.parseDouble(out[i3]);
								break;

							default : break;
						}
					}

					double cpuUsage;
                    // Example: idle 80 gives 20. Otherwise user 12 plus kernel 8 gives 20, and a
                    // negative user gives -5 and is left out of the total.
                    if(isCpuFromIdle)
                    {
						if(idle>100) idle=100;
						cpuUsage = 100 - idle;
						totCpuUtil = totCpuUtil + cpuUsage;
					} else {
						if(user>=0) {
							cpuUsage = user + kernel;
							totCpuUtil = totCpuUtil + cpuUsage;
						}
					 	else cpuUsage = -5;
				}

				    String conc = "";

					if (!is_non_global_zone)
					{
							conc = new String (siteName
							+ siteAndInfoSeparator
							+ infoFieldSeparator
							+ cpuid);
					} else
					{
						conc = new String (siteName
							+ siteAndInfoSeparator
							+ infoFieldSeparator
							+ "kernel:" + cpuid);
					}

					// With useiostat no per-CPU rows are written; the iostat Summary below takes
					// their place.
					if (useiostat == false)
					{
						if (summary)
						{
							addValueToResultSet(conc, cpuUtilIndex, cpuUsage);

							addValueToResultSet(conc, sysCpuIndex, kernel);
							addValueToResultSet(conc, runIndex, -5.0);
							addValueToResultSet(conc, blockIndex, -5.0);
							addValueToResultSet(conc, swapIndex, -5.0);
							addValueToResultSet(conc, freeIndex, -5.0);
							addValueToResultSet(conc, scanIndex, -5.0);
							addValueToResultSet(conc, stealIndex, -5.0);

							if (cacheTestResults)
							{
								ArrayList arr2  = new ArrayList ();
								arr2.add (new Double (cpuUsage));
								arr2.add (new Double (kernel));
								arr2.add (new Double (-5.0));
								arr2.add (new Double (-5.0));
								arr2.add (new Double (-5.0));
								arr2.add (new Double (-5.0));
								arr2.add (new Double (-5.0));
								arr2.add (new Double (-5.0));
								hres.put (conc, arr2);
							}
						}
						else
						{
							if(cpuUsage>0) {
								int ndx = conc.lastIndexOf(infoFieldSeparator);
								if(ndx>=0) {
									String opr = conc.substring(ndx);
									cpuDDList.add(opr);
								}
							}

							addValueToResultSet(conc, cpuUtilIndex, cpuUsage);
							addValueToResultSet(conc, sysCpuIndex, kernel);
							addValueToResultSet(conc, runIndex, run);
							addValueToResultSet(conc, blockIndex, block);
							addValueToResultSet(conc, swapIndex, swap);

							if(free>0) {
								int ndx = conc.lastIndexOf(infoFieldSeparator);
								if(ndx>=0) {
									String opr = conc.substring(ndx);
									memDDList.add(opr);
								}
							}

							addValueToResultSet(conc, freeIndex, free);
							addValueToResultSet(conc, scanIndex, scan);
							addValueToResultSet(conc, stealIndex, steal);

							if (cacheTestResults)
							{
								ArrayList arr2  = new ArrayList ();
								arr2.add (new Double (cpuUsage));
								arr2.add (new Double (kernel));
								arr2.add (new Double (run));
								arr2.add (new Double (block));
								arr2.add (new Double (swap));
								arr2.add (new Double (free));
								arr2.add (new Double (scan));
								arr2.add (new Double (steal));
								hres.put (conc, arr2);
							}
						}
					}
				}

				if(summary && a.size()>0 && useiostat == false)
				{
					// Now work out "Summary"
					String susage = sindex;


					// Averages over every collected row, so two CPUs at 10 and 30 give 20.
					double cUtil = ( totCpuUtil / a.size() );
					double cSysCpu = ( totSysCpu / a.size() );

					addValueToResultSet(susage, cpuUtilIndex, cUtil);
					if(cUtil>0) {
						int ndx = susage.lastIndexOf(infoFieldSeparator);
						if(ndx>=0) {
							String opr = susage.substring(ndx);
							cpuDDList.add(opr);
						}
					}
                    addValueToResultSet(susage, sysCpuIndex, cSysCpu);
                    addValueToResultSet(susage, runIndex, run);
                    addValueToResultSet(susage, blockIndex, block);
                    addValueToResultSet(susage, swapIndex, swap);
                    addValueToResultSet(susage, freeIndex, free);

					if(free>0) {
						int ndx = susage.lastIndexOf(infoFieldSeparator);
						if(ndx>=0) {
							String opr = susage.substring(ndx);
							memDDList.add(opr);
						}
					}

                    addValueToResultSet(susage, scanIndex, scan);
                    addValueToResultSet(susage, stealIndex, steal);

                    if (cacheTestResults)
                    {
                    	ArrayList arr3  = new ArrayList ();
                    	arr3.add (new Double (cUtil));
                    	arr3.add (new Double (cSysCpu));
                    	arr3.add (new Double (run));
                    	arr3.add (new Double (block));
                    	arr3.add (new Double (swap));
                    	arr3.add (new Double (free));
                    	arr3.add (new Double (scan));
                    	arr3.add (new Double (steal));
                    	hres.put (susage, arr3);
                    }

					// The prstat zone rows are capped at the averaged host figure.
					executeForLocalZone(cUtil);
					return true;
				} else if(useiostat) {

					cmd = "iostat -c " + period + " " +repeat;
					cnt = 0;
					// iostat is tried up to three times. On failure CPU and SYSCPU keep the -5 set
					// at the start of executeTest.
					while( cnt < 3 ) {

				                boolean isSuccess = executeiostat(cmd);
				                if(isSuccess) break;

						cnt++;
					}

					String susage = sindex;

						if(CPU>0) {
							int ndx = susage.lastIndexOf(infoFieldSeparator);

							if(ndx>=0) {
								String opr = susage.substring(ndx);
								cpuDDList.add(opr);
							}
						}

					    addValueToResultSet(susage, cpuUtilIndex, CPU);
	                    addValueToResultSet(susage, sysCpuIndex, SYSCPU);
	                    addValueToResultSet(susage, runIndex, run);
	                    addValueToResultSet(susage, blockIndex, block);
	                    // swap here is the parameter, executeTest's swapUsed from swap -s.
	                    addValueToResultSet(susage, swapIndex, swap);
	                    addValueToResultSet(susage, freeIndex, free);

						if(free>0) {
								int ndx = susage.lastIndexOf(infoFieldSeparator);
							if(ndx>=0) {
									String opr = susage.substring(ndx);
									memDDList.add(opr);
							}
						}

	                    addValueToResultSet(susage, scanIndex, scan);
	                    addValueToResultSet(susage, stealIndex, steal);

	                    if (cacheTestResults)
	                    {
	                                    ArrayList arr4 = new ArrayList();
	                                    arr4.add(new Double(CPU));
	                                    arr4.add (new Double (SYSCPU));
	                                    arr4.add (new Double (run));
	 	                    	arr4.add (new Double (block));
	 	                    	arr4.add (new Double (swap));
	                    		arr4.add (new Double (free));
	                    		arr4.add (new Double (scan));
	                    		arr4.add (new Double (steal));

	                            	hres.put (susage, arr4);

	                    }

	                    executeForLocalZone(CPU);
				return true;
				}
				else
				{
					// With neither summary nor iostat only per-CPU rows exist, so the zone rows
					// are added without a cap.
					executeForLocalZone();
					return true;
				}
			}

		}
		else
		{
			errorMsg = new String("Failed to run mpstat");
			return false;
		}
		}
		catch(Exception e)
		{
			// Reached by a non-numeric mpstat column or any other exception thrown above.
			errorMsg = new String("Exception in SystemTest - with mpstat");
			return false;
		}
}

}
