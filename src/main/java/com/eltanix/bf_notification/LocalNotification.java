/*
 * Holds one local notification's identifier, message, parameters, category, expiration and fired
 * notification id as a Serializable record. Its fields are set only by the constructor and read
 * through getters.
 */
package com.eltanix.bf_notification;

import java.io.Serializable;

/**
 * The notification entry that older versions stored, as an object, under "pending" in the
 * NotificationManager store. NotificationManager converts these to Notification on start.
 */
public class LocalNotification implements Serializable
{
    /**
     * The fixed serialVersionUID lets stored instances deserialize while the class stays
     * compatible; changing it, or the fields, breaks reading entries already saved.
     */
    private static final long serialVersionUID = 1L;

    private String m_category;
    private String m_message;
    private String m_identifier;
    private String[] m_parameters;
    private long m_expiration;
    private int m_firedNotificationId;

    public LocalNotification(String identifier, String message, String[] parameters, String category, long expiration, int firedNotificationId)
    {
        m_identifier = identifier;
        m_message = message;
        // The array is stored as given, not copied, so later changes by the caller show through
        // getParameters.
        m_parameters = parameters;
        m_category = category;
        m_expiration = expiration;
        m_firedNotificationId = firedNotificationId;
    }

    public String getCategory()
    {
        return m_category;
    }

    public String getMessage()
    {
        return m_message;
    }

    public String getIdentifier()
    {
        return m_identifier;
    }

    public String[] getParameters()
    {
        return m_parameters;
    }

    public long getExpiration()
    {
        return m_expiration;
    }

    public int getFiredNotificationId()
    {
        return m_firedNotificationId;
    }
}
