// Stand-in for the agent's own class: a parameter of a testcase (only its type is used here).
package com.zenrano.xcommon.type;

public class CTestcaseParam {
}
