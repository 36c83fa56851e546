package com.lordatia.blemodel.data;

/**
 * An entry of the function screen; its icon resource id also tells the entries apart.
 */
public class FunctionItem {
    public String title;
    public int icon;

    public FunctionItem(String title, int icon) {
        this.title = title;
        this.icon = icon;
    }
}
