/*
 * Parses a mailto URI into to, cc, bcc, subject and body strings. The static parse returns null
 * unless the scheme is mailto, case ignored; otherwise the constructor reads every field once and
 * the getters return stored results. Query parameters are read from a rebuilt hierarchical URI,
 * while the address before '?' comes from the original.
 */
package com.solnerio.mail3;

import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class MailtoParser {
    private Uri uri;

    private String to;
    private String cc;
    private String bcc;

    private String subject;
    private String body;

    private MailtoParser(Uri uri) {
        this.uri = uri;
        // mailto URIs are opaque; rebuild the query on a hierarchical URI so its parameters can be read
        Uri newUri = Uri.parse("aaa://bbb?" + this.uri.getEncodedQuery());
        parseFields(newUri);
        parseSubjectAndBody(newUri);

    }

    private void parseFields(Uri newUri) {
        to = buildToAddresses(uri, newUri);
        cc = joinParameter(newUri, "cc");
        bcc = joinParameter(newUri, "bcc");
    }

    /**
     * Takes the decoded text before '?', or all of it; for mailto:a@x?to=b@y&to=c@z this gives
     * "a@x,b@y, c@z", a bare comma after the path address and comma-space between query values.
     */
    private String buildToAddresses(Uri uri, Uri newUri) {
        String schemeSpecificPart = uri.getSchemeSpecificPart();
        int endIndex = schemeSpecificPart.indexOf('?');
        endIndex = endIndex == -1 ? schemeSpecificPart.length() : endIndex;
        String to = Uri.decode(schemeSpecificPart.substring(0, endIndex));
        String joinAdd = joinParameter(newUri, "to");
        if (!TextUtils.isEmpty(joinAdd)) {
            to = to + "," + joinAdd;
        }
        return to;
    }

    private String joinParameter(Uri newUri, String name) {
        List<String> paramList = getQueryValues(newUri, name);
        // getQueryValues never returns null, so an absent parameter yields an empty string rather
        // than null.
        return paramList != null ? TextUtils.join(", ", paramList) : null;
    }

    private void parseSubjectAndBody(Uri newUri) {
        // Only the first value is kept when a parameter repeats; with none, subject or body stays
        // null.
        List<String> list = getQueryValues(newUri, "subject");
        if (list != null && list.size() > 0)
            subject = list.get(0);
        list = getQueryValues(newUri, "body");
        if (list != null && list.size() > 0)
            body = list.get(0);
    }


    /**
     * Collects values of every parameter whose name matches ignoring case, so Subject and subject
     * both count; returns an empty list when none match.
     */
    public List<String> getQueryValues(Uri uri, String paraName) {
        List<String> result = new ArrayList<String>();
        Set<String> params = uri.getQueryParameterNames();
        for (String p : params) {
            if (p.equalsIgnoreCase(paraName)) {
                List<String> values = uri.getQueryParameters(p);
                result.addAll(values);
            }
        }
        return result;
    }


    public static boolean isMailto(Uri uri) {
        return uri == null || uri.getScheme() == null ? false : "mailto".equalsIgnoreCase(uri.getScheme());
    }

    public static MailtoParser parse(Uri uri) {
        if (!isMailto(uri))
            return null;
        return new MailtoParser(uri);
    }

    public String getSubject() {
        return subject;
    }

    public String getBody() {
        return body;
    }

    public String getTo() {
        return to;
    }

    public String getCc() {
        return cc;
    }

    public String getBcc() {
        return bcc;
    }

}
