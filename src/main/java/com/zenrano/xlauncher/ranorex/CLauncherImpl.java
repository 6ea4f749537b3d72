/*
 * Runs compiled test-tool executables for a test harness and turns the XML logs they write into
 * result steps and attachments. initialize reads the root path, run type and cleanup flag from
 * configuration; run and scanPhysicalTests depend on those fields, so initialize must be called
 * first. run builds the test's folder path in a shared field, optionally deletes old data files,
 * launches the executable and then finds the newest log file. It attaches that log, matching
 * screenshots and a zip of the folder, and parseResultFile derives the final status from the log.
 * preRun, postRun and terminate only trace and return status 1.
 */
package com.zenrano.xlauncher.ranorex;

import com.zenrano.xagent.CScannedTest;
import com.zenrano.xagent.launcher.CExecutionStep;
import com.zenrano.xagent.launcher.CLauncher;
import com.zenrano.xagent.launcher.CReturnStatus;
import com.zenrano.xagent.launcher.runner.CRunner;
import com.zenrano.xcommon.CXmlDocumentFactory;
import com.zenrano.xcommon.CZipWriter;
import com.zenrano.xcommon.IConstantsResults;
import com.zenrano.xcommon.type.CParamParsingException;
import com.zenrano.xcommon.type.CTestAttribute;
import com.zenrano.xcommon.type.CTestcaseParam;
import com.zenrano.xcommon.utils.CCalendarUtils;
import com.zenrano.xcommon.utils.CFileUtils;
import com.zenrano.xcommon.utils.CUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Vector;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;


/**
 * Execute tests written in Ranorex
 * <ul>
 * <b>Mandatory Parameters: </b>
 * <li> <b>test root path</b>: root folder for all tests
 * <li> <b>run type</b> (=Tests|Testcases): type of action requested to Ranorex (executing tests or testcases).
 * <li> <b>first clean up existing reports</b>: delete the reports if they already exist
 * </ul>
 */
public class CLauncherImpl extends CLauncher
                           implements IConstantsResults {
    // constants ----------------------------------------------------------------------------------
    static final String TRACE_HEADER="{ranorex       }  ";
    /**
     * Upper bound on the age of a data file found by the newest-file fallback: 30 seconds, so
     * 30,000 ms. A file last modified 45 seconds before the check is rejected.
     */
    static final int MAX_DELAY_IN_SECONDS=30; // 30 secondes
    // members ------------------------------------------------------------------------------------
    private String testRootPath;
    private String runType;
    private boolean cleanup;

    /**
     * Set by run for each test and read by the report and screenshot lookups, which take no folder
     * argument. It always ends with '/', and main assigns it directly.
     */
    public String testParentFolderPath;
    
    // constructor(s) -----------------------------------------------------------------------------
    public CLauncherImpl() {
        super(TRACE_HEADER);
    }
      
    /**
     * Status 2 with one error step is returned when any of the three parameters cannot be parsed,
     * after an error dialog is shown; otherwise status 1 with no steps. runType and testRootPath
     * stay null on that failure path, and run uses both without a check.
     */
    public CReturnStatus initialize(int sutId, String sutPath, String sutDescription) {
        setSutDetails(sutId, sutPath, sutDescription);
        traceln((short) 3, "launcher executing in "+CUtils.getCurrentLocation()+"...");
        printConfiguration();

        Vector executionSteps=new Vector();

        try {
            testRootPath=getStringParamValue("General", "Test root path");
            runType=getStringParamValue("Ranorex", "Run type");
            cleanup=getBooleanParamValue("Ranorex", "First clean up existing reports");
        }
        catch (CParamParsingException e) {
          traceln((short) 1, "parsing error during initialization");
          executionSteps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(),
                                                (short) 2,
                                                "Exception during initialize: "+e.getMessage()));
          CUtils.showErrorMessage(null,
                  				  "Error: Outdated configuration",
                  				  "At least one launcher is requiring some missing configuration parameters.<br/>"
                  				  +"This may happen when a launcher is updated and needs new or modified parameters.",
                  				  "Please go to the <b>Configuration</b> tab and create a new configuration for the indicated category<br/>"
                  				  +"(and of course select this new configuration)",
                  				  0);

          return new CReturnStatus((short) 2, executionSteps);
        }
        
        return new CReturnStatus((short) 1, executionSteps);        
    }

    /**
     * Only traces; per-test preparation is done inside run instead.
     */
    public CReturnStatus preRun(int testId, String testPath, String testName, Vector<CTestAttribute> testAttributes, String testDetails) {
        traceln((short) 3, "preRun testId="+testId+" testPath="+testPath+" ["+testName+"]...");
      
        return new CReturnStatus((short) 1);
    }
    
    /**
     * The test folder path joins the root, the optional sub-path and a trailing slash: root
     * "C:/tests" with testPath "suite" gives "C:/tests/suite/", and an empty testPath gives
     * "C:/tests/". The outcome of the executable is recorded only as a step; the returned status
     * comes from parsing the log, except when no log is found.
     */
    public CReturnStatus run(int testId, String testPath, String testName, int testOrder, int testcaseIndex, String testcaseName, Vector<CTestcaseParam> testcaseParams, String testDescription) {
        traceln((short) 3, "run testId="+testId+" testPath="+testRootPath+'/'+testPath+'/'+testName+" testcaseIndex="+testcaseIndex+"...");
        Vector executionSteps=new Vector();
        
        // preparation step
        testParentFolderPath=testRootPath
        +(testPath.length()>0?'/'+testPath:"")
        +'/';

        // remove the old reports of Ranorex, if "cleanup" is checked
        if(cleanup)
           {
       	    // With cleanup, every ".data" file in the test folder and this test's report in
       	    // Reports/ are deleted before the run, so only a report written by this run can be
       	    // found. listFiles gives null when the folder cannot be listed, hence the check.
       	    File[] allTheDataFiles=getAllTheDataFiles(testParentFolderPath);
       	    if(allTheDataFiles!=null)
               for(int fileIndex=0; fileIndex<allTheDataFiles.length; fileIndex++)
            	  CFileUtils.deleteFile(allTheDataFiles[fileIndex]);
       	    // Spaces are stripped from the test name in every report file name, so "My Test" maps
       	    // to Reports/MyTest.rxlog.data. The parent path already ends with '/', so the built
       	    // path contains a double slash.
       	    CFileUtils.deleteFile(new File(testParentFolderPath+"/Reports/"+testName.replaceAll(" ", "")+".rxlog.data"));
           }
        
        // execute the Ranorex test executable
        File testFolder=new File(testParentFolderPath);
        // The command is the quoted executable path, plus " /testcase:" and the testcase name
        // unless runType equals "Tests" exactly. With run type "Testcases" and testcase "Login",
        // the quoted path is followed by " /testcase:Login". The process runs with the test folder
        // as its working directory.
        CRunner runner=new CRunner("["+testId+"] "+testPath+":"+testName+"."+testcaseIndex, //
                                   CFileUtils.quoteFilePath(testParentFolderPath+testName+".exe")+(runType.equals("Tests")?"":" /testcase:"+testcaseName), //
                                   testFolder);

        // A return value of 2 from requestAction is taken as failure; every other value counts as
        // success.
        if (runner.requestAction((short) 0, (short) -2)==2)
          executionSteps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(),
 	             								(short) 2,
	             								"execution failed or an error has been returned"));
        else
          executionSteps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(),
        		  								(short) 1,
        		  								"execution succeeded"));

        // The lookup runs with the age check on, so the newest-file fallback cannot pick up a data
        // file left over from an earlier run.
        File rxlogFile=retrieveRxlogFile(testName);

        if(rxlogFile==null || !rxlogFile.exists())
           {
           	executionSteps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(),
                                                  (short) 0,
                                                  "rxlog file for test "+testName+" not found!"));
           	// With no log there is nothing to parse or attach, so the test ends here with status
           	// 2.
           	return new CReturnStatus((short) 2, executionSteps);
           }
       
        // add the rxlog file as attachment
        addTestcaseMessageAttachment(rxlogFile);
        // add screenshots as attachments
        Vector screenshots=retrieveScreenshots(testName);
        // Screenshots are attached after the log, in the order listFiles returned them.
        addTestcaseMessageAttachments(screenshots);
        
        // add full report as an attachment
        try
           {
       	    // The whole test folder is zipped, not only the reports, into one fixed file in the
       	    // system temp directory. That file is deleted first so the archive holds only this
       	    // run's content. Any exception here is printed and does not change the result.
       	    File reportFolder=new File(testParentFolderPath);
       	    // archive folder
       	    File reportZip=new File(System.getProperty("java.io.tmpdir")+"/ranorex_full_report.zip");
       	    CFileUtils.deleteFile(reportZip);
            CZipWriter zipWriter=new CZipWriter(reportZip.getAbsolutePath());
       	    zipWriter.zipFolder(reportFolder.getAbsolutePath());
       	    // add it
            addTestcaseMessageAttachment(reportZip);
           }
        catch(Exception e)
           {e.printStackTrace();}
        
        // The executionSteps vector is shared with the parser, so log entries follow the runner
        // step.
        return parseResultFile(rxlogFile, executionSteps);
    }

    /**
     * Only traces; nothing is cleaned up after a test.
     */
    public CReturnStatus postRun(int testId, String testPath, String testName) {
        traceln((short) 3, "postRun testId="+testId+" testPath="+testPath+":"+testName+"...");

        return new CReturnStatus((short) 1);
    }

    /**
     * Only traces and returns status 1.
     */
    public CReturnStatus terminate() {
        traceln((short) 3, "terminate...");

        return new CReturnStatus((short) 1);
      }


  // physical tests scanner ---------------------------------------------------
    public boolean canScanPhysicalTests() {
        return true;
    }

    /**
     * Scans from testRootPath, so initialize must have run first. The two patterns passed accept
     * any name and names ending in ".exe" (\x2e is the regex escape for '.'). An empty vector is
     * returned when the root is missing or is not a directory.
     */
    public Vector<CScannedTest> scanPhysicalTests() {
        Vector scannedTests=new Vector();

        File rootFolder=new File(CFileUtils.getFilePathWithValidSeparator(testRootPath));
        if(rootFolder!=null && rootFolder.exists() && rootFolder.isDirectory())
           recursivelyScanFolderForTests(scannedTests, rootFolder, "^.*$", "^.*\\x2eexe$", true, "/", "");
        else
           traceln((short) 1, "Test root path does not exist or is not a directory!");

        return scannedTests;
    }
  
    /**
     * Same lookup with the age check enforced.
     */
    private File retrieveRxlogFile(String testName)
       {
    	return retrieveRxlogFile(testName, false);
       }
    /**
     * Candidates are tried in a fixed order, and the first that exists wins. The order is the
     * space-stripped name with ".rxlog.data" under Reports/, then the same name directly in the
     * test folder, then the name with plain ".rxlog". Last is the newest ".data" file in the
     * folder, whatever its name. ignoreAge only affects that last fallback.
     */
    private File retrieveRxlogFile(String testName, boolean ignoreAge)
       {
   	    File reportsFile=new File(testParentFolderPath+"/Reports/"+testName.replaceAll(" ", "")+".rxlog.data");
   	    if(reportsFile.exists())
       	   {
   	    	traceln((short) 3, "Ranorex >= 9? (with a way to configure the format) data file found...");
   	    	return reportsFile;
           }
	    File dataFile=new File(testParentFolderPath+"/"+testName.replaceAll(" ", "")+".rxlog.data");
	    if(dataFile.exists())
       	   {
	    	traceln((short) 3, "Ranorex >= 4 (with a way to configure the format) data file found...");
	    	return dataFile;
           }
	    File legacyFile=new File(testParentFolderPath+"/"+testName.replaceAll(" ", "")+".rxlog");
	    if(legacyFile.exists())
       	   {
	    	traceln((short) 3, "Ranorex < 4 data file found...");
	    	return legacyFile;
           }
	    // The fallback can return a data file belonging to another test in the same folder if it
	    // is the newest one.
	    File theMostRecentDataFile=getTheMostRecentDataFile(testParentFolderPath, ignoreAge);
	    if(theMostRecentDataFile!=null)
	       {
	    	traceln((short) 3, "Ranorex >= 5 (with no way to configure the format) data file found...");
	    	return theMostRecentDataFile;
           }
   	    traceln((short) 1, "rxlog file for test "+testName+" does not exist !");
   	    return null;
   	   }

	private File getTheMostRecentDataFile(String folderPath)
       {
    	return getTheMostRecentDataFile(folderPath, false);
       }
	/**
	 * Returns null when the folder does not exist, has no ".data" file, or, unless ignoreAge is
	 * set, when the newest file is older than MAX_DELAY_IN_SECONDS.
	 */
	private File getTheMostRecentDataFile(String folderPath, boolean ignoreAge)
       {
    	traceln((short) 3, "searching for the report in "+folderPath+"...");
        File folder=new File(folderPath);
        if(folder!=null && folder.exists())
           {
        	File[] candidates=folder.listFiles(new FilenameFilter() {
				public boolean accept(File dir, String name) {return name.endsWith(".data");}});
        	traceln((short) 3, "number of candidates: "+candidates.length+"...");
        	long newestTime=0;
        	File newest=null;
        	// The strict comparison keeps the first file listed among several with the same
        	// timestamp. A file reporting lastModified 0 can never be chosen.
        	for(File candidate: candidates)
        	   if(candidate.lastModified()>newestTime)
        	   	  {
        		   newest=candidate;
        		   newestTime=candidate.lastModified();
        	   	  }
        	if(newest==null)
        		return null;
        	// Age is measured against the current clock at lookup time, so a long gap between the
        	// run ending and this check can reject a fresh report.
        	traceln((short) 3, "most recent candidate: "+newest);
    		// this is too old/in the past
        	if(!ignoreAge && newest.lastModified()<(System.currentTimeMillis()-(1000*MAX_DELAY_IN_SECONDS)))
        	   {
        		traceln((short) 3, "most recent candidate is too old!");
        		return null;
        	   }
    		return newest;
           }
        return null;
       }

	
    /**
     * Lists only the top level of the folder; data files in Reports/ are not included.
     */
    private File[] getAllTheDataFiles(String folderPath)
    {
 	    traceln((short) 3, "searching for all the reports in "+folderPath+"...");
     File folder=new File(folderPath);
       return folder.listFiles(new FilenameFilter() {
			public boolean accept(File dir, String name) {return name.endsWith(".data");}});
    }

    /**
     * For test "My Test", a file is kept if it starts with "MyTest.rxlog_" and ends with
     * "rxlog.jpg", or starts with "MyTest" and ends with "trace.jpg". The second rule also matches
     * other tests whose names begin with "MyTest".
     */
    private Vector<File> retrieveScreenshots(String testName)
       {
        Vector screenshots=new Vector();
        File[] files=new File(testParentFolderPath).listFiles();
        for(int i=0; i<files.length; i++)
           {
            String fileName=files[i].getName();
            if(   (fileName.startsWith(testName.replaceAll(" ", "")+".rxlog_") && fileName.endsWith("rxlog.jpg"))
               || (fileName.startsWith(testName.replaceAll(" ", ""))           && fileName.endsWith("trace.jpg")))
               {
                screenshots.add(files[i]);
               }
           }
        return screenshots;
       }
    /**
     * Reads the log as UTF-8, strips any byte-order mark and builds a DOM. It then adds steps in
     * three groups: failed activities, items, and, only when the item lookup yields null,
     * top-level message nodes. Any step at level 2 marks the whole result as failed.
     */
    private CReturnStatus parseResultFile(File rxlogFile, Vector<CExecutionStep> executionSteps)
    {
        executionSteps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 0, "Parsing the reports..."));
        boolean failed=false;
        String content = CFileUtils.FileToString(rxlogFile, "UTF-8");
        traceln((short) 3, "results file xmlContent = "+content);

        Document document=CXmlDocumentFactory.createXMLDoc(CXmlDocumentFactory.removeBOMIfAnyFromXmlContent(content));

        traceln((short) 3, "document: "+document);

        // activities that did not succeed
        NodeList errorNodes=
                CXmlDocumentFactory.getNodeObjListFromXPath(
                         document,
                         "//activity[@result!='Success']");
    	// Each activity whose result attribute is not 'Success', including one without that
    	// attribute, sets failed and adds a level-2 step with its errormessage text.
    	if(errorNodes!=null)
    	  {
     	   traceln((short) 3, errorNodes.getLength()+" activities in error nodes found");
     	   for(int errorIndex=0;errorIndex<errorNodes.getLength();errorIndex++)
     		  {
     		   failed=true;
     		   String errorText=CXmlDocumentFactory.getNodeTextOrCDataContent(CXmlDocumentFactory.getNodeFromXPath(errorNodes.item(errorIndex), "errormessage"));
     		   executionSteps.add(new CExecutionStep((short) 2, errorText));
     		  }
    	  }
 

    	// The fallback branch below runs only when this lookup returns null, not when it returns
    	// an empty list.
    	NodeList itemNodes=CXmlDocumentFactory.getNodeObjListFromXPath(document, "//item");
        if(itemNodes!=null)
    	  {
     	   traceln((short) 3, itemNodes.getLength()+" items nodes found");
           for(int itemIndex=0; itemIndex<itemNodes.getLength(); itemIndex++)
              {
          	   Node item=itemNodes.item(itemIndex);
               NamedNodeMap attributes=item.getAttributes();
               // If an attribute is missing or reading it throws a DOMException, the remaining fields
               // keep their empty defaults, and an empty level maps to 0.
               String time="";
               String levelName="";
               String category="";
               try
                  {
                   time=attributes.getNamedItem("time").getNodeValue();
                   levelName=attributes.getNamedItem("level").getNodeValue();
                   category=attributes.getNamedItem("category").getNodeValue();
                  }
               catch(DOMException | NullPointerException e)
                  {
                   traceln((short) 1, "attributes coudn't be retrieved in the log file !");
                  }
               // The level name is matched without case: "Error" or "Failure" gives 2 and fails
               // the test, "Success" or "Info" gives 1, and anything else, such as "Warn" or an
               // empty name, gives 0.
               int level=0;
               if(levelName.equalsIgnoreCase("Error") || levelName.equalsIgnoreCase("Failure"))
                  {
              	   level=2;
                   failed=true;
                  }
               else
               if(levelName.equalsIgnoreCase("Success") || levelName.equalsIgnoreCase("Info"))
            	   level=1;

               // Each message child becomes one step stamped with the item's time. Category
               // "Validation" and text "OK" give "[Validation] OK"; a message with no child node
               // adds "[Validation] " with empty text.
               NodeList messageNodes=CXmlDocumentFactory.getNodeObjListFromXPath(item, "message");
               if(messageNodes!=null)
               for(int traceIndex=0; traceIndex<messageNodes.getLength(); traceIndex++)
                  {
                   traceln((short) 3, "parsing trace "+traceIndex+"/"+messageNodes.getLength());
                   Node messageText=messageNodes.item(traceIndex).getFirstChild();
                   executionSteps.add(new CExecutionStep(time, (short) level, '['+category+"] "+(messageText==null?"":messageText.getNodeValue())));
                  }
              }
    	  }
        else // older version of Ranorex
    	  {
       	   // Log format without item elements: attributes sit on each message node, and the text
       	   // is held in CDATA sections.
       	   traceln((short) 3, "older version of Ranorex");
           NodeList messageNodes=CXmlDocumentFactory.getNodeObjListFromXPath(document, "//message");
           if(messageNodes!=null)
         	  {
          	   traceln((short) 3, messageNodes.getLength()+" message nodes found");
               for(int messageIndex=0; messageIndex<messageNodes.getLength(); messageIndex++)
                  {
              	   Node message=messageNodes.item(messageIndex);
                   NamedNodeMap attributes=message.getAttributes();
                   String time="";
                   String levelName="";
                   String category="";
                   try
                      {
                       time=attributes.getNamedItem("time").getNodeValue();
                       levelName=attributes.getNamedItem("level").getNodeValue();
                       category=attributes.getNamedItem("category").getNodeValue();
                      }
                   catch(DOMException | NullPointerException e)
                      {
                       traceln((short) 1, "attributes coudn't be retrieved in the log file !");
                      }

                   int level=0;
                   if(levelName.equalsIgnoreCase("Error") || levelName.equalsIgnoreCase("Failure"))
                	  {
               		   level=2;
                       failed=true;
                	  }
                   else
                   if(levelName.equalsIgnoreCase("Success") || levelName.equalsIgnoreCase("Info"))
               		   level=1;

                   NodeList childNodes=message.getChildNodes();
                   for(int traceIndex=0; traceIndex<childNodes.getLength(); traceIndex++)
                      {
                       traceln((short) 3, "parsing trace "+traceIndex+"/"+childNodes.getLength());
                       Node child=childNodes.item(traceIndex);
                       String nodeValue=child.getNodeValue();
                       // Only non-blank CDATA children produce steps; plain text and whitespace
                       // between elements are skipped.
                       if(child.getNodeName().equals("#cdata-section") && nodeValue.trim().length()>0)
                          executionSteps.add(new CExecutionStep(time, (short) level, '['+category+"] "+nodeValue));
                      }
                  }
         	  }
           else
        	  traceln((short) 3, "no message nodes found");
    	  }

        // Status 2 if any failed activity or error-level entry was seen, otherwise 1, even when
        // the log produced no steps.
        return new CReturnStatus(failed?(short) 2:(short) 1, executionSteps);
 }

    /**
     * for dev purpose only
     * @param args
     */
    public static void main(String[] args)
    {
    	// Exercises lookup and parsing on a fixed folder without launching anything; initialize is
    	// not called.
    	CLauncherImpl impl=new CLauncherImpl();
    	impl.testParentFolderPath="Y:/XStudio/src/com/zenrano/xlauncher/ranorex/example3 (problem with data)xxx";
        // ignoreAge is true so that an old data file can still be picked up by the newest-file
        // fallback.
        File rxlogFile=impl.retrieveRxlogFile("AT_CreateSharedFolder", true);
    	Vector steps=new Vector();
    	CReturnStatus status=impl.parseResultFile(rxlogFile, steps);
    	System.out.println(steps);
    	System.out.println(status);
    	System.out.println(" ===> "+CUtils.resultToString(status.getResult()));
    }
}
