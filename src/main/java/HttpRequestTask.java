/*
 * Sends a key/value table as a binary HTTP POST body and reads a table of the same format back, as
 * a Runnable meant to run once per instance. Callers must set the static cookieKey first,
 * construct with an open connection, optionally call setRequestData while status is 0, then run;
 * getResponse returns the table only after status reaches 2. The numeric status field reports
 * progress: 0 before sending, 1 once the body is written, 2 on completion and 3 on failure.
 * Cookies received are kept in a static jar under the upper-cased cookieKey, so later tasks with
 * the same key send them back.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.HttpConnection;

public final class HttpRequestTask implements Runnable
{
	/**
	 * Type tags are matched by exact class equality, so a subclass of Hashtable or Vector, or a
	 * primitive array such as int[], falls through to TYPE_UNKNOWN.
	 */
	private static final Class byteClass		= new Byte((byte)0).getClass();
	private static final Class intClass			= new Integer(0).getClass();
	private static final Class longClass		= new Long(0).getClass();
	private static final Class shortClass		= new Short((short)0).getClass();
	private static final Class booleanClass		= new Boolean(false).getClass();
	private static final Class stringClass		= new String("").getClass();
	
	private static final Class byteArrayClass	= new Byte[0].getClass();
	private static final Class integerArrayClass= new Integer[0].getClass();
	private static final Class longArrayClass	= new Long[0].getClass();
	private static final Class shortArrayClass	= new Short[0].getClass();
	private static final Class booleanArrayClass= new Boolean[0].getClass();
	private static final Class stringArrayClass	= new String[0].getClass();
	private static final Class hashtableClass	= new Hashtable().getClass();
	private static final Class vectorClass		= new Vector().getClass();

	/**
	 * These codes are written as the tag byte before each value and must stay identical on the
	 * encoding and decoding sides.
	 */
	private static final byte TYPE_BYTE			= 1;
	private static final byte TYPE_INT			= 2;
	private static final byte TYPE_LONG			= 3;
	private static final byte TYPE_SHORT		= 4;
	private static final byte TYPE_BOOLEAN		= 5;
	private static final byte TYPE_STRING		= 6;
	
	private static final byte TYPE_BYTE_ARRAY	= 7;
	private static final byte TYPE_INT_ARRAY	= 8;
	private static final byte TYPE_LONG_ARRAY	= 9;
	private static final byte TYPE_SHORT_ARRAY	= 10;
	private static final byte TYPE_BOOLEAN_ARRAY= 11;
	private static final byte TYPE_STRING_ARRAY	= 12;
	
	private static final byte TYPE_HASHTABLE	= 14;
	private static final byte TYPE_VECTOR		= 15;

	private static final byte TYPE_UNKNOWN		= 16;

	/**
	 * The streams passed to the constructor are replaced by the ones run opens, and run sets all
	 * three fields to null after a successful exchange.
	 */
	public HttpConnection		connection	= null;
    public DataOutputStream		outputStream= null;
    public DataInputStream		inputStream = null;

	private Hashtable			response	= null;
	private Hashtable			request		= null;
	
	/**
	 * 0 means not yet sent, 1 means the body was written, 2 means finished and 3 means failed;
	 * setRequestData and getResponse both check this value.
	 */
	public int					status		= 0;

	public static int			majorVersion	;
	public static int			minorVersion	;
	public static int			protocolVersion	;
	public static String		language		;
	public static String		countryCode		;

	private static boolean		initialized	= false;
	private boolean			cancelled;
	/**
	 * Maps an upper-cased cookieKey to a name-to-value table shared by every task created under
	 * that key.
	 */
	private static Hashtable	cookieJar	= new Hashtable();
	private Hashtable			cookies		;
	
	public static String cookieKey;
	
	public HttpRequestTask(HttpConnection c, DataOutputStream o, DataInputStream i)		
	{
		connection = c;
		outputStream = o;
        inputStream = i;
	    if ( ! initialized) initialize();
		// cookieKey must be non-null here. The table taken from the jar is the same object
		// storeCookies later adds to, so new cookies update the jar entry directly.
		cookies = (Hashtable)cookieJar.get(cookieKey.toUpperCase());
		if (cookies != null)
		{
			String cookiestr = "";
			for (Enumeration keys = cookies.keys(); keys.hasMoreElements() ;)
			{	
				Object key = keys.nextElement();
				// For a stored table {sid=abc, lang=en} this builds a string such as
				// "sid=abc;lang=en;", in whatever order the Hashtable enumerates its keys.
				cookiestr += (String)key + "=" + (String)cookies.get(key) + ";";
			}
			if (cookiestr.length() > 0)
			{
	            try
	            {
					connection.setRequestProperty("Cookie", cookiestr);
	            }
	            catch (IOException ioe)				{ }
			}
		}
		else
		{
			cookies = new Hashtable();
		}
		response = new Hashtable();
		request = new Hashtable();
	}

	/**
	 * Runs once per process, on the first construction, and fills the static version, language and
	 * country fields.
	 */
	public static void initialize()
	{
		majorVersion = Integer.parseInt(AppInfo.getVersionPart(2));
		minorVersion = Integer.parseInt(AppInfo.getVersionPart(1));
		protocolVersion = Integer.parseInt("1050");
		// The language code "xx" is replaced by "en" both here and in the Accept-Language header
		// set by run.
		if (AppInfo.getLanguage().equals("xx")) language = "en";
		else language = AppInfo.getLanguage();
		
        String cc = GameMidlet.getInstance().getAppProperty("MIDlet-CountryCode");

        // The country code comes from the MIDlet-CountryCode application property, then from
        // microedition.locale, and defaults to "US" if both are null.
        if (cc == null)
        {
        	cc = System.getProperty("microedition.locale");
        }
			
	    if (cc == null)
	    {
	        cc = "US";
	    }

	    countryCode = cc;

		initialized = true;
	}

	/**
	 * Layout: one scheme byte, an int pair count, then for each pair a UTF key, a type byte and
	 * the payload. For {"id": Integer 5} this gives 1 + 4 + 4 (UTF length 2 plus "id") + 1 + 4 =
	 * 14 bytes. Any exception, including a ClassCastException or a NullPointerException from a
	 * null value, makes the method return null.
	 */
	private byte[] serialize(Hashtable datatable)
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
	    DataOutputStream dos = new DataOutputStream(baos);
		try
		{
			// scheme version
			dos.writeByte(1);
			
			// count of pairs
			dos.writeInt(datatable.size());

			// serialize each pair
			for (Enumeration keys = datatable.keys(); keys.hasMoreElements() ;)
			{	
				String key = (String)keys.nextElement();
				dos.writeUTF(key);
				Object o = datatable.get(key);
				byte type = typeCodeOf(o);
				dos.writeByte(type);
				switch(type)
				{
					case TYPE_BYTE:		dos.writeByte(((Byte)o).byteValue()); break;
					case TYPE_INT:		dos.writeInt(((Integer)o).intValue()); break;
					case TYPE_LONG:		dos.writeLong(((Long)o).longValue()); break;
					case TYPE_SHORT:	dos.writeShort(((Short)o).shortValue()); break;
					case TYPE_BOOLEAN:	dos.writeBoolean(((Boolean)o).booleanValue()); break;
					case TYPE_STRING:
						if (o == null)	dos.writeUTF("");
						else			dos.writeUTF((String)o);
						break;
					// Each array type writes an int element count followed by the elements in
					// index order.
					case TYPE_BYTE_ARRAY:
					{
					    Byte[] t = (Byte[])o;
						dos.writeInt(t.length);
					    for (int i = 0; i < t.length; i++) dos.writeByte(t[i].byteValue());
				    }
					break;
					case TYPE_INT_ARRAY:
					{
					    Integer[] t = (Integer[])o;
						dos.writeInt(t.length);
					    for (int i = 0; i < t.length; i++) dos.writeInt(t[i]);
				    }
					break;
					case TYPE_LONG_ARRAY:
					{
					    Long[] t = (Long[])o;
						dos.writeInt(t.length);
					    for (int i = 0; i < t.length; i++) dos.writeLong(t[i]);
				    }
					break;
					case TYPE_SHORT_ARRAY:
					{
					    Short[] t = (Short[])o;
						dos.writeInt(t.length);
					    for (int i = 0; i < t.length; i++) dos.writeShort(t[i].shortValue());
				    }
					break;
					case TYPE_BOOLEAN_ARRAY:
					{
					    Boolean[] t = (Boolean[])o;
						dos.writeInt(t.length);
					    for (int i = 0; i < t.length; i++) dos.writeBoolean(t[i]);
				    }
					break;
					case TYPE_STRING_ARRAY:
					{
					    String[] t = (String[])o;
						dos.writeInt(t.length);
					    for (int i = 0; i < t.length; i++) dos.writeUTF(t[i]);
				    }
					break;
					// A nested table is encoded on its own and written as an int byte length
					// followed by those bytes, so a reader can skip or isolate it.
					case TYPE_HASHTABLE:
					{
					    byte[] t = serialize((Hashtable)o);
						dos.writeInt(t.length);
					    for (int i = 0; i < t.length; i++) dos.writeByte(t[i]);
				    }
					break;
					case TYPE_VECTOR:
					{
						// Each Vector element must be a Hashtable; each is written as its own
						// length-prefixed nested blob after the element count.
						Vector h = (Vector)o;
						dos.writeInt(h.size());
						// store each element in the vector
						for (int j = 0; j < h.size(); j++)
						{
							byte[] t = serialize((Hashtable)h.elementAt(j));
							dos.writeInt(t.length);
						    for (int i = 0; i < t.length; i++) dos.writeByte(t[i]);
						}
				    }
					break;
					// For an unmatched class only the key and tag byte are written, with no
					// payload.
					case TYPE_UNKNOWN:				
				}
			}
			dos.close();
		}
		catch (Exception e)
		{
			return null;
		}
		return baos.toByteArray();
	}

	public static byte typeCodeOf(Object o)
	{
		// A null argument throws a NullPointerException here.
		Class c = o.getClass();
		if (c.equals(byteClass))				return TYPE_BYTE;
		else if (c.equals(intClass))			return TYPE_INT;
		else if (c.equals(longClass))			return TYPE_LONG;
		else if (c.equals(shortClass))			return TYPE_SHORT;
		else if (c.equals(booleanClass))		return TYPE_BOOLEAN;
		else if (c.equals(stringClass))			return TYPE_STRING;
		else if (c.equals(byteArrayClass))		return TYPE_BYTE_ARRAY;
		else if (c.equals(integerArrayClass))	return TYPE_INT_ARRAY;
		else if (c.equals(longArrayClass))		return TYPE_LONG_ARRAY;
		else if (c.equals(shortArrayClass))		return TYPE_SHORT_ARRAY;
		else if (c.equals(booleanArrayClass))	return TYPE_BOOLEAN_ARRAY;
		else if (c.equals(stringArrayClass))	return TYPE_STRING_ARRAY;
		else if (c.equals(hashtableClass))		return TYPE_HASHTABLE;
		else if (c.equals(vectorClass))			return TYPE_VECTOR;
		else									return TYPE_UNKNOWN;
	}

	/**
	 * Decodes the layout written by serialize. The scheme byte is read and ignored. Any failure,
	 * including a truncated stream, is rethrown as an IOException carrying the original
	 * exception's text.
	 */
	private Hashtable deserialize(DataInputStream dis) throws IOException
	{
		Hashtable h = new Hashtable();
		try
		{
			// scheme version
			dis.readByte();
			int pairs = dis.readInt();
			for (int i = 0; i < pairs; i++)
			{
				String key = dis.readUTF();
				byte type = dis.readByte();
				Object o = null;
				// An unrecognized tag reads no payload and leaves o null, which Hashtable.put
				// rejects, so the whole decode fails.
				switch(type)
				{
					case TYPE_BYTE:		o = new Byte(dis.readByte()); break;
					case TYPE_INT:		o = new Integer(dis.readInt()); break;
					case TYPE_LONG:		o = new Long(dis.readLong()); break;
					case TYPE_SHORT:	o = new Short(dis.readShort()); break;
					case TYPE_BOOLEAN:	o = new Boolean(dis.readBoolean()); break;
					case TYPE_STRING:	o = dis.readUTF(); break;
					case TYPE_BYTE_ARRAY:
					{
						int len = dis.readInt();
						Byte[] t = new Byte[len];
						for (int j = 0; j < t.length; j++) t[j] = new Byte(dis.readByte());
						o = t;
					}
					break;					
					case TYPE_INT_ARRAY:
					{
						int len = dis.readInt();
						Integer[] t = new Integer[len];
						for (int j = 0; j < t.length; j++) t[j] = new Integer(dis.readInt());
						o = t;
					}
					break;					
					case TYPE_LONG_ARRAY:
					{
						int len = dis.readInt();
						Long[] t = new Long[len];
						for (int j = 0; j < t.length; j++) t[j] = new Long(dis.readLong());
						o = t;
					}
					break;					
					case TYPE_SHORT_ARRAY:
					{
						int len = dis.readInt();
						Short[] t = new Short[len];
						for (int j = 0; j < t.length; j++) t[j] = new Short(dis.readShort());
						o = t;
					}
					break;					
					case TYPE_BOOLEAN_ARRAY:
					{
						int len = dis.readInt();
						Boolean[] t = new Boolean[len];
						for (int j = 0; j < t.length; j++) t[j] = new Boolean(dis.readBoolean());
						o = t;
					}
					break;					
					case TYPE_STRING_ARRAY:
					{
						int len = dis.readInt();
						String[] t = new String[len];
						for (int j = 0; j < t.length; j++) t[j] = dis.readUTF();
						o = t;
					}
					break;	
					case TYPE_HASHTABLE:
					{
						// The nested blob is read in full first and decoded from its own stream,
						// so a nested table cannot read past its declared length.
						int len = dis.readInt();
						byte[] t = new byte[len];
						for (int j = 0; j < t.length; j++) t[j] = dis.readByte();
						ByteArrayInputStream bais = new ByteArrayInputStream(t);
						o = deserialize(new DataInputStream(bais));
					}
					break;	
					case TYPE_VECTOR:
					{
						int len = dis.readInt();
						Vector vect = new Vector();
						for (int k = 0; k < len; k++)
						{
							int size = dis.readInt();
							byte[] t = new byte[size];
							for (int m = 0; m < t.length; m++) t[m] = dis.readByte();
							ByteArrayInputStream bais = new ByteArrayInputStream(t);
							Hashtable v = deserialize(new DataInputStream(bais));
							vect.addElement(v);
						}
						o = vect;
					}
					break;							
		
				}
				h.put(key, o);
			}
		}
		catch (Exception e)
		{
			throw new IOException(e.toString());
		}
		
		return h;
	}
	
	public final void run()
	{
		if (request != null)
		{
			try
			{
				// Headers must be set before openDataOutputStream, since the connection leaves the
				// setup state once data starts flowing.
				connection.setRequestMethod(HttpConnection.POST);
				if (AppInfo.getLanguage().equals("xx")) connection.setRequestProperty("Accept-Language", "en");
				else connection.setRequestProperty("Accept-Language", AppInfo.getLanguage());
				
				connection.setRequestProperty("Content-Type", "application/octet-stream");
				byte[] outputData = serialize(request);
				// If serialize returned null, this line throws and the catch below sets status 3.
				connection.setRequestProperty("Content-Length",""+outputData.length);
				outputStream = connection.openDataOutputStream();
				outputStream.write(outputData);
			}		
			catch (Exception ioe)
			{
				status = 3;
				return;
			}

			try
			{
	
				status = 1;
			      
				inputStream = connection.openDataInputStream();
	
				// Cancellation is checked only once, before decoding. A cancelled task still
				// closes its streams, stores cookies and ends with status 2, so getResponse then
				// returns null.
				if ( ! cancelled)
				{
				    response = deserialize(inputStream);
				}
				else
				{
				    response = null;
				}
	
		        try
		        {
	                if (outputStream != null) outputStream.close();
		        }
	            catch (Exception ioe)		{ }
				outputStream = null;

		        try
		        {
					if (inputStream != null)      inputStream.close();
		        }
	            catch (Exception ioe)		{ }
				inputStream = null;
				
				// cookies
				
				storeCookies();
				
		        try
		        {
					if (connection != null)     connection.close();
		        }
	            catch (Exception ioe)		{ }
				
				connection = null;
			}
			catch(InterruptedIOException ine)
		    {
				Connection.markFailure();
			    status = 3;
				return;
		    }
			catch (Exception ioe)
			{
				Connection.markFailure();
				status = 3;
				return;
			}
		}
		status = 2;
	}

	/**
	 * Header indexes are scanned from 0, skipping index 0 if its key is null. For "Set-Cookie:
	 * sid=abc; Path=/" only the part before the first ';' is kept, then split at the first '='
	 * into name "sid" and value "abc". A later cookie with the same name overwrites the earlier
	 * one.
	 */
	private void storeCookies()
	{
		try
		{
			int i = 0;
			if (connection.getHeaderFieldKey(i) == null) i++;
			while(connection.getHeaderFieldKey(i) != null)
			{
				String key = connection.getHeaderFieldKey(i);
				String value = connection.getHeaderField(i);
				if (key.toLowerCase().equals("set-cookie"))
				{
					int p = value.indexOf(";");
					if (p == -1) p = value.length();
					String c = value.substring(0, p);
					p = c.indexOf("=");
					String name = c.substring(0, p);
					String val = c.substring(p + 1);
					cookies.put(name, val);
				}
				i++;
			}
			// Only a non-empty table is put into the jar, so a key with no cookies creates no jar
			// entry.
			if (cookies.size() > 0)
			{
				// stored under the same upper-case key the constructor looks up
				cookieJar.put(cookieKey.toUpperCase(), cookies);
			}
		}
		catch (IOException ioe) { }
	}
	
	public final void setRequestData(Hashtable requestData)
	{
		// Request data is accepted only before run has written the body; later calls are ignored.
		if (status == 0)
		{
			request = requestData;
		}
	}
	
	public final Hashtable getResponse()
	{
		if (status == 2) return response;
		else return null;
	}
	
	/**
	 * Only sets a flag; an exchange already in progress is not interrupted, and the flag takes
	 * effect only if run has not yet reached its check.
	 */
	public final void cancel()
	{
	    cancelled = true;
	}

}
