// Stand-in for the agent's own class: one step of a run, with its time, status and message.
package com.zenrano.xagent.launcher;

import com.zenrano.xcommon.utils.CCalendarUtils;

public class CExecutionStep {
    private String time;
    private short status;
    private String message;

    public CExecutionStep(String time, short status, String message) {
        this.time=time;
        this.status=status;
        this.message=message;
    }

    public CExecutionStep(short status, String message) {
        this(CCalendarUtils.getCurrentTime(), status, message);
    }

    public String toString() {
        return time+" ("+status+") "+message;
    }
}
