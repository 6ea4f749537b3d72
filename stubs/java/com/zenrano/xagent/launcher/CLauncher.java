// Stand-in for the agent's own class: the base of every launcher. The agent hands the
// configuration over with setParamValue, then drives the lifecycle methods.
package com.zenrano.xagent.launcher;

import com.zenrano.xagent.CScannedTest;
import com.zenrano.xcommon.type.CParamParsingException;
import com.zenrano.xcommon.type.CTestAttribute;
import com.zenrano.xcommon.type.CTestcaseParam;

import java.io.File;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

public abstract class CLauncher {
    private String traceHeader;
    private String sutDetails="";
    private TreeMap<String, String> params=new TreeMap<String, String>();
    private Vector<File> attachments=new Vector<File>();

    public CLauncher(String traceHeader) {
        this.traceHeader=traceHeader;
    }

    public abstract CReturnStatus initialize(int sutId, String sutPath, String sutDescription);
    public abstract CReturnStatus preRun(int testId, String testPath, String testName, Vector<CTestAttribute> testAttributes, String testDetails);
    public abstract CReturnStatus run(int testId, String testPath, String testName, int testOrder, int testcaseIndex, String testcaseName, Vector<CTestcaseParam> testcaseParams, String testDescription);
    public abstract CReturnStatus postRun(int testId, String testPath, String testName);
    public abstract CReturnStatus terminate();
    public abstract boolean canScanPhysicalTests();
    public abstract Vector<CScannedTest> scanPhysicalTests();

    public void traceln(short level, String text) {
        System.out.println(traceHeader+text);
    }

    public void setSutDetails(int sutId, String sutPath, String sutDescription) {
        sutDetails=sutId+" "+sutPath+" ("+sutDescription+")";
    }

    public void setParamValue(String category, String name, String value) {
        params.put(category+"/"+name, value);
    }

    public void printConfiguration() {
        traceln((short) 3, "SUT: "+sutDetails);
        for(Map.Entry<String, String> param: params.entrySet())
            traceln((short) 3, param.getKey()+"="+param.getValue());
    }

    public String getStringParamValue(String category, String name) throws CParamParsingException {
        String value=params.get(category+"/"+name);
        if(value==null)
            throw new CParamParsingException("parameter "+category+"/"+name+" has not been handed over");
        return value;
    }

    public boolean getBooleanParamValue(String category, String name) throws CParamParsingException {
        String value=getStringParamValue(category, name);
        if(!value.equalsIgnoreCase("true") && !value.equalsIgnoreCase("false"))
            throw new CParamParsingException("parameter "+category+"/"+name+" is not a boolean: "+value);
        return value.equalsIgnoreCase("true");
    }

    public void addTestcaseMessageAttachment(File attachment) {
        attachments.add(attachment);
    }

    public void addTestcaseMessageAttachments(Vector<File> attachments) {
        this.attachments.addAll(attachments);
    }

    /**
     * The attachments of the current run, for the agent to read and clear.
     */
    public Vector<File> getTestcaseMessageAttachments() {
        return attachments;
    }

    /**
     * Adds a test for each file of the folder whose name matches fileRegex, and goes down into
     * the subfolders whose names match folderRegex. A test's path is the one of its folder
     * relative to the root, joined with separator ("" at the root).
     */
    public void recursivelyScanFolderForTests(Vector<CScannedTest> scannedTests, File folder, String folderRegex, String fileRegex, boolean removeExtension, String separator, String path) {
        File[] files=folder.listFiles();
        if(files==null)
            return;
        Arrays.sort(files);
        for(File file: files) {
            String name=file.getName();
            if(file.isDirectory()) {
                if(name.matches(folderRegex))
                    recursivelyScanFolderForTests(scannedTests, file, folderRegex, fileRegex, removeExtension, separator, path.length()>0?path+separator+name:name);
            }
            else
            if(name.matches(fileRegex))
                scannedTests.add(new CScannedTest(path, removeExtension && name.lastIndexOf('.')>0?name.substring(0, name.lastIndexOf('.')):name));
        }
    }
}
