/*
 * Keeps a growable byte array with a count of the bytes written so far, and offers static search
 * and slice helpers over plain byte arrays. Each append first calls resize to make room, then
 * copies the new bytes at the current size, and only then raises the count, so the count always
 * marks the next free slot. The instance search methods run over a copy of the written bytes only,
 * while subarray, getAllBytes, elementAt and toString read the whole backing array, including
 * zero-filled unused capacity. The nested UnitTest checks append and search against
 * String.indexOf, and main runs each check on a fresh instance.
 */
package garnono.jce.provider.util;

public class SimpleByteBuffer
{
   public static final int DEFAULT_BUFFER_SIZE=256;
   public static final int DEFAULT_BYTE_INC=256;
   public static final int NOT_FOUND=-1;

   /**
    * Minimum growth step when an append does not fit; a larger append grows the array by its own
    * length instead.
    */
   private int _iIncrement=DEFAULT_BYTE_INC;
   private byte [] _byteBuffer=null;
   /**
    * Number of valid bytes at the front of _byteBuffer, which is also the index where the next
    * append writes.
    */
   private int _iBytesRead = 0;

   /**
    * argSize sets the starting capacity and argIncrement the growth step; a negative argSize makes
    * the array allocation throw.
    */
   public SimpleByteBuffer(int argSize, int argIncrement)
   {
      {
         _byteBuffer = new byte[argSize];
         _iIncrement = argIncrement;
      }
   }

   public SimpleByteBuffer()
   {
      this(DEFAULT_BUFFER_SIZE, DEFAULT_BYTE_INC);
   }

   public SimpleByteBuffer append(byte argBytes [])
   {
      int iInputSize = argBytes.length;

      // Growing before the copy ensures size() plus the input length fits; the count is raised
      // only after the copy, since size() is the write offset.
      this.resize(iInputSize);
      System.arraycopy(argBytes,0,_byteBuffer,size(),iInputSize);
      _iBytesRead+=iInputSize;

      return this;
   }

   public SimpleByteBuffer append(byte bytes[], int offset, int len)
   {
      // offset and len go straight to System.arraycopy, which throws if they fall outside bytes.
      this.resize(len);
      System.arraycopy(bytes, offset, _byteBuffer, size(), len);
      _iBytesRead += len;

      return this;
   }

   public SimpleByteBuffer append(byte argByte)
   {
      this.resize(1);
      // size() is read before the increment, so the byte lands in the first free slot.
      _byteBuffer[this.size()] = argByte;
      _iBytesRead++;

      return this;
   }

   public int size()
   {
      return _iBytesRead;
   }

   public int capacity()
   {
      return _byteBuffer.length;
   }

   public byte [] getBytes()
   {
     // Returns a new array of just the written bytes; indexOf searches this copy so unwritten
     // capacity is never matched.
     return this.subarray(0, size());
   }
  
   public byte [] getAllBytes()
   {
      // Copies the full capacity, so bytes past size() come back as zeros from allocation.
      return this.subarray(0, capacity());
   }

   private boolean resize(int argInputSize)
   {
      boolean bResized=false;

      // Grows only when the pending bytes would overflow the array. Example: capacity 256 holding
      // 250 bytes, appending 10 needs 260, so the step is 256 and capacity becomes 512; appending
      // 300 bytes to an empty default buffer uses 300 as the step, giving 556.
      if ((argInputSize + size()) > capacity())
      {
         int iIncrement=_iIncrement;
         byte [] byteNew = null;

         if (argInputSize > _iIncrement)
         {
            iIncrement = argInputSize;
         }

         byteNew = new byte[capacity() + iIncrement];
         // Only the written prefix is copied; the rest of the new array stays zero.
         System.arraycopy(_byteBuffer, 0, byteNew, 0,size());

         _byteBuffer = byteNew;
         bResized=true;
      }

      return bResized;
   }

   public int indexOf(byte [] arg, int argOffset)
   {
      // Returned indices count from the start of the buffer; offset rules are those of the static
      // search.
      return SimpleByteBuffer.indexOf(getBytes(), arg, argOffset);
   }

   public int indexOf(byte [] arg)
   {
      return this.indexOf(arg, 0);
   }

   public int indexOf(byte arg, int argOffset)
   {
      return SimpleByteBuffer.indexOf(getBytes(), arg, argOffset);
   }

   public int indexOf(byte arg)
   {
      return this.indexOf(arg, 0);
   }

   public byte [] subarray(int argStart, int argEnd)
   {
      // Reads the backing array directly, so ranges past size() but within capacity return zero
      // bytes rather than failing.
      return SimpleByteBuffer.subarray(_byteBuffer, argStart, argEnd);
   }

   public byte [] subarray(int argStart)
   {
      return SimpleByteBuffer.subarray(_byteBuffer, argStart);
   }

   public String toString()
   {
      StringBuffer sb = new StringBuffer();
      String newLine="\n";

      sb.append("size: " + this.size() + newLine);
      sb.append("capacity: " + this.capacity() + newLine);
      // Decodes the whole backing array with the platform charset, so unused capacity appears as
      // trailing zero characters.
      sb.append("literal string: " + new String(_byteBuffer));

      return sb.toString();
   }

   public static int indexOf(byte [] argByteSource, byte [] argByteQuery, int argOffset)
   {
      // A null array or an offset at or past the end gives NOT_FOUND, so an empty source never
      // matches.
      if ((null==argByteSource) || (null==argByteQuery) || (argOffset >= argByteSource.length))
         {
            return NOT_FOUND;
         }

      int iResult = NOT_FOUND;

      // negative offsets start at the beginning
      if (argOffset < 0)
      {
         argOffset = 0;
      }

      int iQuerySize = argByteQuery.length;
      int iSize=argByteSource.length;
      boolean bEqual=false;

      // Each start position compares the query byte by byte. Example: source foobar, query baz,
      // offset 1; at i=3 the last byte differs, and at i=4 the sum 4+3 exceeds 6, so the loop
      // stops and returns -1.
      for (int i = argOffset; i < iSize; i++)
      {
         // potential to have match
         if ((i + iQuerySize) <= iSize)
         {
            // An empty query leaves bEqual true, so it matches at the clamped offset.
            bEqual = true;

            for (int j=0; j < iQuerySize; j++)
            {
               if (argByteSource[i+j] != argByteQuery[j])
               {
                  bEqual = false;
                  break;
               }
            }

            if (bEqual)
            {
               iResult=i;
               break;
            }
         }
         else
         {
            // Once fewer bytes remain than the query holds, no later start can match either.
            break;
         }
      }

      return iResult;
   }

   public byte elementAt(int argIndex)
   {
     // Reads the backing array without checking size(), so an index in unused capacity returns
     // zero and one at or past capacity throws ArrayIndexOutOfBoundsException.
     return _byteBuffer[argIndex];
   }

   public static int indexOf(byte [] argByteSource, byte argByteQuery, int argOffset)
   {
      if ((null==argByteSource) || (argOffset >= argByteSource.length))
         {
            return NOT_FOUND;
         }

      int iResult=NOT_FOUND;

      // negative offsets start at the beginning
      if (argOffset < 0)
      {
         argOffset = 0;
      }

      int iSize=argByteSource.length;

      // Returns the first position at or after the clamped offset holding the byte, else
      // NOT_FOUND.
      for (int i = argOffset; i < iSize; i++)
      {
         if (argByteSource[i] == argByteQuery)
         {
            iResult = i;
            break;
         }
      }

      return iResult;
   }

   public static byte [] subarray(byte [] argSource, int argStart, int argEnd)
   {
      // argEnd is exclusive; argEnd below argStart throws NegativeArraySizeException, and a range
      // outside argSource makes arraycopy throw.
      byte [] bytes = new byte[argEnd - argStart];
      System.arraycopy(argSource,argStart,bytes,0,argEnd - argStart);

      return bytes;
   }

   public static byte [] subarray(byte [] argSource, int argStart)
   {
      // Copies from argStart to the end of argSource.
      return SimpleByteBuffer.subarray(argSource, argStart, argSource.length);
   }

   public static void main(String [] args)
   {
      // testing

      // append tests
      new UnitTest().testAppendByteArrays();
      // Each check gets a fresh UnitTest because the helpers append to the instance buffer, and a
      // second append would shift the expected indices.
      new UnitTest().testAppendBytes();

      // indexOf(byte) tests
      new UnitTest().testIndexOfByteNotFound();
      new UnitTest().testIndexOfByteFoundAtZeroPosition();
      new UnitTest().testIndexOfByteFoundAtMidPosition();

      new UnitTest().testIndexOfByteInvalidOffset();
      new UnitTest().testIndexOfByteInvalidOffsetBoundaryEnd();
      new UnitTest().testIndexOfByteValidOffsetBoundaryStart();
      new UnitTest().testIndexOfByteInvalidOffsetNegative();

      // indexOf(byte []) tests
      new UnitTest().testIndexOfArrayNotFound();
      new UnitTest().testIndexOfArrayInvalidLastByte();
      new UnitTest().testIndexOfArrayFoundAtZero();
      new UnitTest().testIndexOfArrayFoundAtMiddle();
      new UnitTest().testIndexOfArrayInvalidOffset();
      new UnitTest().testIndexOfArrayValidOffset();
      new UnitTest().testIndexOfArrayInvalidOffsetNegative();
      new UnitTest().testIndexOfArrayValidOffsetBadQuery();

   }

   /**
    * Each helper appends its word to the instance buffer and compares the buffer's answer with
    * String.indexOf on the same word, printing a line only on mismatch, so no output means every
    * check passed.
    */
   public static class UnitTest
   {
      private SimpleByteBuffer _sbb=null;
      private String _strWord=null;
      private String _strExpected=null;
      /**
       * Separator used by testAppendBytes; it is cast to a byte, which keeps it intact because it
       * is an ASCII character.
       */
      private char _c = '-';

      public UnitTest()
      {
         _sbb = new SimpleByteBuffer();
         _strWord = "foobar";
         _strExpected = null;

      }

      public void testAppendByteArrays()
      {
         _strExpected = _strWord + _strWord;
         _sbb.append(_strWord.getBytes());
         _sbb.append(_strWord.getBytes());

         if (!new String(_sbb.getBytes()).equals(_strExpected))
         {
            System.out.println("Expected[" + _strExpected + "] but got [" + new String(_sbb.getBytes()) + "]");
         }
      }

      public void testAppendBytes()
      {
         _strExpected = _c + _strWord + _c;
         // Exercises the single-byte append on either side of an array append; the expected text
         // is -foobar-.
         _sbb.append((byte) _c);
         _sbb.append(_strWord.getBytes());
         _sbb.append((byte) _c);


         if (!new String(_sbb.getBytes()).equals(_strExpected))
         {
            System.out.println("Expected[" + _strExpected + "] but got [" + new String(_sbb.getBytes()) + "]");
         }
      }

      public void indexOfByteTest(String argWord, String argQuery, int argOffset)
      {
         int iByteResult=-1;
         int iStringResult=-1;

         _sbb.append(argWord.getBytes());

         // Only the first byte of the query is searched. String.indexOf also treats a negative
         // offset as zero and returns -1 for an offset past the end, which is why the two results
         // can be compared directly.
         iByteResult=_sbb.indexOf(argQuery.getBytes()[0], argOffset);
         iStringResult=argWord.indexOf(argQuery, argOffset);

         if (iByteResult != iStringResult)
         {
            System.out.println("Word=" + argWord + ": Query=" + argQuery + ": Offset=" + argOffset + ": Expected index=" + iStringResult + ": got index=" + iByteResult);
         }
      }

      public void indexOfByteTest(String argWord, String argQuery)
      {
         int iByteResult=-1;
         int iStringResult=-1;

         _sbb.append(argWord.getBytes());

         iByteResult=_sbb.indexOf(argQuery.getBytes()[0]);
         iStringResult=argWord.indexOf(argQuery);

         if (iByteResult != iStringResult)
         {
            System.out.println("Word=" + argWord + ": Query=" + argQuery + ": Expected index=" + iStringResult + ": got index=" + iByteResult);
         }
      }

      public void indexOfArrayTest(String argWord, String argQuery, int argOffset)
      {
         int iByteResult=-1;
         int iStringResult=-1;

         _sbb.append(argWord.getBytes());

         iByteResult=_sbb.indexOf(argQuery.getBytes(), argOffset);
         iStringResult=argWord.indexOf(argQuery, argOffset);

         if (iByteResult != iStringResult)
         {
            System.out.println("Word=" + argWord + ": Query=" + argQuery + ": Offset=" + argOffset + ": Expected index=" + iStringResult + ": got index=" + iByteResult);
         }
      }

      public void indexOfArrayTest(String argWord, String argQuery)
      {
         int iByteResult=-1;
         int iStringResult=-1;

         _sbb.append(argWord.getBytes());

         iByteResult=_sbb.indexOf(argQuery.getBytes());
         iStringResult=argWord.indexOf(argQuery);

         if (iByteResult != iStringResult)
         {
            System.out.println("Word=" + argWord + ": Query=" + argQuery + ": Expected index=" + iStringResult + ": got index=" + iByteResult);
         }
      }

      public void testIndexOfByteNotFound()
      {
         indexOfByteTest("foobar", "n");

      }
      public void testIndexOfByteFoundAtZeroPosition()
      {
         indexOfByteTest("foobar", "f");
      }

      public void testIndexOfByteFoundAtMidPosition()
      {
         indexOfByteTest("foobar", "b");
      }

      public void testIndexOfByteInvalidOffset()
      {
         indexOfByteTest("foobar", "b", 10);
      }

      public void testIndexOfByteInvalidOffsetBoundaryEnd()
      {
         // Offset 6 equals the length of foobar, so both searches return -1.
         indexOfByteTest("foobar", "b", 6);
      }

      public void testIndexOfByteValidOffsetBoundaryStart()
      {
         // Starts exactly at the b in foobar, index 3, so both searches must return 3.
         indexOfByteTest("foobar", "b", "foobar".indexOf("b"));
      }

      public void testIndexOfByteInvalidOffsetNegative()
      {
         indexOfByteTest("foobar", "b", -10);
      }

      public void testIndexOfArrayNotFound()
      {
         indexOfArrayTest("foobar", "nnn");
      }

      public void testIndexOfArrayInvalidLastByte()
      {
         indexOfArrayTest("foobar", "baz");
      }
      public void testIndexOfArrayFoundAtZero()
      {
         indexOfArrayTest("foobar", "foo");
      }

      public void testIndexOfArrayFoundAtMiddle()
      {
         indexOfArrayTest("foobar", "oba");
      }

      public void testIndexOfArrayInvalidOffset()
      {
         indexOfArrayTest("foobar", "bar", 100);
      }

      public void testIndexOfArrayValidOffset()
      {
         // From offset 1 the scan reaches bar at index 3.
         indexOfArrayTest("foobar", "bar", 1);
      }

      public void testIndexOfArrayInvalidOffsetNegative()
      {
         // The negative offset is clamped to 0, and bar is still found at 3.
         indexOfArrayTest("foobar", "bar", -1);
      }

      public void testIndexOfArrayValidOffsetBadQuery()
      {
         indexOfArrayTest("foobar", "baz", 1);
      }
   }
}
