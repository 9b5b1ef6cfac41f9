package ru.solmenia.fitness.stats;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.*;

import ru.solmenia.fitness.AppTestBase;
import ru.solmenia.fitness.impl.domain.gym.BodyMeasure;
import ru.solmenia.fitness.impl.services.FactoryService;
import ru.solmenia.fitness.impl.services.StatisticsManagementService;
import ru.solmenia.fitness.impl.utils.Location;
import ru.solmenia.fitness.domain.gym.*;
import ru.solmenia.fitness.view.*;

import static org.robolectric.Shadows.shadowOf;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TmpShotsTest extends AppTestBase {
    @Test
    public void shots() throws Exception {
        startApp();
        StatisticsManagementService s = FactoryService.getInstance(context()).getStatisticsMS();
        IProgram p = FactoryService.getInstance(context()).getProgramMS().createProgram("Split");
        IWorkout w = FactoryService.getInstance(context()).getProgramMS().createWorkout("Legs", p, 0);
        s.createWorkoutStatistic(new Date(System.currentTimeMillis() - 86400000L), w, "", 3600000);
        List<BodyMeasure> all = s.getBodyMeasures(Location.ENGLISH);
        Map<BodyMeasure, Double> v = new HashMap<>(); v.put(all.get(5), 80.0); v.put(all.get(1), 90.0);
        s.saveBodyStatistic(new Date(System.currentTimeMillis() - 2*86400000L), v);
        v.put(all.get(5), 79.0);
        s.saveBodyStatistic(new Date(System.currentTimeMillis() - 86400000L), v);
        StatisticsActivity st = Robolectric.buildActivity(StatisticsActivity.class).setup().get();
        shot(st, "stats");
        shot(Robolectric.buildActivity(BodyMeasuresActivity.class).setup().get(), "bodymeasures");
        Intent i = new Intent(context(), BodyStatisticsActivity.class);
        i.putExtra("start_date", System.currentTimeMillis() - 10*86400000L);
        BodyStatisticsActivity b = Robolectric.buildActivity(BodyStatisticsActivity.class, i).setup().get();
        shot(b, "bodystats");
        b.showGraphics(null);
        shot(Robolectric.buildActivity(org.achartengine.GraphicalActivity.class, shadowOf(b).getNextStartedActivity()).setup().get(), "graph");
    }

    private void shot(Activity a, String name) throws Exception {
        idle();
        View root = a.getWindow().getDecorView();
        int w = 720, h = 1280;
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, w, h);
        Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bm));
        FileOutputStream out = new FileOutputStream(new File("/tmp/b-stats/shot-" + name + ".png"));
        bm.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }
}
