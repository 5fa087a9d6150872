import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;

/**
 * A server and a client BluetoothManager, as SpriteLoader drives them, on two devices of BlueCove's
 * emulated stack inside this JVM (in-process device manager: no RMI, no network). The devices are
 * phones by /bluecove.emulator.properties, or the finder would skip the server.
 */
public class BluetoothFramingTest {

	interface Condition {
		boolean holds() throws Exception;
	}

	@BeforeClass
	public static void emulator() {
		System.setProperty("bluecove.stack", "emulator");
		EmulatorTestsHelper.startInProcessServer();
	}

	@AfterClass
	public static void shutdown() {
		EmulatorTestsHelper.stopInProcessServer();
	}

	/** Polls every 50 ms until the condition holds; fails after the timeout. */
	static void await(String what, long millis, Condition c) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!c.holds()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}

	/** Runs the condition on a new emulated device (BlueCove binds a stack to that thread). */
	static void onNewDevice(String what, final Condition c) throws Exception {
		final boolean[] ok = new boolean[1];
		EmulatorTestsHelper.runNewEmulatorStack(new Runnable() {
			public void run() {
				try {
					ok[0] = c.holds();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).join(60000);
		assertTrue(what, ok[0]);
	}

	static byte[] poll(final BluetoothManager m) throws Exception {
		final byte[][] got = new byte[1][];
		await("a message", 30000, new Condition() {
			public boolean holds() {
				return null != (got[0] = m.pollMessage());
			}
		});
		return got[0];
	}

	@Test(timeout = 90000)
	public void packetsCrossFramed() throws Exception {
		final BluetoothManager server = new BluetoothManager();
		final BluetoothManager client = new BluetoothManager();
		try {
			onNewDevice("server started", new Condition() {
				public boolean holds() throws Exception {
					// The game's own threads have no stack bound; the emulator needs one in
					// acceptAndOpen, so unbound threads get the server's.
					BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID());
					return server.startServer();
				}
			});
			onNewDevice("client connected", new Condition() {
				public boolean holds() throws Exception {
					assertTrue(client.startClient());
					await("the device list", 30000, new Condition() {
						public boolean holds() {
							return null != client.deviceNames;
						}
					});
					return 1 == client.deviceNames.length && 0 == client.getInquiryStatus()
							&& client.connectToDevice(0);
				}
			});
			await("the server's client", 10000, new Condition() {
				public boolean holds() {
					return server.isConnected();
				}
			});

			server.sendPacket((byte) 0, 0x12345678, 7, -2);
			byte[] packet = poll(client);
			assertEquals(13, packet.length);
			assertEquals(0, packet[0]);
			assertEquals(0x12345678, BluetoothManager.readInt(packet, 1));
			assertEquals(7, BluetoothManager.readInt(packet, 5));
			assertEquals(-2, BluetoothManager.readInt(packet, 9));

			// Two frames back to back may share one L2CAP packet; each arrives whole, in order.
			client.sendInt((byte) 1, 4321);
			client.sendInt((byte) 2, 256);
			assertArrayEquals(new byte[] { 1, 0, 0, 0x10, (byte) 0xE1 }, poll(server));
			assertArrayEquals(new byte[] { 2, 0, 0, 1, 0 }, poll(server));

			// Queued frames go out in 64-byte chunks that cut frames; the client's receive MTU is
			// larger, so such a chunk arrives as a short packet. Every frame still arrives whole.
			for (int n = 0; n < 10; n++) {
				server.sendPacket((byte) 0, n, 100 + n, -n);
			}
			for (int n = 0; n < 10; n++) {
				packet = poll(client);
				assertEquals(13, packet.length);
				assertEquals(n, BluetoothManager.readInt(packet, 1));
				assertEquals(100 + n, BluetoothManager.readInt(packet, 5));
				assertEquals(-n, BluetoothManager.readInt(packet, 9));
			}

			// A payload too long for the length byte is not sent; the frames after it are intact.
			byte[] tooLong = new byte[300];
			Arrays.fill(tooLong, (byte) 3);
			client.sendBytes(tooLong);
			client.sendInt((byte) 1, 77);
			assertArrayEquals(new byte[] { 1, 0, 0, 0, 77 }, poll(server));
		} finally {
			client.disconnect();
			server.disconnect();
		}
	}
}
