/*
 * Appends one tab-separated line per call to a text file, made from the student's ids, preferred
 * name, mailing address and letter details. Each writeLine opens the file in append mode, writes,
 * flushes and closes it, so lines from separate calls and separate runs accumulate rather than
 * replace the file.
 */
package edu.nornedor.cit.idm.batch;

import edu.nornedor.cit.idm.data.Address;
import edu.nornedor.cit.idm.data.Name;
import edu.nornedor.cit.idm.data.PersonInfo;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.PrintWriter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Construct the tab-separated student data file, one line per student.
 *
 */
public class StudentDataFile {

	protected final Log l = LogFactory.getLog(NewStudentNetid.class);
	/**
	 * A relative name resolves against the working directory; call setFileName before writing to
	 * change the target.
	 */
	private String fileName = "data.txt";
	private int linesWritten = 0;

	public void writeLine(PersonInfo si, Address mailToAddr, String sTerm, String sTermLabel, String whichLetter, String sDsType, String sAc) throws Exception {

		boolean bUseCountry = true;

		// The test reads the Country Code entry, while getCountry() supplies the printed value; a
		// null Country Code throws NullPointerException before the file is opened.
		if (mailToAddr.get("Country Code").compareToIgnoreCase("United States") == 0) {
			bUseCountry = false;
		}

		//write to file
		PrintWriter pwFile = new PrintWriter(new BufferedWriter(new FileWriter(fileName, true)));
		// Seventeen fields in fixed order, separated by sixteen tabs: emplid, netid, sAc, full
		// name, four address lines, city, state, postal, country, sDsType, Academic Career, term,
		// term label and letter.
		StringBuffer sLine = new StringBuffer(120);
		sLine.append(si.getEmplid());
		sLine.append("\t");

		sLine.append(si.getNetid());
		sLine.append("\t");

        sLine.append(sAc);
        sLine.append("\t");
		Name name = si.getPreferredName();
		sLine.append(name.getFullName());
		sLine.append("\t");

		sLine.append(mailToAddr.getAddrLineNumber(1));
		sLine.append("\t");
		sLine.append(mailToAddr.getAddrLineNumber(2));
		sLine.append("\t");
		sLine.append(mailToAddr.getAddrLineNumber(3));
		sLine.append("\t");
		sLine.append(mailToAddr.getAddrLineNumber(4));
		sLine.append("\t");
		sLine.append(mailToAddr.getCity());
		sLine.append("\t");
		sLine.append(mailToAddr.getState());
		sLine.append("\t");
		sLine.append(mailToAddr.getPostal());
		sLine.append("\t");

		// the country is left empty for United States addresses
		if (bUseCountry) {
			sLine.append(mailToAddr.getCountry());
		}
		sLine.append("\t");

		sLine.append(sDsType);
		sLine.append("\t");

		sLine.append(si.get("Academic Career"));
		sLine.append("\t");

		sLine.append(sTerm);
		sLine.append("\t");

		sLine.append(sTermLabel);
		sLine.append("\t");


		sLine.append(whichLetter);
		pwFile.println(sLine.toString());

		pwFile.flush();
		pwFile.close();
		// Counts only lines that got through close() without an exception.
		linesWritten++;

		return;
	}

	public void setFileName(String sFileName) {
		this.fileName = sFileName;
	}
	public String getFileName() {
		return fileName;
	}
	public int getLinesWritten() {
		return linesWritten;
	}

}
