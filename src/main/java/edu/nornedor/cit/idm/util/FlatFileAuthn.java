/*
 * Holds username-to-password pairs parsed from one delimited string and answers whether a given
 * pair matches. The string comes from Config's getFlatFileAuthn, or it is passed straight to
 * loadFromRawParse, which reads alternating user and password tokens. isUserPassPairValid then
 * compares against the map with exact string equality.
 */
package edu.nornedor.cit.idm.util;

import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FlatFileAuthn {

  protected final Log log = LogFactory.getLog(getClass());

  private char delimiter = ':';
  /**
   * Stays null until a load succeeds and is set back to null when a load fails, so in either case
   * every login is rejected.
   */
  private Map<String, String> pairs = null;

  public FlatFileAuthn() {
  }

  public FlatFileAuthn(String configFilename) throws BadConfigException {
    this(configFilename, ':');
  }

  public FlatFileAuthn(String configFilename, char delimiter)
      throws BadConfigException {
    this.delimiter = delimiter;
    Config c = new Config(configFilename);
    String rawParse = c.getFlatFileAuthn();
    loadFromRawParse(rawParse);
  }

  /**
   * Returns true only when user and password are both non-empty and the stored password equals the
   * given one exactly. Each rejection is logged at debug level, except a null map, which is logged
   * as a warning.
   */
  public boolean isUserPassPairValid(String user, String password) {
    boolean auth = false;

    if (user != null) {
      if (!user.isEmpty()) {
        if (password != null) {
          if (!password.isEmpty()) {
            if (pairs != null) {
              if (pairs.get(user) != null) {
                if (pairs.get(user).equals(password))
                  auth = true;
                else
                  log.debug("auth failed: bad password for user: " + user);
              }
              else
                log.debug("auth failed: unknown user: " + user);
            }
            else
              log.warn(this.getClass() + 
                       ": invalid state - pairs is null! user: " + user);
          }
          else
            log.debug("auth failed: empty password");
        }
        else
          log.debug("auth failed: null password");
      }
      else
        log.debug("auth failed: empty user");
    }
    else
      log.debug("auth failed: null user");

    return auth;
  }

  public void loadFromRawParse(String rawParse) throws BadConfigException {
    boolean inTheMiddleOfAParse = false;
    int lastDelim = -1;
    int thisDelim = lastDelim;
    String lastUser = null;

    if (rawParse == null) {
      pairs = null;
      throw new BadConfigException(this.getClass() + 
                                   ": expected string with users, got null.");
    }

    pairs = new TreeMap<String, String>();

    // For example, "alice:pw1:bob:pw2" gives the tokens alice, pw1, bob and pw2, and the map
    // {alice=pw1, bob=pw2}. When indexOf finds no more delimiters, the rest of the string is the
    // last token and lastDelim becomes -1, which ends the loop.
    do {
      thisDelim = rawParse.indexOf(delimiter, lastDelim + 1);

      String thisToken;
      if (thisDelim == -1)
        thisToken = rawParse.substring(lastDelim + 1);
      else
        thisToken = rawParse.substring(lastDelim + 1, thisDelim);

      // Blank tokens are rejected, but kept tokens are not trimmed, so " pw1" is stored with its
      // space. A trailing or doubled delimiter yields an empty token and fails the load.
      if (thisToken == null || thisToken.trim().isEmpty()) {
        pairs = null;
        throw new BadConfigException(this.getClass() + 
                                     ": parse error - read an empty token.");
      }

      if (!inTheMiddleOfAParse) {
        lastUser = thisToken;
        inTheMiddleOfAParse = true;
      } 
      else {
        // A repeated user replaces the earlier password.
        pairs.put(lastUser, thisToken);
        lastUser = null;
        inTheMiddleOfAParse = false;
      }

      lastDelim = thisDelim;
    }
    while (lastDelim >= 0);

    if (inTheMiddleOfAParse) {
      pairs = null;
      throw new BadConfigException(this.getClass() + 
        ": parse error - read a username with no matching second token.");
    }
  }
}
