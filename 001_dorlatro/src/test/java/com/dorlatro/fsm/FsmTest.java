package com.dorlatro.fsm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.junit.Test;

/**
 * C7: an Fsm whose idle state's timer fires an event, whose action throws and fails over to a
 * transient state, which runs on to the terminating state; throwing entry/exit actions are contained.
 */
public class FsmTest {

	static final int START = 10, TIMEOUT = 11, STOP = 12;

	final List<String> trace = Collections.synchronizedList(new ArrayList<String>());
	final CountDownLatch terminated = new CountDownLatch(1);
	final FsmTimer timer = new FsmTimer();

	class Throwing extends FsmBasicAction {
		final String onThrowable;
		Throwing(String onThrowable) { this.onThrowable = onThrowable; }
		@Override public void execute() { throw new IllegalStateException("execute"); }
		@Override public FsmTransition onThrowable(Throwable t) {
			trace.add("caught " + t.getMessage());
			if (onThrowable != null) throw new IllegalStateException(onThrowable);
			return null;
		}
	}

	class Recording extends FsmBasicAction {
		final String s;
		Recording(String s) { this.s = s; }
		@Override public void execute() { trace.add(s); }
	}

	class TestFsm extends Fsm {
		final FsmState init = new FsmState(1) {
			@Override protected FsmAction getAction(FsmEvent<?> e) { return e.getId() == START ? new FsmTransitionAction(3) : null; }
		};
		final FsmState idle = new FsmState(3) {
			@Override protected FsmBasicAction getEntryAction() {
				return new FsmBasicAction() {
					@Override public void execute() { timer.schedule(new FsmEventDispatcher(TestFsm.this, new FsmEvent<String>(TIMEOUT, "boom")), 50, TimeUnit.MILLISECONDS); }
				};
			}
			@Override protected FsmBasicAction getExitAction() {
				FsmBasicActionSequence s = new FsmBasicActionSequence();
				s.add(new Throwing(null));
				s.add(new Recording("exit idle"));
				return s;
			}
			@Override protected FsmAction getAction(FsmEvent<?> e) {
				if (e.getId() != TIMEOUT) return null;
				return new FsmPassFailAction<String>(null, new FsmTransition(4)) {
					@Override public FsmTransition execute(String argument) { throw new IllegalArgumentException(argument); }
				};
			}
		};
		final FsmState failed = new FsmState(4, true) {
			@Override protected FsmBasicAction getEntryAction() { return new Throwing("onThrowable"); }
			@Override protected FsmAction getAction(FsmEvent<?> e) {
				return new FsmGenericAction<String>() {
					@Override public FsmTransition execute(String argument) {
						return new FsmTransition(2) { @Override public void fire() { trace.add("fire " + argument); } };
					}
				};
			}
		};
		final FsmState terminate = new FsmState(2) {
			@Override protected FsmBasicAction getEntryAction() { return new Recording("terminated"); }
			@Override protected FsmAction getAction(FsmEvent<?> e) { return new Recording("event after termination"); }
		};
		@Override protected FsmState getState(int id) {
			switch (id) {
			case 1: return init;
			case 2: terminated.countDown(); return terminate;
			case 3: return idle;
			case 4: return failed;
			default: return null;
			}
		}
		int getStateId() { synchronized (requestLock) { return currentState.getId(); } }
	}

	@Test
	public void timerDrivesTransitionsAndThrowingActionsAreContained() throws Exception {
		final List<Throwable> logged = Collections.synchronizedList(new ArrayList<Throwable>());
		AbstractAppender appender = new AbstractAppender("fsmtest", null, null, true, Property.EMPTY_ARRAY) {
			@Override public void append(LogEvent event) {
				if (FsmState.class.getName().equals(event.getLoggerName())) logged.add(event.getThrown());
			}
		};
		appender.start();
		LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
		ctx.getConfiguration().getRootLogger().addAppender(appender, Level.ERROR, null);
		ctx.updateLoggers();
		try {
			TestFsm fsm = new TestFsm();
			fsm.processEvent(new FsmEvent<Object>(STOP));
			assertEquals(1, fsm.getStateId());
			fsm.processEvent(new FsmEvent<Object>(START));
			assertEquals(3, fsm.getStateId());
			assertTrue(terminated.await(5, TimeUnit.SECONDS));
			fsm.processEvent(new FsmEvent<Object>(STOP));
			assertEquals(2, fsm.getStateId());
			assertEquals(List.of("caught execute", "exit idle", "caught execute", "fire boom", "terminated"), trace);
			// the entry action's onThrowable threw: that is the throwable logged
			assertEquals(1, logged.size());
			assertEquals("onThrowable", logged.get(0).getMessage());
		} finally {
			ctx.getConfiguration().getRootLogger().removeAppender("fsmtest");
			ctx.updateLoggers();
			timer.shutdown();
		}
	}
}
