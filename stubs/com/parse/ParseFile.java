// Stand-in for the Parse Android SDK (com.parse.ParseFile, a file uploaded to the Parse server), written from its
// caller (PushHelper.sendInstantVoice). There is no file server: saveInBackground tells the callback at once that the
// save failed (a ParseException), and getUrl stays null, as it is for a file that was never saved.
package com.parse;

public class ParseFile {

    private final String name;

    public ParseFile(String name, byte[] data) {
        this.name = name;
    }

    public void saveInBackground(SaveCallback callback) {
        callback.done(new ParseException("No file server to save " + name + " to"));
    }

    public String getUrl() {
        return null;
    }
}
