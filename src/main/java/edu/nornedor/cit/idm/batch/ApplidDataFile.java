/*
 * Appends one tab-separated line per person to a text file. The fields are employee ID,
 * application ID, activation code and its expiry, name, four address lines, city, state and postal
 * code, followed by the country only for addresses outside the United States. The file name
 * defaults to data.txt and can be changed with setFileName before writeLine. Each call opens the
 * file in append mode, writes one line and closes it, so lines build up across calls and runs.
 */
package edu.nornedor.cit.idm.batch;

import edu.nornedor.cit.idm.data.ActivationCodeInfo;
import edu.nornedor.cit.idm.data.Address;
import edu.nornedor.cit.idm.data.PersonInfo;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.PrintWriter;

public class ApplidDataFile
   {

   String fileName = "data.txt";

   public ApplidDataFile()
      {
      }

   public void writeLine( PersonInfo si, ActivationCodeInfo aci )
      throws Exception
      {

      // Get the address we are interested in
      if (si.getAddresses().size() < 1)
         {
         // A person with no address gets no line, and the exception is raised before the file is
         // opened.
         throw (new Exception("No address found for: " + si.getEmplid()));
         }

      // Use very first address
      Address addr = (Address) si.getAddresses().get(0);

      // The US addresses do not use country
      boolean bUseCountry = (addr.isUnitedStatesAddress() == false);

      // Setup the data file
      PrintWriter pwFile = new PrintWriter(new BufferedWriter(new FileWriter(fileName, true)));
      // A tab follows the postal code as well, so a United States line ends with a trailing tab
      // and an empty country column.
      StringBuffer sLine = new StringBuffer(120);

      // EmpID and AppID
      sLine.append(si.getEmplid());
      sLine.append("\t");
      sLine.append(si.getApplid());
      sLine.append("\t");

      // Activation Code
      sLine.append(aci.getActivationCode());
      sLine.append("\t");
      sLine.append(aci.getExpireTsAsString());
      sLine.append("\t");

      // Name
      sLine.append(si.getName());
      sLine.append("\t");

      // Address
      sLine.append(addr.getAddrLineNumber(1));
      sLine.append("\t");

      sLine.append(addr.getAddrLineNumber(2));
      sLine.append("\t");

      sLine.append(addr.getAddrLineNumber(3));
      sLine.append("\t");

      sLine.append(addr.getAddrLineNumber(4));
      sLine.append("\t");

      sLine.append(addr.getCity());
      sLine.append("\t");

      sLine.append(addr.getState());
      sLine.append("\t");

      sLine.append(addr.getPostal());
      sLine.append("\t");

      if (bUseCountry)
         {
         sLine.append(addr.getCountry());
         }

      // End it off
      pwFile.println(sLine.toString());
      pwFile.flush();
      pwFile.close();

      }

   /**
    * Converts null strings to empty strings for printing purposes
    */
   public String noNull( String sValue )
      {
      // Only null is replaced; any other string, including an empty one, is returned unchanged.
      if (sValue == null)
         {
         sValue = "";
         }

      return (sValue);
      }

   public void setFileName( String sFileName )
      {
      fileName = sFileName;
      }

   } // end ApplidDataFile()
