/*
 * Looks up one employee in a remote worker-data report over SOAP, for a given effective date, and
 * turns the single returned row into a PersonInfo. That covers identity, legal and preferred
 * names, home and work addresses, emails, phones, positions, status flags and key dates. The
 * lookup method drives it: it builds the report parameters, calls the port obtained through the
 * inherited getPort, then walks each nested list. Each nested reference object goes to a small
 * parse helper that scans its ID list for one ID type and returns that value. The static
 * addTypeFlagsTo overloads then derive boolean flags from type, primaryness, device and
 * visibility, and the single-entry helpers either enforce or merely tolerate the expected list
 * sizes.
 */
package edu.nornedor.cit.idm.servers;

import edu.nornedor.cit.idm.data.Affiliation;
import edu.nornedor.cit.idm.data.EmailAddress;
import edu.nornedor.cit.idm.data.Job;
import edu.nornedor.cit.idm.data.Name;
import edu.nornedor.cit.idm.data.PersonInfo;
import edu.nornedor.cit.idm.data.PhoneNumber;
import edu.nornedor.cit.idm.data.WdAddress;
import edu.nornedor.cit.idm.util.DateFormatConverter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import report.workday.com.crint148j_worker_data.CommunicationUsageAccessObjectIDType;
import report.workday.com.crint148j_worker_data.CommunicationUsageAccessObjectType;
import report.workday.com.crint148j_worker_data.CommunicationUsageTypeObjectIDType;
import report.workday.com.crint148j_worker_data.CommunicationUsageTypeObjectType;
import report.workday.com.crint148j_worker_data.EMAILSType;
import report.workday.com.crint148j_worker_data.EmployeeTypeObjectIDType;
import report.workday.com.crint148j_worker_data.EmployeeTypeObjectType;
import report.workday.com.crint148j_worker_data.EventClassificationCategoryObjectIDType;
import report.workday.com.crint148j_worker_data.EventClassificationCategoryObjectType;
import report.workday.com.crint148j_worker_data.GenderObjectIDType;
import report.workday.com.crint148j_worker_data.GenderObjectType;
import report.workday.com.crint148j_worker_data.HOMEADDRESSESType;
import report.workday.com.crint148j_worker_data.JobClassificationObjectIDType;
import report.workday.com.crint148j_worker_data.JobClassificationObjectType;
import report.workday.com.crint148j_worker_data.JobFamilyObjectIDType;
import report.workday.com.crint148j_worker_data.JobFamilyObjectType;
import report.workday.com.crint148j_worker_data.JobProfileObjectIDType;
import report.workday.com.crint148j_worker_data.JobProfileObjectType;
import report.workday.com.crint148j_worker_data.PHONENUMBERSType;
import report.workday.com.crint148j_worker_data.POSITIONSType;
import report.workday.com.crint148j_worker_data.PayRateTypeObjectIDType;
import report.workday.com.crint148j_worker_data.PayRateTypeObjectType;
import report.workday.com.crint148j_worker_data.PhoneDeviceTypeObjectIDType;
import report.workday.com.crint148j_worker_data.PhoneDeviceTypeObjectType;
import report.workday.com.crint148j_worker_data.ReportEntryType;
import report.workday.com.crint148j_worker_data.ReportParametersType;
import report.workday.com.crint148j_worker_data.ReportPort;
import report.workday.com.crint148j_worker_data.WORKADDRESSESType;
import report.workday.com.crint148j_worker_data.WorkerTypeObjectIDType;
import report.workday.com.crint148j_worker_data.WorkerTypeObjectType;

/** Class to execute queries against the CU Workday Worker Data RaaS.
 *  The 'lookupWorkerDataWithoutAffiliationInfo()' method returns a partly-populated PersonInfo object.
 *
 */
public class WdRaasWorkerData extends WdSoapWebService implements WdRaasWorkerDataInterface {

	/**
	 * Sets the inherited SOAP settings that identify the report endpoint; they must be in place
	 * before getPort is called in the lookup.
	 */
	public WdRaasWorkerData() {
		super();
		this.setNamespace("urn:com.workday.report/CRINT148J-Worker-Data");
		this.setServiceName("ReportService");
		// A slow report call fails after 30000 ms, and the lookup's catch-all turns that failure
		// into a WebServiceException.
		this.setTimeoutInMillis(30000); // 30 seconds
	}

	/**
	 * Validates input, runs the report once and maps the single result row. Zero rows raise
	 * NotFoundException, which is rethrown as is. Every other exception raised inside the try,
	 * including the multiple-rows case and list-size parse errors from helpers, is wrapped in a
	 * WebServiceException unless it is itself a NotFoundException.
	 */
	@Override
	public PersonInfo lookupWorkerDataWithoutAffiliationInfo(String emplid, Date effdt) throws WebServiceException, NotFoundException {
		// PreCondition
		if ((emplid == null) || (emplid.isEmpty())) {
			// This check runs before any network call, so a null or empty ID never reaches the
			// service.
			throw new WebServiceException("Emplid (required field) was missing!");
		}
		// A null date means "now"; this replaced value is the one sent to the service and also
		// recorded on the result below.
		if (effdt == null) effdt = new Date(); // 'now'

		// init
		PersonInfo toRet = new PersonInfo();

		// do the call
		try {
			// Each lookup asks the base class for a port typed to the report interface.
			ReportPort r = getPort(ReportPort.class);

			// do the call
			ReportParametersType params = new ReportParametersType();
			params.setEmployeeID(emplid);
			// The service takes the date as an XML calendar, so the Date is converted here.
			params.setEffectiveDate(DateFormatConverter.toXmlGregorianCalendar(effdt));

			// The second argument is passed as null; the returned list holds one entry per
			// matching worker row.
			List<ReportEntryType> results = r.executeReport(params, null);

			// parse
			if (results.size() == 0) {
				// NotFoundException is rethrown unchanged by the first catch, so callers can tell
				// "no such worker" apart from service failures.
				throw new NotFoundException("EmplID [" + emplid + "] (effdt:[" + effdt + "]) not found in workday.");
			} else if (results.size() > 1) {
				// Thrown inside the try, so the catch-all below wraps it in a WebServiceException
				// unless it is a NotFoundException subtype.
				throw new MultipleRecordsException("EmplID [" + emplid + "] (effdt:[" + effdt + "]) has multiple rows in workday!");
			} else {
				// i get Employee ID, not emplid
				ReportEntryType parse = results.get(0);

				// basic user data
				toRet.put("Emplid", parse.getEmployeeID()); // yes, employee id not emplid
				// The Emplid key is filled from the returned EmployeeID field, not copied from the
				// emplid argument.
				toRet.put("Netid", parse.getNetID());
				// record the effective date used for this query
				toRet.putDate("Workday lookup effective date", effdt);
				// Gender is only put when the row has a gender object; a present object with no
				// Gender_Code ID still puts null.
				if (parse.getGender() != null) toRet.put("Gender", parseGenderCode(parse.getGender()));
				// Birth date is converted from the XML calendar form used throughout the row.
				toRet.setDob(DateFormatConverter.toDate(parse.getBirthDate()));

				// names - first up is the legal name
				Name legalName = new Name();
				legalName.put("Prefix", parse.getLegalNamePrefix());
				legalName.put("First", parse.getLegalFirstName());
				legalName.put("Middle", parse.getLegalMiddleName());
				legalName.put("Last", parse.getLegalLastName());
				legalName.put("Suffix", parse.getLegalNameSuffix());
				// The legal name is always added, even when every part is null, so the name list
				// always starts with it.
				legalName.setLegalNameFlag(true);
				toRet.addName(legalName);

				// second name is the preferred name (but we only record a pref name if it has a non-empty value!)
				Name prefName = new Name();
				prefName.put("First", parse.getPreferredFirstName());
				prefName.put("Middle", parse.getPreferredMiddleName());
				prefName.put("Last", parse.getPreferredLastName());
				prefName.put("Suffix", parse.getPreferredNameSuffix());
				prefName.setPreferredNameFlag(true);
				// The preferred name is only kept when its joined parts are non-blank, so a
				// PersonInfo ends up with one or two names.
				if (!(prefName.getFullName().trim().isEmpty())) {
					toRet.addName(prefName);
				}

				// addresses

				// HomeAddress type
				List<HOMEADDRESSESType> wdHomeAddrs = parse.getHOMEADDRESSES();
				// Each home address row becomes one WdAddress, and all of them are kept, not just
				// the primary one.
				for (HOMEADDRESSESType thisWdAddr : wdHomeAddrs) {
					WdAddress addr = new WdAddress();
					// effdt
					addr.setEffdt(DateFormatConverter.toDate(thisWdAddr.getHomeAddressEffectiveDate()));
					// lines
					addr.addAddrLine(thisWdAddr.getHomeAddressAddressLine1());
					// The nine lines are added in order 1 to 9; how null lines are handled is left
					// to addAddrLine.
					addr.addAddrLine(thisWdAddr.getHomeAddressAddressLine2());
					addr.addAddrLine(thisWdAddr.getHomeAddressAddressLine3());
					addr.addAddrLine(thisWdAddr.getHomeAddressAddressLine4());
					addr.addAddrLine(thisWdAddr.getHomeAddressAddressLine5());
					addr.addAddrLine(thisWdAddr.getHomeAddressAddressLine6());
					addr.addAddrLine(thisWdAddr.getHomeAddressAddressLine7());
					addr.addAddrLine(thisWdAddr.getHomeAddressAddressLine8());
					addr.addAddrLine(thisWdAddr.getHomeAddressAddressLine9());
					addr.put("City", thisWdAddr.getHomeAddressCity());
					addr.put("State", thisWdAddr.getHomeAddressStateCode());
					addr.put("Postal Code", thisWdAddr.getHomeAddressPostalCode());
					addr.put("Country", thisWdAddr.getHomeAddressCountryName());
					addr.put("Country Code", thisWdAddr.getHomeAddressCountryCode());
					// extra lines
					addr.put("City Subdivision 1", thisWdAddr.getHomeAddressCitySubdivision1());
					addr.put("City Subdivision 2", thisWdAddr.getHomeAddressCitySubdivision2());
					// Region is an object rather than a string, so it is stored as its toString
					// form, or "" when absent.
					addr.put("Region", ((thisWdAddr.getHomeAddressRegion() == null) ? "" : thisWdAddr.getHomeAddressRegion().toString()));
					addr.put("Region Subdivision 1", thisWdAddr.getHomeAddressRegionSubdivision1());
					addr.put("Region Subdivision 2", thisWdAddr.getHomeAddressRegionSubdivision2());
					// other fields
					addr.setPrimary(thisWdAddr.isHomeAddressIsPrimary());
					// Visibility fails hard: two or more visibility entries make
					// getSingleOptionalEntry throw, which aborts the whole lookup, while zero
					// entries mean not visible.
					addr.setVisible(parseVisibilityFromWdCommAccessObject(getSingleOptionalEntry(thisWdAddr.getHomeAddressVisibility())));
					// type
					addr.put("Type", parseAddressTypeFromWdCommTypeListWithDefault(thisWdAddr.getHomeAddressUsageType(), "HOME"));
					
					// add flags to this 
					addTypeFlagsTo(addr);

					// use it
					toRet.addAddress(addr);
				}

				// WorkAddress type
				List<WORKADDRESSESType> wdWorkAddrs = parse.getWORKADDRESSES();
				// Same mapping as the home loop, except the type default is "WORK", which decides
				// which mixed usage lists are accepted.
				for (WORKADDRESSESType thisWdAddr : wdWorkAddrs) {
					WdAddress addr = new WdAddress();
					// effdt
					addr.setEffdt(DateFormatConverter.toDate(thisWdAddr.getWorkAddressEffectiveDate()));
					// lines
					addr.addAddrLine(thisWdAddr.getWorkAddressAddressLine1());
					addr.addAddrLine(thisWdAddr.getWorkAddressAddressLine2());
					addr.addAddrLine(thisWdAddr.getWorkAddressAddressLine3());
					addr.addAddrLine(thisWdAddr.getWorkAddressAddressLine4());
					addr.addAddrLine(thisWdAddr.getWorkAddressAddressLine5());
					addr.addAddrLine(thisWdAddr.getWorkAddressAddressLine6());
					addr.addAddrLine(thisWdAddr.getWorkAddressAddressLine7());
					addr.addAddrLine(thisWdAddr.getWorkAddressAddressLine8());
					addr.addAddrLine(thisWdAddr.getWorkAddressAddressLine9());
					addr.put("City", thisWdAddr.getWorkAddressCity());
					addr.put("State", thisWdAddr.getWorkAddressStateCode());
					addr.put("Postal Code", thisWdAddr.getWorkAddressPostalCode());
					addr.put("Country", thisWdAddr.getWorkAddressCountryName());
					addr.put("Country Code", thisWdAddr.getWorkAddressCountryCode());
					// extra lines
					addr.put("City Subdivision 1", thisWdAddr.getWorkAddressCitySubdivision1());
					addr.put("City Subdivision 2", thisWdAddr.getWorkAddressCitySubdivision2());
					addr.put("Region", ((thisWdAddr.getWorkAddressRegion() == null) ? "" : thisWdAddr.getWorkAddressRegion().toString()));
					addr.put("Region Subdivision 1", thisWdAddr.getWorkAddressRegionSubdivision1());
					addr.put("Region Subdivision 2", thisWdAddr.getWorkAddressRegionSubdivision2());
					// other fields
					addr.setPrimary(thisWdAddr.isWorkAddressIsPrimary());
					// As for home addresses, more than one visibility entry aborts the lookup.
					addr.setVisible(parseVisibilityFromWdCommAccessObject(getSingleOptionalEntry(thisWdAddr.getWorkAddressVisibility())));
					// type
					addr.put("Type", parseAddressTypeFromWdCommTypeListWithDefault(thisWdAddr.getWorkAddressUsageType(), "WORK"));

					// add flags to this 
					addTypeFlagsTo(addr);

					// use it
					toRet.addAddress(addr);
				}

				// Email addresses
				List<EMAILSType> wdEmails = parse.getEMAILS();
				for (EMAILSType thisWdEmail : wdEmails) {
					EmailAddress em = new EmailAddress();
					// value
					em.put("Email", thisWdEmail.getEmailAddress());
					// other fields
					em.setPrimary(thisWdEmail.isEmailIsPrimary());
					// Emails use the strict single-entry helper for both visibility and usage
					// type, so a second entry in either list aborts the lookup.
					em.setVisible(parseVisibilityFromWdCommAccessObject(getSingleOptionalEntry(thisWdEmail.getEmailVisibility())));
					// type
					em.put("Type", parseTypeFromWdCommTypeObject(getSingleOptionalEntry(thisWdEmail.getEmailUsageType())));

					// flag this if it is the primary home email address
					// email address is also used for automated Cornell netid activation.
					if (em.isPrimary() && ("Home".equalsIgnoreCase(em.get("Type")))) {
						// Only a primary email whose type is Home, ignoring case, gets these two
						// flags; any other email gets neither.
						em.putBoolean("Home", true);
						em.putBoolean("HR Netid Activation", true);
					}

					// A primary Work email gets a third flag; a non-primary work email gets no
					// flags at all.
					if (em.isPrimary() && ("Work".equalsIgnoreCase(em.get("Type")))) {
						em.putBoolean("Cornell-Assigned", true);
					}

					// use it
					toRet.addEmail(em);
				}

				// phone #s
				List<PHONENUMBERSType> wdPhones = parse.getPHONENUMBERS();
				for (PHONENUMBERSType thisWdPhone : wdPhones) {
					PhoneNumber ph = new PhoneNumber();
					// value
					ph.put("Country Code", thisWdPhone.getPhoneCountryCode());
					ph.put("Area Code", thisWdPhone.getPhoneAreaCode());
					ph.put("Number", thisWdPhone.getPhoneNumber());
					ph.put("Extension", thisWdPhone.getPhoneExtension());
					// The device value set here is what isDevice checks when the flags are added
					// below.
					ph.put("Device", parseDeviceTypeFromWdDeviceTypeObject(thisWdPhone.getPhoneType()));
					// other fields
					ph.setPrimary(thisWdPhone.isPhoneIsPrimary());
					// The strict single-entry helper applies, so two visibility entries on a phone
					// abort the lookup.
					ph.setVisible(parseVisibilityFromWdCommAccessObject(getSingleOptionalEntry(thisWdPhone.getPhoneVisibility())));
					// type
					ph.put("Type", parseTypeFromWdCommTypeObject(getSingleOptionalEntry(thisWdPhone.getPhoneUsageType())));

					// add flags to this
					addTypeFlagsTo(ph);

					// use it
					toRet.addPhone(ph);
				}

				// and finally, the POSITIONS (aka jobs)
				List<POSITIONSType> wdPositions = parse.getPOSITIONS();
				// Every position in the row becomes one Job, whether or not it is primary.
				for (POSITIONSType thisWdPosition : wdPositions) {
					Job pos = new Job();

					// Start and end dates are stored separately from the effective date; the end
					// comes from the assignment end date field.
					pos.setEffdt(DateFormatConverter.toDate(thisWdPosition.getPositionEffectiveDate()));
					pos.setStartDate(DateFormatConverter.toDate(thisWdPosition.getPositionStartDate()));
					pos.setEndDate(DateFormatConverter.toDate(thisWdPosition.getPositionAssignmentEndDate()));
					pos.put("Job Code", thisWdPosition.getJobCode());
					JobFamilyObjectType jf = thisWdPosition.getJobFamily();
					// The same Job_Family_ID parser is used for both the family and, below, the
					// family group.
					pos.put("Job Family", parseJobFamilyObjectType(jf));
					pos.put("Position ID", thisWdPosition.getPositionID());
					pos.put("Position Title", thisWdPosition.getPositionTitle());
					pos.put("Business Title", thisWdPosition.getBusinessTitle());

					// With several groups, the helper drops those whose ID is Student and keeps
					// the first remaining one.
					JobFamilyObjectType jfg  = getSingleJfgEntryWarnOnFail(thisWdPosition.getJobFamilyGroup());
					pos.put("Job Family Group", parseJobFamilyObjectType(jfg));
					// This check looks at the raw list, not the filtered pick. A missing or empty
					// group list warns unless the job code is exactly "W2 Conversion".
					if ((thisWdPosition.getJobFamilyGroup() == null) || (thisWdPosition.getJobFamilyGroup().size() == 0)) {
						if (! "W2 Conversion".equals(thisWdPosition.getJobCode())) {
							l.warn(emplid + " - null/zero job family groups -- it's not supposed to happen. position_id: " + pos.get("Position ID"));
						}
					} else if ((thisWdPosition.getJobFamilyGroup().size() != 1) && ! pos.isStudentJob()) {
						String listOfJfgs = "";
						for(JobFamilyObjectType thisJfg : thisWdPosition.getJobFamilyGroup()) {
							// Builds text such as "A; B; " so every group ID appears in the
							// warning.
							listOfJfgs = listOfJfgs + parseJobFamilyObjectType(thisJfg) + "; ";
						}
						l.warn(emplid + " - multiple (" + thisWdPosition.getJobFamilyGroup().size() + ") job family groups for non-student job -- it's not supposed to happen. position_id: " + pos.get("Position ID") + "; job family group IDs: " + listOfJfgs);
					}

					JobClassificationObjectType jcjf = thisWdPosition.getJobClassificationJobFunction();
					// The job function comes from the Job_Classification_Reference_ID of the
					// classification object, or null.
					pos.put("Job Function", parseJobClassificationObject(jcjf));
					pos.put("Job Profile", parseJobProfileObjectType( thisWdPosition.getJobProfile()));

					// The primary-job Boolean from the row is passed straight to setPrimary.
					pos.setPrimary(thisWdPosition.isIsCornellPrimaryJob());

					// employee type
					pos.put("Employee Type", parseEmployeeType(
							getSingleOptionalEntryWarnOnFail(thisWdPosition.getEmployeeType())));
					// worker type
					WorkerTypeObjectType wt = getSingleOptionalEntryWarnOnFail(thisWdPosition.getWorkerType());
					// Unlike contact data, an extra worker or employee type entry never aborts the
					// lookup; the first one is used and a warning is issued.
					pos.put("Worker Type", parseWorkerType(wt));
					// supervisory org ref id and name
					pos.put("Org ID", thisWdPosition.getSupervisoryOrgRefID());
					// The org ID and name are copied as plain strings, with no parsing.
					pos.put("Org Name", thisWdPosition.getSupervisoryOrgName());
					
					// pay rate type, only when present
					String payRateType = parseJobPayRateType(thisWdPosition.getPayRateType());
					// The key is left out entirely when there is no pay rate ID, rather than
					// stored as null.
					if (payRateType!=null)
					pos.put("Pay Rate Type", payRateType);

					// use it
					toRet.addJob(pos);
				}

				// Status fields arrive as nullable Booleans; null is treated as false for all
				// five.
				boolean isActive = parse.isIsActive()==null ? false : parse.isIsActive().booleanValue();
				boolean isTerminated = parse.isIsTerminated()==null ? false : parse.isIsTerminated().booleanValue();
				boolean isRetired = parse.isIsRetired()==null ? false : parse.isIsRetired().booleanValue();
				boolean isOnLeave = parse.isOnLeave()==null ? false : parse.isOnLeave().booleanValue();
				boolean isEmeritus = parse.isHasEmeritus()==null ? false : parse.isHasEmeritus().booleanValue();
				toRet.setTerminated(isTerminated);
				toRet.setActiveEmployee(isActive);
				toRet.setRetired(isRetired);
				toRet.setOnLeave(isOnLeave);
				toRet.putBoolean("Emeritus", isEmeritus);

				// Termination details are only recorded for terminated workers, so for other
				// workers these keys are absent.
				if (isTerminated) {
					toRet.put("Termination Category", parseTerminationCategoryID(parse.getTerminationCategory()));
					toRet.put("Termination Reason", parse.getTerminationReason());
					toRet.putDate("Termination Date", DateFormatConverter.toDate(parse.getTerminationDate()));
				}

				toRet.putDate("Workday Hire Date", DateFormatConverter.toDate(parse.getHireDate()));
				toRet.putDate("Workday Original Hire Date", DateFormatConverter.toDate(parse.getOriginalHireDate()));
				toRet.putDate("Workday Benefits Date", DateFormatConverter.toDate(parse.getBenefitServiceDate()));
				// These dates are always put, even when the row lacks them.
				toRet.putDate("Date of Death", DateFormatConverter.toDate(parse.getDateOfDeath()));

				return toRet;
			}
		} catch (NotFoundException nfe) { // already thrown because no records found; throw again
			// Rethrowing here keeps NotFoundException out of the wrapping catch below.
			throw nfe;
		} catch (Exception e) { // catch and convert to a single exception class type
			WebServiceException wse = new WebServiceException(e);
			// The wrapper takes the cause's stack trace, so logs point at the original failure
			// site rather than this line.
			wse.setStackTrace(e.getStackTrace());
			throw wse;
		}
	}
	
	/** there's a bunch of flags for specific, validated phone #s, based on type/primaryness/visibility of a given record. */
	public static void addTypeFlagsTo(PhoneNumber ph) {
		// test this #
		// flag: phone === "Home"?
		if (ph.isPrimary() && "HOME".equalsIgnoreCase(ph.get("Type")) && ((ph.isDevice("Telephone") || ph.isDevice("Mobile")))) {
			// A phone with no Type gets none of the type-based flags. Home needs a primary HOME
			// phone on a Telephone or Mobile device.
			ph.putBoolean("Home", true);
		}
		// flag: phone === "Work" || "Campus"?
		if (ph.isPrimary() && "WORK".equalsIgnoreCase(ph.get("Type")) && (ph.isDevice("Telephone") || ph.isDevice("Mobile"))) {
			// Work and Campus are always set together, and only for a primary WORK phone on a
			// Telephone or Mobile device. For example, a primary WORK Fax gets only the Fax flag
			// further down.
			ph.putBoolean("Work", true);
			ph.putBoolean("Campus", true);
		}
		// flag: NetIDActivationNumber (TExt field will do)
		if (ph.isDevice("Text-Enabled Cell")) ph.putBoolean("HR NetID Activation", true);
		//flag: work fax
		if ("WORK".equalsIgnoreCase(ph.get("Type")) && ph.isDevice("Fax")) ph.putBoolean("Fax", true);
		// flag: non-primary home mobile
		if (!ph.isPrimary() && "HOME".equalsIgnoreCase(ph.get("Type")) && ph.isDevice("Mobile")) ph.putBoolean("Mobile", true);
		// flag: local number (non-primary, visible work phone)
		if ( !ph.isPrimary() && "WORK".equalsIgnoreCase(ph.get("Type")) && (ph.isDevice("Telephone") || ph.isDevice("Mobile")) && ph.isVisible()) {
			// Local is the non-primary counterpart of Work, and it also needs the phone to be
			// visible. A non-primary HOME Mobile gets only the Mobile flag above.
			ph.putBoolean("Local", true);
		}
	}

	/** Sets flags on an address based on its 'Type' ("HOME" or "WORK") and whether it is primary. */
	public static void addTypeFlagsTo(WdAddress addr) {
		// 'home' flag
		if (("HOME".equalsIgnoreCase(addr.get("Type"))) && (addr.isPrimary())) {
			// A primary HOME address gets both the Home flag and the activation flag.
			addr.putBoolean("Home", true);
			addr.putBoolean("HR NetID Activation", true);
		}

		// 'work' flag
		if (("WORK".equalsIgnoreCase(addr.get("Type"))) && (addr.isPrimary())) {
			// Work and Local below are exclusive, since one needs a primary address and the other
			// a non-primary one.
			addr.putBoolean("Work", true);
		}

		// 'local' flag for non-primary work addresses
		if (("WORK".equalsIgnoreCase(addr.get("Type"))) && (! addr.isPrimary())) {
			// A null or unrecognized Type sets no flag in this method.
			addr.putBoolean("Local", true);
		}
	}
	
	/**
	 * With zero or one usage entries, returns that entry's type ID, or null. With several entries,
	 * the strict helper throws, and the catch accepts the list only if every entry is HOME or WORK
	 * and one of them matches defaultType. For example, [HOME, WORK] with default HOME gives HOME,
	 * while [WORK, X] with default WORK is rethrown.
	 */
	private String parseAddressTypeFromWdCommTypeListWithDefault(List<CommunicationUsageTypeObjectType> usageList, String defaultType)
			throws WebServiceParseException {

		String type = null;

		try {
			type = parseTypeFromWdCommTypeObject(getSingleOptionalEntry(usageList));
		} catch (WebServiceParseException pe) {
			// This catch only runs for lists of two or more entries, so the loop below always has
			// something to inspect.
			l.warn("while trying to parse addresses (" + defaultType + "): " + pe);

			boolean foundHome = false;
			boolean foundWork = false;
			boolean foundSomethingElse = false;

			List<String> listOfUsageTypes = new ArrayList<String>();

			for (CommunicationUsageTypeObjectType usageTypeObj : usageList) {
				// An entry with no usage-type ID parses to null, which counts as "something else"
				// and forces the rethrow.
				String thisUsageType = parseTypeFromWdCommTypeObject(usageTypeObj);
				listOfUsageTypes.add(thisUsageType);
				if ("HOME".equalsIgnoreCase(thisUsageType)) {
					foundHome = true;
				} else if ("WORK".equalsIgnoreCase(thisUsageType)) {
					foundWork = true;
				} else {
					foundSomethingElse = true;
				}
			}

			// Any type other than HOME or WORK rules out the default, even when the matching type
			// is also present.
			if (! foundSomethingElse && ((foundHome && "HOME".equalsIgnoreCase(defaultType)) || (foundWork && "WORK".equalsIgnoreCase(defaultType)))) {
				l.warn("while trying to parse addresses (" + defaultType + ") - found multiple usage types, but i think it's ok - " + listOfUsageTypes);
				type = defaultType;
			}
			else {
				l.error("while trying to parse addresses (" + defaultType + ") - found unexpected usage type in the list " + listOfUsageTypes + " - aborting!");

				// The original parse exception propagates and the lookup's catch-all wraps it, so
				// the whole worker lookup fails.
				throw pe;
			}
		}

		return type;
	}
	
	/**
	 * Returns true only when the access object has a Communication_Usage_Access_ID whose value is
	 * PUBLIC, ignoring case. A null object gives false silently, and an object without that ID
	 * gives false with a warning.
	 */
	private boolean parseVisibilityFromWdCommAccessObject(CommunicationUsageAccessObjectType o) {
		String targetType = "Communication_Usage_Access_ID";
		String value = null;
		boolean found = false;
		if (o != null) {
			List<CommunicationUsageAccessObjectIDType> ids = o.getID();
				for(CommunicationUsageAccessObjectIDType id : ids) {
					if(id != null && id.getType().equalsIgnoreCase(targetType)) {
						value = id.getValue();
						found = true;
						break;
					}
				}

			if (! found) l.warn("Never found targetType [" + targetType + "] in list of access object IDs. Defaulting to non-visible.");
		}
		
		return "PUBLIC".equalsIgnoreCase(value);
	}

	/**
	 * The first ID whose type matches the target, ignoring case, wins. A null object returns null
	 * without a warning, and a non-null object with no match returns null with one. The parsers
	 * below follow the same pattern with their own target types.
	 */
	private String parseTypeFromWdCommTypeObject(CommunicationUsageTypeObjectType o) {
		String targetType = "Communication_Usage_Type_ID";
		String value = null;
		boolean found = false;
		if (o != null) {
			List<CommunicationUsageTypeObjectIDType> ids = o.getID();
			for(CommunicationUsageTypeObjectIDType id : ids) {
				if(id != null && id.getType().equalsIgnoreCase(targetType)) {
					value = id.getValue();
					found = true;
					break;
				}
			}

			if (! found) l.warn("Never found targetType [" + targetType + "] in list of usage type object IDs. Defaulting to null.");
		}

		return value;
	}

	/**
	 * Feeds the Job Function key; there is one classification object per position, not a list.
	 */
	private String parseJobClassificationObject(JobClassificationObjectType o) {
		String targetType = "Job_Classification_Reference_ID";
		String value = null;
		boolean found = false;
		if (o != null) {
			List<JobClassificationObjectIDType> ids = o.getID();
			for(JobClassificationObjectIDType id : ids) {
				if(id != null && id.getType().equalsIgnoreCase(targetType)) {
					value = id.getValue();
					found = true;
					break;
				}
			}

			if (! found) l.warn("Never found targetType [" + targetType + "] in list of job classification IDs. Defaulting to null.");
		}

		return value;
	}
	
	/**
	 * The returned device string is what PhoneNumber.isDevice is later compared against, such as
	 * Telephone, Mobile, Fax or Text-Enabled Cell.
	 */
	private String parseDeviceTypeFromWdDeviceTypeObject(PhoneDeviceTypeObjectType o) {
		String targetType = "Phone_Device_Type_ID";
		String value = null;
		boolean found = false;
		if (o != null) {
			List<PhoneDeviceTypeObjectIDType> ids = o.getID();
			for(PhoneDeviceTypeObjectIDType id : ids) {
				if(id != null && id.getType().equalsIgnoreCase(targetType)) {
					value = id.getValue();
					found = true;
					break;
				}
			}

			if (! found) l.warn("Never found targetType [" + targetType + "] in list of usage type object IDs. Defaulting to null.");
		}

		return value;
	}

	/**
	 * Used for the job family, the chosen family group and the Student filter in
	 * getSingleJfgEntryWarnOnFail.
	 */
	private String parseJobFamilyObjectType(JobFamilyObjectType o) {
		String targetType = "Job_Family_ID";
		String value = null;
		boolean found = false;
		
		if (o != null) {
			List<JobFamilyObjectIDType> ids = o.getID();
			for(JobFamilyObjectIDType id : ids) {
				if(id != null && id.getType().equalsIgnoreCase(targetType)) {
					value = id.getValue();
					found = true;
					break;
				}
			}

			if (! found) l.warn("Never found targetType [" + targetType + "] in list of job family IDs. Defaulting to null.");
		}

		return value;
	}
	
	/**
	 * Feeds the Job Profile key; the profile object is passed straight from the position.
	 */
	private String parseJobProfileObjectType(JobProfileObjectType o) {
		String targetType = "Job_Profile_ID";
		String value = null;
		boolean found = false;

		if(o != null) {
			List<JobProfileObjectIDType> ids = o.getID();
			for(JobProfileObjectIDType id : ids) {
				if(id != null && id.getType().equalsIgnoreCase(targetType)) {
					value = id.getValue();
					found = true;
					break;
				}
			}

			if (! found) l.warn("Never found targetType [" + targetType + "] in list of job profile IDs. Defaulting to null.");
		}

		return value;
	}

	/**
	 * Receives the first employee type entry, or null when the list is empty.
	 */
	private String parseEmployeeType(EmployeeTypeObjectType o) {
		String targetType = "Employee_Type_ID";
		String value = null;
		boolean found = false;

		if(o != null) {
			List<EmployeeTypeObjectIDType> ids = o.getID();
			for(EmployeeTypeObjectIDType id : ids) {
				if(id != null && id.getType().equalsIgnoreCase(targetType)) {
					value = id.getValue();
					found = true;
					break;
				}
			}

			if (! found) l.warn("Never found targetType [" + targetType + "] in list of Position_Worker_Types. Defaulting to null.");
		}

		return value;
	}
	
	/**
	 * Receives the first worker type entry, or null when the list is empty.
	 */
	private String parseWorkerType(WorkerTypeObjectType o) {
		String targetType = "Worker_Type_ID";
		String value = null;
		boolean found = false;

		if(o != null) {
			List<WorkerTypeObjectIDType> ids = o.getID();
			for(WorkerTypeObjectIDType id : ids) {
				if(id != null && id.getType().equalsIgnoreCase(targetType)) {
					value = id.getValue();
					found = true;
					break;
				}
			}

			if (! found) l.warn("Never found targetType [" + targetType + "] in list of Worker_Types. Defaulting to null.");
		}

		return value;
	}
	
	/**
	 * Only called when the row has a gender object, so the null branch is not reached from the
	 * lookup.
	 */
	private String parseGenderCode(GenderObjectType o) {
		String targetType = "Gender_Code";
		String value = null;
		boolean found = false;
		
		if(o != null ) {
			List<GenderObjectIDType> ids = o.getID();
			for(GenderObjectIDType id : ids) {
				if(id != null && id.getType().equalsIgnoreCase(targetType)) {
					value = id.getValue();
					found = true;
					break;
				}
			}

			if (! found) l.warn("Never found targetType [" + targetType + "] in list of Gender_Code ids. Defaulting to null.");
		}

		return value;
	}
	
	/**
	 * Only called for terminated workers.
	 */
	private String parseTerminationCategoryID(EventClassificationCategoryObjectType o) {
		String targetType = "Termination_Category_ID";
		String value = null;
		boolean found = false;
		
		if(o != null) {
			List<EventClassificationCategoryObjectIDType> ids = o.getID();
			for(EventClassificationCategoryObjectIDType id : ids) {
				if(id != null && id.getType().equalsIgnoreCase(targetType)) {
					value = id.getValue();
					found = true;
					break;
				}
			}

			if (! found) l.warn("Never found targetType [" + targetType + "] in list of Termination_Category_ID's. Defaulting to null.");
		}

		return value;
	}
	
	/**
	 * A null result makes the caller skip the Pay Rate Type key.
	 */
	private String parseJobPayRateType(PayRateTypeObjectType o) {
		String targetType = "Pay_Rate_Type_ID";
		String value = null;
		boolean found = false;

		if (o != null) {
			List<PayRateTypeObjectIDType> ids = o.getID();
			for(PayRateTypeObjectIDType id : ids) {
				if(id != null && id.getType().equalsIgnoreCase(targetType)) {
					value = id.getValue();
					found = true;
					break;
				}
			}

			if (! found) l.warn("Never found targetType [" + targetType + "] in list of job pay rate type IDs. Defaulting to null.");
		}

		return value;
	}

	/** Getting the single element instance.
	 *  Returns null for a null or empty list; throws if the list holds more than one element.
	 */
	private <T> T getSingleOptionalEntry(List<T> list) throws WebServiceParseException {
		T foo = null;
		if (list != null) {
			if (list.size() > 1) {
				// Reading list.get(0) is safe here because the size is already known to be above
				// 1.
				throw new WebServiceParseException("Parse error: expected 0 or 1 elements of type " + list.get(0).getClass() + ", got " + list.size() + "!");
			}
			if (list.size() > 0) { // some entries in list
				foo = list.get(0); // take the first
			}
		}
		return foo;
	}
	/**
	 * Lenient twin of getSingleOptionalEntry: a longer list warns and yields its first element
	 * instead of throwing, so [A, B] gives A.
	 */
	private <T> T getSingleOptionalEntryWarnOnFail (List<T> list) {
		T foo = null;
		if (list != null) {
			if (list.size() > 1) {
				l.warn("Parse inconsistency: expected 0 or 1 elements of type " + list.get(0).getClass() + ", got " + list.size() + "! Proceeding anyway.");
			}
			if (list.size() > 0) { // some entries in list
				foo = list.get(0); // take the first
			}
		}
		return foo;
	}
	
	/**
	 * Null or empty gives null, and a single entry is returned even if its ID is Student. With
	 * several entries the Student ones are dropped. [Student, X] gives X with no warning, [X, Y]
	 * gives X with a warning, and [Student, Student] gives null.
	 */
	private JobFamilyObjectType getSingleJfgEntryWarnOnFail(List<JobFamilyObjectType> list) {
		if (list == null) {
			return null;
		} else if (list.size() == 1) {
			return list.get(0);
		} else if (list.size() == 0) {
			return null;
		} else {
			// multiple JFGs: drop the 'Student' ones and take the first remaining, warning if more than one is left
			List<JobFamilyObjectType> newList = new ArrayList<JobFamilyObjectType>();
			List<String> jfgs = new ArrayList<String>();
			for (JobFamilyObjectType thisJfgObj : list) { 
				String thisJfg = parseJobFamilyObjectType(thisJfgObj);
				if (! "Student".equalsIgnoreCase(thisJfg)) {
					jfgs.add(thisJfg);
					newList.add(thisJfgObj);
				}
			}
			if (newList.size() > 1) {
				// The warning shows the original list size and the IDs that are not Student.
				l.warn("Parse inconsistency: expected 0 or 1 non-student job family groups, instead got " + list.size() + " (" + jfgs + ")! Proceeding anyway.");
			}
			if (newList.size() > 0) {
				return newList.get(0); // take the (first) non-student
			} else {
				return null; // all candidates were students
			}
		}
	}

	/**
	 * Times one full lookup of a fixed ID. NotFoundException still counts as success, since the
	 * service answered. Any other failure propagates as WebServiceException.
	 */
	@Override
	public int ping() throws WebServiceException {
		long start = System.currentTimeMillis();
		l.debug(this.getClass() + " ping ...");
		try {
			this.lookupWorkerDataWithoutAffiliationInfo("1026737", new Date());
		} catch (NotFoundException nfe) {
			// well, it worked anyway...
			l.debug(this.getClass() + " ping -- " + nfe);
		}
		long done = System.currentTimeMillis();
		long lElapsed = done - start;
		// The elapsed milliseconds are narrowed to int for the return value.
		int iElapsed = (int)lElapsed;
		l.debug(this.getClass() + " ping : " + iElapsed + "ms");
		return iElapsed;
	}

	/**
	 * The base checks run first, then the affiliation check. The warning is issued even when the
	 * base check has already failed, and both must pass to return true.
	 */
	@Override
	public boolean isValid() {
		boolean allParamsAreSet = super.isValid();

		if (! Affiliation.isAffiliationFactoryValid()) {
			l.warn("isValid(): Affiliation.affiliationFactory is not set");
			allParamsAreSet = false;
		}

		return allParamsAreSet;
	}
}
