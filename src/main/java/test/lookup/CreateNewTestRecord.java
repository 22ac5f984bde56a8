/*
 * Command-line tool that takes one netid or emplid, looks the person up through a
 * PersonDataOfRecordLookup built from the unit-test properties, and writes each source record in
 * the returned bundle to a fixed XML file in the working directory. Any existing file is first
 * copied aside with a timestamp suffix. The bundle is then merged, and the merge result is written
 * as a starting point for a hand-edited expected result. Exit codes are 1 for a wrong argument
 * count, 2 for any exception and 0 otherwise.
 */
package test.lookup;

import edu.nornedor.cit.idm.data.PersonInfo;
import edu.nornedor.cit.idm.dataofrecord.LookupResultBundle;
import edu.nornedor.cit.idm.dataofrecord.PersonDataOfRecordLookup;
import edu.nornedor.cit.idm.dataofrecord.RecordMerger;
import edu.nornedor.cit.idm.datastore.MitKdcMock;
import edu.nornedor.cit.idm.servers.NotFoundException;
import edu.nornedor.cit.idm.util.Config;

import java.io.File;
import java.io.PrintStream;
import java.util.Date;

public class CreateNewTestRecord
{
	private static final PrintStream out = System.out;
	
	public static void main( String[] args )
	{
		// The same timestamp goes into the start banner and every backup suffix, so all backups
		// from one run share one tag.
		long timestamp = (new Date()).getTime( );
		if( args.length != 1 )
		{
			out.println( "error: unexpected number of arguments.\n usage: CreateNewTestRecord <netid-or-emplid>" );
			System.exit( 1 );
		}
		
		try
		{
			FileUtilities util = new FileUtilities( );
			util.setPrintStream( out );
			
			out.println( CreateNewTestRecord.class+" - run started at timestamp: "+timestamp );

			// decide whether the lookup value is an emplid or a netid
			String lookupValue = args[ 0 ].toLowerCase( ).trim( );
			boolean lookupByNetid = false;
			String emplid = null;
			String netid = null; 
			// Input is lower-cased and trimmed first, so "ABC12 " becomes "abc12" and matches the
			// netid pattern of two or three letters and one to four digits, while "1234567"
			// matches the seven-digit emplid pattern.
			if( lookupValue.matches( "^[0-9]{7}$" ) )
			{
				out.println( "lookup value ["+lookupValue+"] looks like an emplid..." );
				emplid = lookupValue;
			}
			else if( lookupValue.matches( "^[a-z]{2,3}[0-9]{1,4}$" ) )
			{
				out.println( "lookup value ["+lookupValue+"] looks like a netid..." );
				netid = lookupValue;
				lookupByNetid = true;
			}
			else
			{
				// Reaches the outer catch, which prints the stack trace and exits with code 2.
				throw new Exception( "lookup value ["+lookupValue+
						"] looks like neither a netid nor an emplid" );
			}
	
			out.println( "setting up server instances..." );
			PersonDataOfRecordLookup lookup = makeLookupInstance( );
	
			// This empty bundle is kept if the lookup throws NotFoundException, so the files below
			// are still written from its fields.
			LookupResultBundle bundle = new LookupResultBundle( );
						
			out.println( "loading record..." );
			
			try{
				if( lookupByNetid )
				{
					bundle = lookup.lookupBundleByNetid( netid );
				}
				else
				{
					bundle = lookup.lookupBundleByEmplid( emplid );
				}
			}
			catch( NotFoundException nfe )
			{
				// Not-found is only a warning: the run goes on and still writes files and merges.
				out.println( "warn: person not found - "+nfe );
			}
			
			out.println( "writing out files..." );

			File psFile     	= new File( "peoplesoft_record.xml" );
			File wdFile  		= new File( "workday_record.xml" );
			File dsFile 		= new File( "sunone_record.xml" );
			File pmFile 		= new File( "provmaster_record.xml" );
			File idmFile 		= new File( "idmdb_record.xml" );
			File adFile 		= new File( "activedir_record.xml" );
			
			File initialMergeResFile 	= new File( "expected_merge_results.editme.xml" );

			// For example, peoplesoft_record.xml is copied to
			// peoplesoft_record.xml.backup-<timestamp>.
			String bktag = ".backup-"+timestamp;
			// Each backup has to come before its write, because writeXmlFile deletes any existing
			// file first; a null record becomes an empty file.
			util.backupFileIfNecessary( psFile, bktag );
			util.writeAttributeXmlFile( bundle.psInfo, psFile );
						
			util.backupFileIfNecessary( wdFile, bktag );
			util.writeAttributeXmlFile( bundle.workdayInfo, wdFile );
			
			util.backupFileIfNecessary( dsFile, bktag );
			util.writeAttributeXmlFile( bundle.dirInfo, dsFile );
			
			util.backupFileIfNecessary( adFile, bktag );
			util.writeAttributeXmlFile( bundle.adInfo, adFile );
			
			util.backupFileIfNecessary( pmFile, bktag );
			util.writeAttributeXmlFile( bundle.provMasterInfo, pmFile );
			
			util.backupFileIfNecessary( idmFile, bktag );
			util.writeAttributeXmlFile( bundle.idmDbInfo, idmFile );

			out.println( "merging..." );
			// Merges whatever the bundle holds, even after a not-found lookup.
			PersonInfo mergedInfo = RecordMerger.dataToPersonInfo( bundle );

			util.backupFileIfNecessary( initialMergeResFile, bktag );
			util.writeAttributeXmlFile( mergedInfo, initialMergeResFile );
			out.println( "\nnb: file ["+initialMergeResFile.getName( )+"] is the merge result "+
				"(i.e. it's the output of what the DataRecordMerger did). You should edit it "+
				"by hand to make it into the 'expected merge result', i.e. to make it correct, "+
				"and rename it to [expected_merge_results.xml] - then you can save it for later "+
				"to run tests against. The intent of giving you that file is that just it gives "+
				"you something to start from.\n " );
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
	
	private static PersonDataOfRecordLookup makeLookupInstance( ) throws Exception
	{
		Config c = new Config( "/unit-test.properties" );
		PersonDataOfRecordLookup lookup = new PersonDataOfRecordLookup( c );
		// The lookup uses MitKdcMock in place of the KDC set by default.
		lookup.setMitKdc( new MitKdcMock( ) );
		return lookup;
	}
}
