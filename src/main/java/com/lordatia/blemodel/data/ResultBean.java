package com.lordatia.blemodel.data;

/**
 * One result from the device: the answer's command, its parsed data, and whether the frame is
 * complete (a frame still arriving gives isComplete false and no data).
 */
public class ResultBean {
    public String cmd;
    public Object obj;
    public boolean isComplete;

    public ResultBean(String cmd, Object obj, boolean isComplete) {
        this.cmd = cmd;
        this.obj = obj;
        this.isComplete = isComplete;
    }
}
