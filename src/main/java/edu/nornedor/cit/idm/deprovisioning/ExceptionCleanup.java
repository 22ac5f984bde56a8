package edu.nornedor.cit.idm.deprovisioning;

import edu.nornedor.cit.idm.data.CleanupCandidate;
import edu.nornedor.cit.idm.data.Entitlement;
import edu.nornedor.cit.idm.data.ProvisioningRecord;
import edu.nornedor.cit.idm.util.Common;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is used to support Exception cleanup.
 */
abstract public class ExceptionCleanup extends DeprovisionWithEmail
{
	/**
	 * Both constructors fix applicationCode to "DE" and deprovisioningType to "exception",
	 * whatever properties file is given.
	 */
	public ExceptionCleanup() 
	{
		super("Deprovisioning.properties");
		applicationCode = "DE";
		deprovisioningType = "exception";
	}
	
	public ExceptionCleanup(String propertiesFileName) 
	{
		super(propertiesFileName);
		applicationCode = "DE";
		deprovisioningType = "exception";
	}
	
	/**
	 * This method refreshes the proxy, proxy_renewal_date and mailRouting of persons in the cleanup
	 * list from the IdM database.  If the proxy or proxy_renewal_date has changed and the person now
	 * has a proxy or a current proxy_renewal_date, the person is excluded from removal processing.
	 * If the mailRouting differs from the one in the deprovisioning database, the record there is updated.
     * @param candidates - the retrieved record from the deprovisioning database. 
     * @return false if a database operation failed
     */
	protected boolean updateExceptionCleanupList(List<CleanupCandidate> candidates)
	{
		// The current* values are reassigned from the IdM record on every pass before they are
		// compared, so nothing carries over between candidates.
		final String method = programName + ".updateExceptionCleanupList: ";
		boolean ok = true;
		String currentSponsor = "";
		String currentRenewalDt = "";
		String currentMailRouting = "";
		int totalExcluded = 0;
		int totalUpdated = 0;
	
		// Go through the list of CleanupCandidates and find the corresponding
		// record in the IdM database so that we can update the sponsor, renewal date
		// and mailrouting with the most recent information.
		logger.info(method + "Total CleanupCandidates to check:" + candidates.size());
		// A failed IdM lookup stops the whole loop, so the candidates after it are left unchecked.
		for (CleanupCandidate cc : candidates)
		{
			ProvisioningRecord provRec = null;
			List<Entitlement> mailDeliveryRecs = null;
			List<String> mailDelivery = new ArrayList<String>();
			try
			{
				provRec = idMgtDB.getProvisioningRecord(cc.getNetID());
				currentSponsor = Common.noNulls(provRec.getProxy());
				currentMailRouting = Common.noNulls(provRec.getMailRouting());
				currentRenewalDt = Common.toYYYYMMDD(provRec.getProxy_renewal_date());
				mailDeliveryRecs = idMgtDB.lookupMailDelivery(cc.getNetID());
				for (Entitlement e : mailDeliveryRecs)
					mailDelivery.add(e.getEntitlement());
			} 
			catch (Exception e)
			{
				logger.error(method + "Error retrieving database records for " + cc.getNetID(), e);
				ok = false;
				break;
			}
			
			boolean updateRecord = false;
			if (ok)
			{
				// If the sponsor or renewal date has changed and the person now has a sponsor or a
				// current renewal date, mark the record excluded so that we can document the situation.
				if ((!currentRenewalDt.equalsIgnoreCase(cc.getRenewalDt())) || (!currentSponsor.equalsIgnoreCase(cc.getSponsor())))
				{
					logger.info(method + cc.getNetID() + ": Checking updated sponsor/renewal date of " + 
							currentRenewalDt + "/" + currentSponsor);
					// Any non-blank sponsor excludes the person whatever the date. A renewal date
					// counts only if it is non-blank and isCurrentDate accepts it.
					if ((currentSponsor.trim().length() > 0) || ((currentRenewalDt.trim().length() > 0) && (Common.isCurrentDate(currentRenewalDt))))
					{
						logger.info(method + "Excluding " + cc.getNetID() + " because sponsor has changed or renewal date is current");
						try
						{
							deprovisioningDB.excludeNetid(cc.getNetID(), deprovisioningType);
							totalExcluded++;
						} 
						catch (Exception e)
						{
							logger.error(method + "Exclude netid " + cc.getNetID() + " failed.", e);
							ok = false;
						}
					}
				}
			
				// If a person has no mailrouting and their mail_delivery record contains "exchange",
				// we set mailrouting to the netid address.
				if ((currentMailRouting == null || currentMailRouting.length() == 0) && mailDelivery.contains("exchange"))
				{
					logger.debug(method + cc.getNetID() + " has no mailrouting but has Exchange delivery - " +
							"adding " + cc.getNetID() + "@university.example to mailrouting value");
					currentMailRouting = cc.getNetID() + "@university.example";
				}
					
				// Only a mail routing difference triggers the write. Refreshed sponsor and renewal
				// values reach the deprovisioning database only together with a routing change.
				if (!currentMailRouting.equalsIgnoreCase(cc.getMailRouting()))
					updateRecord = true;
			}
			if (ok && updateRecord)
			{
				logger.info(method + "Updating info for " + cc.getNetID() + " sponsor:" + 
						currentSponsor + " renewalDt:" + currentRenewalDt);
				try
				{
					deprovisioningDB.updateSponsorInfo(cc.getNetID(), currentSponsor, currentRenewalDt, "exception", currentMailRouting);
					totalUpdated++;
				} 
				catch (Exception e)
				{
					logger.error(method + "Error updating sponsor info for netID " + cc.getNetID(), e);
					ok = false;
				}
			}
		}
		logger.info(method + "Number of records excluded because of sponsor or renewal date changes: " + totalExcluded);
		logger.info(method + "Number of records updated because of mailrouting changes: " + totalUpdated);

		return ok;
	}
}
