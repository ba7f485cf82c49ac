/*
 * Turns an AddressException into a user-facing message by replacing the exception's class-name
 * prefix in its toString text with the localized invalid-address string.
 */
package com.solnerio.util;

import javax.mail.internet.AddressException;
import com.solnerio.SolnerioApplication;
import com.wemail.R;

public class ErrorMessageHandler {
    public static String addressException = "javax.mail.internet.AddressException";
    public static String whitespaceAddressExceptionErrorMessage  = "Local address contains control or whitespace in string";
    public static String whitespaceAddressExceptionErrorMessagePrefix = addressException+": "+whitespaceAddressExceptionErrorMessage;

    public static String matchAddressExceptionErrorMessage = "Local address does not match a valid email address";
    public static String matchAddressExceptionErrorMessagePrefix = addressException+": "+matchAddressExceptionErrorMessage;

    static public String getReadableInvalidAddressErrorMessage(AddressException e){
        StringBuffer sb = new StringBuffer(e.toString());
        // Checks the longer whitespace prefix first, then the match prefix, then the bare class
        // name, so the most specific known text is the one replaced. If none of them matches, the
        // raw text is returned.
        int startIndex = sb.indexOf(whitespaceAddressExceptionErrorMessagePrefix);
        if(startIndex >= 0){
            sb.replace(startIndex, startIndex + whitespaceAddressExceptionErrorMessagePrefix.length(), SolnerioApplication.getInstance().getString(R.string.invalid_address));
        } else{
            startIndex = sb.indexOf(matchAddressExceptionErrorMessagePrefix);
            if(startIndex >= 0) {
                sb.replace(startIndex, startIndex + matchAddressExceptionErrorMessagePrefix.length(), SolnerioApplication.getInstance().getString(R.string.invalid_address));
            }else{
                startIndex = sb.indexOf(addressException);
                if(startIndex >= 0){
                    // The extra character removes the colon after the class name:
                    // "javax.mail.internet.AddressException: Illegal route" becomes the localized
                    // text followed by " Illegal route".
                    sb.replace(startIndex, startIndex + addressException.length()+1, SolnerioApplication.getInstance().getString(R.string.invalid_address));
                }
            }
        }
        return sb.toString();
    }
}
