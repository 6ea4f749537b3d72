// Stand-in for the agent's own class: a launcher parameter is missing or cannot be parsed.
package com.zenrano.xcommon.type;

public class CParamParsingException extends Exception {
    public CParamParsingException(String message) {
        super(message);
    }
}
