// Stand-in for the agent's own class: an attribute of a test (only its type is used here).
package com.zenrano.xcommon.type;

public class CTestAttribute {
}
