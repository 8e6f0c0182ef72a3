/*
 * Tests SecureRandomPool: a pool of size 1 blocks a second caller until the first instance is
 * freed and then hands out that same instance; the no-argument pool hands out distinct instances
 * that produce nonzero bytes; and with the SUN provider removed, getSecureRandom throws
 * ProviderException but frees its slot so a later call succeeds.
 */
package garnono.jce.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.Provider;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.Security;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.jupiter.api.Test;

class SecureRandomPoolTest {

  @Test
  void boundedPoolWaitsForTheFreedInstance() throws Exception {
    SecureRandomPool pool = new SecureRandomPool(1);
    SecureRandom first = pool.getSecureRandom();
    AtomicReference<SecureRandom> second = new AtomicReference<>();
    Thread waiter = new Thread(() -> second.set(pool.getSecureRandom()));
    waiter.start();
    // Polls until the waiter parks; if the thread ended instead, it never blocked and the
    // assertion fails.
    while (waiter.getState() != Thread.State.WAITING) {
      assertTrue(waiter.isAlive(), "second caller did not wait");
      Thread.sleep(10);
    }
    pool.freeSecureRandom(first);
    // The 10 s limit makes a missed wake-up fail through isAlive instead of hanging the suite.
    waiter.join(10000);
    assertFalse(waiter.isAlive());
    assertSame(first, second.get());
  }

  @Test
  void unboundedPoolHandsOutDistinctWorkingInstances() {
    SecureRandomPool pool = new SecureRandomPool();
    SecureRandom a = pool.getSecureRandom();
    SecureRandom b = pool.getSecureRandom();
    assertNotSame(a, b);
    byte[] bytes = new byte[32];
    a.nextBytes(bytes);
    b.nextBytes(bytes);
    // Only b's output remains in the array; 32 zero bytes from a working generator is vanishingly
    // unlikely.
    assertFalse(java.util.Arrays.equals(new byte[32], bytes));
  }

  @Test
  void uninstalledAlgorithmFailsAndReleasesTheSlot() {
    SecureRandomPool pool = new SecureRandomPool(1);
    Provider sun = Security.getProvider("SUN");
    // Records SUN's 1-based position so the finally block restores it there, leaving the provider
    // list unchanged for other tests.
    int position = java.util.Arrays.asList(Security.getProviders()).indexOf(sun) + 1;
    Security.removeProvider("SUN");
    try {
      // The ProviderException passes through the timeout wrapper, whose 10 s bound fails a call
      // that blocks instead of throwing.
      assertThrows(ProviderException.class,
          () -> assertTimeoutPreemptively(Duration.ofSeconds(10), pool::getSecureRandom));
    } finally {
      Security.insertProviderAt(sun, position);
    }
    // The single slot must have been released by the failed call, or this would block past the
    // timeout.
    assertNotNull(assertTimeoutPreemptively(Duration.ofSeconds(10), pool::getSecureRandom));
  }
}
