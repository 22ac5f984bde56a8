package test.lookup;

import edu.nornedor.cit.idm.data.Affiliation;
import edu.nornedor.cit.idm.data.PersonInfo;
import edu.nornedor.cit.idm.datastore.PeopleSoft;
import edu.nornedor.cit.idm.servers.NotFoundException;
import edu.nornedor.cit.idm.util.Config;

/**
 * This is useful if you want to pull someone's peoplesoft record for purposes
 * of creating a test fixture. CreateNewTestRecord is the more complete tool,
 * but if you need a one-off by-hand peoplesoft record for testing, this might
 * be your ticket.
 */
public class LookupPeoplesoftRecord
{
	public static void main( String[] args )
	{
		if( args.length != 1 )
		{
			System.err.println( "error: unexpected number of arguments.\n"+
					" usage: LookupPeoplesoftRecord <emplid>" );
			System.exit( 1 );
		}
		
		try
		{
			String emplid = args[ 0 ].toLowerCase( ).trim( );
			// Accepts any run of digits, unlike CreateNewTestRecord, which requires exactly seven.
			if( !emplid.matches( "^[0-9]+$" ) )
			{
				throw new Exception( "lookup value ["+emplid+
						"] doesn't look like an emplid" );
			}

			PeopleSoft ps = getPeoplesoftInstance( );
			PersonInfo data = ps.lookupFullInfoByEmplid( emplid );
			System.out.println( data.allToString( ) );
		}
		catch( NotFoundException nfe )
		{
			System.err.println( "warn: person not found - "+nfe );
			System.exit( 2 );
		}
		catch( Exception e )
		{
			System.err.println( "ERROR: "+e );
			e.printStackTrace( );
			System.exit( 3 );
		}
		
		System.exit( 0 );
	}
	
	private static PeopleSoft getPeoplesoftInstance( ) throws Exception
	{
		Config c = new Config( "/unit-test.properties" );
		PeopleSoft ps = new PeopleSoft( c );
		// Affiliations are set up from the same properties before the instance is returned and
		// used.
		Affiliation.lazyInitAffiliationFactoryFromProperties( c.getProperties( ) );
		return ps;
	}
}
