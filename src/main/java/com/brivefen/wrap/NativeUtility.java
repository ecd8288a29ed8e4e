/*
 * Declares the JNI entry points of the "wrap" native library and loads that library while the
 * class is initialized. Static fields initialize in textual order. CPU_ARCH is read from
 * /proc/cpuinfo and logged, then checked against the unsupported list. IS_ART_RUNTIME is computed
 * next, and last INITIALIZED runs initialize(), which loads the library and calls
 * Sandbox.injection only on a supported architecture. If INITIALIZED is false the library was not
 * loaded, and calling any native method would throw UnsatisfiedLinkError.
 */
package com.brivefen.wrap;

import android.util.Log;

import com.brivefen.wrap.sandbox.Sandbox;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.Map;

public class NativeUtility
{
  /**
   * Holds the architecture names, as parsed by getCpuArch, on which the library is not loaded. The
   * comparison is exact string equality.
   */
  public static final String[] UNSUPPORTED_CPU_ARCH = { "ARMv6-compatible" };
  public static final int EK_TYPE_ONLINE = 1;
  public static final int EK_TYPE_CRED = 2;
  public static final int EK_TYPE_GROUP = 3;
  
  private static final String LOG_TAG = "NativeUtility";

  public static native void clearDataIfNecessary();

  // Logging
  public static native boolean jniSendCurrentLogToo(boolean sendIt);
  public static native void jniMarkLogsForCrash();
  public static native int jniUpdateLogSettings(Map<String, String> newSettings);
  public static native int jniMaybeSendLogs(String url, String user, String cookie);
  public static native void jniLog(String tag, String msg);
  public static native void jniLogEvent(String event, String fileName, String line);
  public static native void jniAbort(String msg);

  // Attributes
  public static native void jniRegisterAttr(String name, String value);
  public static native void jniUnregisterAttr(String name);

  // Crypto
  public static native String pkcs7Sign(String key, String cert, String data);
  public static native String pkcs7MsgDecrypt(String key, String msg);
  public static native String pkcs7MsgEncrypt(String cert, String[] msgs);
  public static native String pkcs7Encrypt(String msg, String publicKey);
  public static native String pkcs7GetInitKey(int enterpriseCert);
  public static native void setEKMsgs(String[] msgs, String sn);
  public static native String pkcs7RenewCert(String certPath, String privPath, int validDays);
  public static native String pkcs12Create(String privKeyInPEM, int bits, String extentions, int curveIdx);
  public static native void setApkPath(String apkPath);
  public static native void setApkInitialized();
  public static native void setApkEncryptedFileOffset(String path, long offset, long size);
  public static native void setCredEK(byte[] EK);

  public static native byte[] ekEncrypt(int type, byte[] cmd);
  public static native byte[] ekDecrypt(int index, byte[] cmd);
  public static native String pkcs7clearMemKey();

  // Attribute accessors
  public static native String setStringAttr(String name, String value);
  public static native String getStringAttr(String name);
  public static native int setIntAttr(String name, int value);
  public static native int getIntAttr(String name);

  public static native String pkcs12Parse(String path, String password, String name);
  public static native String pkcs7Verify(String catCert,
                                          String cmd);
  public static native String pkcs7VerifyNoCert(String cmd);
  public static native int pkcs7Init();

  public static native int addGatewayAssertion(String gateway, int ptsType, String value);
  public static native void changeFilePermission(String pathName);

  public static native String dataShareSend(String content);
  public static native String dataShareReceive(String path);

  public static native void wipeFiles();

  public static native int loadGateways(Map<String, String>[] gatewayMapList, String externalStorageDir);
  public static native int loadTrustedCertList(String[] trustedCertList);
  public static native String loadWhiteList(Map<String, String>[] whiteListMapList, String externalStorageDir);
  public static native void delDirectoryAndKeys();
  public static native String getHomeDir();

  public static native GnawRule getGnawRule(String url, int port);
  public static native byte[] BuffEncrypt(byte[] buff);
  public static native byte[] BuffDecrypt(byte[] buff);
  public static native byte[] ekBuffEncrypt(byte[] buff);
  public static native byte[] ekBuffDecrypt(byte[] buff);

  public static native String filteredPath(String path);
  
  public static native byte[] decryptAES256CBC(byte[] data, byte[] key, byte[] iv);

  /**
   * This must stay above the static block and IS_SUPPORTED_CPU_ARCH, because static initializers
   * run top to bottom and anything placed earlier would see null.
   */
  public static final String CPU_ARCH = getCpuArch();

  static {
    // This logs "null" when no Processor line was found.
    CCAPI.d(LOG_TAG, String.format("CPU architect: %s", CPU_ARCH));
  }

  /**
   * A null CPU_ARCH is not in the list, so unreadable or unmatched cpuinfo counts as supported.
   */
  public static final boolean IS_SUPPORTED_CPU_ARCH =
      !Arrays.asList(UNSUPPORTED_CPU_ARCH).contains(CPU_ARCH);
  public static final boolean IS_ART_RUNTIME = isARTRuntime();
  /**
   * Declared last so initialize() sees IS_SUPPORTED_CPU_ARCH already set; the first use of this
   * class triggers the library load.
   */
  public static final boolean INITIALIZED = initialize();

  private static synchronized boolean initialize()
  {
    boolean result = false;
    try {
      if (!IS_SUPPORTED_CPU_ARCH) {
        Log.e(LOG_TAG, "Unsupported CPU architecture");
      } else {
        // The library is loaded before Sandbox.injection, so a load failure skips the injection
        // and leaves result false.
        System.loadLibrary("wrap");
        Sandbox.injection();

        CCAPI.d(LOG_TAG, String.format("CPU architecture: %s", CPU_ARCH));

        CCAPI.i(LOG_TAG, "Wrap library initialized");
        result = true;
      }
    } catch (Exception | UnsatisfiedLinkError e) {
      // An exception or a library that cannot be linked leaves result false, so INITIALIZED
      // reports the failure instead of the class failing to load.
      Log.e(LOG_TAG, "Failed to initialize native library", e);
    }

    return result;
  }

  /**
   * Returns the first word after the colon on the first line starting with "Processor", or null
   * when no such line exists or reading fails. For "Processor     : ARMv6-compatible processor rev
   * 1 (v6l)" the index moves past ':' and the spaces, and the substring up to the next space is
   * "ARMv6-compatible", which is on the unsupported list.
   */
  private static String getCpuArch()
  {
    String result = null;
    BufferedReader reader = null;
    String line = null;
    String ARM_ARCH_SIG = "Processor";

    try {
      reader = new BufferedReader(new FileReader("/proc/cpuinfo"));

      line = reader.readLine();
      while (line != null) {
        if (line.startsWith(ARM_ARCH_SIG)){
          /* Sample string for SGS3:
           * Processor : ARMv7 Processor rev 2 (v7)
           * Sample string for SGS4:
           * Processor : ARMv7 Processor rev 2 (v7l)
           * Sample string for Omap3:
           * Processor     : ARMv6-compatible processor rev 1 (v6l)
           */
          int index = line.indexOf(":") + 1;
          // Skips the whole run of spaces between the colon and the value.
          while (line.charAt(index) == ' ') {
            index++;
          }

          // Only the first token is kept: "ARMv7 Processor rev 2 (v7)" yields "ARMv7".
          result = line.substring(index, line.indexOf(' ', index));

          break;
        }

        line = reader.readLine();
      } // while line != null
    } catch (IOException e) {
      Log.e(LOG_TAG, "Failed to read CPU info", e);
    } finally {
      // Closes the reader whether or not reading succeeded.
      Utility.closeStream(reader);
    }

    return result;
  }

  /**
   * A java.vm.version starting with "2" counts as ART; a missing property or a value such as
   * "1.6.0" gives false.
   */
  private static boolean isARTRuntime()
  {
    boolean result = false;
    String runtime = System.getProperty("java.vm.version");
    if (runtime != null) {
      result = runtime.startsWith("2");
    }

    return result;
  }
}
