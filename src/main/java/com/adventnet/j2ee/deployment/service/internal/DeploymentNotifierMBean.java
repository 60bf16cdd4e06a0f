package com.adventnet.j2ee.deployment.service.internal;

/**
 * Management interface of DeploymentNotifier: listeners subscribe to its notifications.
 */
public interface DeploymentNotifierMBean {
}
