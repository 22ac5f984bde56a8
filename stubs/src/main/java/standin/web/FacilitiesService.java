// Stand-in for the Boomi facilities SOAP service (util/CampusBuildingList through the stubs client
// com.boomi.connector.wss): lists the facilities of a location class and looks one up by code,
// with return code "0" on success, from data lines facility.<code>=<location class>|<name>.
// WebStandin puts HTTP basic authentication (fws.username / fws.password) in front of it.
package standin.web;

import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import javax.jws.WebService;

import com.boomi.connector.wss.WebServiceProvider;
import com.boomi.connector.wss.WebServiceProviderPortType;

import edu.nornedor.xmlns.facilities.facility.Facility;
import edu.nornedor.xmlns.facilities.facility.FacilityData;
import edu.nornedor.xmlns.facilities.list.FacilitiesList;
import edu.nornedor.xmlns.facilities.list.FacilityListData;

@WebService(serviceName = "WebServiceProvider", portName = "WebServiceProviderPort", targetNamespace = WebServiceProvider.NAMESPACE,
		endpointInterface = "com.boomi.connector.wss.WebServiceProviderPortType")
public class FacilitiesService implements WebServiceProviderPortType {
	/** code -> {location class, name} */
	private final Map<String, String[]> facilities = new TreeMap<String, String[]>();

	public FacilitiesService(Properties data) {
		for (String name : data.stringPropertyNames()) {
			if (name.startsWith("facility.")) {
				facilities.put(name.substring(9), data.getProperty(name).split("\\|", 2));
			}
		}
	}

	@Override
	public FacilitiesList getFacilitiesList(String locationClass) {
		FacilitiesList list = new FacilitiesList();
		for (Map.Entry<String, String[]> f : facilities.entrySet()) {
			if (f.getValue()[0].equalsIgnoreCase(locationClass)) {
				FacilityListData entry = new FacilityListData();
				entry.setFacilityCode(f.getKey());
				entry.setFacilityName(f.getValue()[1]);
				list.getFacilityListDataContainer().add(entry);
			}
		}
		int n = list.getFacilityListDataContainer().size();
		list.setFacilCount(String.valueOf(n));
		list.setRc(n > 0 ? "0" : "1");
		list.setRcMessage(n > 0 ? "Success" : "No facilities for location class " + locationClass);
		return list;
	}

	@Override
	public FacilityData getFacility(String facilityCode) {
		FacilityData data = new FacilityData();
		String[] f = facilities.get(facilityCode);
		data.setRc(f != null ? "0" : "1");
		data.setRcMessage(f != null ? "Success" : "Facility not found: " + facilityCode);
		if (f != null) {
			Facility facility = new Facility();
			facility.setFacilityCode(facilityCode);
			facility.setFacilityName(f[1]);
			data.setFacility(facility);
		}
		return data;
	}
}
