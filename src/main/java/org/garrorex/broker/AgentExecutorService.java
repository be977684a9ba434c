package org.garrorex.broker;

import java.io.IOException;
import java.rmi.NotBoundException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.log4j.Logger;
import org.garrorex.Agent;
import org.garrorex.DACException;

/**
 * Agent implementation of ExecutorService.
 * The submitted Object will calculate at other resources.
 * Usage:
 * <p/>
 * <pre>
 * {@code
 *   ...
 *   AgentExecutorService aes = new AgentExecutorService(brokerUrl);
 *   ArrayList<Callable> callables = new ArrayList<Callable>();
 *   ...
 *   List<Future> futures = aes.invokeAll(callables, 20000, TimeUnit.MILLISECONDS);
 *   for (Future f : futures) {
 *      ...
 *   }
 *   ....
 * }
 *
 * </pre>
 */
public class AgentExecutorService implements ExecutorService {
    private static Logger log = Logger.getLogger(AgentExecutorService.class);
    private CajoBroker broker;
    private boolean shutdown = false;
    /**
     * shutdownNow reads futures and tasks by the same index. The submit, invoke and execute methods
     * therefore append to both, in the same order.
     */
    private List<Future> futures = new ArrayList<Future>();
    private List<FutureTask> tasks = new ArrayList<FutureTask>();
    private String brokerUrl;

    public AgentExecutorService(String url) throws DACException {

        this.brokerUrl = url;
        try {
            // If this fails, so does the construction, with the cause.
            this.broker = new CajoBroker(brokerUrl);
        } catch (NotBoundException e) {
            throw new DACException(e);
        } catch (IOException e) {
            throw new DACException(e);
        } catch (ClassNotFoundException e) {
            throw new DACException(e);
        } catch (InstantiationException e) {
            throw new DACException(e);
        } catch (IllegalAccessException e) {
            throw new DACException(e);
        } catch (InterruptedException e) {
            throw new DACException(e);
        }
    }

    /**
     * Just shutdown the AgentExecutor. The brocker is still runnig.
     */
    public void shutdown() {
        // This only blocks new submissions. Agents already sent keep running, and the broker is
        // not contacted.
        shutdown = true;
    }

    /**
     * Shutdown the Broker and return a list of the waiting calculations
     *
     * @return the list of the waiting calculations
     */
    public List<Runnable> shutdownNow() {
        shutdown = true;
        List<Runnable> result = new ArrayList<Runnable>();
        for (int i = 0; i < futures.size(); i++) {
            if (!futures.get(i).isDone()) {
                result.add(tasks.get(i));
            }
        }
        // The waiting count is read before any session is ended. It counts this executor's session
        // alone, which holds every agent the executor sent.
        int waiting = 0;
        try {
            if (broker.getCurrentSession() != null) {
                waiting = broker.getNumberOfWaitingAgents(broker.getCurrentSession().getSessionId());
            }
        } catch (DACException e) {
            log.error(e);
        }
        for (String sess : broker.getBrokerInfo().listActiveSessions()) {
            try {
                broker.endSession(sess.split(" ")[0]);
            } catch (DACException e) {
                log.error(e);
            }

        }
        // This keeps the last waiting entries among the unfinished tasks. For example, with 5 not
        // done and 2 waiting it returns entries 3 and 4.
        return result.subList(result.size() - waiting, result.size());
    }

    /**
     * Returns true if the Broker is down.
     *
     * @return true if it is down, otherwise false
     */
    public boolean isShutdown() {
        return shutdown;
    }

    /**
     * Returns true if the broker terminated complete (no open calculations)
     *
     * @return true if it is down
     */
    public boolean isTerminated() {
        if (isShutdown()) {
            for (Future f : futures) {
                if (!f.isDone()) {
                    return false;
                }
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * Wait for a timeout, if the broker is terminated and return true otherwise
     * false
     *
     * @param timeout  The time out.
     * @param timeUnit The TimeUnit for the time out
     * @return true if the broker terminate before the timeout, otherwise false
     * @throws InterruptedException Interruption Exception
     */
    public boolean awaitTermination(long timeout, TimeUnit timeUnit)
            throws InterruptedException {
        long start = System.currentTimeMillis();
        // end is an absolute time in milliseconds. For example, a timeout of 2 seconds starting at
        // 1000 gives an end of 3000.
        long end = TimeUnit.MILLISECONDS.convert(timeout, timeUnit) + start;
        if (isShutdown()) {

            Set<Future> doneSet = new HashSet<Future>();
            // This polls every 100 ms. doneSet is a set, so a future seen as done in several
            // passes counts only once.
            while (doneSet.size() < futures.size()
                    && end - System.currentTimeMillis() > 0) {

                for (Future f : futures) {
                    if (f.isDone()) {
                        doneSet.add(f);
                    }
                }
                Thread.sleep(100);
            }
            return doneSet.size() == futures.size();

        } else {
            // When not shut down, this returns false at once without waiting.
            return false;
        }
    }

    /**
     * Submitts a callable object to the broker.
     *
     * @param tCallable callable object
     * @param <T>       generic type of the callable value
     * @return The future value of the calling
     */
    public <T> Future<T> submit(Callable<T> tCallable) {
        Agent agent = new AgentExecutor(tCallable);
        if (!isShutdown()) {
            try {
                // A task that cannot be sent is rejected, and no future is made for it.
                broker.sendAgent(agent);
            } catch (DACException e) {
                throw new RejectedExecutionException(e);
            }

            // The third FutureDAC argument differs by submission kind: 1 for a Callable, 2 for a
            // bare Runnable, 3 for a Runnable with a given result t.
            Future<T> f = new FutureDAC<T>(brokerUrl, agent.getIdentString(), 1);
            futures.add(f);
            // This FutureTask is kept only so shutdownNow can hand back unfinished work. Nothing
            // here runs it.
            tasks.add(new FutureTask<T>(tCallable));

            return f;
        } else {
            throw new RejectedExecutionException();
        }
    }

    /**
     * Submit a runnable object.
     *
     * @param runnable The runnable object to calculate
     * @param t        Argument to the runnable in the broker
     * @param <T>      Generic type of the values
     * @return A obj to a later obtain of the result
     */
    public <T> Future<T> submit(Runnable runnable, T t) {


        Agent agent = new AgentExecutor(runnable);

        if (!isShutdown()) {

            try {
                broker.sendAgent(agent);
            } catch (DACException e) {
                throw new RejectedExecutionException(e);
            }

            Future<T> f = new FutureDAC<T>(brokerUrl, agent.getIdentString(), 3, t);
            futures.add(f);
            tasks.add(new FutureTask<T>(runnable, t));
            return f;
        } else {
            throw new RejectedExecutionException();
        }
    }


    /**
     * Submit a runnable object.
     *
     * @param runnable The runnable object to calculate
     * @return A obj to a later obtain of the result
     */
    public Future<?> submit(Runnable runnable) {


        Agent agent = new AgentExecutor(runnable);

        if (!isShutdown()) {

            try {
                broker.sendAgent(agent);
            } catch (DACException e) {
                throw new RejectedExecutionException(e);
            }

            Future<?> f = new FutureDAC(brokerUrl, agent.getIdentString(), 2);
            futures.add(f);
            tasks.add(new FutureTask(runnable, null));
            return f;
        } else {
            throw new RejectedExecutionException();
        }
    }

    /**
     * Start the calculation of all callable objects and wait for the termination
     * of all ob these.
     *
     * @param callables Collection of Callable objects
     * @param <T>       Generic type of the values
     * @return a list of all calculated values.
     * @throws InterruptedException thread interruption exception
     */
    public <T> List<Future<T>> invokeAll(
            Collection<? extends Callable<T>> callables) throws InterruptedException {

        // This waits until every future is done. A callable that cannot be sent is rejected.
        List<Future<T>> res = new ArrayList<Future<T>>();
        for (Callable<T> c : callables) {
            if (!isShutdown()) {
                try {
                    Agent agent = new AgentExecutor(c);
                    broker.sendAgent(agent);

                    Future<T> f = new FutureDAC<T>(brokerUrl, agent.getIdentString(), 1);
                    futures.add(f);
                    tasks.add(new FutureTask<T>(c));
                    res.add(f);
                } catch (DACException e) {
                    throw new RejectedExecutionException(e);
                }
            }
        }
        for (Future<T> f : res) {
            while (!f.isDone()) {
                Thread.sleep(100);
            }
        }
        return res;
    }

    /**
     * Start a collection of callabable objects and waits for the termination of
     * the calculation.
     *
     * @param callables The collection of callable objects
     * @param timeout   Time out for the calculation
     * @param timeUnit  the time unit of the time out
     * @param <T>       Generic type of the values
     * @return the list of futures to the calculations
     * @throws InterruptedException if the waiting for the calculation will be interrupted.
     */
    public <T> List<Future<T>> invokeAll(
            Collection<? extends Callable<T>> callables, long timeout,
            TimeUnit timeUnit) throws InterruptedException {

        long start = System.currentTimeMillis();
        long end = TimeUnit.MILLISECONDS.convert(timeout, timeUnit) + start;


        List<Future<T>> res = new ArrayList<Future<T>>();
        for (Callable<T> c : callables) {
            // Callables still left after shutdown or after the deadline are skipped and never
            // sent.
            if (!isShutdown() && end - System.currentTimeMillis() > 0) {

                try {

                    Agent agent = new AgentExecutor(c);
                    broker.sendAgent(agent);

                    Future<T> f = new FutureDAC<T>(brokerUrl, agent.getIdentString(), 1);
                    futures.add(f);
                    tasks.add(new FutureTask<T>(c));
                    res.add(f);
                } catch (DACException e) {
                    throw new RejectedExecutionException(e);
                }
            }
        }
        Set<Future<T>> doneSet = new HashSet<Future<T>>();
        // This polls every 100 ms until every sent future is done or the deadline passes.
        while (doneSet.size() < res.size()
                && end - System.currentTimeMillis() > 0) {
            for (Future<T> f : res) {
                if (f.isDone()) {
                    doneSet.add(f);
                }
            }
            Thread.sleep(100);
        }
        // Every sent future is returned, in submission order; those not done by the deadline
        // are returned not done.
        return res;
    }

    /**
     * Start a collection of callable objects and returns the first obtained
     * result of the futures.
     *
     * @param callables Collection of Callable objects
     * @param <T>       Generic type of the values
     * @return the first gained result
     * @throws InterruptedException Interruption exception
     * @throws ExecutionException   Execution exception
     */
    public <T> T invokeAny(Collection<? extends Callable<T>> callables)
            throws InterruptedException, ExecutionException {
        List<Future<T>> res = new ArrayList<Future<T>>();
        for (Callable<T> c : callables) {
            if (!isShutdown()) {
                try {
                    Agent agent = new AgentExecutor(c);
                    broker.sendAgent(agent);
                    Future<T> f = new FutureDAC<T>(brokerUrl, agent.getIdentString(), 1);
                    futures.add(f);
                    tasks.add(new FutureTask<T>(c));
                    res.add(f);
                } catch (DACException e) {
                    throw new RejectedExecutionException(e);
                }
            }
        }
        if (res.isEmpty()) {
            throw new RejectedExecutionException();
        }
        // The futures are tried in turn. get blocks on the current one; if it throws
        // ExecutionException, that future is dropped and another is tried.
        int i = 0;
        while (true) {
            Thread.sleep(100);
            try {
                return res.get(i).get();

            } catch (ExecutionException e) {
                Future<T> last = res.remove(i);
                log.error(e);
                if (res.size() > 0) {
                    // The modulo wraps the index back to the start of the shortened list.
                    i = (i + 1) % res.size();
                    continue;
                }
                // This hands the caller whatever get yields on the last failed future.
                return last.get();
            }
        }
    }

    /**
     * Start a collection of callable objects and returns the first obtained
     * result of the futures.
     *
     * @param callables The collection of callable objects
     * @param timeout   Time out for the calculation
     * @param <T>       Generic type of the values
     * @param timeUnit  Time unit of the time out
     * @return the first calculated value
     * @throws InterruptedException Interruption exception
     * @throws ExecutionException   Execution exception
     */
    public <T> T invokeAny(Collection<? extends Callable<T>> callables,
                           long timeout, TimeUnit timeUnit) throws InterruptedException, ExecutionException, TimeoutException {


        long start = System.currentTimeMillis();
        long end = TimeUnit.MILLISECONDS.convert(timeout, timeUnit) + start;

        List<Future<T>> res = new ArrayList<Future<T>>();
        for (Callable<T> c : callables) {
            if (!isShutdown() && end - System.currentTimeMillis() > 0) {
                try {
                    Agent agent = new AgentExecutor(c);
                    broker.sendAgent(agent);

                    Future<T> f = new FutureDAC<T>(brokerUrl, agent.getIdentString(), 1);
                    futures.add(f);
                    tasks.add(new FutureTask<T>(c));
                    res.add(f);
                } catch (DACException e) {
                    throw new RejectedExecutionException(e);
                }
            }
        }
        if (res.isEmpty()) {
            throw new RejectedExecutionException();
        }
        int i = 0;
        while (true) {
            Thread.sleep(100);
            try {
                // get waits until the deadline at most, then throws TimeoutException.
                return res.get(i).get(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);

            } catch (ExecutionException e) {
                Future<T> last = res.remove(i);
                log.error(e);
                long time = end - System.currentTimeMillis();
                if (res.size() > 0 && time >= 0 ) {
                    i = (i + 1) % res.size();
                    continue;
                }
                // TimeoutException is thrown only if the deadline has already passed when the last
                // future fails.
                if (time < 0 ) {
                    throw new TimeoutException();
                }
                return last.get();
            }
        }
    }

    /**
     * Send a runnable obj  to the broker to calculate the given object
     *
     * @param runnable runnable obj to execute by the broker
     */
    public void execute(Runnable runnable) {
        if (!isShutdown()) {
            try {

                // A future is kept here as well, so that futures and tasks keep the same order, and
                // isTerminated and awaitTermination wait for this task.
                Agent agent = new AgentExecutor(runnable);
                broker.sendAgent(agent);
                tasks.add(new FutureTask(runnable, null));
                futures.add(new FutureDAC(brokerUrl, agent.getIdentString(), 2));

            } catch (DACException e) {
                throw new RejectedExecutionException(e);
            }

        } else {
            throw new RejectedExecutionException();
        }
    }

}
