// Stand-in for the Parse Android SDK (com.parse.ParseException): the error a Parse operation reports, here only a
// failed file save (see ParseFile).
package com.parse;

public class ParseException extends Exception {

    public ParseException(String message) {
        super(message);
    }
}
