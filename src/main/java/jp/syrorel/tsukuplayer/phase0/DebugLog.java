/*
 * The in-app debug log: a bounded list of the newest tagged lines, written from any thread, read
 * by the player's log panel through snapshot, and telling its listeners after every add.
 */
package jp.syrorel.tsukuplayer.phase0;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/** アプリ内デバッグログ（最新の行だけを保持）。 */
final class DebugLog {

    /** Which lines the log panel shows, chosen by tag. */
    enum Filter {
        ALL, SERVE, AUDIO, ERROR;

        boolean matches(String tag) {
            switch (this) {
                case SERVE: return tag.startsWith(GameWebViewClient.TAG);
                case AUDIO: return tag.equals("AudioProbe");
                case ERROR: return tag.endsWith("/E");
                default: return true;
            }
        }
    }

    private static final int MAX_LINES = 1000;

    /** Each element is {tag, line}, oldest first. */
    private static final ArrayDeque<String[]> lines = new ArrayDeque<>();
    private static final List<Runnable> listeners = new CopyOnWriteArrayList<>();

    private DebugLog() {}

    static void add(String tag, String text) {
        String time = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(new Date());
        synchronized (lines) {
            lines.addLast(new String[]{tag, time + " [" + tag + "] " + text});
            if (lines.size() > MAX_LINES) lines.removeFirst();
        }
        for (Runnable r : listeners) r.run();
    }

    static void addListener(Runnable listener) {
        listeners.add(listener);
    }

    static void removeListener(Runnable listener) {
        listeners.remove(listener);
    }

    /** The newest max lines that match the filter, oldest first. */
    static List<String> snapshot(int max, Filter filter) {
        List<String> out = new ArrayList<>();
        synchronized (lines) {
            for (Iterator<String[]> it = lines.descendingIterator(); it.hasNext() && out.size() < max; ) {
                String[] entry = it.next();
                if (filter.matches(entry[0])) out.add(0, entry[1]);
            }
        }
        return out;
    }
}
