package com.google.android.gms.appindexing;

import android.net.Uri;

/** Stand-in for Google's app indexing action, which is not rebuilt here: it carries nothing. */
public class Action {
    public static Action newAction(String type, String name, Uri webUrl, Uri appUri) {
        return new Action();
    }
}
