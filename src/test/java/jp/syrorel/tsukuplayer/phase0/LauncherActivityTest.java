package jp.syrorel.tsukuplayer.phase0;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;
import java.util.Map;

import stubs.FolderDocumentsProvider;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private LauncherActivity activity;

    @Before
    public void setUp() {
        Ui.provideFolders();
        activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
    }

    private File game(String name, String entry) throws Exception {
        return Ui.folder(new File(tmp.getRoot(), name), entry, "<html></html>");
    }

    /** Taps the add button and answers the folder picker with dir, or cancels it for null. */
    private void pick(File dir) throws Exception {
        int toasts = ShadowToast.shownToastCount();
        Ui.find(activity, Button.class, "ゲームを追加（フォルダを選ぶ）").performClick();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.getAction());
        if (dir == null) {
            shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
            return;
        }
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK,
                new Intent().setData(FolderDocumentsProvider.treeUriOf(dir)));
        // The scan runs on a worker thread; each of its outcomes ends in a toast.
        for (int i = 0; i < 500 && ShadowToast.shownToastCount() == toasts; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @SuppressWarnings("unchecked")
    private String row(int position) {
        ListView list = Ui.find(activity, ListView.class, null);
        Map<String, String> row = (Map<String, String>) list.getAdapter().getItem(position);
        return row.get("name") + " / " + row.get("type");
    }

    @Test
    public void listShowsSavedGamesAndToastsWhenEmpty() {
        assertEquals("まだゲームが登録されていません", ShadowToast.getTextOfLatestToast());
        GameLibrary.Entry e = new GameLibrary.Entry();
        e.id = 1;
        e.name = "Quest";
        e.treeUri = "content://x/tree/a";
        e.base = "www";
        GameLibrary.save(activity, List.of(e));
        activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        assertEquals("Quest / MV（www型）", row(0));
    }

    @Test
    public void addsAPickedWwwGame() throws Exception {
        File dir = game("Hero", "www/index.html");
        pick(dir);
        assertEquals("登録しました: Hero", ShadowToast.getTextOfLatestToast());
        assertEquals("Hero / MV（www型）", row(0));
        GameLibrary.Entry saved = GameLibrary.load(activity).get(0);
        assertEquals(FolderDocumentsProvider.treeUriOf(dir).toString(), saved.treeUri);
        assertEquals("www", saved.base);
        assertEquals(1, activity.getContentResolver().getPersistedUriPermissions().size());
    }

    @Test
    public void registersByEntryAndRefusesNoEntryDuplicateAndCancel() throws Exception {
        pick(game("Top", "index.html"));
        assertEquals("Top / MV/MZ（ルート型）", row(0));
        pick(game("Nothing", "readme.txt"));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("入口が見つかりません"));
        pick(new File(tmp.getRoot(), "Top"));
        assertEquals("そのフォルダは登録済みです", ShadowToast.getTextOfLatestToast());
        pick(null);
        assertEquals(1, GameLibrary.load(activity).size());
    }

    @Test
    public void unregistersOnlyTheHeldGameAfterConfirming() throws Exception {
        pick(game("A", "index.html"));
        pick(game("B", "index.html"));
        ListView list = Ui.find(activity, ListView.class, null);
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(2, GameLibrary.load(activity).size());

        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        List<GameLibrary.Entry> left = GameLibrary.load(activity);
        assertEquals(1, left.size());
        assertEquals("A", left.get(0).name);
        assertEquals(1, activity.getContentResolver().getPersistedUriPermissions().size());
        assertEquals("A / MV/MZ（ルート型）", row(0));

        // A game added later never takes the removed game's id.
        pick(game("C", "index.html"));
        assertEquals(3, GameLibrary.load(activity).get(1).id);
    }

    @Test
    public void tappingAGameOpensThePlayer() throws Exception {
        File dir = game("Play", "www/index.html");
        pick(dir);
        ListView list = Ui.find(activity, ListView.class, null);
        list.performItemClick(null, 0, 0);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(1, started.getIntExtra("game_id", 0));
        assertEquals(FolderDocumentsProvider.treeUriOf(dir).toString(), started.getStringExtra("tree_uri"));
        assertEquals("www", started.getStringExtra("base"));
        assertEquals("Play", started.getStringExtra("name"));
    }
}
