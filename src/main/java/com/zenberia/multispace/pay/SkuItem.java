package com.zenberia.multispace.pay;

/**
 * One purchase option as a PurchaseItemView shows it.
 */
public class SkuItem {
    public String title;
    public CharSequence priceDesc;
    public boolean recommended;
}
