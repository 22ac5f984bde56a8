package edu.nornedor.cit.idm.batch;

import edu.nornedor.cit.idm.data.CrDataMartInfo;
import edu.nornedor.cit.idm.datastore.CrDataMartDB;
import edu.nornedor.cit.idm.newnetid.AsoProvisioner;
import edu.nornedor.cit.idm.newnetid.NewAsoInfo;
import edu.nornedor.cit.idm.util.Config;
import edu.nornedor.cit.idm.util.Email;
import edu.nornedor.cit.idm.util.PgpEncrypt;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class NewAso{

	private static Config config   = null;
	private static CrDataMartDB crdm = null;
	private static Email eml       = null;
	private static final Log log   = LogFactory.getLog(NewAso.class);
	private static final String propertiesFileName = "/NewAso.properties";

	public static void main(String[] args){

		// default limit of 100
		int iLimit = 100;
		int iErrors = 0;
		int iNew = 0;
		int iAttempts = 0;
		// set the netid of this application
		String sNetIdMakingThisRequest = "newaso";

		config = new Config(propertiesFileName);
		String sBuildConfig = config.getBuildConfig();
		// assume test mode
		boolean bTestMode = true;
		// Any build config other than "prod" (case-insensitive) keeps the run in test mode.
		if(sBuildConfig.equalsIgnoreCase("prod")){
			bTestMode = false;
		}

		crdm = new CrDataMartDB();
		crdm.setUrl(config.getCrDmUrl());
		crdm.setUser(config.getCrDmAdminId());
		crdm.setPassword(config.getCrDmAdminPwd());

		try {
			String sSmtpHost = config.getSmtpHost();
			eml = new Email(sSmtpHost, false);
			// Test-mode redirection lives in this shared Email object. Both the postal file email
			// and the SHA email rely on it, since neither switches its own address.
			eml.setSendAllEmailToTestEmailAddress(bTestMode);
			eml.setTestEmailAdress(config.getAdminEmail());
		} catch (Exception e) {
			log.error("failure during init of Email object: " + e);
			// without a working Email object, do not run the rest of the cycle
			System.exit(-1);
		}

		AsoDataFile fData = new AsoDataFile();

		// generate the name of the datafile to use for postal
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd-HH.mm");
		String sDataFileTime = sdf.format(new Date());
		// make name of postal data file
		String sPostalFileName = "associates_" + sDataFileTime + ".txt";
		fData.setFileName(sPostalFileName);

		log.info(" ");
		log.info("New Run");
		log.info("----------------");
		log.info("Build config: " + sBuildConfig);
		log.info("Test mode: " + bTestMode);
		log.info("Limit is: " + iLimit);
		log.info("Data file name: " + sPostalFileName);

		// Only affiliates whose provisioning and postal line both succeeded go here. This list is
		// the sole input to the SHA email.
		List<CrDataMartInfo> affiliatesProvdSuccessfully = new ArrayList<CrDataMartInfo>();
		
		AsoProvisioner p = null;
		try{
			p = new AsoProvisioner(config);
			//do a couple of pings, so we know they are alive

			//ping crdm
			int iCrDm = crdm.ping();
			log.info("CR Data Mart is alive: " + iCrDm);

			//ping core
			p.ping();
			
			//core connect
			p.persistentConnect();

			//lookup aso's to provision
			ArrayList<CrDataMartInfo> alCrDmi = crdm.lookupChsAffiliatesInNeedOfProv();

			log.info("Number of new Aso to provision: " + alCrDmi.size());

			for(CrDataMartInfo crDmi : alCrDmi){
				if(iAttempts >= iLimit){
					log.info("Limit of " + iLimit + " reached. Stopping.");
					break;
				}

				try{

					// The attempt is counted before the address check, so records with invalid
					// addresses also use up the limit of 100.
					iAttempts++;
					log.info(" ");
					String sEmpId = crDmi.getEmpId();

					//validate addresses
					if(crDmi.isValidPostalAddress()){

						//provision the account
						NewAsoInfo nai = p.provisionAso(sEmpId, sNetIdMakingThisRequest);

						//write record to postal file. 
						fData.writeLine(nai, crDmi);
						crDmi.setNewNetid(nai.getNetId());
						affiliatesProvdSuccessfully.add(crDmi);
						iNew++;
					} else {
						// Thrown rather than logged so the catch below counts it in iErrors like
						// any other failure.
						throw new Exception(sEmpId + " Invalid postal address. Not provisioned");
					}
				}catch (Exception ex01){
					iErrors++;
					log.error(ex01);
				}
			}
		}catch(Exception e){
			log.error(e);
		}finally{
		  // p is still null if the AsoProvisioner constructor failed. The resulting
		  // NullPointerException is caught here and logged as a close error.
		  try{p.persistentClose();} 
		  catch(Exception exClose){ log.error("Error with persistentClose() " + exClose); }
		}

		log.info(" ");
		log.info("Stats");
		log.info("------------------------------------------------------");
		log.info("Errors: " + iErrors);
		log.info("New AsoIDs created: " + iNew);

		// if there's a postal data file, send it it off to mailing services
		// and then archive it
		onPostalDataFile(sPostalFileName, bTestMode);

		//send SHA an email
		sendEmailToHotel(affiliatesProvdSuccessfully);
		
	}

	/**
	 * Manage whether a postal address data file has been created
	 * and, if so, encrypt it, mail it to mailing services and archive it.
	 * @param sPostalFileName
	 * @param bTestMode
	 */
	public static void onPostalDataFile(String sPostalFileName, boolean bTestMode){

		// The path is relative, so the data file, key ring and archive directories all resolve
		// against the working directory.
		String sAppBaseWhichWillBeASetting = "./";
		String sPostalFullPathSpec = sAppBaseWhichWillBeASetting + sPostalFileName;
		boolean bHasPostalFile = false;
		try{
			File fPostal = new File(sPostalFullPathSpec);
			bHasPostalFile = fPostal.exists();
		}catch(Exception e){
			log.error(e);
		}

		if(bHasPostalFile){
			log.info(" ");
			log.info("We got us a postal data file: " + sPostalFullPathSpec);
			log.info(" ");
			log.info("Encrypting " + sPostalFileName + " for Mailing Services");
			String sPublicKeyRing = sAppBaseWhichWillBeASetting + "pubring.gpg";
			// The same key id is used by the applicant job, so both postal files are encrypted for
			// one recipient.
			long lKeyId = 6416804136580646518L;
			try{
				PgpEncrypt enc = new PgpEncrypt();
				enc.encryptYeFile(sPostalFullPathSpec, sPublicKeyRing, lKeyId);
			}catch(Exception e){
				log.error(e);
				log.error("Encryption of " + sPostalFileName + " failed. Not sending or archiving it.");
				return;
			}

			// The record count is taken from the unencrypted file, one line per record.
			int iRecords = 0;
			try{
				BufferedReader rData = new BufferedReader(new FileReader(sPostalFullPathSpec));
				while((rData.readLine()) != null){
					iRecords++;
				}
				rData.close();
			}catch(Exception e){
				log.error(e);
			}

			// finally, send it to mailing services
			String sToAddr = "mailing-services@vendor.example";
			String sPgpFileName = sPostalFileName + ".pgp";
			String sPgpFullPathSpec = sAppBaseWhichWillBeASetting + sPgpFileName;
			log.info("Email postal data file to " + sToAddr);
			Date dtShort = new Date();
			SimpleDateFormat sdfShort = new SimpleDateFormat("MMMM d, yyyy");
			String sDateShort = sdfShort.format(dtShort);
			try{
				String sSubject = "New Associate NetID Data File for " + sDateShort;
				String sMsg = "Attached is the Associate NetID data file for " + sDateShort + ".\n\n" +
				sPgpFileName + " - " + iRecords + " records\n\n";
				String sFromAddress = "idm-team@university.example";
				String sAttachmentName = sPgpFileName;
				eml.sendEmailWithAttachment(sToAddr, sSubject, sMsg, sFromAddress,
					sPgpFullPathSpec, sAttachmentName);
			}catch(Exception e){
				log.error(e);
				log.error("Sending " + sPgpFileName + " failed. Not archiving it.");
				return;
			}

			// now just move stuff into archive dirs
			// postal_archive contains the unencrypted file
			// pgp_archive contains a copy of the file we sent to mailing services
			log.info("Move files to archive");
			String sPostalArchiveDir = sAppBaseWhichWillBeASetting + "postal_archive";
			String sPgpArchiveDir = sAppBaseWhichWillBeASetting + "pgp_archive";
			try{
				moveFileToArchive(sPostalFullPathSpec, sPostalArchiveDir);
				moveFileToArchive(sPgpFullPathSpec, sPgpArchiveDir);
			}catch(Exception e){
				log.error(e);
			}


		}else{
			log.info("No postal data file. We are done.");
		}

	}

	/**
	 * Move file to an archive directory.
	 * @param sFile
	 * @param sArchiveDir
	 */
	private static void moveFileToArchive(String sFile, String sArchiveDir)
		throws Exception{
			File fFile = new File(sFile);
			File fArchiveDir = new File(sArchiveDir);
			if(!fFile.renameTo(new File(fArchiveDir, fFile.getName()))){
				log.error("Could not move " + sFile + " to " + sArchiveDir);
			}
	}


	/**
	 * Sends an email to SHA to supply them with new NetIDs
	 * @param affiliatesProvdSuccessfully list of affiliates provisioned; 
	 * this list should exclude any affiliates if any errors 
	 * occurred provisioning the person (ie, we have an existing NetID)
	 */
	private static void sendEmailToHotel(List<CrDataMartInfo> affiliatesProvdSuccessfully){

		// With an empty list no email is sent at all, only a log line.
		if (affiliatesProvdSuccessfully.size() > 0) {
			StringBuffer emailBody = new StringBuffer("Hello,\nNew NetIDs were created for, and communications sent about, " + affiliatesProvdSuccessfully.size() + " Hotel Affiliate(s) today.\n");
			int i=0;
			for(CrDataMartInfo info : affiliatesProvdSuccessfully) {
				// Entries are numbered from 1 as "n. emplid, netid - preferred name", one per
				// line.
				emailBody.append("\n" + (++i) + ". " + info.getEmpId() + ", " + info.getNewNetid() + " - " + info.getPrefFullName());
			}
			emailBody.append("\n\nIf you have any questions or concerns, please contact idm-team@university.example ." +
							"\n\nTake care,\nIdentity Management\n");

			String sToAddr = "affiliates@school.example";

			log.info("Email notification to SHA: " + sToAddr);
			Date dtShort = new Date();
			SimpleDateFormat sdfShort = new SimpleDateFormat("MMMM d, yyyy");
			String sDateShort = sdfShort.format(dtShort);
			try{
				String sSubject = "New Associate NetIDs for " + sDateShort;
				String sMsg = emailBody.toString(); 
				String sFromAddress = "idm-team@university.example";
				eml.sendEmail(sToAddr, sSubject, sMsg, sFromAddress);
			}catch(Exception e){
				log.error(e);
			}
		} else {
			log.info("no affiliatesProvdSuccessfully's (size zero), skipping email to SHA.");
		}

	}
	
	
	
	// meant to be an internal testing function that does not read from database.
	public static ArrayList<CrDataMartInfo> lookupAllAsoForProvisioningMock(){

		ArrayList<CrDataMartInfo> alCrDmi = new ArrayList<CrDataMartInfo>();
				
		CrDataMartInfo crDmi = new CrDataMartInfo();
		crDmi.setEmpId("1026737");
		crDmi.setPrefFullName("Test Person");

		crDmi.setAddr1("addr1");
		crDmi.setAddr2("addr2");
		crDmi.setCity("Ithaca");
		crDmi.setState("NY");
		crDmi.setPostal("14850");
		crDmi.setCountry("United States");

		alCrDmi.add(crDmi);
		
		return alCrDmi;
	}
	
	

}
