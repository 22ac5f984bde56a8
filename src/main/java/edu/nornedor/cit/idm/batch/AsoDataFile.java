/*
 * Appends one tab-separated record per call to a text file, joining a new account's identifier,
 * activation code and directory type with the person's name and postal address from the data-mart
 * record. Each call opens the file in append mode, writes a single line and closes it, so
 * setFileName must be called before writeLine for output to go anywhere other than "data.txt" in
 * the working directory.
 */
package edu.nornedor.cit.idm.batch;

import edu.nornedor.cit.idm.data.ActivationCodeInfo;
import edu.nornedor.cit.idm.data.CrDataMartInfo;
import edu.nornedor.cit.idm.newnetid.NewAsoInfo;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.PrintWriter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AsoDataFile {

	protected final Log l = LogFactory.getLog(AsoDataFile.class);
	String fileName = "data.txt";

	public void writeLine(NewAsoInfo nai, CrDataMartInfo crDmi) throws Exception {

		PrintWriter pwFile = new PrintWriter(new BufferedWriter(new FileWriter(fileName, true)));
		String sNetId = nai.getNetId();
		ActivationCodeInfo aci = nai.getAci();

		String sDsType = nai.getDirectoryType();
		String sAc = aci.getActivationCode();

		boolean bUseCountry = true;

		// Case is ignored, so "UNITED STATES" also blanks the country column.
		if (crDmi.getCountry().compareToIgnoreCase("United States") == 0) {
			bUseCountry = false; //Only print country if NOT in USA
		}

		StringBuffer sLine = new StringBuffer(120);
		sLine.append(crDmi.getEmpId());
		sLine.append("\t"); //1
		sLine.append(sNetId);
		sLine.append("\t"); //2
		sLine.append(sAc);
		sLine.append("\t"); //3
		sLine.append(crDmi.getPrefFullName());
		sLine.append("\t"); //4
		sLine.append(crDmi.getAddr1());
		sLine.append("\t"); //5
		sLine.append(crDmi.getAddr2());
		sLine.append("\t"); //6
		sLine.append(crDmi.getAddr3());
		sLine.append("\t"); //7
		sLine.append(crDmi.getAddr4());
		sLine.append("\t"); //8
		sLine.append(crDmi.getCity());
		sLine.append("\t"); //9
		sLine.append(crDmi.getState());
		sLine.append("\t"); //10
		sLine.append(crDmi.getPostal());
		sLine.append("\t"); //11

		// The tab after the country is appended in every case, so column positions stay fixed: a
		// US address gives an empty twelfth field, not a shorter line.
		if (bUseCountry) {
			sLine.append(crDmi.getCountry());
		}

		sLine.append("\t"); //12
		sLine.append(sDsType);
		// Three trailing empty fields keep the column count the same on every line.
		sLine.append("\t"); //13
		sLine.append("\t"); //14
		sLine.append("\t"); //15

		pwFile.println(sLine.toString());
		pwFile.flush();
		pwFile.close();
	}

	public void setFileName(String sFileName) {
		fileName = sFileName;
	}
}
