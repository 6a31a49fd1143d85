/*
 * Maps each broadcast to one NotificationReminders.receive call, flagging whether its action is
 * ALARM_ACTION, and lets that call's completion callback finish the PendingResult.
 */
package com.obtavia.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the reminder alarm and the system changes that lose or shift it (boot, clock, time
 * zone, app update). The broadcast is held until the reminders' worker is done.
 */
public final class ReminderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // goAsync works only inside onReceive; once onReceive returns, the broadcast can no longer
        // be extended.
        PendingResult pendingResult = goAsync();
        // Only the alarm itself may post due reminders; every other action replans.
        boolean fromAlarm = NotificationReminders.ALARM_ACTION.equals(intent.getAction());
        NotificationReminders.receive(context, fromAlarm, pendingResult::finish);
    }
}
