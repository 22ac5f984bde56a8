/*
 * Lists the members of an organization role by sending the role ID to a remote SOAP report. Each
 * member of each returned entry becomes a WdOrgRoleInfo carrying that entry's role ID and the
 * member's emplid. Errors whose message reports an invalid ID become NotFoundException, and other
 * failures become WebServiceException. ping times a lookup of a fixed role name.
 */
package edu.nornedor.cit.idm.servers;

import edu.nornedor.cit.idm.data.WdOrgRoleInfo;
import edu.nornedor.cit.idm.util.Stopwatch;

import java.util.ArrayList;
import java.util.List;

import report.workday.com.crint148o.AssignableRoleObjectIDType;
import report.workday.com.crint148o.AssignableRoleObjectType;
import report.workday.com.crint148o.ReportEntryType;
import report.workday.com.crint148o.ReportParametersType;
import report.workday.com.crint148o.ReportPort;
import report.workday.com.crint148o.WorkerObjectIDType;
import report.workday.com.crint148o.WorkerObjectType;

public class WdRaasOrgRole extends WdSoapWebService {
	public WdRaasOrgRole() {
		setNamespace("urn:com.workday.report/CRINT148O");
		setServiceName("ReportService");
		setTimeoutInMillis(15 * 60 * 1000);
	}

	public List<WdOrgRoleInfo> lookupOrgRoleMembers(String orgRoleId) throws NotFoundException, WebServiceException {
		List<WdOrgRoleInfo> list = new ArrayList<WdOrgRoleInfo>();
		try {
			ReportPort port = this.getPort(ReportPort.class);
	
			// The report parameter is a list of role objects, each holding typed IDs; here it gets
			// one role with one ID of type Organization_Role_ID.
			AssignableRoleObjectIDType roleId = new AssignableRoleObjectIDType();
			roleId.setType("Organization_Role_ID");
			roleId.setValue(orgRoleId);
			AssignableRoleObjectType orgObj = new AssignableRoleObjectType();
			List<AssignableRoleObjectIDType> idList = orgObj.getID();
			idList.add(roleId);
	
			ReportParametersType params = new ReportParametersType();
			List<AssignableRoleObjectType> orgRoleList = params.getRole();
			orgRoleList.add(orgObj);
	
			List<ReportEntryType> results = port.executeReport(params, null);
			for (ReportEntryType entry : results) {
				String resultRoleId = entry.getOrganizationRoleID();
				for (WorkerObjectType member : entry.getMember()) {
					WdOrgRoleInfo info = new WdOrgRoleInfo();
					info.setOrgRoleId(resultRoleId);
					// A member without a usable Employee_ID is skipped rather than failing the
					// whole list, and the other members are still returned.
					try {
						info.setEmplid(parseEmplidFromMemberType(member));
						list.add(info);
					}
					catch(Exception e) {
						l.warn("failed to parse emplid for org role member: "+member.getDescriptor()+" -- "+e);
					}
				}
			}
		} catch (Exception e) {
			// Runs before the generic wrapping, so an invalid-ID message escapes as
			// NotFoundException and is never wrapped.
			throwNotFoundExceptionIfThisExceptionMeansItWasntFound(e);

			WebServiceException wse = new WebServiceException(e);
			wse.setStackTrace(e.getStackTrace());
			throw wse;
		}

		return list;
	}

	private void throwNotFoundExceptionIfThisExceptionMeansItWasntFound(Exception e)
			throws NotFoundException {
		String msg = e.getMessage();
		if(msg != null && msg.startsWith("Validation error occurred. Invalid ID value."))
			throw new NotFoundException("The role was not found in workday: "+msg);
	}

	/**
	 * Returns the value of the first ID whose type equals Employee_ID, ignoring case, and whose
	 * value is non-null. An ID of that type with a null value is passed over and the scan
	 * continues. If nothing matches it throws, and the caller catches that per member.
	 */
	private String parseEmplidFromMemberType(WorkerObjectType workerObj) throws Exception {
		String targetType = "Employee_ID";
		if (workerObj != null) {
			List<WorkerObjectIDType> ids = workerObj.getID();
			for (WorkerObjectIDType id : ids) {
				if (id != null && id.getType().equalsIgnoreCase(targetType))
				{
					if (id.getValue() != null)
					{
						return id.getValue();
					}
				}
			}
		}
		throw new Exception("Never found targetType ["+targetType+"] in list of WorkerObjectType for worker ["+workerObj.getDescriptor()+"].");		
	}				

	public int ping()  throws WebServiceException, NotFoundException  {
		String roleId = "Hire Initiator";
		Stopwatch timer = new Stopwatch();
		timer.tic();
		List<WdOrgRoleInfo> groups = lookupOrgRoleMembers(roleId);
		int elapsed = timer.toc();
		l.debug("ping; found "+groups.size()+" group members for ["+roleId+"] in "+elapsed+"ms");
		return elapsed;
	}
}
