package edu.nornedor.cit.idm.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Make getting args and options out of what Java gives us a little easier
 * 
 */
public class ArgParse {

	private Set<String> flags = new TreeSet<String>();
	private Map<String, String> optArgs = new TreeMap<String, String>();
	private List<String> args = new ArrayList<String>();
	
	/** 
	 * Load up flags and options
	 *
	 * Assumes that options are specified with one dash and flags are specified with two dashes
	 * Assumes that args are specified without any dashes
	 * 
	 * @param rawJavaArgs - the args as passed to Java
	 * @throw IllegalArgumentException on invalid argument
	 */
	public ArgParse(String[] rawJavaArgs) throws IllegalArgumentException {
		
		// "--name" becomes flag "name". "-name value" becomes option "name" and takes the next
		// element even if that element starts with a dash. Anything else, the empty string
		// included, is a plain arg. Example: {"-n","5","--v","f"} gives option n=5, flag v and arg
		// f.
		for(int i = 0; i < rawJavaArgs.length; i++) {
			if( rawJavaArgs[i].length() > 0 && rawJavaArgs[i].charAt(0) == '-') {
				// A lone "-" is rejected.
				if( rawJavaArgs[i].length() < 2 ) {
					throw new IllegalArgumentException("Invalid argument at position "+i+": "+rawJavaArgs[i] );
				}
				if( rawJavaArgs[i].charAt(1) == '-') {
					// A lone "--" is rejected.
					if( rawJavaArgs[i].length() < 3 ) {
						throw new IllegalArgumentException("Invalid argument at position "+i+": "+rawJavaArgs[i] );
					}
					flags.add(rawJavaArgs[i].substring(2));
				} else {
					// An option must have another element after it. i+2 > length means the option
					// is the last element.
					if( rawJavaArgs.length < i+2 ) {
						throw new IllegalArgumentException(
								"Option missing required argument at position "+i+": "+rawJavaArgs[i] );						
					}
					// A repeated option keeps its last value, and a repeated flag is stored once.
					optArgs.put(rawJavaArgs[i].substring(1), rawJavaArgs[++i]);
				}
			} else {
				args.add(rawJavaArgs[i]);
			}
		}
	}

	/**
	 * @throw IllegalArgumentException if encounter a flag or option that wasn't listed in the list of recognized
	 */
	public void throwIfUnrecognizedFlagOrOption(
			Collection<String> recognizedFlags,
			Collection<String> recognizedOptions)
			throws IllegalArgumentException {
		// Flags are checked before options, and both are sorted, so the first unknown flag
		// alphabetically is the one reported.
		for(String checkMe:flags) {
			if( ! recognizedFlags.contains(checkMe) ) {
				throw new IllegalArgumentException("Unrecognized flag: "+checkMe);
			}
		}
		for(String checkMe:optArgs.keySet()) {
			if( ! recognizedOptions.contains(checkMe) ) {
				throw new IllegalArgumentException("Unrecognized option: "+checkMe);
			}
		}
	}
	
	/**
	 * @param flagName - what came after -- (two dashes) for a given flag
	 * @return true iff this flag was specified
	 */
	public boolean isFlagSet(String flagName) {
		return flags.contains(flagName);
	}
	
	/**
	 * 
	 * @param optName - what came after - (one dash) for a given option
	 * @return true iff this option was specified
	 */
	public boolean isOptSet(String optName) {
		return optArgs.containsKey(optName);
	}

	/**
	 * 
	 * @param optName - what came after - (one dash) for a given option
	 * @return the argument specified for this option
	 */
	public String getArgForOpt(String optName) {
		return optArgs.get(optName);
	}
	
	/**
	 * 
	 * @param optName - what came after - (one dash) for a given option
	 * @return the numeric argument specified for this option
	 * @throw NumberFormatException on problem converting to integer
	 */
	public int getArgForOptAsInt(String optName) throws NumberFormatException {
		// Also throws NumberFormatException when the option was not given, since parseInt(null)
		// throws it.
		return Integer.parseInt(optArgs.get(optName));
	}
	
	/**
	 * 
	 * @return the list of raw args (non-option, non-flag args)
	 */
	public List<String> getArgs() {
		// The internal list, in command-line order.
		return args;
	}
}
