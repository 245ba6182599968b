// Stand-in for Google User Messaging Platform (UMP), which no registry here serves: it answers as for a user in the EEA.
package com.google.android.ump;

public final class FormError {
    @SuppressWarnings("unused") private final String message;

    FormError(String message) { this.message = message; }
}
