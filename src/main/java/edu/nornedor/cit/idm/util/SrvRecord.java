/*
 * Builds a dnsjava SRV record from fixed service and target names, reads its port without using
 * the value, and logs the target name.
 */
package edu.nornedor.cit.idm.util;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Name;
import org.xbill.DNS.SRVRecord;

public class SrvRecord
{
	protected final Log l = LogFactory.getLog( this.getClass( ) );

	public void biteMe( ) throws Exception
	{
		Name nService = new Name("_LDAP._TCP.dc._msdcs.directory.example");
		Name nTarget = new Name("ad4.directory.example");
		// After the class come TTL in seconds, priority, weight and port, in the order the
		// SRVRecord constructor takes them.
		SRVRecord srv = new SRVRecord(
				nService,
				DClass.IN,
				86400,
				0,
				5,
				5060,
				nTarget );
		
	    srv.getPort();
	    
	    l.info( nTarget );
	}
}
