package jeus.com.j2com.io;

import java.util.Calendar;
import java.util.Date;

public class DateUtil {


    
    final static int MILLISECONDS_IN_DAY = 86400000;

    final static int SUN_MINUS_MICROSOFT = 25569; // days between the Win32 and Java date epochs
    

    // converts a Win32 date (days) to Java milliseconds
    public static long getJavaDate(double win32Date) {
        long javaTime = Math.round((win32Date - SUN_MINUS_MICROSOFT) * MILLISECONDS_IN_DAY);
        // compensate for timezone offset
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(javaTime));
        javaTime -= calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET);
        return javaTime;
    }

    public static double getWin32Date(Date date) {
        return getWin32Date(date.getTime());
    }

    public static double getWin32Date(long javaTime) {
        // create a Date object only to avail of the DST/zone info
        Date date = new Date(javaTime);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // compensate for timezone offset
        double w32Time = ((double)(javaTime + calendar.get(Calendar.ZONE_OFFSET)
                                   + calendar.get(Calendar.DST_OFFSET))) / MILLISECONDS_IN_DAY
                                   + SUN_MINUS_MICROSOFT;
        return w32Time;
    }

}
