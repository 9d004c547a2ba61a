/*
 * Converts Java values to and from a tagged little-endian variant encoding, in which every value
 * starts with a 16-bit vartype tag followed by its payload. marshalIn chooses the tag from the
 * runtime class and writes the payload. Arrays go to marshalInArray, which writes an array-flagged
 * tag, an int count and the elements; Object[] elements recurse into marshalIn, so each carries
 * its own tag. marshalOut reads the tag, hands array-flagged tags to marshalOutArray, and rebuilds
 * boxed numbers, Strings, Dates or COM pointers. IOExceptions come out as COMException.
 */
package jeus.com.j2com;

import java.io.IOException;
import java.util.Date;

import jeus.com.j2com.constant.VarTypes;
import jeus.com.j2com.constant.WellKnownGUIDs;
import jeus.com.j2com.io.DateUtil;
import jeus.com.j2com.io.LittleEndianInputStream;
import jeus.com.j2com.io.LittleEndianOutputStream;

/**
 * Implements the constant interfaces so their VT_ and IID_ values can be used unqualified.
 */
public class Variant implements VarTypes, WellKnownGUIDs
{	
    public static final int SIZEOF = 16;

    /**
     * param must be non-null, because its class is read first. Boxed types match by exact class,
     * while DispatchPtr and Date match by instanceof. A Long, Byte or Character therefore reaches
     * the Error branch.
     */
    public static void marshalIn(Object param, LittleEndianOutputStream out) throws COMException {
        try {
            
            // array
            Class clz = param.getClass();
            // Arrays are checked before scalars because marshalInArray writes its own
            // array-flagged tag.
            if (clz.isArray()) {
                marshalInArray(param, out);
                return;
            }

            // scalar
            if (clz == Integer.class) {
                out.writeShort(VT_I4);
                out.writeInt(((Integer)param).intValue());
            } else 
            if (clz == Short.class) {
                out.writeShort(VT_I2);
                out.writeShort(((Short)param).shortValue());
            } else
            if (clz == String.class) {
                out.writeShort(VT_BSTR);
                out.writeStringUnicode((String)param);
            } else
            if (clz == Boolean.class) {
                out.writeShort(VT_BOOL);
                // A boolean takes a single byte, 1 or 0; marshalOut reads any nonzero byte back as
                // true.
                out.writeByte(((Boolean)param).booleanValue() ? 1 : 0);
            } else
            if (clz == Float.class) {
                out.writeShort(VT_R4);
                out.writeFloat(((Float)param).floatValue());
            } else
            if (clz == Double.class) {
                out.writeShort(VT_R8);
                out.writeDouble(((Double)param).doubleValue());
            } else
            if (param instanceof DispatchPtr) {
                out.writeShort(VT_DISPATCH);
                DispatchPtr ip = (DispatchPtr)param;
                // The dispatch payload is three ints in this order: the class-wide iidToken, the
                // peer, then the unknown handle.
                out.writeInt(DispatchPtr.iidToken);
                out.writeInt(ip.getPeer());
                out.writeInt(ip.getUnknown());
            } else
            if (param instanceof Date) {
                out.writeShort(VT_DATE);
                // DateUtil turns epoch milliseconds into days, adding the local zone and DST
                // offsets first. For example, time 0 in a zone with zero offset gives 25569.0.
                out.writeDouble(DateUtil.getWin32Date((Date)param));
            } else
                throw new Error("Type cannot be marshalled to variant: " + clz);

        } catch (IOException e) {
            throw new COMException(e);
        }
    }
    
    // handles array cases
    private static void marshalInArray(Object param, LittleEndianOutputStream out) throws COMException, IOException {

        Class clz = param.getClass();
        // Primitive component types are matched through their TYPE constants. So int[] is handled,
        // but Integer[] is not, because its component is Integer.class rather than Object.class,
        // and it ends in the Error branch.
        Class type = clz.getComponentType();
        
        // scalar arrays
        if (type == Integer.TYPE) {
            out.writeShort(VT_ARRAY | VT_I4);
            int[] a = (int[])param;
            out.writeInt(a.length);
            for (int i = 0; i < a.length; i++) 
                out.writeInt(a[i]);
        } else
        if (type == Object.class) {
            // Only an exact Object[] takes this path. Each element is written as a complete tagged
            // variant, so mixed element types are allowed.
            out.writeShort(VT_ARRAY | VT_VARIANT);
            Object[] a = (Object[])param;
            out.writeInt(a.length);
            for (int i = 0; i < a.length; i++) 
                marshalIn(a[i], out);
        } else
        if (type == Short.TYPE) {
            out.writeShort(VT_ARRAY | VT_I2);
            short[] a = (short[])param;
            out.writeInt(a.length);
            for (int i = 0; i < a.length; i++) 
                out.writeShort(a[i]);
        } else 
        if (type == String.class) {
            out.writeShort(VT_ARRAY | VT_BSTR);
            String[] a = (String[])param;
            out.writeInt(a.length);
            for (int i = 0; i < a.length; i++) 
                out.writeStringUnicode(a[i]);
        } else
        if (type == Boolean.TYPE) {
            out.writeShort(VT_ARRAY | VT_BOOL);
            boolean[] a = (boolean[])param;
            out.writeInt(a.length);
            for (int i = 0; i < a.length; i++) 
                out.writeByte(a[i] ? 1 : 0);
        } else
        if (type == Float.TYPE) {
            out.writeShort(VT_ARRAY | VT_R4);
            float[] a = (float[])param;
            out.writeInt(a.length);
            for (int i = 0; i < a.length; i++) 
                out.writeFloat(a[i]);
        } else
        if (type == Double.TYPE) {
            out.writeShort(VT_ARRAY | VT_R8);
            double[] a = (double[])param;
            out.writeInt(a.length);
            for (int i = 0; i < a.length; i++) 
                out.writeDouble(a[i]);
        } else
        if (DispatchPtr.class.isAssignableFrom(type)) {
            // The token is written once, before the count, and is followed by a peer/unknown pair
            // per element. Every element must be non-null. Two pointers take 2+4+4+16 = 26 bytes.
            out.writeShort(VT_ARRAY | VT_DISPATCH);
            out.writeInt(DispatchPtr.iidToken);
            DispatchPtr[] ips = (DispatchPtr[])param;
            out.writeInt(ips.length);
            for (int i = 0; i < ips.length; i++) {
                out.writeInt(ips[i].getPeer());
                out.writeInt(ips[i].getUnknown());
            }
        } else 
                throw new Error("Type cannot be marshalled to variant: " + type);
        
     }

    // reads an array whose element vartype (without the VT_ARRAY bit) is given
    public static Object marshalOutArray(short vartype, LittleEndianInputStream in) throws COMException, IOException {
        int len = in.readInt();
        
        switch (vartype) {
            
            // scalars
            case VT_I4 : 
            case VT_INT : 
            case VT_UINT :
                {
                    int[] elems = new int[len];
                    for (int i = 0; i < len; i++) 
                        elems[i] = in.readInt();
                    return elems;
                }
            case VT_I8 : 
                {
                    long[] elems = new long[len];
                    for (int i = 0; i < len; i++) 
                        elems[i] = in.readLong();
                    return elems;
                }
            case VT_I2 : 
                {
                    short[] elems = new short[len];
                    for (int i = 0; i < len; i++)
                        elems[i] = in.readShort();
                    return elems;
                }
            case VT_R4 : {
                float[] elems = new float[len];
                for (int i = 0; i < len; i++)
                    elems[i] = in.readFloat();
                return elems;
            }
            case VT_R8 : 
                {
                    double[] elems = new double[len];
                    for (int i = 0; i < len; i++)
                        elems[i] = in.readDouble();
                    return elems;
                }
            case VT_BOOL : 
                {
                    boolean[] elems = new boolean[len];
                    for (int i = 0; i < len; i++)
                        elems[i] = (in.readByte() != 0);
                    return elems;
                }
            case VT_BSTR : 
                {
                    String[] elems = new String[len];
                    for (int i = 0; i < len; i++)
                        elems[i] = in.readStringUnicode();
                    return elems;
                }
            case VT_DATE :
                {
                    Date[] dates = new Date[len];
                    for (int i = 0; i < len; i++)
                        dates[i] = new Date(DateUtil.getJavaDate(in.readDouble()));
                    return dates;
                }
            // Signed and unsigned bytes share byte[], so an unsigned 255 reads as -1.
            case VT_I1 : 
            case VT_UI1 : 
                {
                    byte[] elems = new byte[len];
                    for (int i = 0; i < len; i++)
                        elems[i] = in.readByte();
                    return elems;
                }
            case VT_UI2 : 
                {
                    short[] elems = new short[len];
                    for (int i = 0; i < len; i++)
                        elems[i] = in.readShort();
                    return elems;
                }
            case VT_UI4 : 
                {
                    int[] elems = new int[len];
                    for (int i = 0; i < len; i++) 
                        elems[i] = in.readInt();
                    return elems;
                }
            case VT_UI8 : 
                {
                    long[] elems = new long[len];
                    for (int i = 0; i < len; i++) 
                        elems[i] = in.readLong();
                    return elems;
                }
                
            // objects
            
            case VT_DISPATCH : 
                {
                    DispatchPtr[] values = new DispatchPtr[len];
                    for (int i = 0; i < len; i++)
                        values[i] = (DispatchPtr)IdentityManager.getCOMPtr(in, IID_IDispatch);
                    return values;
                }
            case VT_UNKNOWN : 
                {
                    COMPtr[] values = new COMPtr[len];
                    for (int i = 0; i < len; i++)
                        values[i] = IdentityManager.getCOMPtr(in, IID_IUnknown);
                    return values;
                }
            case VT_VARIANT :
                {
                    Object[] values = new Object[len];
                    for (int i = 0; i < len; i++)
                        values[i] = marshalOut(in);
                    return values;
                }
            default:
                // Any other element type aborts with a COMException that names the tag.
                throw new COMException("Bad vartype in array: " + vartype);
        }
    }


    /**
     * Returns null for VT_EMPTY, VT_NULL, VT_VOID, a non-negative HRESULT or any unrecognised tag.
     * None of these cases reads a payload, except the HRESULT's int.
     */
    public static Object marshalOut(LittleEndianInputStream in) throws COMException {

        try {
            
            short vartype = in.readShort();
    
            if (0 != (vartype & VT_ARRAY)) {
                // Clears the array flag and keeps only the low 12 bits, leaving the element type
                // that marshalOutArray switches on.
                vartype &= (~VT_ARRAY) & 0xfff;
                return marshalOutArray(vartype, in);
            }
            
            switch (vartype) {

                case VT_EMPTY :
                case VT_NULL :
                    break;

                case VT_I2 : 
                    return new Short(in.readShort());
                case VT_I4 : 
                case VT_INT : 
                case VT_UINT : 
                    return new Integer(in.readInt());
                case VT_R4 : 
                    return new Float(in.readFloat());
                case VT_R8 : 
                    return new Double(in.readDouble());

                case VT_DATE : 
                    return new Date(DateUtil.getJavaDate(in.readDouble()));

                case VT_BSTR : 
                    return in.readStringUnicode();
                case VT_DISPATCH : 
                    return IdentityManager.getCOMPtr(in, IID_IDispatch);
                case VT_UNKNOWN : 
                    return IdentityManager.getCOMPtr(in, IID_IUnknown);
                case VT_BOOL : 
                    return new Boolean(in.readByte() != 0);

                case VT_I1 : 
                case VT_UI1 : 
                    return new Byte(in.readByte());
                // Unsigned values keep their bits in the same-width signed box, so VT_UI2 65535
                // becomes Short -1 and VT_UI8 gives a Long.
                case VT_UI2 : 
                    return new Short(in.readShort());
                case VT_UI4 : 
                    return new Integer(in.readInt());
                case VT_I8 : 
                    return new Long(in.readLong());
                case VT_UI8 : 
                    return new Long(in.readLong());

                case VT_VOID : 
                    break;

                case VT_HRESULT :
                    {
                        // A set high bit marks failure. For example, 0x80004005 throws a
                        // COMException carrying that code, while 0 falls through to return null.
                        int hr = in.readInt();
                        if (0 != (hr & 0x80000000)) 
                            throw new COMException(hr, "Bad HR in Variant");
                    }
                    break;

                default : 
                    break;
            }
            return null;
            
        } catch (IOException e) {
            throw new COMException(e);
        }

    }
}
