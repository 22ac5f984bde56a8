/*
 * Checks an email address in one pass. parseIntoLocalAndDomainParts walks the characters with a
 * small state machine and splits them at the first '@' that is outside quotes and not escaped.
 * assertValid then applies length and emptiness limits and a pattern check to the domain. Parse
 * state lives in instance fields and is cleared by reset at the start of each assertValid call.
 * Every failure throws UserInputValidationException with a readable message.
 */
package edu.nornedor.cit.idm.util;

import edu.nornedor.cit.idm.servers.UserInputValidationException;

import org.apache.log4j.Logger;

public class EmailAddressValidator
{
   /**
    * Set between an opening and a closing double quote in the local part. While it is set, '@' and
    * backslash are ordinary characters, and any code from 1 to 255 is accepted without the
    * whitelist.
    */
   private boolean insideQuotes = false;
   /**
    * Set after a backslash outside quotes and cleared after the next character, which is accepted
    * if its code is 1 to 255.
    */
   private boolean insideEscapeSequence = false;
   private final int localMaxLen = 64;
   private final int domainMaxLen = 255;
   private final Logger logger = Logger.getLogger(this.getClass().getName());

   private enum Part  { local, domain }
   private StringBuffer localPart = new StringBuffer("");
   private StringBuffer domainPart = new StringBuffer("");
   private Part part = Part.local;

   private final boolean isAscii(char c)
   {
      int i = (int)c;
      if(i > 0  && i < 256)
         return true;
      else
         return false;
   }

   /**
    * Indexed by character code, so each local-part lookup is one array read. '@', '"' and
    * backslash are absent because the parser handles them before it consults this table.
    */
   private static final boolean[] localCharsWhitelist = new boolean[256];
   static { // init the whitelist
     String ok = "abcdefghijklmnopqrstuvwxyz" +
                 "ABCDEFGHIJKLMNOPQRSTUVWXYZ" +
                 "0123456789" +
                 "!#$%&'*+-/=?^_`.{|}~";
     for(int i = 0; i < localCharsWhitelist.length; i++)
     {
        char c = (char)i;
        localCharsWhitelist[i] = false;
        for(int j = 0; j < ok.length(); j++)
        {
           if(c == ok.charAt(j))
           {
              localCharsWhitelist[i] = true;
              break;
           }
       }
     }
   }

   private final boolean isOkLocalPartChar(char c)
   {
      int i = (int)c;
      if( i > 0 && i < localCharsWhitelist.length)
      {
         if(localCharsWhitelist[i])
            return true;
         else
            logger.debug("characer not on the local part whitelist: " + c);       
      }
      else
         logger.debug("character out of range in the local part whitelist: " + c);

      return false;
   }

   private final void assertDomainPartValid()throws UserInputValidationException
   {
      // The pattern needs at least one dot, a first label that starts with a letter or digit, and
      // a final letter or digit: "example.org" and "a.b" match, but "localhost" and "-x.org" do
      // not.
      String pattern = "^[a-zA-Z0-9][a-zA-Z0-9-]*\\.[a-zA-Z0-9\\.-]*[a-zA-Z0-9]$";
      if(! domainPart.toString().matches(pattern))
         throw new UserInputValidationException("Domain does not look valid.");

      // The middle of the pattern allows runs of dots, so "a..org" matches it and needs this
      // separate test.
      if(domainPart.toString().contains(".."))
         throw new UserInputValidationException("Domain has an empty part (..).");

      if(domainPart.length() > domainMaxLen)
        throw new UserInputValidationException("The domain part of the address is too long (" +
                                               domainPart.length() + " > " + domainMaxLen + ")");

      if(domainPart.length() < 1)
        throw new UserInputValidationException("The domain part of the address is empty.");
   }

   public void reset()
   {
      localPart.delete(0, localPart.length());
      domainPart.delete(0, domainPart.length());
      insideQuotes = false;
      insideEscapeSequence = false;
      part = Part.local;
   }


   public void assertValid(String addr) throws UserInputValidationException
   {
      reset();

      parseIntoLocalAndDomainParts(addr);

      // Quote marks and backslashes are stored in the local part too, so a quoted local part "a b"
      // counts 5 characters against the limit.
      if(localPart.length() > localMaxLen)
        throw new UserInputValidationException("The local part of the address is too long (" +
                                               localPart.length() + " > " + localMaxLen + ")");

      // This is checked before the local-part test, so an empty string reports the whole address
      // as empty; "@x.org" falls through to the next check.
      if(localPart.length() + domainPart.length() < 1)
         throw new UserInputValidationException("The email address is empty.");

      if(localPart.length() < 1)
         throw new UserInputValidationException("The local part of the address is empty.");

      assertDomainPartValid();
   }


   private void parseIntoLocalAndDomainParts(String addr)throws UserInputValidationException
   {
      for(int i = 0; i < addr.length(); i++)
      {
         char c = addr.charAt(i);

         switch(part)
         {
            case local:

               if(insideQuotes)
               {
                  if('"' == c)
                     insideQuotes = false;
                  else if(isAscii(c))
                     ;
                  else
                     throw new UserInputValidationException("Unexpected character: " + c);
               }
               else if(insideEscapeSequence)
               {
                  if(isAscii(c))
                     ;
                  else
                     throw new UserInputValidationException("Unexpected character: " + c);

                  insideEscapeSequence = false;
               }
               else if('@' == c)
               {
                  part = Part.domain;
                  // Skipping the append means the '@' joins neither part. Every later character,
                  // including another '@', goes to the domain, where the pattern rejects it.
                  continue;
               }
               else if('\\' == c)
                  insideEscapeSequence = true;
               else if('"' == c)
                  insideQuotes = true;
               else if(isOkLocalPartChar(c))
                  ;
               else
                  throw new UserInputValidationException("Unexpected character: " + c);

               localPart.append(c);
               break;

            case domain:
               domainPart.append(c);
               break;

            default:
               throw new IllegalStateException("unreachable default in Part switch in class: " + this.getClass());
         }
      }
   }
}
