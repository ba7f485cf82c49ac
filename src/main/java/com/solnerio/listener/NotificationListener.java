/*
 * Hook asked per mail before its notification is shown, returning a boolean.
 */
package com.solnerio.listener;

public interface NotificationListener {

    public boolean onPreNotificationShow(String accountEmail, long folderId, long mailId, long received);
}
