// Stand-in for the agent's own class: date helpers.
package com.zenrano.xcommon.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class CCalendarUtils {
    public static String getCurrentTime() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }
}
