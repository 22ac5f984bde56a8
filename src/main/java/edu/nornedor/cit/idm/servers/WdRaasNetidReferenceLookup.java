/*
 * Resolves the reference ID of one netid belonging to one employee by running a remote SOAP report
 * keyed only on the emplid, then matching the netid on the client side among the returned rows.
 * The constructor sets the inherited namespace, service name and a 60,000 ms timeout, and these
 * are in place before getPort is used. ping reuses the lookup with sample values to time a round
 * trip.
 */
package edu.nornedor.cit.idm.servers;

import edu.nornedor.cit.idm.util.Stopwatch;

import java.util.List;

import report.workday.com.crint148n_netid_reference_lookup.PublicOtherIDsType;
import report.workday.com.crint148n_netid_reference_lookup.ReportEntryType;
import report.workday.com.crint148n_netid_reference_lookup.ReportParametersType;
import report.workday.com.crint148n_netid_reference_lookup.ReportPort;

public class WdRaasNetidReferenceLookup extends WdSoapWebService {
	public WdRaasNetidReferenceLookup() {
		setNamespace("urn:com.workday.report/CRINT148N_NetID_Reference_Lookup");
		setServiceName("ReportService");
		setTimeoutInMillis(60 * 1000);
	}
	
	/**
	 * Every row returned for the emplid is scanned, and all rows whose netid matches must agree on
	 * one reference ID. One agreed ID is returned. No rows, or rows without the netid, give
	 * NotFoundException, and disagreeing IDs abort the lookup. netid must be non-null because
	 * equals is called on it.
	 */
	public String lookupCustomIdentifierReferenceIdByEmplidAndNetid(String emplid, String netid) throws NotFoundException, WebServiceException {
		try {
			ReportPort port = this.getPort(ReportPort.class);
			ReportParametersType params = new ReportParametersType();
			params.setEmployeeID(emplid);
			List<ReportEntryType> results = port.executeReport(params, null);
			if(results == null || results.size() == 0) {
				l.warn(netid+" "+emplid+" - no results for this netid in the workday netid reference web service. Interpreting that to mean the record doesn't exist or has no netids.");
				throw new NotFoundException("No NetIDs found in workday NetID reference web service for emplid: "+emplid);
			}

			//we will only know we found the right one if we find one with matching text
			String referenceId = null;
			
			for (ReportEntryType entry : results) {
				for(PublicOtherIDsType thisResult : entry.getPublicOtherIDs()) {
					String netidOnThisResult = thisResult.getNetID();
					String refidOnThisResult = thisResult.getNetIDReferenceID();
					if(netid.equals(netidOnThisResult)) {
						// Duplicates are tolerated only when equal. For example, rows (abc123, R1)
						// and (abc123, R1) return R1, but (abc123, R1) and (abc123, R2) abort.
						if(referenceId == null)
							referenceId = refidOnThisResult;
						else if(referenceId.equals(refidOnThisResult))
							l.warn(netid+" "+emplid+" - found more than one row for the netid, but the reference IDs match so I guess that's fine.");
						else {
							l.error(netid+" "+emplid+" - found conflicting answers for the reference ID for this netid. Aborting! "+referenceId+" vs "+refidOnThisResult);
							throw new MultipleRecordsException(netid+" "+emplid
									+" - found conflicting answers for the reference ID for this netid. ");
						}
					}
					else {
						l.warn(netid+" "+emplid+" - found a netid, but it was not the one we're looking for. that's weird. "+netidOnThisResult+" "+refidOnThisResult);
					}
				}
			}

			if(referenceId == null)
				throw new NotFoundException(netid+" "+emplid+" - the netid was not found in workday for this emplid.");
			
			return referenceId;
		} catch (NotFoundException nfe) {
			throw nfe;
		} catch(Exception e) {
			WebServiceException wse = new WebServiceException(e);
			wse.setStackTrace(e.getStackTrace());
			throw wse;
		}
	}
	
	public int ping()  throws WebServiceException  {
		Stopwatch timer = new Stopwatch();
		timer.tic();
		//have to at least pass in something random
		try {
			lookupCustomIdentifierReferenceIdByEmplidAndNetid("1234567", "abc123");
		}
		catch(NotFoundException nfe) {
			l.warn("netid not found during ping...odd, but i guess the ping worked? -- "+nfe);
		}
		int elapsed = timer.toc();
		return elapsed;
	}
}
