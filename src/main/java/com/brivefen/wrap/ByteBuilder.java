/*
 * Collects strings, byte arrays and file contents into a buffer made of fixed-size chunks, then
 * writes the used bytes to a DataOutputStream. The constructor sizes each chunk from an expected
 * maximum length. All three append methods share the cursor fields iLastUsed and
 * iSpaceInLastChunk: they fill the current chunk and allocate the next one only when data remains.
 * length and write read the same cursor, so they reflect every append made so far. doUnitTest and
 * unitTest exercise mixed appends and log the written file as text.
 */
package com.brivefen.wrap;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class ByteBuilder {

	/**
	 * Fixed after construction; every chunk allocated has exactly this length.
	 */
	private int chunkSize = -1;
	/**
	 * 100 slots, but the append check is false from index 99 on, so at most 99 chunks are meant to
	 * be used.
	 */
	private byte[][] chunks;
	/**
	 * Index of the chunk being filled; -1 until the first byte arrives.
	 */
	private int iLastUsed = -1;
	/**
	 * Free bytes in chunk iLastUsed; 0 before any chunk exists, which forces the first append to
	 * allocate chunk 0.
	 */
	private int iSpaceInLastChunk = 0;

	public ByteBuilder(int maxLength) {
		// Example: maxLength 50000 gives 5000, rounded up to 5120. An exact multiple still gains a
		// full step: 10240 gives 1024, then 2048.
		chunkSize = maxLength / 10;
		chunkSize = (chunkSize / 1024 + 1) * 1024;
		chunks = new byte[100][];

		for (int i = 0; i < chunks.length; i++) {
			chunks[i] = null;
		}
	}

	// lets the caller choose the rounding of the chunk size, as doUnitTest() does
	public ByteBuilder(int maxLength, int rounder) {
		chunkSize = maxLength / 10;
		// For doUnitTest(50, 5), 5 becomes (1 + 1) * 5 = 10 bytes per chunk; rounder must be
		// non-zero or the division throws ArithmeticException.
		chunkSize = (chunkSize / rounder + 1) * rounder;
		chunks = new byte[100][];

		for (int i = 0; i < chunks.length; i++) {
			chunks[i] = null;
		}
	}

	/**
	 * Each char is cast to byte, so only its low 8 bits are kept; an empty string changes nothing.
	 */
	public ByteBuilder append(String data) {
		int iTotal = data.length();
		int iLeft = iTotal;

		while (iLeft > 0) {
			if (iSpaceInLastChunk > 0) {
				int iCopyCnt;
				if (iLeft <= iSpaceInLastChunk) {
					iCopyCnt = iLeft;
				} else {
					iCopyCnt = iSpaceInLastChunk;
				}
				// Write offset is the used part of the current chunk; read offset is how much
				// input is already copied.
				int iTarget = chunkSize - iSpaceInLastChunk;
				int iSource = iTotal - iLeft;

				CCAPI.DBGL("WRAP_DEBUG_INTERNALS", 3, "ByteBuilder",
						"appendS iCopyCnt=" + iCopyCnt + "   iTarget="
								+ iTarget + "   iSource=" + iSource
								+ "    iLeft=" + iLeft + "    iTotal="
								+ iTotal + "     iLastUsed=" + iLastUsed
								+ "     iSpaceInLastChunk=" + iSpaceInLastChunk);

				for (int i = 0; i < iCopyCnt; i++) {
					chunks[iLastUsed][iTarget + i] = (byte) data
							.charAt(iSource + i);
				}
				iLeft -= iCopyCnt;
				iSpaceInLastChunk -= iCopyCnt;
			}
			// Allocation comes after the copy and only while input remains, so input that exactly
			// fills a chunk leaves no empty chunk behind.
			if (iLeft <= 0) {
				break;
			}
			iLastUsed++;
			CCAPI.assert_(iLastUsed < chunks.length - 1,
					"Too many bytes for ByteBuilder("
							+ (iLastUsed * chunkSize)
							+ "), asking for chunk # " + iLastUsed);
			chunks[iLastUsed] = new byte[chunkSize];
			iSpaceInLastChunk = chunkSize;
		}

		return this;
	}

	/**
	 * Same chunk walk as the String overload, copying with System.arraycopy.
	 */
	public ByteBuilder append(byte[] data) {
		int iTotal = data.length;
		int iLeft = iTotal;

		while (iLeft > 0) {
			if (iSpaceInLastChunk > 0) {
				int iCopyCnt;
				if (iLeft <= iSpaceInLastChunk) {
					iCopyCnt = iLeft;
				} else {
					iCopyCnt = iSpaceInLastChunk;
				}
				CCAPI.DBGL("WRAP_DEBUG_INTERNALS", 3, "ByteBuilder",
						"appendB iCopyCnt=" + iCopyCnt
								+ "    iLeft=" + iLeft + "    iTotal="
								+ iTotal + "     iLastUsed=" + iLastUsed
								+ "     iSpaceInLastChunk=" + iSpaceInLastChunk);

				System.arraycopy(data, iTotal - iLeft, chunks[iLastUsed],
						chunkSize - iSpaceInLastChunk, iCopyCnt);

				iLeft -= iCopyCnt;
				iSpaceInLastChunk -= iCopyCnt;
			}
			if (iLeft <= 0) {
				break;
			}
			iLastUsed++;
			CCAPI.assert_(iLastUsed < chunks.length - 1,
					"Too many bytes for ByteBuilder("
							+ (iLastUsed * chunkSize)
							+ "), asking for chunk # " + iLastUsed);
			chunks[iLastUsed] = new byte[chunkSize];
			iSpaceInLastChunk = chunkSize;
		}

		return this;
	}

	public ByteBuilder appendFile(String filename) {
		FileInputStream inputStream = null;

		File file = new File(filename);
		CCAPI.assert_(file != null, "Failed to open fail " + filename);

		try {
			inputStream = new FileInputStream(file);

			// The length is read once; each read may fill fewer bytes than asked, and the loop
			// resumes from the count it returns.
			int iTotal = (int) file.length();
			int iLeft = iTotal;

			while (iLeft > 0) {

				// a new chunk is taken only once the current one is full
				if (iSpaceInLastChunk <= 0) {
					iLastUsed++;
					CCAPI.assert_(iLastUsed < chunks.length - 1,
							"Too many bytes for ByteBuilder("
									+ (iLastUsed * chunkSize)
									+ "), asking for chunk # " + iLastUsed);
					chunks[iLastUsed] = new byte[chunkSize];
					iSpaceInLastChunk = chunkSize;
					continue;
				}

				int iCopyCnt;
				if (iLeft <= iSpaceInLastChunk) {
					iCopyCnt = iLeft;
				} else {
					iCopyCnt = iSpaceInLastChunk;
				}

				CCAPI.DBGL("WRAP_DEBUG_INTERNALS", 3, "ByteBuilder",
						"appendF iCopyCnt=" + iCopyCnt + "    iLeft="
								+ iLeft + "    iTotal=" + iTotal
								+ "     iLastUsed=" + iLastUsed
								+ "     iSpaceInLastChunk="
								+ iSpaceInLastChunk);

				int iActuallyRead = inputStream.read(chunks[iLastUsed],
						chunkSize - iSpaceInLastChunk, iCopyCnt);
				iLeft -= iActuallyRead;
				iSpaceInLastChunk -= iActuallyRead;
			}
			CCAPI.i("addFile", "  added " + filename + "     size = "
					+ file.length() + ", read=" + iTotal);
		} catch (Exception e) {
			CCAPI.showExceptionStack("E addFile",
					"  failed adding " + filename, e);
		} finally {
			Utility.closeStream(inputStream);
		}

		return this;
	}

	public int length() {
		// Example: chunkSize 10, iLastUsed 2 and 4 bytes free gives 2 * 10 + 6 = 26.
		return (iLastUsed < 0 ? 0 : (iLastUsed * chunkSize + (chunkSize - iSpaceInLastChunk)));
	}

	/**
	 * Returns the bytes written, equal to length() when no write fails, or the partial count after
	 * an exception.
	 */
	public int write(DataOutputStream des) {
		int i;
		int iBytesSent = 0;

		try {
			// Every chunk before iLastUsed is full and is written whole.
			for (i = 0; i < iLastUsed; i++) {
				des.write(chunks[i]);
				iBytesSent += chunks[i].length;
			}
			// A full last chunk has 0 space left, so it is also written here, byte by byte.
			if (iSpaceInLastChunk < chunkSize) {
				// not filled last chunk fully yet, just copy what was used
				for (int k = 0; k < chunkSize - iSpaceInLastChunk; k++) {
					des.write(chunks[iLastUsed][k]);
				}
				iBytesSent += (chunkSize - iSpaceInLastChunk);
			}
		} catch (Exception e) {
			CCAPI.showExceptionStack("E write",
					"  failed write to outputStream", e);
		}

		return iBytesSent;
	}

	public static void doUnitTest(int size, int rounder) {
		ByteBuilder builder;
		builder = new ByteBuilder(size, rounder);

		byte[] bb = new byte[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 };

		builder.append("Hello[");
		builder.append(bb);
		builder.append("] ");
		builder.append(bb);
		builder.append(" -abcdefghijklmnopqrstuvwxyz- ");
		builder.append(bb);

		builder.append(new byte[] { 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20,
				21 });

		builder.append(new byte[] { 22, 23, 24, 25, 9, 8, 7, 6, 5, 4, 3, 2, 1, 0 });
		builder.append(bb);
		builder.append(" -abcdefghijklmnopqrstuvwxyz- ");
		builder.append(new byte[] { 10, 11, 12, 13, 14, 15, 16 });

		FileOutputStream fos = null;
		DataOutputStream dos = null;
		FileInputStream fis = null;

		try {
			fos = new FileOutputStream("foo.dat");
			dos = new DataOutputStream(fos);
			builder.write(dos);

			final String maps = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
			fis = new FileInputStream("foo.dat");
			byte[] foo = new byte[500];
			int iReadCnt = fis.read(foo, 0, foo.length);
			char[] foochar = new char[500];
			// Printable bytes are kept, bytes below 32 become letters from maps (0 as 'A', 9 as
			// 'J'), and anything else becomes '?'.
			for (int i = 0; i < iReadCnt; i++) {
				char x = (char) foo[i];
				if (x >= ' ' && x < 127) {
					foochar[i] = x;
				} else if (x < ' ') {
					foochar[i] = maps.charAt(x);
				} else {
					foochar[i] = '?';
				}
			}
			foochar[iReadCnt] = 0;

			CCAPI.i("ByteBuilder UNITTEST", new String(foochar));
		} catch (Exception e) {
			CCAPI.showExceptionStack("E doUnitTest", "  failed ", e);
		} finally {
			Utility.closeStream(fos, dos, fis);
		}
	}

	/**
	 * Sizes 50, 80 and 30 with steps 5, 5 and 2 give chunks of 10, 10 and 4 bytes, so appends
	 * cross chunk boundaries often.
	 */
	public static void unitTest() {
		doUnitTest(50, 5);
		doUnitTest(80, 5);
		doUnitTest(30, 2);
	}
}
