/*
 * Keeps an in-memory list of the log messages from the last hour, fed by the Logger's message
 * signal after subscribe. A message is stored only when the session manager is enabled and remote
 * config does not turn off log capture. Messages containing "&background&" are dropped before any
 * other step, and every other message also prunes old entries.
 */
package app.host;

import java.util.ArrayList;
import java.util.Date;

import app.remoteconfig.RemoteConfigSettings;
import core.Logger;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;

public class MessageLog {

    private ArrayList<TimedMessage> entries = new ArrayList<>();

    private EventListener listener = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            Logger.MessageEvent ev = (Logger.MessageEvent) event;
            boolean isEnabled = YoHost.getInstance().getSessionManager().isEnabled();
            String text = ev.getText();
            if (text != null && text.contains("&background&")) {
                return;
            }
            RemoteConfigSettings remoteConfig = YoHost.getInstance().getRemoteConfigSettings();
            Date time = new Date();
            if (isEnabled && !remoteConfig.isLogCaptureDisabled()) {
                TimedMessage tm = new TimedMessage(time, text);
                tm.tag = ev.getTag();
                entries.add(tm);
            }
            // drop entries older than one hour
            int n = entries.size();
            // Entries are added in arrival order, so outdated ones form a prefix. Each hit removes
            // index 0 and steps i and n back by one, so the same position is checked again. The
            // limit is 60 × 60 × 1000 = 3600000 ms.
            for(int i = 0; i < n; i++) {
                boolean outdated = entries.get(i).time.getTime() + 60 * 60 * 1000 < time.getTime();
                if (outdated) {
                    entries.remove(0);
                    i--;
                    n--;
                }
            }
        }
    };

    public void subscribe() {
        Logger.getLogSignal().add(listener);
    }

    private static class TimedMessage {
        public Date time;
        public String text;
        public String tag;

        public TimedMessage(Date time, String text) {
            this.time = time;
            this.text = text;
        }
    }
}
