/*
 * A JUnit 3 test that schedules a repeating worker on a SafeTimer, then keeps the test thread
 * asleep so that the worker can fire. On each run the worker calls checkResources, which waits one
 * second 100 times and logs around each wait.
 */
package com.talnetix.tech.timer;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;
import junit.textui.TestRunner;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SafeTimerTest extends TestCase {

	public static Test suite() {
		return new TestSuite(SafeTimerTest.class);
	}

	public void testSafeTimerTest() {
		timer = new SafeTimer(true , "Test Timer");
		worker = new SafeTimerTestWorker();
		worker.setTimer(timer);

		// Create schedule data
		final int TASK_PERIOD = 60 * 1000 ;
		// The first run comes 60000 ms after scheduling, and later runs follow every 60000 ms.
		timer.schedule(worker , TASK_PERIOD , TASK_PERIOD);
		try
		{
			// Holds the test open for 10,000,000 ms, about 2.78 hours. An interrupt ends the wait
			// early, and the test then passes.
			Thread.sleep(10000000L);
		} catch(InterruptedException ex) {
		}
	}

	/**
	 * Cancel the worker and the timer
	 */
	public void shutdown() {
		// Only worker is checked, so a timer set without a worker is not cancelled, just dropped.
		if (worker != null) {
			worker.cancel();
			timer.cancel();
		}
		worker = null;
		timer = null;
	}

	/**
	 * Repeats a one-second delay 100 times,
	 * logging before and after each delay
	 */
	public void checkResources()
	{
		int cnt = 0;
		SafeDelay dx;
		do
		{
			logger.info("Start detail work");
			dx = new SafeDelay("SafeTimerTest Delay");
			dx.delayFor(1000);
			cnt++;
			logger.info("Stop detail work");
		} while(cnt < 100);
	}
	
	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	class SafeTimerTestWorker extends SafeTimerTask {

		public SafeTimerTestWorker() {
			super("SafeTimerTestWorker Worker");
		}

		/**
		 * Main method to execute worker code
		 */
		@Override
		public void run() {
			logger.info("SafeTimerTestWorker started." );
			try {
				// Exceptions are logged so that run still returns normally.
				checkResources();
			} catch (Exception e) {
				logger.error("Unexpected Exception ",e);
			}
			logger.info("SafeTimerTestWorker completed.");
		}
	}

	public SafeTimerTest(String name) {
		super(name);
		logger.info("SafeTimerTest starting ...");
		timer = null ;
		worker = null ;
		logger.info("SafeTimerTest is ready.");
	}

	public static void main(String[] args) {
		TestRunner.run(suite());
	}

	private SafeTimerTestWorker worker;

	private SafeTimer timer;
	
	private static Logger logger = LoggerFactory.getLogger("com.talnetix.tech.timer");

}
