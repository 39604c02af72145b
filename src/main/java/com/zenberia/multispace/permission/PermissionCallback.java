/*
 * Receives the result of a PermissionPoller run: granted access or timeout.
 */
package com.zenberia.multispace.permission;

public interface PermissionCallback {
    void success();

    void onTimeout();
}
