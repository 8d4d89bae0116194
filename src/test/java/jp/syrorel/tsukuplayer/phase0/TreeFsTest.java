package jp.syrorel.tsukuplayer.phase0;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import stubs.FolderDocumentsProvider;

@RunWith(RobolectricTestRunner.class)
public class TreeFsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void resolvesPathsByExactThenCaseInsensitiveNameSkippingDotSegments() throws Exception {
        Ui.provideFolders();
        File dir = Ui.folder(tmp.getRoot(), "img/Title.png", "a", "img/title.png", "b", "data/Map.json", "{}");
        TreeFs fs = new TreeFs(RuntimeEnvironment.getApplication(), FolderDocumentsProvider.treeUriOf(dir));
        String root = fs.rootDocId();
        assertEquals(new File(dir, "img/title.png").getPath(), fs.resolve(root, "img/title.png"));
        assertEquals(new File(dir, "img/Title.png").getPath(), fs.resolve(root, "img/Title.png"));
        assertEquals(new File(dir, "data/Map.json").getPath(), fs.resolve(root, "./DATA//../map.JSON"));
        assertEquals(root, fs.resolve(root, ""));
        assertNull(fs.resolve(root, "img/none.png"));
        assertEquals(2, fs.size(fs.resolve(root, "data/Map.json")));
        assertEquals("Map.json", fs.displayName(fs.resolve(root, "data/map.json")));
    }
}
