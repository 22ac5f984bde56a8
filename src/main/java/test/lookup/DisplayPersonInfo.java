/*
 * Reads one person-info XML file named by the sole argument and prints every attribute of the
 * loaded PersonInfo. The affiliation factory and the special-case job codes are initialised from
 * the unit-test properties before the file is read. Exit codes are 1 for a wrong argument count, 2
 * for any exception and 0 otherwise.
 */
package test.lookup;

import edu.nornedor.cit.idm.data.Affiliation;
import edu.nornedor.cit.idm.data.PersonInfo;
import edu.nornedor.cit.idm.datastore.IdMgtDBConnection;
import edu.nornedor.cit.idm.datastore.SpecialCaseJobTableLoader;
import edu.nornedor.cit.idm.util.Config;

import java.io.File;
import java.io.PrintStream;
import java.util.Date;

public class DisplayPersonInfo
{
	private static final PrintStream out = System.out;
	
	public static void main( String[] args )
	{
		long timestamp = (new Date()).getTime( );
		if( args.length != 1 )
		{
			out.println( "error: unexpected number of arguments.\n"+
					" usage: DisplayPersonInfo\n"+
					" path/to/info.xml" );
			System.exit( 1 );
		}
		
		try
		{
			FileUtilities util = new FileUtilities( );
			util.setPrintStream( out );
			
			out.println( DisplayPersonInfo.class+" - run started at timestamp: "+timestamp );

			File personInfoFile = new File( args[ 0 ] );
			// A missing file throws into the catch below, giving exit code 2.
			if( !personInfoFile.exists( ) )
			{
				throw new Exception( "file not found: "+personInfoFile );
			}
	
			out.println( "loading affiliations file..." );
			Config c = new Config( "/unit-test.properties" );
			
			// Both initialisations come before readAttributeXmlFile so that the loaded record can
			// use them.
			Affiliation.lazyInitAffiliationFactoryFromProperties( c.getProperties( ) );
			// the ranking of the record's jobs needs the special-case job codes
			IdMgtDBConnection idm = new IdMgtDBConnection( );
			idm.setProperties( c.getProperties( ) );
			SpecialCaseJobTableLoader.lazyInitializeSpecialCaseJobCodesFromIdMgtDBConnection( idm );
			
			PersonInfo pi = util.readAttributeXmlFile( personInfoFile );

			out.println( "\n"+pi.allToString( )+"\n" );
		}
		catch( Exception e )
		{
			out.println( " -- ruh'roh -- " );
			out.println( "error: "+e );

			out.println( " -- more error details: " );

			StackTraceElement[] trace = e.getStackTrace();
			for( int i=0; i < trace.length; i++ )
			{
				out.println( trace[i] );
			}
			System.exit( 2 );
		}
		
		out.println( "normal exit" );
		System.exit( 0 );
	}
}
