// Stand-in for Google User Messaging Platform (UMP), which no registry here serves: it answers as for a user in the EEA.
package com.google.android.ump;

public final class ConsentRequestParameters {
    public static final class Builder {
        public ConsentRequestParameters build() { return new ConsentRequestParameters(); }
    }
}
