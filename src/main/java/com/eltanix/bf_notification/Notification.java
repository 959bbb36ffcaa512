/*
 * Holds one notification, local or remote, and converts it to and from a JSON string. It carries
 * the message, sound file, identifier, flat parameter array, category, expiration and fired id.
 * toJSONString writes each field under its m_ key, with the parameters as a JSON array encoded
 * into a string, and fromJSONString reads that shape back, returning null on any parse failure.
 * fromLocalNotification copies fields from a LocalNotification. A fired id of -1 means the
 * notification has not been posted; any other value marks it as one to send to native code.
 */
package com.eltanix.bf_notification;

import com.eltanix.bf_core.debug.BFSDebug;
import com.eltanix.bf_core.error.PlatformError;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Notification
{
    /**
     * JSON keys shared by toJSONString and fromJSONString; changing one makes previously written
     * strings unreadable.
     */
    private static final String m_typeKey = "m_type";
    private static final String m_categoryKey = "m_category";
    private static final String m_messageKey = "m_message";
    private static final String m_soundResourceFileNameKey = "m_soundResourceFileName";
    private static final String m_identifierKey = "m_identifier";
    private static final String m_parametersKey = "m_parameters";
    private static final String m_expirationKey = "m_expiration";
    private static final String m_firedNotificationIdKey = "m_firedNotificationId";
    private static final String m_sentToNativeKey = "m_sentToNative";
    
	public enum Type { NONE, LOCAL, REMOTE };
	
	protected String m_category = "";
	protected String m_message = "";
	protected String m_soundResourceFileName = "";
	protected String[] m_parameters = null;
	protected String m_identifier = "";
	protected long m_expiration = 0;
	protected int m_firedNotificationId = -1;
	protected boolean m_sentToNative = false;
	protected Type m_type = Type.NONE;

    public Notification (Type type, String identifier, String message, String soundResourceFileName, String[] parameters)
    {
    	// Defaults to an empty category and an expiration of 0.
    	this (type, identifier, message, soundResourceFileName, parameters, "", 0);
    }
    
    public Notification (Type type, String identifier, String message, String soundResourceFileName, String[] parameters, String category, long expiration)
    {
    	m_type = type;

    	// A null message or identifier keeps the "" default; sound and category are stored as
    	// given, null included.
    	if (message != null)
    	{
    		m_message = message;
    	}
    	
    	if (identifier != null)
    	{
    		m_identifier = identifier;
    	}
    	
        m_soundResourceFileName = soundResourceFileName;
        m_expiration = expiration;
        m_category = category;
        if (parameters != null)
        {
	        // Copies the array, so later changes to the caller's array do not affect this
	        // notification; a null array leaves m_parameters null.
	        m_parameters = new String[parameters.length];
	        System.arraycopy (parameters, 0, m_parameters, 0, parameters.length);
        }
        m_firedNotificationId = -1;
    }
    
    /**
     * Used only by the static factories here, which then overwrite the fields directly.
     */
    private Notification ()
    {
    	this (Type.NONE, "", "", "", null, "", 0);
    }
    
    public String getType ()
    {
    	// Returns the enum constant's name, such as "REMOTE", which Type.valueOf reads back in
    	// fromJSONString.
    	return m_type.toString ();
    }
    
    public String getCategory ()
    {
    	return m_category;
    }

    public String getMessage ()
    {
    	return m_message;
    }

    public String getSoundResourceFileName ()
    {
    	return m_soundResourceFileName;
    }

    public String getIdentifier ()
    {
    	return m_identifier;
    }

    public String[] getParameters ()
    {
    	return m_parameters;
    }
    
    public long getExpiration ()
    {
    	return m_expiration;
    }
    
    public int getFiredNotificationId ()
    {
    	return m_firedNotificationId;
    }
    
    public void setFiredNotificationId (int firedNotificationId)
    {
    	m_firedNotificationId = firedNotificationId;
    }
    
    public boolean getSentToNative ()
    {
    	return m_sentToNative;
    }

    public void setSentToNative (boolean sentToNative)
    {
    	m_sentToNative = sentToNative;
    }
    
    public boolean getShouldBeSentToNative ()
    {
    	// True for any fired id other than -1, for example after setFiredNotificationId(5).
    	return (-1 != getFiredNotificationId());
    }
    
    public static Notification fromLocalNotification (LocalNotification localNotification)
    {
    	Notification notification = new Notification ();
    	notification.m_type = Type.LOCAL;
    	notification.m_category = localNotification.getCategory ();
    	notification.m_message = localNotification.getMessage ();
    	notification.m_identifier = localNotification.getIdentifier ();
    	// The sound file name is not taken from the source and stays "" from the private
    	// constructor.
    	notification.m_parameters = localNotification.getParameters ();
    	notification.m_expiration = localNotification.getExpiration ();
    	notification.m_firedNotificationId = localNotification.getFiredNotificationId ();
    	// Derived from the fired id rather than read from the source: a posted local notification,
    	// with an id other than -1, is marked as sent to native.
    	notification.m_sentToNative = notification.getShouldBeSentToNative ();

    	return notification;
    }

    public static Notification fromJSONString (String jsonString)
    {
    	Notification notification = null;
    	
    	try 
    	{
			notification = new Notification ();
			
	    	JSONObject json = new JSONObject (jsonString);

	    	// An unknown type name makes valueOf throw IllegalArgumentException, and a missing
	    	// required key throws JSONException; both are caught below and give null.
	    	notification.m_type = Type.valueOf (json.getString (m_typeKey));
	    	notification.m_category = json.getString (m_categoryKey);
	    	notification.m_message = json.getString (m_messageKey);
	    	notification.m_identifier = json.getString (m_identifierKey);
	    	// The sound name is optional because toJSONString's put leaves the key out when the
	    	// name is null; without the key the "" default stays.
	    	if (json.has(m_soundResourceFileNameKey))
	    	{
	    		notification.m_soundResourceFileName = json.getString (m_soundResourceFileNameKey);
	    	}

	    	// Parameters arrive as a string holding a JSON array, such as ["a","b"] in quoted
	    	// form, which is parsed a second time.
	    	String json_p = json.getString (m_parametersKey);
    		JSONArray json_array = new JSONArray (json_p);
    		// An empty array leaves m_parameters null, so null and zero-length parameters both
    		// come back as null.
    		if (json_array.length() > 0)
    		{
    			notification.m_parameters = new String[json_array.length()];
    			for (int i = 0; i < json_array.length(); ++i)
    			{
    				notification.m_parameters[i] = json_array.getString(i);
    			}
    		}
	    	
	    	notification.m_expiration = json.getLong (m_expirationKey);
	    	notification.m_firedNotificationId = json.getInt (m_firedNotificationIdKey)  ;
    		notification.m_sentToNative = json.getBoolean (m_sentToNativeKey);
    	} 
    	catch (JSONException e) 
    	{
    		PlatformError error = NotificationManager.createPlatformError (NotificationManager.JavaResult_InternalError, "Notification.fromJSONString: " + e.toString());
			BFSDebug.e (error.toString ());
			notification = null;
    	}
    	catch (IllegalArgumentException e)
    	{
    		PlatformError error = NotificationManager.createPlatformError (NotificationManager.JavaResult_InternalError, "Notification.fromJSONString: " + e.toString());
			BFSDebug.e (error.toString ());
			notification = null;
    	}
    	
    	return notification;
    }

    public String toJSONString ()
    {
    	String jsonString = null;
    	JSONObject json = new JSONObject ();
    	
    	try 
    	{
	    	json.put (m_typeKey, m_type.toString ());
	    	json.put (m_categoryKey, m_category);
	    	json.put (m_messageKey, m_message);
	    	json.put (m_soundResourceFileNameKey, m_soundResourceFileName);
	    	json.put (m_identifierKey, m_identifier);

	    	// A null parameter array is written as "[]".
	    	JSONArray json_p = new JSONArray ();
	    	if (m_parameters != null)
	    	{
	    		for (String parameter : m_parameters)
	    		{
	    			json_p.put (parameter);
	    		}
	    	}
	    	// The array is stored as its string form, not as a nested array, matching the second
	    	// parse in fromJSONString.
	    	json.put (m_parametersKey, json_p.toString ());
	    	json.put (m_expirationKey, m_expiration);
	    	json.put (m_firedNotificationIdKey, m_firedNotificationId);
    		json.put (m_sentToNativeKey, m_sentToNative);
	    	
	    	jsonString = json.toString ();
		} 
    	catch (JSONException e)
    	{
    		PlatformError error = NotificationManager.createPlatformError (NotificationManager.JavaResult_InternalError, "Notification.toJSONString: " + e.toString());
			BFSDebug.e (error.toString ());
		}
    	
    	// Null when a JSONException was caught; callers must handle that.
    	return jsonString;
    }
}
