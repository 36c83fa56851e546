package com.lordatia.blemodel.data;

public class SpinnerItem {
    public String id;
    public String name;

    public SpinnerItem(String id, String name) {
        this.id = id;
        this.name = name;
    }
}
