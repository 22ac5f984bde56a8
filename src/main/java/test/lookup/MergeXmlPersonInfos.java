/*
 * Reads six attribute XML files with fixed names from the working directory into one
 * LookupResultBundle, merges them with RecordMerger.dataToPersonInfo and writes the merged
 * PersonInfo to merge_result_output.xml. Affiliation's factory is set up from the test properties
 * before any file is read. A timestamp taken at start names the backup of an earlier output file.
 * Any exception skips the remaining steps, prints the message and stack frames, and exits with 2;
 * success exits with 0.
 */
package test.lookup;

import edu.nornedor.cit.idm.data.Affiliation;
import edu.nornedor.cit.idm.data.PersonInfo;
import edu.nornedor.cit.idm.dataofrecord.LookupResultBundle;
import edu.nornedor.cit.idm.dataofrecord.RecordMerger;
import edu.nornedor.cit.idm.util.Config;

import java.io.File;
import java.io.PrintStream;
import java.util.Date;

/**
 * make a little program to load several of these and
 *  combine them with the merge logic.
 */
public class MergeXmlPersonInfos {
	/**
	 * Every message, errors included, goes to standard output through this stream, which is also
	 * handed to FileUtilities.
	 */
	private static final PrintStream out = System.out;
	
	public static void main(final String[] args) {
		final long timestamp = new Date().getTime(); // to make files unique if run multiple times
		
		// Takes no arguments; any argument prints the usage and exits with 1 before anything is
		// read.
		if(args.length != 0) {
			out.println("error: unexpected number of arguments.\n"+
			" usage: MergeXmlPersonInfos\n"+
			" (merges existing files in this directory)");
			System.exit(1);
		}
		
		try {
			final FileUtilities util = new FileUtilities();
			util.setPrintStream(out);
			out.println(MergeXmlPersonInfos.class +" - run started at timestamp: "+ timestamp);
			
			final File psFile = new File("peoplesoft_record.xml");
			final File wdFile = new File("workday_record.xml");
			final File dsFile = new File("sunone_record.xml");
			final File adFile = new File("activedir_record.xml");
			final File pmFile = new File("provmaster_record.xml");
			final File idmFile = new File("idmdb_record.xml");
			final File mergeResultFile = new File("merge_result_output.xml");
			
			out.println("loading affiliations file...");
			final Config c = new Config("/unit-test.properties");
			Affiliation.lazyInitAffiliationFactoryFromProperties(c.getProperties());
			
			out.println("loading input files...");
			final LookupResultBundle bundle = new LookupResultBundle();
			// Each bundle field is filled from exactly one file; an exception from any read jumps
			// to the catch, so no merge or write happens.
			out.println("... "+ psFile +" ...");      bundle.psInfo = util.readAttributeXmlFile(psFile);
			out.println("... "+ wdFile +" ...");      bundle.workdayInfo = util.readAttributeXmlFile(wdFile);
			out.println("... "+ dsFile +" ...");      bundle.dirInfo = util.readAttributeXmlFile(dsFile);
			out.println("... "+ adFile +" ...");      bundle.adInfo = util.readAttributeXmlFile(adFile);
			out.println("... "+ pmFile +" ...");      bundle.provMasterInfo = util.readAttributeXmlFile(pmFile);
			out.println("... "+ idmFile +" ...");     bundle.idmDbInfo = util.readAttributeXmlFile(idmFile);
			
			// merge
			out.println("merging records ...");
			final PersonInfo mergeResultInfo = RecordMerger.dataToPersonInfo(bundle);
			
			// output
			out.println("writing merged record to file: "+ mergeResultFile +" ...");
			// With a start time of, say, 12345 ms the tag is ".backup-12345"; it is handed to
			// backupFileIfNecessary before writeAttributeXmlFile runs.
			final String bktag = ".backup-"+ timestamp;   // create unique file name to backup to if necessary
			util.backupFileIfNecessary(mergeResultFile, bktag);
			util.writeAttributeXmlFile(mergeResultInfo, mergeResultFile);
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
}
