// Stand-in for Firebase Realtime Database's ServerValue (firebase-database is not served): the tree puts the
// current time in place of TIMESTAMP when it is written.
package com.google.firebase.database;

import java.util.Collections;
import java.util.Map;

public class ServerValue {
    public static final Map<String, String> TIMESTAMP = Collections.singletonMap(".sv", "timestamp");
}
