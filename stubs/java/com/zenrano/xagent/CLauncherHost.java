// Stand-in for the agent: loads the Ranorex launcher, hands it its configuration and drives
// it through its lifecycle, as the agent drives any launcher.
package com.zenrano.xagent;

import com.zenrano.xagent.launcher.CExecutionStep;
import com.zenrano.xagent.launcher.CLauncher;
import com.zenrano.xagent.launcher.CReturnStatus;
import com.zenrano.xcommon.IConstantsResults;
import com.zenrano.xcommon.type.CTestAttribute;
import com.zenrano.xcommon.type.CTestcaseParam;
import com.zenrano.xcommon.utils.CUtils;
import com.zenrano.xlauncher.ranorex.CLauncherImpl;

import java.util.Vector;

public class CLauncherHost {
    static final String[][] PARAMS={{"General", "Test root path"}, {"Ranorex", "Run type"}, {"Ranorex", "First clean up existing reports"}};

    /**
     * Arguments: test root path, run type, first clean up existing reports, then the testcase
     * names run for each test when the run type is Testcases. An argument left out stays unset.
     */
    public static void main(String[] args) {
        CLauncher launcher=new CLauncherImpl();
        for(int paramIndex=0; paramIndex<PARAMS.length && paramIndex<args.length; paramIndex++)
            launcher.setParamValue(PARAMS[paramIndex][0], PARAMS[paramIndex][1], args[paramIndex]);

        CReturnStatus status=launcher.initialize(1, CUtils.getCurrentLocation(), "launcher host");
        if(status.getResult()==IConstantsResults.RESULT_FAILURE) {
            System.out.println("initialize: "+status);
            return;
        }

        Vector<CScannedTest> tests=launcher.canScanPhysicalTests()?launcher.scanPhysicalTests():new Vector<CScannedTest>();
        System.out.println("tests found: "+tests);
        boolean byTestcase=!args[1].equals("Tests");
        int testId=0;
        for(CScannedTest test: tests) {
            testId++;
            launcher.preRun(testId, test.getPath(), test.getName(), new Vector<CTestAttribute>(), "");
            for(int testcaseIndex=0; testcaseIndex<(byTestcase?args.length-PARAMS.length:1); testcaseIndex++) {
                String testcaseName=byTestcase?args[PARAMS.length+testcaseIndex]:"";
                CReturnStatus result=launcher.run(testId, test.getPath(), test.getName(), testId, testcaseIndex, testcaseName, new Vector<CTestcaseParam>(), "");
                System.out.println("== test "+test+" testcase "+testcaseName+": "+CUtils.resultToString(result.getResult()));
                for(CExecutionStep step: result.getExecutionSteps())
                    System.out.println("   step "+step);
                System.out.println("   attachments "+launcher.getTestcaseMessageAttachments());
                launcher.getTestcaseMessageAttachments().clear();
            }
            launcher.postRun(testId, test.getPath(), test.getName());
        }
        launcher.terminate();
    }
}
