package kd.bos.audit;

import java.util.ArrayList;
import java.util.List;

/**
 * A warning of a cost item, with the messages of its most frequent call stacks.
 */
public class WarnningInfo {

    private String msg;
    private final List<String> topStackMsgs = new ArrayList<>();

    public WarnningInfo(String msg) {
        this.msg = msg;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public void addTopStackMsg(String stackMsg) {
        topStackMsgs.add(stackMsg);
    }

    public List<String> getTopStackMsgs() {
        return topStackMsgs;
    }
}
