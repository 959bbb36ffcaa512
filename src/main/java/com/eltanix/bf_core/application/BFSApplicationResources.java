/*
 * Declares the lookups through which shared modules get the app's activity class and resource ids
 * without depending on the app's own classes.
 */
package com.eltanix.bf_core.application;

/**
 * The app's classes and resource ids that the modules need. A resource id of 0 means the app has
 * none.
 */
public interface BFSApplicationResources
{
    enum ClassType { ClassType_MainActivity }

    enum ResourceType { ResourceType_ApplicationName, ResourceType_NotificationIconSmall, ResourceType_NotificationIconLarge }

    Class<?> getClass(ClassType classType);

    int getResourceId(ResourceType resourceType);
}
