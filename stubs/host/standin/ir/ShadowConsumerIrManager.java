// Stands in for the phone's IR emitter: a Robolectric shadow of android.hardware.ConsumerIrManager
// (Robolectric has none). It reports an emitter and keeps what was transmitted last, and how many
// times, so tests can read it. The record is static (every context's manager shares it) and
// Robolectric does not reset shadows listed in robolectric.properties, so tests call reset().
package standin.ir;

import android.content.Context;
import android.hardware.ConsumerIrManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ConsumerIrManager.class)
public class ShadowConsumerIrManager {
	private static int lastFrequency;
	private static int[] lastPattern;
	private static int transmitCount;

	/** Skips the system service look-up, which Robolectric cannot answer. */
	@Implementation
	protected void __constructor__(Context context) {
	}

	@Implementation
	protected boolean hasIrEmitter() {
		return true;
	}

	@Implementation
	protected void transmit(int carrierFrequency, int[] pattern) {
		lastFrequency = carrierFrequency;
		lastPattern = pattern.clone();
		transmitCount++;
	}

	public static int getLastFrequency() {
		return lastFrequency;
	}

	public static int[] getLastPattern() {
		return lastPattern;
	}

	public static int getTransmitCount() {
		return transmitCount;
	}

	public static void reset() {
		lastFrequency = 0;
		lastPattern = null;
		transmitCount = 0;
	}
}
