/*
 * Fetches news for a given maximum news id and hands the resulting list to an optional listener.
 * run does the work on whichever thread calls it, and start runs it on a new low-priority thread.
 */
package ru.solmenia.fitness.impl.services.executor;

import java.util.List;

import ru.solmenia.fitness.impl.domain.news.News;
import ru.solmenia.fitness.impl.services.NetworkManagementService;
import ru.solmenia.fitness.impl.services.exception.NetworkAvailableException;
import ru.solmenia.fitness.impl.services.exception.SynchronizeProcessException;
import ru.solmenia.passport.exception.TokenInvalidException;

public class NewsLoader implements Runnable {
	public interface NewsLoadListener {
		public void finishNewsLoad(List<News> result);
	}

	private long maxNewsId;
	private NetworkManagementService networkMS;
	private NewsLoadListener listener;

	public NewsLoader(long maxNewsId, NetworkManagementService networkMS,
			NewsLoadListener listener) {
		this.maxNewsId = maxNewsId;
		this.networkMS = networkMS;
		this.listener = listener;
	}

	public void run() {
		List<News> result = null;
		// Each failure is only printed and leaves result null, so the listener gets no callback on
		// error because the listener interface has none.
		try {
			result = networkMS.getNews(maxNewsId);
		} catch (NetworkAvailableException e) {
			e.printStackTrace();
		} catch (SynchronizeProcessException e) {
			e.printStackTrace();
		} catch (TokenInvalidException e) {
			e.printStackTrace();
		}

		// A null list returned by the service is treated the same as a failure.
		if (result != null && listener != null) {
			listener.finishNewsLoad(result);
		}
	}

	public void start() {
		Thread thread = new Thread(this);
		thread.setName("News Loader");
		thread.setPriority(Thread.MIN_PRIORITY);
		thread.start();
	}
}
