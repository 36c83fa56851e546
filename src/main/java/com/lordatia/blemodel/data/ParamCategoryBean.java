package com.lordatia.blemodel.data;

/**
 * A parameter category of the device; error marks a frame that failed its checksum.
 */
public class ParamCategoryBean {
    public int category;
    public String name;
    public boolean error;

    @Override
    public String toString() {
        return category + ":" + name;
    }
}
