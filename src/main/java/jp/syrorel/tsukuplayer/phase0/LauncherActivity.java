/*
 * Shows the registered games, adds new ones from a folder the user picks, and removes them again.
 * The add button opens the system folder picker, and onActivityResult takes a lasting grant on the
 * returned tree. A worker thread then scans the tree with TreeFs to find the entry page. The
 * result is saved through GameLibrary on the UI thread. The list is rebuilt from GameLibrary on
 * create, on resume and after each change, so list positions always index into the freshest
 * entries.
 */
package jp.syrorel.tsukuplayer.phase0;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * ツクールプレイヤー ランチャー画面。
 *
 * 登録済みゲームの一覧を表示し、タップで PlayerActivity を起動する。
 * 「ゲームを追加」ボタンで Storage Access Framework のフォルダ選択ダイアログを
 * 開き、ユーザーがツクール製ゲームのルート（www/ を含むフォルダ、または index.html が
 * 直下にあるフォルダ）を選ぶ。選択したフォルダに対し、ゲームの読み込みに必要な
 * URI パーミッションを永続化して GameLibrary に登録する。
 */
public class LauncherActivity extends Activity {

    /**
     * Tags the folder picker request so onActivityResult ignores results from other requests.
     */
    private static final int REQUEST_OPEN_TREE = 42;

    /**
     * Replaced by every refreshList call and kept in the same order as the adapter rows, so a
     * tapped position maps straight to its entry.
     */
    private List<GameLibrary.Entry> entries = new ArrayList<>();
    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Density is cut down to a whole number, so a density of 2.75 gives 2 and the 16 dp
        // padding becomes 32 px.
        int dp = (int) getResources().getDisplayMetrics().density;
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(16 * dp, 16 * dp, 16 * dp, 16 * dp);

        TextView title = new TextView(this);
        title.setText("ツクールプレイヤー");
        title.setTextSize(22);
        root.addView(title);

        TextView hint = new TextView(this);
        hint.setText("MV / MZ ゲームのフォルダを追加して遊べます。一覧を長押しすると登録を解除できます（ゲーム本体は消えません）。");
        hint.setTextSize(13);
        root.addView(hint);

        Button add = new Button(this);
        add.setText("ゲームを追加（フォルダを選ぶ）");
        add.setOnClickListener(v -> openFolderPicker());
        root.addView(add);

        listView = new ListView(this);
        LinearLayout.LayoutParams listLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f);
        root.addView(listView, listLp);

        listView.setOnItemClickListener((parent, view, position, id) -> launchGame(position));
        listView.setOnItemLongClickListener((parent, view, position, id) -> {
            confirmUnregister(position);
            return true;
        });

        Button test = new Button(this);
        test.setText("内蔵テスト（Phase 0 テスト画面）");
        test.setOnClickListener(v -> startActivity(new Intent(this, MainActivity.class)));
        root.addView(test);

        setContentView(root);
        refreshList();
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshList();
    }

    private void refreshList() {
        entries = GameLibrary.load(this);
        List<Map<String, String>> rows = new ArrayList<>();
        for (GameLibrary.Entry e : entries) {
            Map<String, String> row = new HashMap<>();
            row.put("name", e.name);
            // Any base other than "www" is shown as the root type, since detectAndRegister only
            // ever stores "www" or "root".
            row.put("type", "www".equals(e.base) ? "MV（www型）" : "MV/MZ（ルート型）");
            rows.add(row);
        }
        SimpleAdapter adapter = new SimpleAdapter(this, rows,
                android.R.layout.simple_list_item_2,
                new String[]{"name", "type"},
                new int[]{android.R.id.text1, android.R.id.text2});
        listView.setAdapter(adapter);
        if (entries.isEmpty()) {
            Toast.makeText(this, "まだゲームが登録されていません", Toast.LENGTH_SHORT).show();
        }
    }

    private void openFolderPicker() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        startActivityForResult(intent, REQUEST_OPEN_TREE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker gives RESULT_CANCELED and often null data, so nothing is registered.
        if (requestCode != REQUEST_OPEN_TREE || resultCode != RESULT_OK || data == null) return;
        Uri treeUri = data.getData();
        if (treeUri == null) return;

        // ピッカーが返した読み書き両用の持続パーミッションを取得する。
        try {
            // Without a lasting grant, access to the tree would end when the process dies, and
            // saved entries could not be opened later. A SecurityException is thrown here if the
            // picker did not offer a grant that can be kept.
            getContentResolver().takePersistableUriPermission(treeUri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } catch (Exception e) {
            Toast.makeText(this, "フォルダへのアクセス許可が取得できませんでした",
                    Toast.LENGTH_LONG).show();
            return;
        }

        // SAF 走査はワーカースレッドで行う。
        new Thread(() -> detectAndRegister(treeUri)).start();
    }

    /** 選ばれたツリーから入口を自動判定し、登録する。 */
    private void detectAndRegister(Uri treeUri) {
        // Runs on a worker thread, so every Toast and every library write below goes through
        // runOnUiThread.
        TreeFs fs = new TreeFs(this, treeUri);
        String root = fs.rootDocId();

        String base = null;
        TreeFs.Child www = fs.findChild(root, "www");
        // www/index.html is checked first. A folder holding both www/index.html and a top-level
        // index.html is registered as "www".
        if (www != null && www.dir && fs.findChild(www.docId, "index.html") != null) {
            base = "www";
        } else if (fs.findChild(root, "index.html") != null) {
            base = "root";
        }

        if (base == null) {
            runOnUiThread(() -> Toast.makeText(this,
                    "入口が見つかりません（www/index.html も index.html もありませんでした）。登録しませんでした。",
                    Toast.LENGTH_LONG).show());
            return;
        }

        // 既に登録済み（同じツリー URI）なら二重登録しない。
        for (GameLibrary.Entry e : GameLibrary.load(this)) {
            if (e.treeUri.equals(treeUri.toString())) {
                runOnUiThread(() -> Toast.makeText(this,
                        "そのフォルダは登録済みです", Toast.LENGTH_SHORT).show());
                return;
            }
        }

        String name = fs.displayName(root);
        // When the document has no display name, the decoded last path segment of the tree URI is
        // used, and "ゲーム" only when that is missing too.
        if (name == null || name.isEmpty()) {
            String seg = treeUri.getLastPathSegment();
            name = (seg != null) ? Uri.decode(seg) : "ゲーム";
        }
        final String finalBase = base;
        final String finalName = name;

        runOnUiThread(() -> {
            // The library is loaded again here, on the UI thread, just before the new entry is
            // appended and the list is saved. The new entry takes the id from nextId.
            List<GameLibrary.Entry> list = GameLibrary.load(LauncherActivity.this);
            GameLibrary.Entry en = new GameLibrary.Entry();
            en.id = GameLibrary.nextId(LauncherActivity.this);
            en.name = finalName;
            en.treeUri = treeUri.toString();
            en.base = finalBase;
            list.add(en);
            GameLibrary.save(LauncherActivity.this, list);
            refreshList();
            Toast.makeText(this, "登録しました: " + finalName,
                    Toast.LENGTH_SHORT).show();
        });
    }

    private void launchGame(int position) {
        // A position outside the current entries is ignored, which covers a list that refreshList
        // has just replaced.
        if (position < 0 || position >= entries.size()) return;
        GameLibrary.Entry e = entries.get(position);
        Intent intent = new Intent(this, PlayerActivity.class);
        intent.putExtra("game_id", e.id);
        intent.putExtra("tree_uri", e.treeUri);
        intent.putExtra("base", e.base);
        intent.putExtra("name", e.name);
        startActivity(intent);
    }

    private void confirmUnregister(int position) {
        if (position < 0 || position >= entries.size()) return;
        GameLibrary.Entry e = entries.get(position);
        new AlertDialog.Builder(this)
                .setTitle("登録を解除")
                .setMessage("「" + e.name + "」の登録を解除しますか？\nゲーム本体のファイルは消えません。")
                .setPositiveButton("解除する", (dialog, which) -> {
                    List<GameLibrary.Entry> list = GameLibrary.load(this);
                    // Entries are removed by id, not by position, because the list is loaded again
                    // here and its order may differ from the rows on screen.
                    list.removeIf(item -> item.id == e.id);
                    GameLibrary.save(this, list);
                    try {
                        // The lasting grant is let go only after the entry is gone from the saved
                        // list. A failure here does not undo the removal.
                        getContentResolver().releasePersistableUriPermission(Uri.parse(e.treeUri),
                                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    } catch (Exception ex) {
                        // 既に解除済みなどは無視してよい。
                    }
                    refreshList();
                })
                .setNegativeButton("やめる", null)
                .show();
    }
}
