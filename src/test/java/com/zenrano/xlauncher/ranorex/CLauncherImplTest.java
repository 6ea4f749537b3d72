/*
 * Runs the Ranorex launcher through the same sequence the agent uses: hand over the three
 * parameters, call initialize, then scan or run. Each test writes small shell scripts named *.exe
 * into a fresh temporary root, which stand in for Ranorex test executables. The run tests have
 * these scripts write report XML so the launcher can parse it, and they check the resulting
 * execution steps, the overall result and the attachment list. Result codes follow the shared
 * constants: 0 is info, 1 is success and 2 is failure.
 */
package com.zenrano.xlauncher.ranorex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenrano.xagent.CScannedTest;
import com.zenrano.xagent.launcher.CReturnStatus;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Drives the launcher as the agent does: parameters handed over, initialize first. The Ranorex
 * test executables are shell scripts named *.exe, written by each test.
 */
class CLauncherImplTest {
    /**
     * JUnit creates a fresh directory for each test and deletes it afterwards, so report files
     * left by one test cannot affect another.
     */
    @TempDir
    Path root;

    /**
     * Every test uses this helper so that initialize sees all three parameters; the assertion
     * fails the test at once if any of them is rejected.
     */
    private CLauncherImpl initialized(String testRootPath, String runType, String cleanup) {
        CLauncherImpl launcher=new CLauncherImpl();
        launcher.setParamValue("General", "Test root path", testRootPath);
        launcher.setParamValue("Ranorex", "Run type", runType);
        launcher.setParamValue("Ranorex", "First clean up existing reports", cleanup);
        assertEquals(1, launcher.initialize(1, "sut", "").getResult());
        return launcher;
    }

    private static void exe(Path folder, String name, String script) throws IOException {
        Files.createDirectories(folder);
        // The script is only runnable if setExecutable succeeds, so a false result fails the test
        // here rather than later as a puzzling "execution failed" step.
        assertTrue(Files.writeString(folder.resolve(name+".exe"), "#!/bin/sh\n"+script).toFile().setExecutable(true));
    }

    /**
     * Reduces the attachments to their bare file names so the whole ordered list can be compared
     * as one string.
     */
    private static String names(Vector<File> files) {
        Vector<String> names=new Vector<String>();
        for(File file: files)
            names.add(file.getName());
        return names.toString();
    }

    @Test
    void initializeReportsAMissingParameter() {
        // Runs the complete setup first, so the failure below can only come from the one parameter
        // that is left out.
        initialized(root.toString(), "Tests", "true");

        CLauncherImpl launcher=new CLauncherImpl();
        launcher.setParamValue("General", "Test root path", root.toString());
        launcher.setParamValue("Ranorex", "Run type", "Tests");
        // The cleanup parameter is never set here, so initialize must report the missing parameter
        // instead of throwing.
        CReturnStatus status=launcher.initialize(1, "sut", "");
        assertEquals(2, status.getResult());
        assertEquals(1, status.getExecutionSteps().size());
        // The message must include the name of the missing parameter and carry status 2.
        assertTrue(status.getExecutionSteps().get(0).toString().matches(".*\\(2\\) Exception during initialize: .*First clean up existing reports.*"));
    }

    @Test
    void scanFindsEveryExeUnderTheRoot() throws IOException {
        exe(root, "Top", "");
        exe(root.resolve("suite/nested"), "Deep", "");
        Files.writeString(root.resolve("notes.txt"), "not a test");

        Vector<CScannedTest> tests=initialized(root.toString(), "Tests", "false").scanPhysicalTests();
        assertEquals(2, tests.size());
        // Tests found directly under the root have an empty path, and the ".exe" extension is
        // removed from their names.
        assertEquals("", tests.get(0).getPath());
        assertEquals("Top", tests.get(0).getName());
        // The results come back sorted: in the root listing "Top.exe" sorts before "suite" because
        // uppercase letters come before lowercase. Nested folders are joined with "/", and
        // notes.txt is skipped because it does not end in .exe.
        assertEquals("suite/nested", tests.get(1).getPath());
        assertEquals("Deep", tests.get(1).getName());

        // A root that does not exist gives an empty list, not an exception.
        assertTrue(initialized(root.resolve("missing").toString(), "Tests", "false").scanPhysicalTests().isEmpty());
    }

    @Test
    void runTestcaseParsesTheCurrentFormat() throws IOException {
        exe(root, "Login", "mkdir -p Reports\n"
                +"echo \"<report><activity result='Failed'><errormessage>login refused</errormessage>"
                +"<item time='10:00' level='error' category='Step'><message>asked $*</message></item></activity>"
                +"<activity result='Success'><item time='10:01' level='Info' category='Step'><message>done</message></item>"
                +"<item time='10:02' level='Info'><message/></item><item time='10:03' level='Info' category='Step'/></activity></report>\""
                +" >Reports/Login.rxlog.data\n"
                +": >Login.rxlog_1.rxlog.jpg\n");
        CLauncherImpl launcher=initialized(root.toString(), "Testcases", "false");

        // With run type Testcases the testcase name is passed to the executable. The script echoes
        // its arguments through $*, so "Valid" shows up in the report as "/testcase:Valid".
        CReturnStatus status=launcher.run(1, "", "Login", 1, 0, "Valid", new Vector<>(), "");
        // One activity is Failed, so the whole run fails even though the process exited with 0.
        assertEquals(2, status.getResult());
        String steps=status.getExecutionSteps().toString();
        assertTrue(steps.contains("(1) execution succeeded"), steps);
        assertTrue(steps.contains("(2) login refused"), steps);
        assertTrue(steps.contains("10:00 (2) [Step] asked /testcase:Valid"), steps);
        assertTrue(steps.contains("10:01 (1) [Step] done"), steps);
        // The 10:02 item has an empty message element and still becomes the last step, with empty
        // text and empty category. The 10:03 item has no message element and produces no step.
        assertEquals("10:02 (1) [] ", status.getExecutionSteps().lastElement().toString());
        // Expected order is the report data, then the screenshot the script wrote next to it, then
        // the full report zip.
        assertEquals("[Login.rxlog.data, Login.rxlog_1.rxlog.jpg, ranorex_full_report.zip]", names(launcher.getTestcaseMessageAttachments()));
    }

    @Test
    void runTestParsesTheOlderFormat() throws IOException {
        exe(root.resolve("legacy"), "Checkout", "echo \"<report>"
                +"<message time='9:00' level='Success' category='Run'><![CDATA[asked $*]]></message>"
                +"<message time='9:01' level='Warn' category='Run'>plain text<![CDATA[warned]]><![CDATA[ ]]></message>"
                +"<message time='9:02' level='Info'><![CDATA[no category]]></message></report>\""
                +" >Checkout.rxlog\n");
        // With run type Tests the testcase name "Ignored" is not passed, which is why the echoed
        // message below is just "asked ".
        CReturnStatus status=initialized(root.toString(), "Tests", "false").run(1, "legacy", "Checkout", 1, 0, "Ignored", new Vector<>(), "");
        assertEquals(1, status.getResult());
        Vector<?> steps=status.getExecutionSteps();
        // Only the last three steps come from the report messages; the first two are not checked
        // here.
        assertEquals(5, steps.size(), steps.toString());
        assertEquals("9:00 (1) [Run] asked ", steps.get(2).toString());
        // A Warn level maps to 0. Only "warned" is expected, without the plain text outside the
        // CDATA or the blank CDATA section.
        assertEquals("9:01 (0) [Run] warned", steps.get(3).toString());
        assertEquals("9:02 (1) [] no category", steps.get(4).toString());
    }

    @Test
    void runWithoutReportFails() throws IOException {
        exe(root, "Silent", "exit 3");
        File stale=Files.writeString(root.resolve("other.rxlog.data"), "<report/>").toFile();
        // Backdates the unrelated report by sixty seconds, so a run without cleanup must neither
        // pick it up nor delete it.
        assertTrue(stale.setLastModified(System.currentTimeMillis()-60000));

        CLauncherImpl launcher=initialized(root.toString(), "Tests", "false");
        CReturnStatus status=launcher.run(1, "", "Silent", 1, 0, "", new Vector<>(), "");
        assertEquals(2, status.getResult());
        String steps=status.getExecutionSteps().toString();
        assertTrue(steps.contains("(2) execution failed or an error has been returned"), steps);
        // A non-zero exit is reported as a failure step, and the missing report is added as an
        // info step.
        assertTrue(steps.contains("(0) rxlog file for test Silent not found!"), steps);
        assertTrue(launcher.getTestcaseMessageAttachments().isEmpty());
        assertTrue(stale.exists());

        // with cleanup, even a fresh .data file is gone before the run, so it is never taken
        assertTrue(stale.setLastModified(System.currentTimeMillis()));
        // Both a fresh file in the root and the test's own report under Reports are created just
        // before the run.
        Files.createDirectories(root.resolve("Reports"));
        File staleReport=Files.writeString(root.resolve("Reports/Silent.rxlog.data"), "<report/>").toFile();
        status=initialized(root.toString(), "Tests", "true").run(1, "", "Silent", 1, 0, "", new Vector<>(), "");
        assertEquals(2, status.getResult());
        // With cleanup set to true, both files are deleted before the run. The result is still 2
        // because the script writes no new report.
        assertFalse(stale.exists());
        assertFalse(staleReport.exists());
    }
}
