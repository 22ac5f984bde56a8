/*
 * Caches the list of on-campus buildings fetched from a SOAP facilities service and resolves
 * facility codes to building names. getCampusBuildingList refreshes the cache once it is older
 * than listRefreshTime seconds. getBuildingName reads the cache and calls the single-facility
 * service only when the cache is empty. The list is static and so shared by all instances, while
 * listCreatedTime belongs to each instance, so a new instance fetches again even when the shared
 * list is filled.
 */
package edu.nornedor.cit.idm.util;

import com.boomi.connector.wss.WebServiceProvider;
import com.boomi.connector.wss.WebServiceProviderPortType;

import edu.nornedor.cit.idm.servers.WdSoapWebService;
import edu.nornedor.xmlns.facilities.facility.FacilityData;
import edu.nornedor.xmlns.facilities.list.FacilitiesList;
import edu.nornedor.xmlns.facilities.list.FacilityListData;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import javax.xml.ws.BindingProvider;

import org.apache.log4j.Logger;

public class CampusBuildingList extends WdSoapWebService {

	static Logger myLogger = Logger.getLogger(CampusBuildingList.class);
	Calendar listCreatedTime;
	/** Maximum age of the cached list, in seconds
	 * */
	int listRefreshTime = 0; 
	
	public static ArrayList<CampusBuilding> buildingList = new ArrayList<CampusBuilding>();

	public CampusBuildingList(){
		setNamespace("http://www.boomi.com/connector/wss");
		setServiceName("WebServiceProvider");
		/**
		 * default timeout is 30 minutes
		 */
		setTimeoutInMillis(1800000);
	}
	
	/**
	 * Puts the inherited username and password into the standard JAX-WS request-context keys, so
	 * each call on this port carries them.
	 */
	void attachAuthenticationCredentials(BindingProvider bp) {
		BindingProvider prov = bp;
		prov.getRequestContext().put("javax.xml.ws.security.auth.username", getUsername());
		prov.getRequestContext().put("javax.xml.ws.security.auth.password", getPassword());
	}
	
	public ArrayList<CampusBuilding> getCampusBuildingList() {
		boolean getNewFacilityList = false;
		if (buildingList.isEmpty() || listCreatedTime == null) {
			getNewFacilityList = true;
		} else {
			// Age of the cached facility list, in seconds
			Calendar currentTime = new GregorianCalendar();
			Date d1 = listCreatedTime.getTime();
			Date d2 = currentTime.getTime();
			long l1 = d1.getTime();
			long l2 = d2.getTime();
			// Whole seconds, truncated. With the default listRefreshTime of 0, a list 999 ms old
			// gives 0 and is reused, while one 1000 ms old gives 1 and is refetched.
			long difference = (l2 - l1) / (1000);
			// Refresh facility list if it is older than listRefreshTime
			if (difference > listRefreshTime) {
				getNewFacilityList = true;
			}
		}
		if (getNewFacilityList) {
			ArrayList<CampusBuilding> buildingListNew = getCampusBuildingListFromWS();
			// A result of three or fewer buildings, including the empty list returned on a failed
			// call, leaves the old list and timestamp in place, so the next call tries again.
			if (buildingListNew.size() > 3) {
				buildingList = buildingListNew;
				listCreatedTime = new GregorianCalendar();
				myLogger.debug("new facility list created");
			}
		}
		return buildingList;
	}
	public ArrayList<CampusBuilding> getCampusBuildingListFromWS(){
		WebServiceProvider service;
		WebServiceProviderPortType facilities;
		service = new WebServiceProvider();
		facilities = service.getWebServiceProviderPort();
		attachAuthenticationCredentials((BindingProvider)facilities);
		FacilitiesList facilityList = facilities.getFacilitiesList("ONCAMPUS");
		List<FacilityListData> facilityListData = facilityList.getFacilityListDataContainer();
		ArrayList<CampusBuilding> buildingListNew = new ArrayList<CampusBuilding>();
		myLogger.debug("get facility building list.");
		// Return code "0" means success here; any other code logs the service message and yields
		// an empty list.
		if (facilityList.getRc().equals("0")) {
			// The service's reported facility count, not the container size, sets how many entries
			// the loop reads.
			int totalFacility = Integer.parseInt(facilityList.getFacilCount());
			for (int i = 0; i < totalFacility; i++) {

				CampusBuilding building = new CampusBuilding();
				building.setFacilityCode(facilityListData.get(i).getFacilityCode());
				building.setBuildingName(facilityListData.get(i).getFacilityName());
				buildingListNew.add(building);
			}
			return buildingListNew;
		} else {
			myLogger.error("Get facility list failed"
					+ facilityList.getRcMessage());
		}
		return buildingListNew;
	}
	
	public String getFacilityNameFromWS(String facilityCode){
		String buildingName = "";
		WebServiceProvider service;
		WebServiceProviderPortType facilities;
		service = new WebServiceProvider();
		facilities = service.getWebServiceProviderPort();
		attachAuthenticationCredentials((BindingProvider)facilities);
		FacilityData facility = facilities.getFacility(facilityCode);
		myLogger.debug("getting building name from facility WS");
		// On any return code other than "0" the error is logged and an empty name is returned.
		if (facility.getRc().equals("0")) {
			buildingName = facility.getFacility().getFacilityName();
			
		} else {
			myLogger.error("Get facility name failed"
					+ facility.getRcMessage());
		}
		return buildingName;
	}
	
	public String getBuildingName(String facilityCode){
		String buildingName = "";
		// Does not refresh the cache. A non-empty list with no matching code gives an empty name,
		// and only an empty list falls back to one web-service call per lookup.
		if(!buildingList.isEmpty() ){
			for(CampusBuilding building: buildingList){
				if (building.getFacilityCode().equals(facilityCode)){
					buildingName = building.getBuildingName();
					break;
				}
			}
		}else{
			//building list is empty, get individual facility name
			buildingName = getFacilityNameFromWS(facilityCode);
		}
		return buildingName;
	}
	

	public Calendar getListCreatedTime() {
		return listCreatedTime;
	}

	public void setListCreatedTime(Calendar listCreatedTime) {
		this.listCreatedTime = listCreatedTime;
	}

	public int getListRefreshTime() {
		return listRefreshTime;
	}

	public void setListRefreshTime(int listRefreshTime) {
		this.listRefreshTime = listRefreshTime;
	}
	

	public static ArrayList<CampusBuilding> getBuildingList() {
		return buildingList;
	}

	public static void setBuildingList(ArrayList<CampusBuilding> buildingList) {
		CampusBuildingList.buildingList = buildingList;
	}
}
