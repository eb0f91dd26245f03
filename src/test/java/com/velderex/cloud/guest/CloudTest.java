package com.velderex.cloud.guest;

import com.velderex.cloud.stubs.CloudServer;

import org.junit.After;
import org.junit.Before;

/** Base of the tests that run against the cloud stand-in: a server of its own for each test. */
public abstract class CloudTest {
	protected CloudServer cloud;

	@Before
	public void startCloud() throws Exception {
		cloud = new CloudServer().start();
	}

	@After
	public void stopCloud() {
		cloud.stop();
	}
}
