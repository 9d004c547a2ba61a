package jeus.com.j2com.io;

import jeus.com.j2com.Bootstrap;

public class COMMarshal
{
    static
    {
       Bootstrap.init();
    }

    /**
     * Family whose fifth argument is an int; the second letter picks the type of p6.
     */
    public static native void invokeII(int p1, int p2, int p3, int p4, int p5, int p6);
    public static native void invokeIF(int p1, int p2, int p3, int p4, int p5, float p6);
    public static native void invokeIG(int p1, int p2, int p3, int p4, int p5, String p6);
    
    	/* support for output results */
    public static native String invokeIoG(int p1, int p2, int p3, int p4, int p5);
    /**
     * These take one int value and return the result typed by the letter after o.
     */
    public static native int    invokeIoI(int p1, int p2, int p3, int p4, int p5);
    public static native float  invokeIoF(int p1, int p2, int p3, int p4, int p5);
    
    /**
     * Family whose fifth argument is a float, again with p6 typed by the second letter.
     */
    public static native void invokeFI(int p1, int p2, int p3, int p4, float p5, int p6);
    public static native void invokeFF(int p1, int p2, int p3, int p4, float p5, float p6);
    public static native void invokeFG(int p1, int p2, int p3, int p4, float p5, String p6);
    
    	/* support for output results */
    public static native String invokeFoG(int p1, int p2, int p3, int p4, float p5);
    public static native int    invokeFoI(int p1, int p2, int p3, int p4, float p5);
    public static native float  invokeFoF(int p1, int p2, int p3, int p4, float p5);
    
    /**
     * Family whose fifth argument is a String, with p6 typed by the second letter.
     */
    public static native void invokeGI(int p1, int p2, int p3, int p4, String p5, int p6);
    public static native void invokeGF(int p1, int p2, int p3, int p4, String p5, float p6);
    public static native void invokeGG(int p1, int p2, int p3, int p4, String p5, String p6);
    
    	/* support for output results */
    public static native String invokeGoG(int p1, int p2, int p3, int p4, String p5);
    public static native int    invokeGoI(int p1, int p2, int p3, int p4, String p5);
    public static native float  invokeGoF(int p1, int p2, int p3, int p4, String p5);
    
    	/* invoke with a single value argument, used for property sets */
    public static native void invokeI(int ptrPeer,int ptrUnknown, int methodID, int flags, int val);
    /**
     * COMCustom.setFloatProp lands here; booleans use invokeI with -1 or 0.
     */
    public static native void invokeF(int ptrPeer,int ptrUnknown, int methodID, int flags, float val);
    public static native void invokeG(int ptrPeer,int ptrUnknown, int methodID, int flags, String val);
    
    	/* support for output results */
    public static native String invokeoG(int ptrPeer,int ptrUnknown, int methodID, int flags);
    /**
     * COMCustom's getIntProp and getBooleanProp both read through this; the latter compares the
     * result to -1.
     */
    public static native int    invokeoI(int ptrPeer,int ptrUnknown, int methodID, int flags);
    public static native float  invokeoF(int ptrPeer,int ptrUnknown, int methodID, int flags);
}
