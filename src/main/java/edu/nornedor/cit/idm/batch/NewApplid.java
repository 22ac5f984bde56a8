package edu.nornedor.cit.idm.batch;

import edu.nornedor.cit.idm.newappid.NewAppIdInfo;
import edu.nornedor.cit.idm.newappid.Provision;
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

public class NewApplid{
	private static final Log log = LogFactory.getLog(NewApplid.class);
	private static Config config = null;

	public static void main(String[] args) {

		int iLimit = -1;
		int iErrors = 0;
		int iNew = 0;
		int iPostal = 0;
		int iAttempts = 0;
		int iNotInInow6p = 0;
		// set the netid of the employee requesting the new applid
		String sNetIdMakingThisRequest = "batchadm";
		boolean loadEmplidsFromStdin = false;
		String applidPrefix = null;
		String USAGE =  "NewApplid <applid-prefix> <limit> [--load-emplids-from-stdin < emplidlist.txt]";

		if(args.length < 2 || args.length > 3){
			log.error(USAGE);
			System.exit(1);
		}
		if(args.length == 3){
			if(args[2].equals("--load-emplids-from-stdin")){
				loadEmplidsFromStdin = true;
				log.info("loading emplids from stdin rather than database...");
			} else {
				log.error("unrecognized third argument " + args[2] + " -- expected [--load-emplids-from-stdin]");
				log.error(USAGE);
				System.exit(2);
			}
		}
		applidPrefix = args[0];
		// Accepts "app" plus exactly two digits, with an optional trailing hyphen, so both "app07"
		// and "app07-" pass.
		if(!applidPrefix.matches("^app[0-9][0-9]-?$")){
			log.error("first argument " + applidPrefix + " doesn't look like an applid prefix -- expected /^app[0-9][0-9]$/");
			log.error(USAGE);
			System.exit(3);
		}
		String sLimit = args[1];
		// Only plain digits pass, so the limit can't be negative. "0" provisions nobody, and a
		// value beyond int range makes parseInt throw before any connection is opened.
		if(!sLimit.matches("^[0-9]+$")){
			log.error("second argument " + sLimit + " doesn't look like a row limit -- expected integer");
			log.error(USAGE);
			System.exit(4);
		} else {
		   iLimit = Integer.parseInt(sLimit);
		}

		config = new Config("/newappid.properties");
		String sBuildConfig = config.getBuildConfig();
		// assume test mode
		boolean bTestMode = true;
		// Any build config other than "prod" (case-insensitive) keeps the run in test mode.
		if(sBuildConfig.equalsIgnoreCase("prod")){
			bTestMode = false;
		}
		String sTestEmailAddress = config.getAdminEmail();
		ApplidDataFile fData = new ApplidDataFile();

		// generate the name of the datafile to use for postal
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd-HH.mm");
		// The name is only precise to the minute, so two runs started in the same minute share one
		// postal file name.
		String sDataFileTime = sdf.format(new Date());
		// make name of postal data file
		String sPostalFileName = "applicants_" + sDataFileTime + ".txt";
		fData.setFileName(sPostalFileName);

		log.info(" ");
		log.info("New Run");
		log.info("----------------");
		log.info("Build config: " + sBuildConfig);
		log.info("Test mode: " + bTestMode);
		if(bTestMode)
			log.info("Test email address: " + sTestEmailAddress);
		log.info("Limit is: " + iLimit);
		log.info("Data file name: " + sPostalFileName);

		Provision p = null;
		try{
			p = new Provision("/newappid.properties");
			p.setApplidPrefix(applidPrefix);
			// Pings run before the persistent connect. A failure here skips the whole loop but
			// still falls through to the stats and the postal file step.
			p.pingAll();
			p.persistentConnect();

			List<String> emplids = null;
			if(loadEmplidsFromStdin){
				// Stdin lines are filtered to seven-digit emplids first, so junk lines never reach
				// the provisioning calls.
				emplids = filterOutMalformedEmplids( BatchJob.parseListOfStringsFromStdin() );
				log.info("Number of new AppIDs in Stdin: " + emplids.size());
			} else {
				emplids = p.lookupAllAppIdsForProvisioning();

				log.info("Number of new AppIDs in Ps: " + emplids.size());
			}

			log.info(" ");

			for(String sEmpId : emplids){

				// The limit counts provisioning attempts, not list entries. UG5 skips and emplids
				// not found in admss don't use up the limit.
				if(iAttempts >= iLimit){
					log.info("Limit of " + iLimit + " reached. Stopping.");
					break;
				}

				try{
					// skip applicants with the UG5 undergrad admit type
					String admitType = p.getIdm().lookupUndergradAdmitTypeByEmplid(sEmpId);
					log.debug(sEmpId + " admit type: " + admitType);
					// Written with the constant first so a null admit type is simply not UG5.
					if("UG5".equals(admitType)){
						log.info(sEmpId + " skipping applid provisioning of UG5 admit_type, per new UAO procedure: " + admitType);
						continue;
					}

					if(p.isInAdmss(sEmpId)){

						// The attempt is counted before provisionAppId runs, so a failed
						// provisioning still counts toward the limit.
						iAttempts++;
						log.info(" ");
						NewAppIdInfo nai = p.provisionAppId(sEmpId, sNetIdMakingThisRequest, bTestMode, sTestEmailAddress);

						// if the user wants to be put on the postal service, add him
						// or her to the postal data file
						if(!nai.isEmailEnabled()){
							// Only people without email enabled go into the postal file. iPostal
							// therefore counts postal records, not new AppIDs.
							fData.writeLine(nai.getPersonInfo(), nai.getAci());
							iPostal++;
						}

						iNew++;
					}else{
						log.info(" ");
						log.info(sEmpId + ": not in inow6p. Skipping");
						iNotInInow6p++;
					}
				}catch (Exception ex01){
					// One emplid's failure is logged and counted, and the loop moves on to the
					// next emplid.
					iErrors++;
					log.error(ex01);
				}
			}
		}catch(Exception e){
			log.error(e);
		}finally{
			// The connection is closed before the postal file step, which needs no provisioning
			// connection.
			if(p != null)
				p.persistentClose();
		}

		log.info(" ");
		log.info("Stats");
		log.info("------------------------------------------------------");
		log.info("Errors: " + iErrors);
		log.info("New AppIDs created: " + iNew);
		log.info("Folks getting postal: " + iPostal);
		log.info("EmpIDs not in inow6p: " + iNotInInow6p);

		// if there's a postal data file, send it it off to mailing services
		// and then archive it
		onPostalDataFile(sPostalFileName, bTestMode);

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
			// The file keeps its name inside the archive directory. This is a rename, so the
			// directory must already exist.
			if(!fFile.renameTo(new File(fArchiveDir, fFile.getName()))){
				throw new Exception("Could not move " + sFile + " to " + sArchiveDir);
			}
	}


	/**
	 * Manage whether a postal address data file has been created
	 * for folks who get their stuff snail mailed.
	 * @param sPostalFileName
	 * @param bTestMode
	 */
	public static void onPostalDataFile(String sPostalFileName, boolean bTestMode){
		// check for a postal data file and encrypt it if necessary
		// then send the stuff to mailing services
		// then archive the file
		String sAppBaseWhichWillBeASetting = "/app/newappid/";
		// Only a file present at this fixed base path is treated as the run's postal file.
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
			long lKeyId = 6416804136580646518L;
			try{
				PgpEncrypt enc = new PgpEncrypt();
				// An encryption failure is logged, and the file is neither sent nor archived.
				enc.encryptYeFile(sPostalFullPathSpec, sPublicKeyRing, lKeyId);
			}catch(Exception e){
				log.error(e);
				log.error("Encryption of " + sPostalFileName + " failed. Not sending or archiving it.");
				return;
			}
			// The count is taken from the unencrypted file, one line per record, and goes into the
			// email body.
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
			// In test mode the file goes to a fixed test address instead of mailing services.
			if(bTestMode)
				sToAddr = "test-admin@university.example";
			String sPgpFileName = sPostalFileName + ".pgp";
			String sPgpFullPathSpec = sAppBaseWhichWillBeASetting + sPgpFileName;
			log.info("Email to " + sToAddr);
			Date dtShort = new Date();
			SimpleDateFormat sdfShort = new SimpleDateFormat("MMMM d, yyyy");
			String sDateShort = sdfShort.format(dtShort);
			try{
				// config is only set in main. If this method runs without it, the
				// NullPointerException is caught and logged and no mail is sent.
				String sSmtpHost = config.getSmtpHost();
				Email eml = new Email(sSmtpHost, false);
				String sSubject = "New ApplicantID Data File for " + sDateShort;
				String sMsg = "Attached is the new ApplicantID data file for " +
					sDateShort + ".\n\n" + sPgpFileName + " - " + iRecords + " records\n\n";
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
				// The moves come after the email so the attachment is still at its path when it is
				// sent.
				moveFileToArchive(sPostalFullPathSpec, sPostalArchiveDir);
				moveFileToArchive(sPgpFullPathSpec, sPgpArchiveDir);
			}catch(Exception e){
				log.error(e);
			}
		}else{
			log.info("No postal data file.");
		}
		log.info("We are done.");
		log.info(" ");

	}

	/**
	 * Simple utility to make sure the input list of emplids looks like emplids.
	 * Useful when loading emplids from an ad-hoc list, where data problems are
	 * extremely likely. For example, unsanitized comments, unneeded data tokens, etc. 
	 */
	private static List<String> filterOutMalformedEmplids(List<String> in){
		List<String> out = new ArrayList<String>();
		// Exactly seven digits, nothing else. Nulls are skipped too, and order and duplicates are
		// kept.
		String plausibleEmplidPattern = "^[0-9]{7}$";
		for(String thisIn : in) {
			if(thisIn == null || ! thisIn.matches( plausibleEmplidPattern ) ) {
				log.warn("skipping malformed-looking emplid: " + thisIn);
			} else {
				out.add(thisIn);
			}
		}
		return out;
	}

}
