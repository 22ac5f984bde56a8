/*
 * Downloads the whole retired-faculty list from a remote SOAP report with no parameters. Each
 * entry maps, in report order, to a WdRetiredFacultyInfo built from its employee ID and emeritus
 * flag. Any failure discards partial results and becomes a WebServiceException. ping times one
 * full lookup, which the constructor allows up to 15 minutes (900,000 ms).
 */
package edu.nornedor.cit.idm.servers;

import edu.nornedor.cit.idm.data.WdRetiredFacultyInfo;
import edu.nornedor.cit.idm.util.Stopwatch;

import java.util.ArrayList;
import java.util.List;

import report.workday.com.crint148u_retiree_faculty.ReportEntryType;
import report.workday.com.crint148u_retiree_faculty.ReportParametersType;
import report.workday.com.crint148u_retiree_faculty.ReportPort;

public class WdRaasRetiredFaculty extends WdSoapWebService {
	
	public WdRaasRetiredFaculty() {
		setNamespace("urn:com.workday.report/CRINT148U_Retiree_Faculty");
		setServiceName("ReportService");
		setTimeoutInMillis(15 * 60 * 1000);
	}

	public List<WdRetiredFacultyInfo> lookupRetiredFaculty() throws WebServiceException  {
		List<WdRetiredFacultyInfo> list = new ArrayList<WdRetiredFacultyInfo>();
		try {
			ReportPort port = this.getPort(ReportPort.class);
			// No parameter is set on this object, so nothing narrows the result.
			ReportParametersType params = new ReportParametersType();
			List<ReportEntryType> results = port.executeReport(params, null);

			for(ReportEntryType entry : results) {
				WdRetiredFacultyInfo info = new WdRetiredFacultyInfo(
						entry.getEmployeeID(),
						entry.isEmeritus());
				list.add(info);
			}
		} catch(Exception e) {
			WebServiceException wse = new WebServiceException(e);
			wse.setStackTrace(e.getStackTrace());
			throw wse;
		}
		
		return list;
	}

	public int ping()  throws WebServiceException, NotFoundException  {
		Stopwatch timer = new Stopwatch();
		timer.tic();
		
		List<WdRetiredFacultyInfo> recs = lookupRetiredFaculty();
		
		int elapsed = timer.toc();
		l.debug("ping; found "+recs.size()+" retired faculty records in "+elapsed+"ms");
		return elapsed;
	}
}
