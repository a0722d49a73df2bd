package com.raldabex;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.IRGateway;
import stubs.MusicServer;

/**
 * Music player buttons (stubs.MusicServer) and IR commands (stubs.IRGateway) as /x/slimbutton and
 * /x/irtrans send them.
 */
class RemoteControlTest {
	static MusicServer music;

	@BeforeAll
	static void start() throws Exception {
		music = new MusicServer(15160);
		Harness.start("HTTPServerPort=15168\nHTTPSServerPort=15169\nslimServerAddress=127.0.0.1:15160\n"
				+ "slimPlayer.1=00:04:20:00:00:01\nirtransAddress=127.0.0.1:15161\n");
	}

	@Test
	void slimButton() {
		assertEquals(1, raldabex.slimButton(1, "play"));
		assertEquals(List.of("play"), music.presses.get("00:04:20:00:00:01"));
		// no player 2
		assertEquals(0, raldabex.slimButton(2, "play"));
	}

	@Test
	void irtransCommand() throws Exception {
		// the gateway is not up yet
		assertEquals(-1, raldabex.irtransCommand("tv", "power"));
		new IRGateway(15161, "tv,power");
		assertEquals(0, raldabex.irtransCommand("tv", "power"));
		assertEquals(-1, raldabex.irtransCommand("tv", "mute"));
	}
}
