// Stand-in for the agent's own class: runs a command line through the system shell.
package com.zenrano.xagent.launcher.runner;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

public class CRunner {
    private String name;
    private String commandLine;
    private File folder;

    public CRunner(String name, String commandLine, File folder) {
        this.name=name;
        this.commandLine=commandLine;
        this.folder=folder;
    }

    /**
     * The stand-in knows a single action: run the command line in the folder until it ends.
     * @return 2 when it cannot be started or exits non-zero, else 1
     */
    public short requestAction(short action, short timeout) {
        System.out.println("{runner        }  "+name+": "+commandLine);
        try {
            Process process=new ProcessBuilder("sh", "-c", commandLine).directory(folder).redirectErrorStream(true).start();
            BufferedReader output=new BufferedReader(new InputStreamReader(process.getInputStream()));
            for(String line=output.readLine(); line!=null; line=output.readLine())
                System.out.println("{runner        }  "+name+"> "+line);
            return process.waitFor()==0?(short) 1:(short) 2;
        }
        catch(Exception e) {
            System.out.println("{runner        }  "+name+" could not run: "+e);
            return 2;
        }
    }
}
