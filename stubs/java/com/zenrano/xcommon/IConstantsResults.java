// Stand-in for the agent's own interface: the result codes.
package com.zenrano.xcommon;

public interface IConstantsResults {
    short RESULT_INFO=0;
    short RESULT_SUCCESS=1;
    short RESULT_FAILURE=2;
}
