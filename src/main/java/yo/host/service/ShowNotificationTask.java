/*
 * Runs on the main thread once MessageDispatchTask posts it, passing the stored message to
 * showNotification.
 */
package yo.host.service;

class ShowNotificationTask implements Runnable {
    final MessageDispatchTask dispatchTask;

    ShowNotificationTask(MessageDispatchTask dispatchTask) {
        this.dispatchTask = dispatchTask;
    }

    @Override
    public void run() {
        dispatchTask.service.showNotification(dispatchTask.message);
    }
}
