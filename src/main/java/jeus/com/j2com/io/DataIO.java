/*
 * Reads and writes big-endian values over wrapped Data streams and adds framed forms for byte
 * arrays, Strings and serialized objects. Each framed value starts with a presence byte, 0 for
 * null and 1 otherwise. Byte arrays then carry an int length and the bytes. Objects are serialized
 * into a byte array and written as a framed byte array after their own presence byte. Values must
 * be read in the order they were written. Reads need a DataIO built with an input stream, and
 * writes need one built with an output stream.
 */
package jeus.com.j2com.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**********************************************************************
Class DataIO

Desc   : DataIO class consists of utility methods for reading/writing
         data on a DataInputStream/DataOutputStream.

**********************************************************************/
public class DataIO
{
   /**
    * A stream stays null if no constructor supplied it, and the get or write methods for that
    * direction then throw NullPointerException.
    */
   private DataInputStream dis = null;
   private DataOutputStream dos = null;

   /**
    *  Constructor for all input operations
    */
   public DataIO(InputStream in)
   {
      dis = new DataInputStream(in);
   }

   /**
    *  Constructor for all output operations
    */
   public DataIO(OutputStream out)
   {
      dos = new DataOutputStream(out);
   }

   /**
    *  Constructor for operations in both directions
    */
   public DataIO(InputStream in, OutputStream out)
   {
      dis = new DataInputStream(in);
      dos = new DataOutputStream(out);
   }

   /**
    *  closes the I/O stream
    */
   public void close() throws IOException
   {
      // Closes only the streams that exist; closing a Data stream also closes the stream it wraps.
      if (dis != null) dis.close();
      if (dos != null) dos.close();
   }

   /**
    *  flushes the output stream
    */
    public void flush() throws IOException
    {
      dos.flush();
    }

    // READs
    public int getInt() throws IOException
    {
      return dis.readInt();
    }

    public long getLong() throws IOException
    {
      return dis.readLong();
    }

    public byte getByte() throws IOException
    {
      return dis.readByte();
    }

	public boolean getBoolean() throws IOException
	{
		return dis.readBoolean();
	}

	public char getChar() throws IOException
	{
		return dis.readChar();
	}

   public double getDouble() throws IOException
   {
     return dis.readDouble();
   }

   public float getFloat() throws IOException
   {
     return dis.readFloat();
   }

   public short getShort() throws IOException
   {
      return dis.readShort();
   }

   public byte[] getBytes() throws IOException
   {
      // A presence byte of 0 yields null. Otherwise the frame is an int length followed by that
      // many bytes, e.g. 1, 00000003, then three bytes.
      if (dis.readByte() == 0) return null;

      int len = dis.readInt();
      byte[] buf = null;
      if (len > 0) {
         buf = new byte[len];
         int n=0;
         // read may return fewer bytes than asked, so the loop continues until len bytes are in; a
         // -1 means the stream ended early and raises EOFException.
         while (n<len) {
            int count = dis.read(buf, n, len-n);
            if (count<0) {
               throw new EOFException();
            }
            n+=count;
         }
      } else if (len == 0){
         // A zero length yields an empty array, which is distinct from the null returned for a 0
         // presence byte.
         buf = new byte[0];
      } else {
         // A negative length cannot come from writeBytes and is rejected.
         throw new IndexOutOfBoundsException();
      }
      return buf;
   }

   public String getString() throws IOException
   {
      if (dis.readByte() == 0) return null;

      // This is the char count written by writeString, and only whether it is zero matters,
      // because readUTF reads its own 2-byte length.
      int len = dis.readInt();

      if (len != 0)
      {
         return dis.readUTF();
      }
      else
      {
         return "";
      }
   }

   public synchronized Object getObject() throws IOException
   {
      Object obj    = null;

      if (dis.readByte() == 0) return null;

      // getBytes consumes a second presence byte, matching writeObject, which writes one byte
      // itself and then calls writeBytes.
      byte[] buf = getBytes();

      ByteArrayInputStream bais = new ByteArrayInputStream(buf);
      ObjectInputStream ois = new ObjectInputStream(bais);
      // only what the protocol carries: arguments, results and GUIDs
      ois.setObjectInputFilter(ObjectInputFilter.Config.createFilter("java.lang.*;java.util.Date;jeus.com.j2com.GUID;!*"));
      try
      {
         obj = ois.readObject();
      }
      catch (ClassNotFoundException e)
      {
         // A class missing at deserialization is reported as an IOException, so callers handle a
         // single exception type.
         throw new IOException("[DataIO] Class not found. Check classpath");
      }
      return obj;
   }

   // WRITEs
   public void writeByte(byte data) throws IOException
   {
     dos.writeByte(data);
   }

   public void writeInt(int data) throws IOException
   {
     dos.writeInt(data);
   }

   public void writeLong(long data) throws IOException
   {
     dos.writeLong(data);
   }

   public void writeBoolean(boolean data) throws IOException
   {
     dos.writeBoolean(data);
   }

   public void writeDouble(double data) throws IOException
   {
     dos.writeDouble(data);
   }

   public void writeFloat(float data) throws IOException
   {
     dos.writeFloat(data);
   }

   public void writeChar(char data) throws IOException
   {
     dos.writeChar(data);
   }

   public void writeShort(short data) throws IOException
   {
      dos.writeShort(data);
   }

   /**
    * Synchronized on this instance; writeObject re-enters it under the same lock, so its two
    * presence bytes and payload are written together.
    */
   public synchronized void writeBytes(byte[] buf) throws IOException
   {
      if (buf == null) {
         // write 0 - indicating no object
         dos.writeByte(0);
         // Every framed write flushes, including the null case, while the primitive writes do not.
         dos.flush();
         return;
      }
      else
      {
         // write 1 - indicating there exist an object
         dos.writeByte(1);
      }

      int len = buf.length;
      dos.writeInt(len);
      // An empty array writes only its zero count, which getBytes turns back into an empty array.
      if (len!=0) dos.write(buf,0,len);
      dos.flush();
   }

   public void writeString(String str) throws IOException
   {
      if (str == null)
      {
         // write 0 - indicating no object
         dos.writeByte(0);
         dos.flush();

         return;
      }
      else
      {
         // write 1 - indicating there exist an object
         dos.writeByte(1);
      }

      // str.length() counts chars, not UTF bytes. "héllo" gives 5 here, while writeUTF writes its
      // own length of 6 followed by 6 bytes.
      int len = str.length();

      dos.writeInt(len);
      // writeUTF throws UTFDataFormatException if the encoded form exceeds 65535 bytes.
      if (len!=0) dos.writeUTF(str);
      dos.flush();
   }

   /**
    * A non-null object produces 1, then writeBytes' own 1, the int length and the serialized
    * bytes; a null writes a single 0.
    */
   public synchronized void writeObject(Object obj) throws IOException
   {
      if (obj == null)
      {
         // write 0 - indicating no object
         dos.writeByte(0);

         dos.flush();

         return;
      }
      else
      {
         // write 1 - indicating there exist an object
         dos.writeByte(1);
      }

      ByteArrayOutputStream baos= new ByteArrayOutputStream();
      ObjectOutputStream oos = new ObjectOutputStream(baos);
      // obj and everything it references must be Serializable, or writeObject throws
      // NotSerializableException before anything beyond the presence byte reaches dos.
      oos.writeObject(obj);
      oos.flush();
      byte[] buf = baos.toByteArray();

      writeBytes(buf);
   }
}
