package com.lordatia.blemodel.data;

public class RealDataBean {
    public String title;
    public int data;
    public String unit;

    public RealDataBean(String title, int data, String unit) {
        this.title = title;
        this.data = data;
        this.unit = unit;
    }
}
