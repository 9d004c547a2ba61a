/*
 * Typed property getters and setters for a COM object, identified by a peer pointer, an unknown
 * pointer, a method ID and flags. Ints, floats, Strings and booleans are forwarded directly to
 * native COMMarshal calls. Interface-valued properties go through GenericStub.comInvokeString, and
 * the result is then wrapped by IdentityManager.getCOMPtr as an IUnknown or DispatchPtr. Booleans
 * travel as ints, with -1 for true and 0 for false.
 */
package jeus.com.j2com.io;

import java.io.IOException;

import jeus.com.j2com.Bootstrap;
import jeus.com.j2com.COMException;
import jeus.com.j2com.DispatchPtr;
import jeus.com.j2com.GUID;
import jeus.com.j2com.IUnknown;
import jeus.com.j2com.IdentityManager;
import jeus.com.j2com.constant.VarTypes;
import jeus.com.j2com.constant.WellKnownGUIDs;

public class COMCustom implements VarTypes, WellKnownGUIDs
{
    static
    {
       // Runs Bootstrap.init when the class is first initialized, before any getter or setter here
       // can execute.
       Bootstrap.init();
    }


   public static IUnknown getIunknownProp(int ptrPeer, int ptrUnknown, int methodID, int flags, GUID guid) throws COMException, IOException {
      // Invokes with a fresh 4-byte buffer and sizes 4 and 4, then passes the returned value,
      // offset 0 and the requested IID to getCOMPtr.
      return IdentityManager.getCOMPtr(GenericStub.comInvokeString(":H:N|4U|", 4, 4, new byte[4], null, ptrPeer, ptrUnknown, methodID, flags), 0, guid);
   }

   public static DispatchPtr getIdispatchProp(int ptrPeer, int ptrUnknown, int methodID, int flags) throws COMException, IOException {
      // Same call as getIunknownProp with the IDispatch IID fixed; the cast relies on getCOMPtr
      // returning a DispatchPtr for that IID.
      return (DispatchPtr)IdentityManager.getCOMPtr(GenericStub.comInvokeString(":H:N|4U|", 4, 4, new byte[4], null, ptrPeer, ptrUnknown, methodID, flags), 0, WellKnownGUIDs.IID_IDispatch);
   }

   public static int getIntProp(int ptrPeer,int ptrUnknown, int methodID, int flags) {
      return COMMarshal.invokeoI(ptrPeer,ptrUnknown, methodID, flags);
   }

   public static float getFloatProp(int ptrPeer,int ptrUnknown, int methodID, int flags) {
      return COMMarshal.invokeoF(ptrPeer,ptrUnknown, methodID, flags);
   }

   public static String getStringProp(int ptrPeer,int ptrUnknown, int methodID, int flags) {
      return COMMarshal.invokeoG(ptrPeer,ptrUnknown, methodID, flags);
   }

   public static boolean getBooleanProp(int ptrPeer,int ptrUnknown, int methodID, int flags) {
      // Only -1 counts as true, so a property returning 1 reads as false.
      return COMMarshal.invokeoI(ptrPeer,ptrUnknown, methodID, flags) == -1;
   }

   public static void setIntProp(int ptrPeer,int ptrUnknown, int methodID, int flags, int val) {
      COMMarshal.invokeI(ptrPeer,ptrUnknown, methodID, flags, val);
   }

   public static void setFloatProp(int ptrPeer,int ptrUnknown, int methodID, int flags, float val) {
      COMMarshal.invokeF(ptrPeer,ptrUnknown, methodID, flags, val);
   }

   public static void setBooleanProp(int ptrPeer,int ptrUnknown, int methodID, int flags, boolean val) {
      // Writes true as -1 and false as 0, matching how getBooleanProp reads the value back.
      COMMarshal.invokeI(ptrPeer,ptrUnknown, methodID, flags, val ? -1 : 0);
   }

   public static void setStringProp(int ptrPeer,int ptrUnknown, int methodID, int flags, String val) {
      COMMarshal.invokeG(ptrPeer,ptrUnknown, methodID, flags, val);
   }

}
