// Stand-in for the Firebase ML Kit exception type, which no registry reachable here serves.
package com.google.firebase.ml.common;

import com.google.firebase.FirebaseException;

public class FirebaseMLException extends FirebaseException {
    public FirebaseMLException(String message) {
        super(message);
    }
}
