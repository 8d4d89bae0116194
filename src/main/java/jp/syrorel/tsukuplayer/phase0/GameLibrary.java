/*
 * The registered games, kept in SharedPreferences as one JSON array in saved order, together with
 * the next game id, which only ever grows so an id is never handed out twice.
 */
package jp.syrorel.tsukuplayer.phase0;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** 登録済みゲームの一覧（SharedPreferences に JSON 配列で保存）。 */
final class GameLibrary {

    private static final String PREFS = "game_library";
    private static final String KEY_ENTRIES = "entries";
    private static final String KEY_NEXT_ID = "next_id";

    /** One registered game: its id, shown name, granted tree URI and base ("www" or "root"). */
    static final class Entry {
        public int id;
        public String name;
        public String treeUri;
        public String base;
    }

    private GameLibrary() {}

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** The saved entries in saved order; empty when nothing is saved. */
    static List<Entry> load(Context context) {
        List<Entry> out = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(prefs(context).getString(KEY_ENTRIES, "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                Entry e = new Entry();
                e.id = o.getInt("id");
                e.name = o.getString("name");
                e.treeUri = o.getString("treeUri");
                e.base = o.getString("base");
                out.add(e);
            }
        } catch (JSONException e) {
            return new ArrayList<>();
        }
        return out;
    }

    static void save(Context context, List<Entry> entries) {
        JSONArray array = new JSONArray();
        try {
            for (Entry e : entries) {
                array.put(new JSONObject()
                        .put("id", e.id)
                        .put("name", e.name)
                        .put("treeUri", e.treeUri)
                        .put("base", e.base));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        prefs(context).edit().putString(KEY_ENTRIES, array.toString()).apply();
    }

    /** An id that no entry has had, kept across restarts. */
    static int nextId(Context context) {
        SharedPreferences p = prefs(context);
        int id = p.getInt(KEY_NEXT_ID, 1);
        p.edit().putInt(KEY_NEXT_ID, id + 1).apply();
        return id;
    }
}
