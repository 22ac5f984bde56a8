// Stand-in for Workday (the HR SOAP service and the RaaS report services), which can't be had
// here: publishes each service with the JAX-WS runtime at wd.domain + its wd.*.endpoint_soap
// setting, so that the clients' "?wsdl" fetch and calls reach it; answers from a worker data file
// read at start (WorkerData) and refuses requests whose WS-Security username/password are not
// wd.username@wd.tenant / wd.password.
//
// Run: bin/run standin.workday.WorkdayStandin <settings.properties> <workers.xml>

package standin.workday;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.ws.Endpoint;
import javax.xml.ws.handler.Handler;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class WorkdayStandin {
	private static final Log l = LogFactory.getLog(WorkdayStandin.class);
	private final List<Endpoint> endpoints = new ArrayList<Endpoint>();

	/**
	 * The services to publish, each under the settings key of its endpoint. REPORT SERVICES
	 * REGISTER HERE: one line per report package, its implementation answering from data, e.g.
	 * services.put("wd.workerdata.endpoint_soap", new WorkerDataReport(data));
	 */
	static Map<String, Object> services(WorkerData data) {
		Map<String, Object> services = new LinkedHashMap<String, Object>();
		services.put("wd.hr.endpoint_soap", new HumanResources(data));
		services.put("wd.workerdata.endpoint_soap", new WorkerDataReport(data));
		services.put("wd.workerdata_changes.endpoint_soap", new WorkerDataChangesReport(data));
		services.put("wd.emplid_changes.endpoint_soap", new EmplidChangesReport(data));
		services.put("wd.supervisoryorg.endpoint_soap", new SupervisoryOrgReport(data));
		services.put("wd.org_role.endpoint_soap", new OrgRoleReport(data));
		services.put("wd.rescinds.endpoint_soap", new RescindsReport(data));
		services.put("wd.corrections.endpoint_soap", new CorrectionsReport(data));
		services.put("wd.retired_faculty.endpoint_soap", new RetiredFacultyReport(data));
		services.put("wd.i9_completed.endpoint_soap", new I9Report(data));
		services.put("wd.netid_reference_lookup.endpoint_soap", new NetidReferenceReport(data));
		services.put("wd.layoff_status.endpoint_soap", new LayoffStatusReport(data));
		services.put("wd.university_leave_status.endpoint_soap", new UniversityLeaveStatusReport(data));
		return services;
	}

	/** Publishes every service whose endpoint the settings name. */
	@SuppressWarnings("rawtypes")
	public WorkdayStandin(Properties settings, WorkerData data) {
		String domain = settings.getProperty("wd.domain");
		domain = domain.endsWith("/") ? domain : domain + "/";
		SecurityCheck check = new SecurityCheck(settings.getProperty("wd.username") + '@' + settings.getProperty("wd.tenant"),
			settings.getProperty("wd.password"));
		for (Map.Entry<String, Object> service : services(data).entrySet()) {
			String endpoint = settings.getProperty(service.getKey());
			if (endpoint == null || endpoint.isEmpty()) {
				l.warn("WorkdayStandin: " + service.getKey() + " is not set; not publishing " + service.getValue().getClass().getSimpleName());
				continue;
			}
			String address = domain + (endpoint.startsWith("/") ? endpoint.substring(1) : endpoint);
			Endpoint e = Endpoint.create(service.getValue());
			e.getBinding().setHandlerChain(Collections.<Handler>singletonList(check));
			e.publish(address);
			endpoints.add(e);
			l.info("WorkdayStandin: published " + service.getValue().getClass().getSimpleName() + " at " + address);
		}
	}

	public void stop() {
		for (Endpoint e : endpoints) {
			e.stop();
		}
	}

	public static void main(String[] args) throws Exception {
		if (args.length != 2) {
			System.err.println("usage: WorkdayStandin <settings.properties> <workers.xml>");
			System.exit(1);
		}
		Properties settings = new Properties();
		InputStream in = new FileInputStream(args[0]);
		try {
			settings.load(in);
		} finally {
			in.close();
		}
		new WorkdayStandin(settings, WorkerData.load(new File(args[1])));
	}
}
