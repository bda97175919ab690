package com.velbedex.panialex.mentorias.helpers;

import android.content.Context;

/**
 * Keeps the context of the activity that checks permissions.
 */
public class PermissionsChecker {
    private final Context context;

    public PermissionsChecker(Context context) {
        this.context = context;
    }
}
