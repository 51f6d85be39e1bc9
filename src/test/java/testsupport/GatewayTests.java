package testsupport;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import standin.gateway.GatewayStandIn;

/** The gateway stand-in, started before and stopped after each test class that extends this. */
public abstract class GatewayTests {

	protected static GatewayStandIn gateway;

	@BeforeClass
	public static void startGateway() throws Exception {
		gateway = AppFixture.startGateway();
	}

	@AfterClass
	public static void stopGateway() {
		gateway.stop();
	}
}
