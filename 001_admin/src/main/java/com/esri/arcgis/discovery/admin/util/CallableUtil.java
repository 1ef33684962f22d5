package com.esri.arcgis.discovery.admin.util;

import com.esri.arcgis.discovery.admin.AdminOperationContext;
import com.esri.arcgis.discovery.admin.AdminOperationContextManager;
import com.esri.arcgis.discovery.admin.system.AsyncJobsManager;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class CallableUtil {

	/**
	 * Utility method for executing a list of Callables.
	 * A pool with one thread per task and an unbounded work queue is used.
	 * 
	 * @param callables  List of Callables to execute
	 * @return List of Futures for the corresponding submitted tasks
	 * @throws InterruptedException
	 */
	public static <V>List<Future<V>> execute(List<? extends Callable<V>> callables) throws InterruptedException {
				
		return execute(callables, -1l, null);
    }
	
	/**
	 * Utility method for executing a list of Callables.
	 * A pool with one thread per task and an unbounded work queue is used.
	 * 
	 * @param callables    List of Callables to execute
	 * @param waitTime     Max time to wait for the tasks to complete execution. 
	 *                     If this value is 0 or less we will wait till all tasks are complete. 
	 * @param waitTimeUnit Time Unit of the waitTime
	 * @return List of Futures for the corresponding submitted tasks
	 * @throws InterruptedException
	 */
	public static <V>List<Future<V>> execute(List<? extends Callable<V>> callables, long waitTime, TimeUnit waitTimeUnit) throws InterruptedException {
		List<Future<V>> futures = null;
		boolean mustOrphanAllThreads=false;
		ExecutorService executor = new ContextThreadPoolExecutor(Math.max(1, callables.size()));
		try {
			/* if we have a valid wait time block at max the waitTime amount for the tasks to complete execution */	
			if (waitTime <= 0 || waitTimeUnit == null) 
				futures = executor.invokeAll(callables);
			else {
				futures = executor.invokeAll(callables, waitTime, waitTimeUnit);
			}
			//check if all the tasks finished
			for(Future<V> f : futures)
			{
				try {
					f.get(); //throws if the task failed or was cancelled because it did not complete in the provided time
					
				} catch (InterruptedException e) {
					throw e;
				} catch (Exception e) {
					//ignore failed or cancelled tasks
				}
				if(mustOrphanAllThreads)
					break;
			}
			
		} catch (InterruptedException e) {
			throw e;
		} 
		finally {
			executor.shutdownNow(); /* prevent any more processing, shutdownNow does not wait as shutdown, exit immediately*/

		}

		return futures;
	}
    
    /**
     * A ThreadPoolExecutor that ensures that all tasks executed in the pool
     * will have the execution context({@link AdminOperationContext}) matching
     * the context in the thread that submitted the tasks.
     */
    static class ContextThreadPoolExecutor extends ThreadPoolExecutor {
    	
    	 AdminOperationContext context=null;
    	 String asyncJobId = null;
    	 
    	/**
    	 * Creates an AdminOperationContext aware ThreadPoolExecutor.
    	 * This implementation always uses a keep-alive of 5 mins and an unbounded queue.
    	 * @param poolSize - max number of threads.
    	 */
    	 public ContextThreadPoolExecutor(int poolSize) {
    		 super(poolSize, poolSize, 5, TimeUnit.MINUTES, new LinkedBlockingQueue<Runnable>() );
    		 context = AdminOperationContextManager.getContext();
    		 if(AsyncJobsManager.isJobAsync()){
    			 this.asyncJobId = AsyncJobsManager.getAsyncJobId();
    		 }
    	 }
    	 
    	
    	/**
    	 * Attach the thread that is going to do the execution to the  
    	 * admin operation context of the task submitter
    	 */
    	@Override
    	protected void beforeExecute(Thread t, Runnable r) {
    		if (asyncJobId != null) {
    			AsyncJobsManager.adoptThread(this.asyncJobId);
    		} 
    		AdminOperationContextManager.attachCurrentThreadToContext(context);
    	}
    	 
    
    	/**
    	 * Detach the thread from the context
    	 */
    	@Override
    	protected void afterExecute(Runnable r, Throwable t) {
    		AdminOperationContextManager.detachCurrentThreadFromContext();
    	}
    	 
     }    

	/**
	 * Calls the task until it answers true, at most the given number of times, waiting the given
	 * milliseconds between two calls.
	 *
	 * @throws Exception naming the description if the task never answered true
	 */
	public static void retryUntil(int attempts, long intervalMillis, String description, Callable<Boolean> task)
			throws Exception {
		for (int attempt = 1; attempt <= attempts; attempt++) {
			if (Boolean.TRUE.equals(task.call())) {
				return;
			}
			if (attempt < attempts) {
				Thread.sleep(intervalMillis);
			}
		}
		throw new Exception(description);
	}
}
