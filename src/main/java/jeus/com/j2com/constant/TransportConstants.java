/*
 * Holds a magic int plus one-byte codes for transport messages: invoke by GUID or PROGID, success
 * or failure return, an error code, and ping with its acknowledgement.
 */
package jeus.com.j2com.constant;

public class TransportConstants
{
   public static final int Magic = 0x5a63ad47;
   public static final byte Invoke_NType_GUID = 1;
   public static final byte Invoke_NType_PROGID = 2;
   public static final byte SUCCESS_FUNCTION_RETURN = 3;
   public static final byte FAIL_FUNCTION_RETURN = 4;
   public static final byte ERROR_CODE_1 = 5;
   public static final byte PING  = 6;
   public static final byte PING_ACK  = 7;
}
