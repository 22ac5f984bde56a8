/*
 * Lists every affiliation type from an AffiliationFactory built from the test properties, turns
 * the list into a DOM document and saves it as affiliations_file.xml in the working directory. The
 * document has one affiliationList root with one affiliation element per type, carrying its scalar
 * fields as attributes and its permits as child elements. A start timestamp names the backup of an
 * earlier file. Any exception prints the message and stack frames and exits with 2, an argument
 * exits with 1, and success exits with 0.
 */
package test.lookup;

import edu.nornedor.cit.idm.data.Affiliation;
import edu.nornedor.cit.idm.datastore.AffiliationFactory;
import edu.nornedor.cit.idm.util.Config;

import java.io.File;
import java.io.PrintStream;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * loads the affiliation types from the db, using the property files
 *  that unit tests do, and writes them out as an xml file.
 */
public class WriteDbAffiliationsToFile {
	private static final PrintStream out = System.out;
	
	/**
	 * lookup into db and save as a file
	 */
	public static void main(final String[] args) {
		final long timestamp = new Date().getTime(); // to make files unique if run multiple times
		
		if(args.length != 0) {
			out.println("error: unexpected number of arguments.\n"+
			" usage: WriteDbAffiliationsToFile" );
			System.exit(1);
		}
		
		try {
			final FileUtilities util = new FileUtilities();
			util.setPrintStream(out);
			out.println(WriteDbAffiliationsToFile.class +" - run started at timestamp: "+ timestamp);
			
			
			
			// go fetch our affiliations list
			out.println("loading affiliations from db...");
			final AffiliationFactory db = makeAffiliationFactoryInstance();
			final List<Affiliation> affilList = db.listAllTypes();
			
			// now buildup our xml
			out.println("building xml...");
			// The document is built fully in memory and written only after every affiliation has
			// been added, so a failure in a getter leaves the output file untouched by this run.
			final Document xmlDoc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			final Element rootElement = xmlDoc.createElement("affiliationList");
			xmlDoc.appendChild(rootElement);
			for(final Affiliation thisAffil: affilList ) {
				final Element thisElement = xmlDoc.createElement("affiliation");
				// Numeric and boolean values become attribute text by string concatenation, e.g.
				// priority 3 gives "3" and isCmail true gives "true".
				thisElement.setAttribute("acLifetime", ""+ thisAffil.getAclifetime());
				thisElement.setAttribute("exchangeState", thisAffil.getExchangeState());
				thisElement.setAttribute("primaryAffiliation", thisAffil.getCornellEduPrimaryAffiliation());
				thisElement.setAttribute("type", thisAffil.getType());
				thisElement.setAttribute("priority", ""+ thisAffil.getPriority());
				thisElement.setAttribute("cmail", ""+ thisAffil.isCmail());
				thisElement.setAttribute("cname", ""+ thisAffil.isCname());
				thisElement.setAttribute("sponsored", ""+ thisAffil.isSponsored());
				thisElement.setAttribute("staffType", ""+ thisAffil.isStaffType());
				thisElement.setAttribute("studentType", ""+ thisAffil.isStudentType());
				
				// A type with two permits gets two permit children in list order, each holding one
				// permit string as text; a type with an empty list gets none.
				for(final String thisPermit : thisAffil.getPermits()) {
					final Element permit = xmlDoc.createElement("permit");
					permit.appendChild(xmlDoc.createTextNode(thisPermit));
					thisElement.appendChild(permit);
				}
				
				rootElement.appendChild(thisElement);
			}
			
			
			// write the xml out, backing up any earlier file
			final File affilFile = new File("affiliations_file.xml");
			out.println("storing to file: "+ affilFile +" ...");
			final String bktag = ".backup-"+ timestamp;   // create unique file name to backup to if necessary
			util.backupFileIfNecessary(affilFile, bktag);
			util.writeXmlFile(xmlDoc, affilFile);
			
		}
		catch(final Exception e) {
			out.println(" -- ruh'roh -- ");
			out.println("error: "+ e);
			out.println(" -- more error details: ");
			final StackTraceElement[] trace = e.getStackTrace();
			for(int i=0;i < trace.length;i++) {
				out.println(trace[i]);
			}
			System.exit(2);
		}
		
		out.println("normal exit");
		System.exit(0);
	}
	
	/**
	 * Unlike the other two lookup tools, this builds the factory directly from the properties
	 * instead of calling Affiliation's lazy initialiser.
	 */
	private static AffiliationFactory makeAffiliationFactoryInstance() throws Exception {
		final Config c = new Config("/unit-test.properties");
		final AffiliationFactory fac = new AffiliationFactory(c.getProperties());
		return fac;
	}
}
