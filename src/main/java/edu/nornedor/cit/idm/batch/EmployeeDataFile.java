package edu.nornedor.cit.idm.batch;

import edu.nornedor.cit.idm.data.Address;
import edu.nornedor.cit.idm.data.Name;
import edu.nornedor.cit.idm.data.PersonInfo;
import edu.nornedor.cit.idm.servers.NotFoundException;
import edu.nornedor.cit.idm.servers.NotMailableException;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.PrintWriter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Writes tab-delimited mailing data lines to a file.
 */
public class EmployeeDataFile {

  /**
   * Writes one tab-delimited line of 13 fields per call, appending to fileName.
   */
  protected final Log l = LogFactory.getLog(ProcessEmployeePostal.class);

  String fileName = "data.txt";
  // can be set with setFileName

  private final String delim = "\t";

  /**
   * Collapses each run of tabs and line breaks into one space, so "a\r\nb" becomes "a b". A field
   * can then never split a column or a line. raw must not be null.
   */
  private String escape(String raw) {
    // replace tabs and newlines with a single space
    return raw.replaceAll("[\n\r\t]+", " ");
  }
    
  private void appendFieldToSb(StringBuffer appendToMe, String fieldVal) {
    appendToMe.append(delim + escape(fieldVal)); 
  }

  /**
   * The file is opened in append mode on every call, so lines accumulate across calls and runs. A
   * NotFoundException from the address or name getters is rethrown as NotMailableException.
   */
  public void writeLine(PersonInfo personInfo, Address addr, String activationCode, String whichLetter) throws NotMailableException, Exception {

    try {   

      Name name = personInfo.getPreferredName();

      //0A use country only if it's not United States
      boolean bUseCountry = true;
      // For U.S. addresses the country column is still written, but empty, so every line keeps 13
      // columns.
      if (addr.isUnitedStatesAddress()) bUseCountry = false;
  
    
      // open file
      PrintWriter pwFile = new PrintWriter(new BufferedWriter(new FileWriter(fileName, true) /* append mode*/));
      try {

      StringBuffer sLine = new StringBuffer(120);
  
      //1 EMPLID
      sLine.append(escape(personInfo.getEmplid()));
      //2 NETID
      appendFieldToSb(sLine, personInfo.getNetid());
      //3 AC
      appendFieldToSb(sLine, activationCode);
      //4 DISPLAY NAME
      appendFieldToSb(sLine, name.getFullName());
      //5 ADDR1
      appendFieldToSb(sLine, addr.getAddrLineNumber(1));
      //6 ADDR2
      appendFieldToSb(sLine, addr.getAddrLineNumber(2));
      //7 ADDR3
      appendFieldToSb(sLine, addr.getAddrLineNumber(3));
      //8 ADDR4
      appendFieldToSb(sLine, addr.getAddrLineNumber(4));
      //9 CITY
      appendFieldToSb(sLine, addr.getCity());
      //10 STATE
      appendFieldToSb(sLine, addr.getState());
      //11 POSTAL
      appendFieldToSb(sLine, addr.getPostal());
      //12 Add the country if it's outside the U.S.
      appendFieldToSb(sLine, bUseCountry ? addr.getCountry() : "");
      //13 letter type
      appendFieldToSb(sLine, whichLetter);
  
      //write line
      pwFile.println(sLine.toString());
  
      pwFile.flush();
  
      } finally {
        //cleanup
        pwFile.close();
      }

    } catch (NotFoundException nfe) {
      throw new NotMailableException(personInfo + "Missing information required for postal:" + nfe);
    }
  }

  public void setFileName(String sFileName) { fileName = sFileName; }

}
