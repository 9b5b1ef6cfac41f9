package ru.solmenia.fitness.impl.utils;

import android.content.Context;

import ru.solmenia.fitness.impl.services.FactoryService;

/**
 * Deletes one workout statistic with its set statistics and notes off the UI thread.
 */
public class StatisticDeleter extends Thread {

    private final int workoutStatisticId;
    private final Context context;

    public StatisticDeleter(int workoutStatisticId, Context context) {
        this.workoutStatisticId = workoutStatisticId;
        this.context = context;
    }

    @Override
    public void run() {
        FactoryService.getInstance(context).getStatisticsMS().deleteStatistics(workoutStatisticId);
    }

    public interface StatisticDeleteListener {
        void successStatisticDelete();
    }
}
