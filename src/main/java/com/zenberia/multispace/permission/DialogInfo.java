package com.zenberia.multispace.permission;

/**
 * Texts of the dialog shown after a permission is denied, built by PermissionUtils.buildDialogInfo.
 */
public class DialogInfo {
    public String message;
    public String negativeText;
    public String positiveText;
}
