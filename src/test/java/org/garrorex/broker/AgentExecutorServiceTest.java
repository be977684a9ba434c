package org.garrorex.broker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.UnknownHostException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.log4j.Logger;
import org.garrorex.DACException;
import org.garrorex.cs.CacheServiceHM;
import org.garrorex.worker.WorkerSingleThreaded;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Starts a broker server on localhost:1198 and one worker before each test, then checks the
 * ExecutorService returned by the broker against the standard submit, invoke and shutdown
 * contract.
 */
public class AgentExecutorServiceTest {
	private static Logger log = Logger.getLogger(AgentExecutorServiceTest.class);
	private CajoBroker broker;
	private int test = 5;
	private int ile = 2;
	private String url = "//localhost:1198/broker";
	private WorkerSingleThreaded worker;
	private Thread workerThread;
	private CajoBrokerServer cajoServer;
	/** Why the server thread could not build the server; setUp throws it. */
	private Exception serverFailure;
	/**
	 * The server is built on its own thread, which setUp waits for. If construction fails, setUp
	 * throws its cause and tearDown has nothing to release.
	 */
	private Thread cajoServerThread = new Thread() {
		@Override
		public void run() {

			try {
				cajoServer = new CajoBrokerServer("localhost");
			} catch (UnknownHostException e) {
				log.error(e);
				serverFailure = e;
			} catch (RemoteException e) {
				log.error(e);
				serverFailure = e;
			}
		}
	};
	
	@Before
	public void setUp() throws Exception {
		cajoServerThread.start();
		// The server is bound once its thread ends, so CajoBroker can connect to url.
		cajoServerThread.join();
		if (serverFailure != null) {
			throw serverFailure;
		}
		broker = new CajoBroker(url);
		worker = new WorkerSingleThreaded();
		// This literal must match url, or the worker polls a different broker from the one the
		// tests submit to.
		worker.setAgentBroker(new CajoBroker("//localhost:1198/broker"));
		worker.setCacheService(new CacheServiceHM());
		workerThread = new Thread(worker);
		workerThread.start();
}

	@After
	public void tearDown() throws Exception {
		if (cajoServer == null) {
			return;
		}
		// The stop flag ends the worker loop, and the interrupt wakes the worker if it is blocked
		// waiting for work.
		worker.setStopWorking(true);
		workerThread.interrupt();
		cajoServer.cleanup();
	}

	@Test
	// 1.moglo byc uruchomione na dowolnym workerze
	// dostaje sie to co sie wrzucilo
	public void executorServiceCallable() throws DACException,
			ExecutionException, InterruptedException {
		List<Future<Integer>> li = new ArrayList<Future<Integer>>();
		ExecutorService xs = broker.getExecutorService();
		for (int i = 0; i < ile; i++) {
			Future<Integer> future = xs.submit(new TestCallable(test));
			li.add(future);
		}
		int result = 0;
		for (Future<Integer> f : li)
			result += f.get();

		// With test = 5 and ile = 2, the results must sum to 10.
		assertEquals(ile * test, result);
	}

	@Test
	@SuppressWarnings({ "rawtypes" })
	public void executorServiceRunnable() throws DACException,
			ExecutionException, InterruptedException {
		List<Future> li = new ArrayList<Future>();
		ExecutorService xs = broker.getExecutorService();
		for (int i = 0; i < ile; i++) {
			Future future = xs.submit(new TestRunnable(test));
			li.add(future);
		}
		// A future from submit(Runnable) yields null on success.
		for (Future ff : li)
			assertEquals(null, ff.get());
	}

	@Test
	@SuppressWarnings({ "rawtypes" })
	public void executorServiceRunnableT() throws DACException,
			ExecutionException, InterruptedException {
		List<Future> li = new ArrayList<Future>();
		ExecutorService xs = broker.getExecutorService();
		for (int i = 0; i < ile; i++) {
			Future future = xs.submit(new TestRunnable(test), "completed");
			li.add(future);
		}
		for (Future ff : li)
			assertEquals("completed", ff.get());
	}

	// Executes the given tasks, returning a list of Futures holding their
	// status and results when all complete.
	@Test
	public void executorServiceInvokeAll() throws DACException,
			InterruptedException, ExecutionException {
		List<Callable<Integer>> collec = new ArrayList<Callable<Integer>>();
		collec.add(new TestCallable(test));
		collec.add(new TestCallable(test));
		collec.add(new TestCallable(test));
		ExecutorService xs = broker.getExecutorService();
		List<Future<Integer>> future = xs.invokeAll(collec);
		int result = 0;
		for (Future<Integer> ff : future)
			result += ff.get();
		// Three callables of 5 each sum to 15.
		assertEquals(collec.size() * test, result);
	}

	// Executes the given tasks, returning the result of one that has completed
	// successfully (i.e., without throwing an exception),
	@Test
	public void executorServiceInvokeAny() throws DACException,
			ExecutionException, InterruptedException, ClassNotFoundException,
			IOException, NotBoundException, IllegalAccessException,
			InstantiationException {
		// This extra worker runs beside the one from setUp. It is stopped in finally so it cannot
		// outlive a failing assertion.
		WorkerSingleThreaded worker = new WorkerSingleThreaded();
		worker.setAgentBroker(new CajoBroker(url));
		worker.setCacheService(new CacheServiceHM());

		Thread workerThread = new Thread(worker);
		try {
			workerThread.start();
			List<Callable<Integer>> collec = new ArrayList<Callable<Integer>>();
			collec.add(new TestCallableWithException(test));
			collec.add(new TestCallable(test));
			collec.add(new TestCallable(test));
			ExecutorService xs = broker.getExecutorService();
			// invokeAny must skip the callable that throws and return a successful result, which
			// is 5.
			Object result = xs.invokeAny(collec);
			assertEquals(test, result);
		} finally {
			worker.setStopWorking(true);
			workerThread.interrupt();
		}
	}

	@Test
	public void executorServiceInvokeAnyTimeout() throws DACException,
			ExecutionException, InterruptedException, ClassNotFoundException,
			IOException, NotBoundException, IllegalAccessException,
			InstantiationException, TimeoutException {
		WorkerSingleThreaded worker = new WorkerSingleThreaded();
		worker.setAgentBroker(new CajoBroker(url));
		worker.setCacheService(new CacheServiceHM());

		Thread workerThread = new Thread(worker);
		try {
			workerThread.start();
			List<Callable<Integer>> collec = new ArrayList<Callable<Integer>>();
			collec.add(new TestCallableWithException(test));
			collec.add(new TestCallable(test));
			ExecutorService xs = broker.getExecutorService();
			// If no task succeeds within 3000 ms, the TimeoutException propagates and fails the
			// test.
			Object result = xs.invokeAny(collec, 3000, TimeUnit.MILLISECONDS);
			assertEquals(test, result);
		} finally {
			worker.setStopWorking(true);
			workerThread.interrupt();
		}
	}

	@Test(expected = TimeoutException.class)
	public void executorServiceInvokeAnyTimesOut() throws DACException,
			ExecutionException, InterruptedException, TimeoutException {
		List<Callable<Integer>> collec = new ArrayList<Callable<Integer>>();
		collec.add(new TestCallableLong<Integer>(test));
		// The task runs for 10 s, so invokeAny gives up after 1 s.
		broker.getExecutorService().invokeAny(collec, 1, TimeUnit.SECONDS);
	}

	@Test
	public void executorServiceInvokeAllTimeout() throws ClassNotFoundException,
			IOException, NotBoundException, InterruptedException,
			IllegalAccessException, InstantiationException, DACException,
			ExecutionException {
		WorkerSingleThreaded worker = new WorkerSingleThreaded();
		worker.setAgentBroker(new CajoBroker(url));
		worker.setCacheService(new CacheServiceHM());

		Thread workerThread = new Thread(worker);
		try {
			workerThread.start();
			List<Callable<Integer>> collec = new ArrayList<Callable<Integer>>();
			collec.add(new TestCallableWithException(test));
			collec.add(new TestCallable(test + 1));
			collec.add(new TestCallable(test + 1));
			collec.add(new TestCallableLong<Integer>(test));
			ExecutorService xs = broker.getExecutorService();
			// A task still running after 3 s comes back not done, in its place. The throwing
			// callable's ExecutionException is logged and not counted, so only the two callables
			// of 6 each add up.
			List<Future<Integer>> future = xs.invokeAll(collec, 3, TimeUnit.SECONDS);
			assertEquals(collec.size(), future.size());
			assertFalse(future.get(3).isDone());
			int result = 0;
			for (Future<Integer> ff : future)
				if (ff.isDone()) {
					try {
						result += ff.get();
					} catch (ExecutionException e) {
						log.error(e);
					}
				}
			// The expected sum is 2 * (5 + 1) = 12.
			assertEquals(2*(test+1), result);
		} finally {
			worker.setStopWorking(true);
			workerThread.interrupt();
		}
	}

	@Test
	public void executorServiceShutdown() throws DACException,
			ExecutionException, InterruptedException {
		List<Future<Integer>> li = new ArrayList<Future<Integer>>();
		ExecutorService xs = broker.getExecutorService();
		// An executor that was not shut down is not terminated.
		assertFalse(xs.isTerminated());
		// Tasks 1 and 2 (5 and 10) are accepted. Shutdown happens before task 3, so tasks 3 and 4
		// are rejected, logged and kept out of li.
		for (int i = 1; i <= 4; i++) {
			if(i==3)
				xs.shutdown(); //nie umozliwia dodawania kolejny zadan
			try{
				Future<Integer> future = xs.submit(new TestCallable(i*test));
				li.add(future);
		} catch (RejectedExecutionException e){
				log.error(e);
		}
		}
		// Accepted tasks are still pending right after shutdown, so the executor is not yet
		// terminated. They must then finish within 1 s.
		assertFalse(xs.isTerminated());
		assertTrue(xs.awaitTermination(1L, TimeUnit.SECONDS));
		int result = 0;
		for (Future<Integer> f : li)
			result += f.get();
		// 5 + 10 = 15, which equals 3 * test.
		assertEquals(3 * test, result);
	}
	@Test
	public void executorServiceCallableWithException() throws DACException, ExecutionException, InterruptedException{
		ExecutorService xs = broker.getExecutorService();
		Future<Integer> future = xs.submit(new TestCallableWithException(test));
		try{
			future.get();
			fail();
		} catch(ExecutionException e){
			// The message is the cause's toString, so the class name prefix is part of the
			// expected text.
			assertEquals("java.lang.RuntimeException: Exception from TestCallable.", e.getMessage());
		}
	}
	
	@SuppressWarnings({ "rawtypes" })
	@Test
	//Natychmiastowe zatrzymuje wykonywanie aktualnie aktywnych zadan
	public void executorServiceShutdownNowCallable() throws DACException, ExecutionException, InterruptedException{
		List<Future> li = new ArrayList<Future>();
		ExecutorService xs = broker.getExecutorService();
		Thread.sleep(700); //zeby sie przydzielil pierwszy callable
		for(int i=0; i<3; i++){
			Future future = xs.submit(new TestCallableLong(test));
			li.add(future);
		}
		// The single worker has taken only the first task. shutdownNow returns the two unstarted
		// ones and interrupts the first, which leaves its future not done.
		List<Runnable> list = xs.shutdownNow();
		assertEquals(2, list.size());
		// The returned tasks left the broker with their session, so no worker runs them later.
		assertEquals(0, broker.getBrokerInfo().getNumberOfWaitingAgents());
		//dwa zadania nie zostaly uruchomione
		//a pierwsze pere (sleep) zostalo przerwane
		assertFalse(li.get(0).isDone());
	}
	
	@SuppressWarnings("rawtypes")
	@Test
	//Natychmiastowe zatrzymuje wykonywanie aktualnie aktywnych zadan
	public void executorServiceShutdownNowRunnable() throws DACException, ExecutionException, InterruptedException{
		List<Future> li = new ArrayList<Future>();
		ExecutorService xs = broker.getExecutorService();
		Thread.sleep(700); //zeby sie przydzielil pierwszy callable
		for(int i=0; i<3; i++){
			Future future = xs.submit(new TestRunnableLong(test));
			li.add(future);
		}
		List<Runnable> list = xs.shutdownNow();
		assertEquals(2, list.size());
		//dwa zadania nie zostaly uruchomione
		//a pierwsze pere (sleep) zostalo przerwane
		assertFalse(li.get(0).isDone());
	}
	
	@SuppressWarnings("rawtypes")
	@Test
	public void executorServiceShutdownNowReturnsOwnWaitingTasks() throws DACException, InterruptedException{
		ExecutorService other = broker.getExecutorService();
		Thread.sleep(700);
		// The worker runs the first of these; the other two wait.
		for(int i=0; i<3; i++)
			other.submit(new TestCallableLong(test));
		ExecutorService xs = broker.getExecutorService();
		xs.execute(new TestRunnableLong(test));
		xs.submit(new TestCallableLong(test));
		// Only this executor's two waiting tasks come back, the executed one among them.
		assertEquals(2, xs.shutdownNow().size());
	}

	@Test
	public void executorServiceExecute() throws DACException, InterruptedException{
		ExecutorService xs = broker.getExecutorService();
		xs.execute(new TestRunnableX("testIdentString"));
		Thread.sleep(1000);
		// Results are read under the same ident string passed to the task, after a fixed wait for
		// the worker to run it.
		List<Object> results = broker.receiveAgentResults("testIdentString");
		assertEquals(246, results.get(0));
	}
	
	/**
	 * The ExecutorService contract requires a NullPointerException for a null task.
	 */
	@Test(expected=NullPointerException.class)
	public void executorServiceExecuteNP() throws DACException, InterruptedException{
		ExecutorService xs = broker.getExecutorService();
		xs.execute(null);
	}
	
	@Test(expected=RejectedExecutionException.class)
	public void executorServiceExecuteAfterShutdown() throws DACException, InterruptedException{
		ExecutorService xs = broker.getExecutorService();
		// After shutdownNow, any new task must be rejected with RejectedExecutionException.
		xs.shutdownNow();
		xs.execute(new TestRunnableX("testIdentString"));
	}
		
	@Test(expected=NullPointerException.class)
	public void executorServiceSubmitRunnableNP() throws DACException, ExecutionException, InterruptedException{
		ExecutorService xs = broker.getExecutorService();
			xs.submit((Runnable) null);
	}
	
	@Test(expected=RejectedExecutionException.class)
	public void executorServiceSubmitUnsendable() throws DACException {
		// An anonymous Callable of this test is not serializable, so it cannot be sent.
		broker.getExecutorService().submit(new Callable<Integer>() {
			public Integer call() {
				return test;
			}
		});
	}

	@Test(expected=DACException.class)
	public void executorServiceOnUnboundName() throws DACException {
		new AgentExecutorService("//localhost:1198/unbound");
	}

	@Test(expected=RejectedExecutionException.class)
	public void executorServiceSubmitRunnableAfterShutdown() throws DACException, ExecutionException, InterruptedException{
		ExecutorService xs = broker.getExecutorService();
		xs.shutdownNow();
			xs.submit(new TestRunnable(test));
	}

	

}
