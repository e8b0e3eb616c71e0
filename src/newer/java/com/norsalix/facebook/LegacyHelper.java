package com.norsalix.facebook;

import android.os.Bundle;

/**
 * This class should be accessed only by legacy bridge code.
 */
public class LegacyHelper {

    /**
     * Public pass-through to Session.extendTokenCompleted for legacy callers.
     */
    @Deprecated public static void extendTokenCompleted(Session session, Bundle bundle) {
        session.extendTokenCompleted(bundle);
    }
}
