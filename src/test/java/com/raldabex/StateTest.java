/*
 * Writes events.txt with timer and user rules, starts a Daikin gateway on 15090 and the program,
 * then checks state polling and keypad keys, user timers, event runs with their error record, and
 * 2D drawing. state asks JSONStateGet with fixed arguments for everything changed since ts, and
 * with wait set it blocks until a change arrives. All tests share one SystemState.
 */
package com.raldabex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.DaikinGateway;

/**
 * The rules the web UI's state, keys, timers, events and drawings rest on, with a Daikin server "ac"
 * on a stand-in gateway.
 */
class StateTest {
	@BeforeAll
	static void start() throws Exception {
		// TIMERwake and TIMERENDwake set $wake at a timer's start and end, TIMERother sets $other,
		// USERdoor sets $door and USERbad has an action meant to fail.
		Files.writeString(Path.of("events.txt"), "TIMERwake = $wake=on\nTIMERENDwake = $wake=off\nTIMERother = $other=on\n"
				+ "USERdoor = $door=open\nUSERbad = nonsense\n");
		new DaikinGateway(15090, "8:9/0");
		Harness.start("ioServer.1.name=ac\nioServer.1.type=25\nioServer.1.address=127.0.0.1:15090\nioServer.1.options=pollinterval=1\n");
	}

	static JSONObject state(long ts, boolean wait) {
		return new JSONObject(SystemState.JSONStateGet("k", "1", "p/q", null, ts, null, wait));
	}

	@Test
	void keyReachesKeypadAndStateGivesOnlyWhatChanged() throws Exception {
		assertTrue(Harness.waitFor(() -> "22.0 &deg;C".equals(SystemState.uiGet("ac.vrv.setpoint", "value")), 5000));
		// Lets pending updates land before ts is taken, since the next state must hold exactly one
		// changed item.
		Thread.sleep(1500);
		long ts = state(0, false).getLong("ts");
		// One "up" step moves the setpoint from 22.0 to 22.5, the single change reported after ts.
		assertEquals("", PluginsWrapper.interceptUserKeys("k/1", null, "ac", "vrv.setpoint.up", null));
		JSONObject ui = state(ts, false).getJSONObject("ui");
		assertEquals(1, ui.length());
		assertEquals("22.5 &deg;C", ui.get("ac.vrv.setpoint.value"));
		// No server named "tv" is configured, so the key is not taken and null comes back.
		assertNull(PluginsWrapper.interceptUserKeys("k/1", null, "tv", "power.on", null));
		// a poll that waits answers with the next change
		ts = state(ts, false).getLong("ts");
		new Thread(() -> {
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
			}
			SystemState.uiSet("lamp", "value", "on");
		}).start();
		// The waiting call returns once the thread sets lamp after 300 ms.
		assertEquals("on", state(ts, true).getJSONObject("ui").get("lamp.value"));
	}

	@Test
	void timerFiresAtItsTimeAndDay() throws Exception {
		// Near the end of a minute, waits into the next one so the hour and minute read below stay
		// current through the test.
		if (LocalDateTime.now().getSecond() > 56)
			Thread.sleep(4000);
		LocalDateTime now = LocalDateTime.now();
		int today = now.getDayOfWeek().getValue();
		assertEquals(0, SystemState.userTimerSetMode("none", true));
		SystemState.userTimerSet("wake", now.getHour(), now.getMinute(), 5, String.valueOf(today));
		// Set for tomorrow: today % 7 + 1, so a Sunday (7) gives 1, Monday, and "other" must not
		// fire today.
		SystemState.userTimerSet("other", now.getHour(), now.getMinute(), 0, String.valueOf(today % 7 + 1));
		Thread.sleep(500);
		// Not yet enabled, so the timer has not fired.
		assertNull(SystemState.varGet("wake"));
		assertEquals(1, SystemState.userTimerSetMode("wake", true));
		assertEquals(1, SystemState.userTimerSetMode("other", true));
		assertTrue(Harness.waitFor(() -> "on".equals(SystemState.varGet("wake")), 2000));
		assertNull(SystemState.varGet("other"));
		// its end comes duration minutes later
		SystemState.userTimers.get("wake").end = System.currentTimeMillis();
		assertTrue(Harness.waitFor(() -> "off".equals(SystemState.varGet("wake")), 2000));
	}

	@Test
	void eventsRunAndRecordErrors() {
		// Gives 1 when a rule ran, and 0 when its action fails or no rule has that name.
		assertEquals(1, events.eventsExec("USERdoor", 0, 0, "x", "k/1"));
		assertEquals("open", SystemState.varGet("door"));
		assertEquals(0, events.eventsExec("USERbad", 0, 0, "x", "k/1"));
		assertEquals(0, events.eventsExec("USERnone", 0, 0, null));
		assertEquals(1, new JSONObject(events.eventsErrorsJSONGet("USERbad")).getJSONArray("errors").length());
		assertEquals(0, new JSONObject(events.eventsErrorsJSONGet("USERdoor")).getJSONArray("errors").length());
	}

	@Test
	void drawGivesTheImageAsked() throws Exception {
		// A 40x30 PNG with a red 10x10 square from the origin; (20, 5) lies outside both the
		// square and the line, so it stays transparent 0.
		BufferedImage png = ImageIO.read(new ByteArrayInputStream(Graphics.draw2D(40, 30, "color,ff0000;fillrect,0,0,10,10;line,0,29,39,0", "png")));
		assertEquals(40, png.getWidth());
		assertEquals(30, png.getHeight());
		assertEquals(0xffff0000, png.getRGB(5, 5));
		assertEquals(0, png.getRGB(20, 5));
		BufferedImage jpg = ImageIO.read(new ByteArrayInputStream(Graphics.draw2D(16, 8, "oval,1,1,5,5", "jpg")));
		assertEquals(16, jpg.getWidth());
		// An unknown shape or an unknown image format gives null.
		assertNull(Graphics.draw2D(16, 8, "spiral,1,1", "png"));
		assertNull(Graphics.draw2D(16, 8, "rect,1,1,5,5", "xyz"));
	}
}
