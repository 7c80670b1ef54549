/*
 * Loads a packed resource archive into memory and serves its entries by name. The constructor
 * reads a 12-byte header holding total size, index size and entry count. It hands the index to
 * parseIndex(), which builds parallel name, offset and length arrays, and then reads all entry
 * bytes into data. findIndex() maps a name to a slot, which loadImage(), getStringAt() and
 * readDecoded() use to slice data; readDecoded() and openStream() also run the LZSS decoder on
 * entries that start with the packed marker.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class ResourcePack
{
    private int totalSize;
    private int indexSize;
    private int count;
    private byte[][] names;
    /**
     * Start of each entry in data, summed from the lengths in index order; its length is also the
     * slot count that findIndex() searches.
     */
    public int[]   offsets;
    private short[]  lengths;
    public byte[]  data;
    
    /**
     * Four-byte marker in front of compressed entries; readDecoded() compares its first three
     * bytes and then the fourth.
     */
    public static final byte[] HEADER_PACKED = { 10, 11, 12, 33 };
    public static final byte[] HEADER_PACKED_ALT = { 10, 11, 12, 46 };
    
    public final InputStream openStream(String name)
    {
    	// Decode the entry and wrap it in an input stream
    	return new ByteArrayInputStream(readDecoded(name));
    }
    
	public ResourcePack() {}
    /**
     * Reads the whole archive at once; if the resource is missing, every array stays null.
     */
    public ResourcePack(String path)
    {
        InputStream input = openResource(path);
        readHeader(input);
    }
    private void readHeader(InputStream stream)
    {
        if (stream != null)
        {   
        	try
        	{
        		byte[] header = new byte[4];             
                stream.read(header);
                // Each header field is four bytes, converted by GameScreen.bytesToInt().
                totalSize = GameScreen.bytesToInt(header);
                stream.read(header);
                indexSize = GameScreen.bytesToInt(header);
                stream.read(header);
                count = GameScreen.bytesToInt(header);
                
                byte[] indexData = new byte[indexSize];
                for (int i = 0; i < indexData.length; i++)
                {
                    indexData[i] = (byte)stream.read();
                }
                parseIndex(indexData);
                
                // totalSize also counts the 12 header bytes and the index, so with totalSize 1000
                // and indexSize 88 the data block is 900 bytes.
                data = new byte[(totalSize - indexSize) - 12];
                for (int i = 0; i < data.length; i++)
                {
                	data[i] = (byte)stream.read();
                }                
                stream.close();                
                System.gc();
        	}
        	catch(IOException e) {}
        }        
        // Force garbage collection to reclaim stream objects
		System.gc ();
    }
    /**
     * Looks the path up through the String class's resource lookup; an exception yields null, the
     * same as a missing resource.
     */
    private static InputStream openResource(String path)
    {
        InputStream stream = null;
        try
        {
            stream = "o".getClass().getResourceAsStream(path);
        }
        catch(Exception e) { return null; }
        return stream;
    }
    public final Image loadImage(String name)
    {
        int index = findIndex(name);
        if (index == -1) return null;
        Image img = null;
        try
        {
            // Decodes the entry's byte range directly from data; a missing name or a decode error
            // gives null.
            img = Image.createImage(data, offsets[index], lengths[index]);
        }
        catch (Exception e) { return null; }
        return img;
    }
    public final String getString(String name){return getStringAt(findIndex(name));}
    public final String getStringAt(int index)
    {
        // The entry's slice of data is passed to GameScreen.decodeBytes() for conversion to text.
        return GameScreen.decodeBytes(data, offsets[index], lengths[index]);
    }
    
    public final byte[] readDecoded(String name)
    {    	
    	int idx = findIndex(name);   	       
    	// The entry is copied first, so a skipped or failed decode returns this raw copy.
    	byte[] out = new byte[lengths[idx]];
    	System.arraycopy(data, offsets[idx], out, 0, out.length);
    	byte[] res = out;
    	
    	boolean isRaw = false;    	
    	try
    	{
    		ByteArrayInputStream in = new ByteArrayInputStream(out);
    		ByteArrayOutputStream baos = new ByteArrayOutputStream();       		
    		byte[] header = new byte[4];                         
    			in.read(header);
    			
                // Any mismatch in the first three bytes marks the entry as raw; only a full
                // four-byte match reaches decompress().
                for (int i = 2; i >= 0; i--)
                {
                	if (header[i] != ResourcePack.HEADER_PACKED[i])
                    {
                        isRaw = true;
                    }
                }
                
                if (!isRaw)
                {
                	if (header[3] != ResourcePack.HEADER_PACKED[3])
                    {
                        if (header[3] == ResourcePack.HEADER_PACKED_ALT[3])
                            isRaw = true;
                        else
                            isRaw = true;
                    }
                }

                if (!isRaw) 
                {
            		// in has already consumed the four marker bytes, so decoding starts at the
            		// payload.
            		decompress(in, baos, 0);
            		res = baos.toByteArray();
                }
    		}
    		catch (Exception ex) { ex.printStackTrace(); }
    		return res;      
    }
    /**
     * Linear search over every slot; it returns -1 when nothing matches, logging the name first,
     * and returns -1 without logging for a null name.
     */
    public final int findIndex(String name)
    {
        if (name == null)
            return -1;
        byte[] key = name.getBytes();
        for (int i = 0; i < offsets.length; i++)
        {
            if (matches(i, key)) return i;
        }
        System.out.println(name + " not found");
        return -1;
    }
    private boolean matches(int index, byte[] key)
    {
    	// The first byte of key is never compared, so a request for "/a.png" matches the stored
    	// name "a.png", and the two lengths differ by one.
    	if (names[index].length != key.length - 1)
    		return false;

        boolean match = true;
        for (int j = 1; j < key.length; j++)
        {
            if (names[index][j - 1] != key[j])
            {
                match = false;
                break;
            }
        }

        return match;
    }
    /**
     * Each index record is a 4-byte length followed by the name, and records are split by byte 13.
     * Example: bytes 0,0,1,0,'a','b' followed by 13 give the name "ab" with length 256, and the
     * next entry starts 256 bytes later in data.
     */
    private void parseIndex(byte[] raw)
    {
        names = new byte[count][];
        offsets = new int[count];
        lengths = new short[count];

        int cursor = 0;
        int len = 0;
        int idx = 0;
        int offset = 0;        
        
        for (int i = 0; i < raw.length; i++)
        {
            if (raw[i] == 13 || i == raw.length - 1)
            {
                // A final record without a separator ends on its last name byte.
                len = (raw[i] == 13 ? i : i + 1) - cursor;
                len -= 4;
                if (len > 0)
                {
                    lengths[idx]  = (short)((raw[cursor]<<24) | (raw[(cursor + 1)]<<16) | (raw[(cursor + 2)]<<8)| (raw[(cursor + 3)]&0xFF));
                    offsets[idx] = offset;
                    offset += lengths[idx];
                    names[idx] = new byte[len];
                    for (int j = 0; j < len; j++)
                    {
                        names[idx][j] = raw[cursor + 4 + j];
                    }
                    cursor = i + 1;
                    idx++;
                }
            }
        }        
		System.gc();
    }
    
    // LZSS decoder with a 4 KB ring buffer
    public static final int decompress(ByteArrayInputStream in, ByteArrayOutputStream out, int offset)
    {
        // Each flag byte governs the next eight items, lowest bit first: a 1 bit copies one
        // literal byte, and a 0 bit reads a two-byte reference into the 4096-byte window. Every
        // output byte is also stored in the window at ringWrite, which wraps through & 0xFFF.
        int ringWrite = 4078;
        int bitBuffer = 0;
        int byteIn = 0; 
        int state = 0;
        int rep = 0;
        int val = 0;
        int matchLen = 0;
        int result = 0;                 
        byte[] ringBuffer = new byte[4113];

        do
        {
            // Copies rep from 0 through matchLen inclusive, so a reference yields matchLen + 1
            // bytes, 3 to 18.
            if (state == 2 && rep <= matchLen)
            {
                byte b = ringBuffer[(offset + rep) & 0xFFF];
                ringBuffer[ringWrite++] = b;
                out.write(b);
                ringWrite &= 0xFFF;
                rep++;
                result++;
                continue;
            }

            bitBuffer >>>= 1;
            // OR-ing with 0xFF00 puts eight 1 bits above the flag byte; after eight shifts, bit 8
            // is 0 and a new flag byte is read.
            if ((bitBuffer & 0x100) == 0)
            {
                if ((byteIn = in.read()) != -1)
                {
                    bitBuffer = 0xFF00 | byteIn;
                }
                else break;
            }
            if ((bitBuffer & 1) == 1)
            {
                if ((byteIn = in.read()) != -1)
                {
                    ringBuffer[ringWrite++] = (byte)byteIn;
                    ringWrite &= 0xFFF;
                    out.write(byteIn);
                    result++;
                    state = 1;
                    continue;
                }
                break;
            }
            else if ((val = in.read()) != -1 && (rep = in.read()) != -1)
            {
                // A 12-bit window position and a 4-bit length: val 0x34 and rep 0x52 give offset
                // 0x534 and matchLen 4, which means five copied bytes.
                offset = val | (rep & 0xF0) << 4;
                matchLen = (rep & 0xF) + 2;
                rep = 0;
                state = 2;
                continue;
            }
            break;
        }
        while (true);
        // Returns the number of bytes written, or -1 when the input produced none.
        if (result == 0) return -1;
        return result;
    }
}
