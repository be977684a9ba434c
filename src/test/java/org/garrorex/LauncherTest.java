/*
 * Runs Launcher.main end to end; main ignores its argument array.
 */
package org.garrorex;

import org.junit.Test;

public class LauncherTest {
	@Test
	public void mainTest() throws DACException {
		Launcher.main(new String[1]);
	}
}
