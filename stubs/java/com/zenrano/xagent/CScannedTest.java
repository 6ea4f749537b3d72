// Stand-in for the agent's own class: a test found by a launcher's scan of the test root.
package com.zenrano.xagent;

public class CScannedTest {
    private String path;
    private String name;

    public CScannedTest(String path, String name) {
        this.path=path;
        this.name=name;
    }

    public String getPath() {
        return path;
    }

    public String getName() {
        return name;
    }

    public String toString() {
        return (path.length()>0?path+"/":"")+name;
    }
}
