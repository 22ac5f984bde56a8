/*
 * Measures wall-clock milliseconds between a tic call and later toc calls, optionally logging the
 * reading with the watch name and a label.
 */
package edu.nornedor.cit.idm.util;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Stopwatch
{
	private String watchName = "";
	/**
	 * Zero means tic has not been called, which toc reports as -1.
	 */
	private long startedAt = 0;
	private Log l = LogFactory.getLog( this.getClass() );
	
	public Stopwatch()
	{
		watchName = "";
	}
	
	public Stopwatch( String watchName )
	{
		this.watchName = watchName;
	}
	
	public void tic()
	{
		startedAt = System.currentTimeMillis();
	}
	
	/**
	 * Reads the clock twice, once for the logged text and once for the return value, so the two
	 * can differ slightly; the start time is not reset.
	 */
	public int tocToLog( String label )
	{
		l.info( tocToString(label) );
		return toc();
	}
	
	public int tocToDebug( String label )
	{
		l.debug( tocToString(label) );
		return toc();
	}
	
	public String tocToString( String label )
	{
		return watchName+" : "+label+" : "+toc()+"ms";
	}
	
	public int toc()
	{
		if( startedAt == 0 )
		{
			return -1;
		}
		long finishedAt = System.currentTimeMillis();
		long lElapsed = finishedAt - startedAt;
		int iElapsed = (int)lElapsed; // narrowing cast to int
		return iElapsed;
	}

}
