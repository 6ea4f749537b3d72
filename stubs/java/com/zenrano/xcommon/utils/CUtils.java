// Stand-in for the agent's own class: miscellaneous helpers.
package com.zenrano.xcommon.utils;

import com.zenrano.xcommon.IConstantsResults;

public class CUtils implements IConstantsResults {
    public static String getCurrentLocation() {
        return System.getProperty("user.dir");
    }

    /**
     * Stands in for the agent's error dialog: prints it on standard error.
     */
    public static void showErrorMessage(Object parent, String title, String message, String advice, int type) {
        System.err.println(title+"\n"+message+"\n"+advice);
    }

    public static String resultToString(short result) {
        switch(result) {
            case RESULT_INFO:    return "information";
            case RESULT_SUCCESS: return "success";
            case RESULT_FAILURE: return "failure";
            default:             return "unknown ("+result+")";
        }
    }
}
