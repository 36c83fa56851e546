package com.lordatia.blemodel.data;

import java.util.ArrayList;
import java.util.List;

/**
 * One device parameter: its gear labels, the current and default gear, and the gear picked but
 * not written yet (preparGear). error marks a frame that failed its checksum.
 */
public class ParamBean {
    public int category;
    public int paramIndex;
    public String title;
    public List<String> gearList = new ArrayList<>();
    public int multiplier;
    public int curIndex;
    public int defIndex;
    public int preparGear;
    public boolean error;

    @Override
    public String toString() {
        return paramIndex + ":" + title + " cur=" + curIndex;
    }
}
