// Stand-in for the agent's own class: what a launcher's lifecycle method returns.
package com.zenrano.xagent.launcher;

import java.util.Vector;

public class CReturnStatus {
    private short result;
    private Vector<CExecutionStep> executionSteps;

    public CReturnStatus(short result) {
        this(result, new Vector<CExecutionStep>());
    }

    public CReturnStatus(short result, Vector<CExecutionStep> executionSteps) {
        this.result=result;
        this.executionSteps=executionSteps;
    }

    public short getResult() {
        return result;
    }

    public Vector<CExecutionStep> getExecutionSteps() {
        return executionSteps;
    }

    public String toString() {
        return "result="+result+" steps="+executionSteps;
    }
}
