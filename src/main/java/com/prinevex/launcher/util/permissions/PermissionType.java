/*
 * The ordinal offsets the request code, so the answer can be matched back to it.
 */
package com.prinevex.launcher.util.permissions;

/**
 * What a runtime permission is asked for; it comes back with the answer.
 */
public enum PermissionType {
    WALLPAPER
}
