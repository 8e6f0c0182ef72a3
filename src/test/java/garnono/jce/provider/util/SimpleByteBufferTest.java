/*
 * Tests SimpleByteBuffer's growth rule, byte order, silent self-test and instance indexOf. The
 * growth test fixes the rule: capacity grows by 256 or by the appended length, whichever is
 * larger.
 */
package garnono.jce.provider.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.junit.jupiter.api.Test;

class SimpleByteBufferTest {

  @Test
  void appendsKeepOrderAndGrowByIncrementOrPendingSize() {
    // Values wrap every 256 when cast to byte, so order is checked across more than one cycle.
    byte[] all = new byte[601];
    for (int i = 0; i < all.length; i++) {
      all[i] = (byte) i;
    }
    SimpleByteBuffer sbb = new SimpleByteBuffer();
    sbb.append(java.util.Arrays.copyOfRange(all, 0, 200));
    sbb.append(all, 200, 100); // 300 > 256: grows by the increment
    assertEquals(512, sbb.capacity());
    // Growing by 256 would give 768, enough for 600, yet capacity becomes 812 because the 300
    // bytes being appended exceed the 256 increment.
    sbb.append(java.util.Arrays.copyOfRange(all, 300, 600)); // 600 > 512: grows by 300
    assertEquals(812, sbb.capacity());
    sbb.append(all[600]);
    assertEquals(601, sbb.size());
    assertArrayEquals(all, sbb.getBytes());
  }

  @Test
  void selfTestPrintsNothing() {
    PrintStream out = System.out;
    ByteArrayOutputStream captured = new ByteArrayOutputStream();
    System.setOut(new PrintStream(captured));
    try {
      SimpleByteBuffer.main(new String[0]);
    } finally {
      System.setOut(out);
    }
    // Any output from the self-test fails the test.
    assertEquals("", captured.toString());
  }

  @Test
  void instanceIndexOfSearchesOnlyAppendedBytes() {
    SimpleByteBuffer sbb = new SimpleByteBuffer();
    sbb.append("foobar".getBytes());
    // Zero does not occur in "foobar", so -1 shows the spare capacity past size is not searched.
    assertEquals(-1, sbb.indexOf((byte) 0));
    // The trailing zero would match only if unused capacity were searched.
    assertEquals(-1, sbb.indexOf("bar\0".getBytes()));
    // The second argument is the start offset: "bar" is found at 3, and 'a' from 2 is found at 4.
    assertEquals(3, sbb.indexOf("bar".getBytes(), 2));
    assertEquals(4, sbb.indexOf((byte) 'a', 2));
  }
}
