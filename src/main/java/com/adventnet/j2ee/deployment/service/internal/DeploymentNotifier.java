package com.adventnet.j2ee.deployment.service.internal;

import com.adventnet.j2ee.deployment.service.DeploymentNotificationInfo;

import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;

/**
 * Sends the deployment notifications to the listeners registered with it.
 */
public class DeploymentNotifier extends NotificationBroadcasterSupport implements DeploymentNotifierMBean {
  private static DeploymentNotifier notifier;

  private long sequenceNumber = 0;

  /**
   * Synchronized so two first callers cannot create two notifiers, each with its own listeners and
   * sequence.
   */
  public static synchronized DeploymentNotifier getNotifier() {
    if (notifier == null) {
      notifier = new DeploymentNotifier();
    }
    return notifier;
  }

  /**
   * Sends a notification of type "deployment." followed by the cause, whose user data is the info
   * and whose message names the context.
   */
  public synchronized void sendNotification(DeploymentNotificationInfo info, int cause, int context) {
    // Sequence numbers start at 1 and rise by one per notification. A cause of 3 gives the type
    // "deployment.3".
    Notification notification = new Notification("deployment." + cause, this, ++sequenceNumber, "context " + context);
    notification.setUserData(info);
    sendNotification(notification);
  }
}
