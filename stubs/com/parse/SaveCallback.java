// Stand-in for the Parse Android SDK (com.parse.SaveCallback): told when a save finishes, with null on success or the
// ParseException that made it fail.
package com.parse;

public interface SaveCallback {

    void done(ParseException e);
}
