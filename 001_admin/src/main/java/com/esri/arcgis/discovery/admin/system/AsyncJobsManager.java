/*
 * Runs admin operations on a background thread and records each run as an async job in a
 * ConfigStore, keyed by a random UUID. submitOperation stores the job, captures the caller's
 * AdminOperationContext, and then invokes the given method by reflection on a one-thread executor.
 * That worker thread marks itself through thread-locals, so static helpers such as
 * writeAsyncJobMessage, incrementAsyncJobStepCount and isJobCancelled write to the right job and
 * do nothing on other threads. Cancellation is cooperative: cancelJob only sets CANCELLING, and
 * the running code must poll isJobCancelled. initialize must run before any other call, because
 * the shared static store starts null.
 */
package com.esri.arcgis.discovery.admin.system;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AdminOperationContext;
import com.esri.arcgis.discovery.admin.AdminOperationContextManager;
import com.esri.arcgis.discovery.admin.ResourceManager;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.PathFinder;

import java.lang.reflect.Method;
import java.util.Date;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AsyncJobsManager implements ResourceManager
{
	/**
	 * Static and shared by every thread and every static helper; it stays null until initialize
	 * stores the caller's store.
	 */
	private static ConfigStore adminStore;
	
	public static final String JOB_ID = "jobid";
	public static final String STATUS = "status";
	public static final String TOTAL_STEPS = "totalsteps";
	public static final String CURRENT_STEP = "currentstep";
	public static final String STEP_INFO = "stepInfo";
	public static final String START_TIME = "starttime";
	public static final String END_TIME = "endtime";
	public static final String JOB_NAME = "name";
	public static final String RESULTS_AVAIALBLE = "resultsAvailable";
	public static final String ERRORS = "messages";
	public static final String REPORTS = "serviceStartupResults";
	public static final String OPERATION_RESPONSE = "operationResponse";
	
	private static Logger logger;
	/**
	 * Optional second store set by pushConfigStore; while it is set, incrementAsyncJobStepCount
	 * also bumps a counter in it. Being static, one value serves all threads.
	 */
	private static ConfigStore pushedConfigStore;
	/**
	 * True only on a thread that runs or has adopted a job; every write helper checks it first, so
	 * the same code called outside a job writes nothing.
	 */
	static ThreadLocal<Boolean> asyncFlag;
	/**
	 * Id of the job the current thread works for; null outside a job.
	 */
	static ThreadLocal<String> currentJobId;
	static ThreadLocal<AsyncJobStatus> currentJobStatus;
	private static final String[] strings;
	static 
	{
		// the strings are kept XOR-encoded and decoded once when the class loads
		String[] encoded = { "", "", "", "", "", "", "", "" };
		// Character i is XORed with xorKey[i % 5], so the key repeats every five characters; for
		// example, character 7 uses xorKey[2].
		int[] xorKey = { 122, 95, 59, 4, 38 };
		String[] decoded = new String[encoded.length];
		for(int n = 0; n < encoded.length; n++)
		{
			char[] chars = encoded[n].toCharArray();
			int i = 0;
			while (i < chars.length)
			{
				chars[i] = (char) (chars[i] ^ xorKey[i % 5]);
				i++;
			}
			decoded[n] = new String(chars).intern();
		}
		strings = decoded;
		adminStore = null;
		logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(),
				PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());
		pushedConfigStore = null;
		asyncFlag = new ThreadLocal<Boolean>()
		{
			@Override
			protected Boolean initialValue()
			{
				// Starting at false lets isJobAsync unbox a value on threads that never touched a
				// job.
				return new Boolean(false);
			}
		};
		currentJobId = new ThreadLocal<String>()
		{
			@Override
			protected String initialValue()
			{
				return null;
			}
		};
		currentJobStatus = new ThreadLocal<AsyncJobStatus>()
		{
			@Override
			protected AsyncJobStatus initialValue()
			{
				return null;
			}
		};
	}
	
	/**
	 * The holder class is initialized on the first getInstance call, so the single instance is
	 * built once and only when first needed.
	 */
	private static class InstanceHolder 
	{
        private static final AsyncJobsManager instance = new AsyncJobsManager();
    } 
	
	public static AsyncJobsManager getInstance()
	{
		return InstanceHolder.instance;
	}
	
	@Override
	public void initialize(ConfigStore adminStore, SiteManager siteManager)	throws AdminException 
	{
		Args.checkForNull(adminStore);
		// Assigned through this but static, so the store set here is the one every static helper
		// uses.
		this.adminStore = adminStore;
	}

	/**
	 * refresh and cleanup do nothing; only initialize changes the store.
	 */
	@Override
	public void refresh(ConfigStore adminStore) throws AdminException {}

	@Override
	public void cleanup() throws AdminException {}

	@Override
	public ConfigStore getConfigStore()
	{
		return adminStore;
	}
	
	/**
	 * Returns the job id at once while the method runs later on its own thread. Exceptions from
	 * the method are recorded in the job rather than thrown to the caller; AdminException here
	 * comes only from the store writes made before the thread starts.
	 */
	public String submitOperation(final String opName, final Object instance, final Method method, final Object... args) throws AdminException
	{
		final String jobId = UUID.randomUUID()+"";
		// The job record is created before the thread starts, so the returned id already names a
		// stored job.
		adminStore.putAsyncJob(jobId);
		// Captured on the caller's thread, because the worker thread must reattach this context
		// before invoking the method.
		final AdminOperationContext ctx = AdminOperationContextManager.getContext();
		
		adminStore.putAsyncJobAttr(jobId, strings[6], method.getName());
		// Each job gets a fresh one-thread pool; the shutdown call after execute lets the queued
		// task finish and then lets the thread end.
		ExecutorService executorService = Executors.newFixedThreadPool(1);
		executorService.execute(new Runnable()
		{
			private static final String[] attrKeys;
			
			@Override
			public void run()
			{
				// Set before anything else so every helper that the invoked method calls sees this
				// thread as working for jobId.
				asyncFlag.set(new Boolean(true));
				currentJobId.set(jobId);
				boolean failed = false;
				try
				{
					try
					{
						AdminOperationContextManager.attachCurrentThreadToContext(ctx);
						adminStore.putAsyncJobName(jobId, opName);
						adminStore.putAsyncJobStatus(jobId, AsyncJobStatus.EXECUTING);
						adminStore.putAsyncJobAttr(jobId, attrKeys[4], method.getName());
						adminStore.putAsyncJobAttr(jobId, attrKeys[1], new Date());
						// An exception thrown by the target method arrives wrapped in
						// InvocationTargetException and is handled below.
						method.invoke(instance, args);
						// A method that returns after cancelJob was called ends as CANCELLED;
						// every other return ends as COMPLETED.
						if(adminStore.getAsyncJobStatus(jobId) == AsyncJobStatus.CANCELLING)
							adminStore.putAsyncJobStatus(jobId, AsyncJobStatus.CANCELLED);
						else
							adminStore.putAsyncJobStatus(jobId, AsyncJobStatus.COMPLETED);
					}
					catch (Exception e)
					{
						// A failed job still ends as COMPLETED or CANCELLED; the failure shows
						// only in its stored error and in which end-time key is written.
						failed = true;
						try
						{
							// getCause unwraps InvocationTargetException so the stored text is the
							// method's own message; a null message stores no error.
							Throwable cause = e.getCause() != null ? e.getCause() : e;
							if(cause.getMessage() != null)
								writeAsyncJobError(cause.getMessage());
							if(adminStore.getAsyncJobStatus(jobId) == AsyncJobStatus.CANCELLING)
								adminStore.putAsyncJobStatus(jobId, AsyncJobStatus.CANCELLED);
							else
								adminStore.putAsyncJobStatus(jobId, AsyncJobStatus.COMPLETED);
						}
						catch (AdminException e1)
						{
							logger.debug(e1.getMessage());
						}
					}
				}
				catch (Throwable t)
				{
					try
					{
						adminStore.putAsyncJobAttr(jobId, attrKeys[3], new Date());
					}
					catch (AdminException e)
					{
						e.printStackTrace();
					}
					detachThread();
					throw t;
				}
				try
				{
					// a handled failure and a normal finish record their end time under different keys
					adminStore.putAsyncJobAttr(jobId, failed ? attrKeys[0] : attrKeys[2], new Date());
				}
				catch (AdminException e)
				{
					e.printStackTrace();
				}
				// Clears the thread-locals so nothing later on this thread is counted as part of
				// the job.
				detachThread();
			}

			static 
			{
				String[] encoded = { "", "", "", "", "" };
				int[] xorKey = { 18, 63, 46, 31, 117 };
				String[] decoded = new String[encoded.length];
				for(int n = 0; n < encoded.length; n++)
				{
					char[] chars = encoded[n].toCharArray();
					int i = 0;
					while (i < chars.length)
					{
						chars[i] = (char) (chars[i] ^ xorKey[i % 5]);
						i++;
					}
					decoded[n] = new String(chars).intern();
				}
				attrKeys = decoded;
			}
		});
		executorService.shutdown();
		return jobId;
	}

	public void pushConfigStore(ConfigStore configStore)
	{
		this.pushedConfigStore = configStore;
	}

	public void removeConfigStore()
	{
		this.pushedConfigStore = null;
	}
	
	/**
	 * Resets all three thread-locals; a thread that leaves a job without this would keep writing
	 * into that job.
	 */
	public static void detachThread()
	{
		asyncFlag.set(new Boolean(false));
		currentJobId.set(null);
		currentJobStatus.set(null);
	}
	
	/**
	 * Lets another thread report into an existing job; it leaves currentJobStatus unset, and
	 * detachThread should follow when that work ends.
	 */
	public static void adoptThread(String jobId)
	{
		asyncFlag.set(new Boolean(true));
		currentJobId.set(jobId);
	}
	
	/**
	 * Only sets CANCELLING; running code notices it through isJobCancelled, and run turns it into
	 * CANCELLED once the method returns.
	 */
	public void cancelJob(String jobId) throws AdminException 
	{
		adminStore.putAsyncJobStatus(jobId, AsyncJobStatus.CANCELLING);
	}

	public String[] getAllAsyncJobs() throws AdminException
	{
		return adminStore.getAllAsyncJobs();
	}

	public AsyncJobStatus getJobStatus(String jobId) throws AdminException
	{
		return adminStore.getAsyncJobStatus(jobId);
	}

	public boolean isResultAvailable(String jobId) throws AdminException
	{
		try 
		{
			return adminStore.getAsyncJobResult(jobId) == null ? false : true;
		} 
		catch (AdminException e)
		{
			throw e;
		}
	}
	
	public String[] getJobMessages(String jobId) throws AdminException
	{
		return adminStore.getAsyncJobMessages(jobId);
	}

	/**
	 * No-op outside a job; the stored text is cut down by extractErrorMessage first.
	 */
	public void writeAsyncJobError(String error) throws AdminException 
	{
		try 
		{
			if(isJobAsync())
				adminStore.putAsyncJobError(currentJobId.get(), extractErrorMessage(error));
		} 
		catch (AdminException e)
		{
			throw e;
		}
	}

	public String[] getJobErrors(String jobId) throws AdminException
	{
		return adminStore.getAsyncJobErrors(jobId);
	}

	public Map<String, Object> getJobAttributes(String jobId) throws AdminException
	{
		return adminStore.getAsyncJobAttrs(jobId);
	}

	public Object getJobAttribute(String jobId, String attrKey) throws AdminException
	{
		return adminStore.getAsyncJobAttr(jobId, attrKey);
	}
	
	public static boolean isJobAsync()
	{
		return asyncFlag.get().booleanValue();
	}
	
	public static String getAsyncJobId()
	{
		return currentJobId.get();
	}

	/**
	 * Returns false outside a job or when the status is not CANCELLING. When the status is
	 * CANCELLING, a true throwException throws AsyncJobCancelledException instead of returning
	 * true.
	 */
	public static boolean isJobCancelled(boolean throwException) throws AdminException, AsyncJobCancelledException
	{
		try 
		{
			if(isJobAsync())
			{
				if(adminStore.getAsyncJobStatus(currentJobId.get()) == AsyncJobStatus.CANCELLING)
				{
					if(throwException)
						throw new AsyncJobCancelledException();
					else
						return true;
				}
			}
			else
				return false;
		} 
		catch (AdminException e)
		{
			throw e;
		}
		return false;
	}

	/**
	 * Writes only while the job is EXECUTING: it stores the total and resets the current step to
	 * 0, so it should run before the first increment.
	 */
	public static void writeAsyncJobTotalStepCount(int stepCount) throws AdminException
	{
		try 
		{
			if(isJobAsync())
			{
				if(adminStore.getAsyncJobStatus(currentJobId.get()) != AsyncJobStatus.EXECUTING)
					return;
				adminStore.putAsyncJobAttr(currentJobId.get(), strings[4], stepCount);
				adminStore.putAsyncJobAttr(currentJobId.get(), strings[5], 0);
			}
		} 
		catch (AdminException e)
		{
			throw e;
		}
	}

	/**
	 * Reads the stored step count as an Integer and writes it back plus one, only while EXECUTING;
	 * outside a job it returns before touching either store.
	 */
	public static void incrementAsyncJobStepCount() throws AdminException
	{
		try
		{
			if(!isJobAsync())
				return;
			if(adminStore.getAsyncJobStatus(currentJobId.get()) == AsyncJobStatus.EXECUTING)
			{
				Integer currentStepCount = (Integer) adminStore.getAsyncJobAttr(currentJobId.get(), strings[2]);
				adminStore.putAsyncJobAttr(currentJobId.get(), strings[3], currentStepCount+1);
			}
		}
		catch (AdminException e)
		{
			throw e;
		}
		// The pushed store is bumped whatever the job status, as long as this thread is in a job.
		if(pushedConfigStore != null)
		{
			Integer ctr = ((Integer)pushedConfigStore.getAsyncJobAttr(currentJobId.get(), strings[1]));
			pushedConfigStore.putAsyncJobAttr(currentJobId.get(), strings[0], ctr + 1);
		}
	}

	public static void writeAsyncJobMessage(String message) throws AdminException 
	{
		try
		{
			if(isJobAsync())
				adminStore.putAsyncJobMessage(currentJobId.get(), message);
		} 
		catch (AdminException e)
		{
			throw e;
		}
	}

	/**
	 * No-op outside a job; isResultAvailable reports true once any non-null result is stored.
	 */
	public static void writeAsyncJobResult(Object result) throws AdminException
	{
		try 
		{
			if(isJobAsync())
				adminStore.putAsyncJobResult(currentJobId.get(), result);
		} 
		catch (AdminException e) 
		{
			throw e;
		}
	}

	public static String getAsyncJobName(String jobId) throws AdminException
	{
		return adminStore.getAsyncJobName(jobId);
	}
	
	public static Object getAsyncJobResult(String jobId) throws AdminException
	{
		return adminStore.getAsyncJobResult(jobId);
	}	

	/**
	 * No-op outside a job; when the method returns, run overwrites the status with CANCELLED or
	 * COMPLETED.
	 */
	public static void setAsyncJobStatus(AsyncJobStatus status) throws AdminException
	{
		try 
		{
			if(isJobAsync())
				adminStore.putAsyncJobStatus(currentJobId.get(), status);
		} 
		catch (AdminException e)
		{
			throw e;
		}
	}

	/**
	 * Keeps only the text after the last marker occurrence: a match at index 20 returns the
	 * trimmed substring from index 25. Text without the marker is returned whole.
	 */
	private static String extractErrorMessage(String stackTrace) 
	{
		StringBuilder builder = new StringBuilder(stackTrace);
		int end = builder.lastIndexOf(strings[7]);
		if(end != -1)
			return builder.substring(end + 5).trim();
		else
			return stackTrace;
	}

}
