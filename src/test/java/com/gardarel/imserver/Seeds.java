package com.gardarel.imserver;

import java.util.List;

/** Adds seed records (format of seed.txt) to a running server stand-in, for data a test needs beyond seed.txt. */
public class Seeds {
	public static void add(ImServer server, List<String> lines) {
		server.seed(lines);
	}
}
