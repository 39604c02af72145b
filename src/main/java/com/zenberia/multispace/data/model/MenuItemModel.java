package com.zenberia.multispace.data.model;

/**
 * One row of the main menu: icon and title resources, and whether it carries the VIP badge.
 */
public class MenuItemModel {
    public int iconId;
    public int titleId;
    public boolean isVip;

    public MenuItemModel(int iconId, int titleId, boolean isVip) {
        this.iconId = iconId;
        this.titleId = titleId;
        this.isVip = isVip;
    }
}
