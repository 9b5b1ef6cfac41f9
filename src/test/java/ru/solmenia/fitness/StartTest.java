/*
 * Drives a full app start through the shared harness and checks that the exercise catalogue and
 * the measures are loaded. It also checks that a second start leaves the exercise count unchanged.
 * First it captures the main screen: all visible texts are printed, and the decor view is drawn
 * into a PNG under target. The class runs under NATIVE graphics mode, so the drawing produces real
 * pixels. The catalogue size is compared as the total number of exercises over all groups from the
 * program service that the factory hands out.
 */
package ru.solmenia.fitness;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;

import ru.solmenia.fitness.domain.gym.IExercise;
import ru.solmenia.fitness.impl.services.FactoryService;
import ru.solmenia.fitness.impl.services.ProgramManagementService;
import ru.solmenia.fitness.impl.utils.Location;
import ru.solmenia.fitness.view.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The app's start, as a phone does it: launcher intent, splash, main screen. Run alone (README) it
 * prints what the main screen shows and writes target/main-screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest extends AppTestBase {

    @Test
    public void launcherOpensMainScreenAndFillsCatalogueOnce() throws Exception {
        MainActivity main = startApp();
        View root = main.getWindow().getDecorView();
        String shown = texts(root);
        System.out.println("=== Main screen ===\n" + shown + "===================");
        screenshot(root, new File("target/main-screen.png"));

        ProgramManagementService programMS = FactoryService.getInstance(context()).getProgramMS();
        // The total number of exercises across all groups, kept so it can be compared after the
        // second start.
        int exercises = count(programMS.getAllExercisesWithGroups(Location.ENGLISH));
        assertTrue("catalogue loaded", exercises > 0);
        assertFalse(programMS.getMeasures(Location.ENGLISH).isEmpty());

        // A second start with the same version does not load the catalogue again.
        startApp();
        // programMS was fetched before the second start and is reused here. An equal total shows
        // that the second start added no extra exercises.
        assertEquals(exercises, count(programMS.getAllExercisesWithGroups(Location.ENGLISH)));
    }

    /**
     * Sums the list sizes over all groups. For example, groups of 2 and 1 exercises give 3, and an
     * empty map gives 0.
     */
    private static int count(Map<String, List<IExercise>> groups) {
        int n = 0;
        for (List<IExercise> l : groups.values()) n += l.size();
        return n;
    }

    private static void screenshot(View root, File file) throws Exception {
        int w = 1080, h = 1920;
        // Measures and lays out the tree at exactly 1080 by 1920 pixels, so the view fills the
        // ARGB bitmap of the same size it is drawn into.
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, w, h);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Creates target if needed. mkdirs returns false when the directory already exists, and
        // that result is ignored.
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }
}
