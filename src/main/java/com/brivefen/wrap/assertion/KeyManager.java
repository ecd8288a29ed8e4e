package com.brivefen.wrap.assertion;

import com.brivefen.wrap.Auth;
import com.brivefen.wrap.CCAPI;
import com.brivefen.wrap.NativeUtility;
import com.brivefen.wrap.Utility;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Holds the join key pair and certificates in files under root_file_name. The private key file is
 * written encrypted and decrypted on read; the cert and ADA files are plain text.
 */
public class KeyManager {		
	public final static String LOG_TAG = "KeyManager";
	
	public final static int PRIVATEKEY = 0;
	public final static int CERTIFICATE = 1;
	
	/**
	 * These paths are built once, when the class loads, from Auth.getPackageName().
	 */
	public static String root_file_name = "/data/data/" + Auth.getPackageName() + "/BrivefenData";
	public static String cert_file_name = root_file_name + "/BrivefenJoin.cert";
	public static String key_file_name = root_file_name + "/BrivefenJoin.pkey";
	public static String ada_file_name = root_file_name + "/BrivefenJoin.dat";
	public static String adaCertInMemory = null;

	
	public static void clearKeys() {
		NativeUtility.delDirectoryAndKeys();
		NativeUtility.pkcs7clearMemKey();
	}
	
	// Call setADACertInMemory to save the cert temporarily.
	public static void setADACertInMemory(String str) {
		adaCertInMemory = str;
	}
	
	// The ada cert is erased after the save is done.
	public static String getADACertFromMemory() {
		return adaCertInMemory;
	}
	
	/**
	 * An existing directory has its keys cleared before pkcs7Init. Returns true only when
	 * pkcs7Init returns 0.
	 */
	public static boolean generateKeyPair() {

		File dir = new File(root_file_name);
		if (dir.exists() == false) {
			dir.mkdirs();
		} else {
			// clearKeys removes the directory with the keys, so it is made again.
			clearKeys();
			dir.mkdirs();
		}
		
		return NativeUtility.pkcs7Init() == 0;
	}
	
	// Returns true if keys are saved successfully or were already saved
	public static boolean saveKeyPair() {
		
		// The key file existing is enough to count as saved; the cert file is not checked.
		if (Utility.isFileExist(key_file_name)) {
			return true;
		}
		
		// Verify that the keys and cert are non-null and non-empty
		String pubCert = getCert();
		String privkeyCert = getPrivateKey();
		if ((pubCert == null) || (pubCert.isEmpty())) {
			return false;
		}
		if ((privkeyCert == null) || privkeyCert.isEmpty()) {
			return false;
		}
				
		FileOutputStream keyOut = null, certOut = null;
		
		boolean bResult = true;
		
		try {
			try {       
				keyOut = new FileOutputStream(key_file_name);
				// BuffEncrypt here pairs with BuffDecrypt in getPrivateKey, and both sides use the
				// default charset.
				keyOut.write(NativeUtility.BuffEncrypt(privkeyCert.getBytes()));
			  
				certOut = new FileOutputStream(cert_file_name);
				certOut.write(pubCert.getBytes());
			} catch (Exception e) {
				e.printStackTrace();
				bResult = false;
			} 
		} finally {
			
			Utility.closeStream(keyOut, certOut);
		}
				
		return bResult;        
	}

	// Saves the ADA cert held in memory into a file.
	public static void saveADACert() {

		// If the file already exists, this returns without clearing the in-memory cert.
		if (adaCertInMemory == null) {
			return;
		}
		
		if (Utility.isFileExist(ada_file_name)) {
			return;
		}
		
		FileWriter fWriter = null;
		
		// IOException is ignored. adaCertInMemory is set to null afterwards whether or not the
		// write succeeded.
		try{
            fWriter = new FileWriter(ada_file_name);
            fWriter.write(adaCertInMemory, 0, adaCertInMemory.length());
            fWriter.flush();
		} catch(IOException e){			
		}finally{
			if (fWriter != null) {
				try {
					fWriter.close();
				} catch (IOException e2) {
				}
			}
		}
        
		adaCertInMemory = null;
	}

	// Returns the ADA cert from /data/data/<package name>/BrivefenData/BrivefenJoin.dat
	public static String getADACert() {
		
		// If the ADA cert is saved temporarily into the memory,
		// return the cert from there
		if (adaCertInMemory != null) {
			return adaCertInMemory;
		}
		
		if (Utility.isFileExist(ada_file_name) == false) {
			CCAPI.e(LOG_TAG, "ADA cert is not exist");
			return null;
		}
		
		String out = null;
		FileInputStream fi = null;
		BufferedReader br = null;
	   
		// Read the file and copy its contents into a String.
		try {           
			try {
				fi = new FileInputStream(ada_file_name);         
				br = new BufferedReader(new InputStreamReader(fi));
				StringBuilder sb = new StringBuilder();
				
				String line;
				while ((line = br.readLine()) != null) {
					// Every line gets "\n", so the result always ends with a newline and "\r\n"
					// becomes "\n".
					sb.append(line + "\n");               
				}
				out = sb.toString();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} 
		} finally {
			Utility.closeStream(fi, br);
		}
	
		return out;
	}

	// Returns the certificate from its file, or from the native layer
	// if the file does not exist yet.
	public static String getCert() {
		
		if (!Utility.isFileExist(cert_file_name)) {
			// Before saveKeyPair has written the file, the cert comes from the native layer.
			return NativeUtility.pkcs7GetInitKey(CERTIFICATE);
		}
		
		String out = null;
		FileInputStream fi = null;
		BufferedReader br = null;
	   
		// Read the file and copy its contents into a String.
		try {           
			try {
				fi = new FileInputStream(cert_file_name);         
				br = new BufferedReader(new InputStreamReader(fi));
				StringBuilder sb = new StringBuilder();
				
				String line;
				while ((line = br.readLine()) != null) {
					sb.append(line + "\n");               
				}
				out = sb.toString();
			} catch (IOException e) {
				e.printStackTrace();
			} 
		} finally {
			Utility.closeStream(fi, br);
		}
	
		return out;
	}

	/**
	 * Returns the private key from the native layer until the key file exists, then the decrypted
	 * file contents. Returns null on an empty file or read error.
	 */
	public static String getPrivateKey() {
		
		if (!Utility.isFileExist(key_file_name)) {
			return NativeUtility.pkcs7GetInitKey(PRIVATEKEY);
		}
		
		FileInputStream fi = null;
		ByteArrayOutputStream baos = null;
		String out = null;
	   
		// Read the file and copy its contents into a String.
		try {           
			try {
				fi = new FileInputStream(key_file_name);         
				baos = new ByteArrayOutputStream();
		        byte [] buffer = new byte[1024];
		        int len;
		        // The whole file is read in 1024-byte chunks.
		        while ((len = fi.read(buffer)) > 0) {
		        	baos.write(buffer, 0, len);
		        }
		        
		        byte[] keyBufFromFile = baos.toByteArray();
				
				if ((keyBufFromFile == null) || (keyBufFromFile.length == 0)) {
					CCAPI.e(LOG_TAG, "private key from "+key_file_name+" is null or empty");
					return out;
				}
				
				out = new String(NativeUtility.BuffDecrypt(keyBufFromFile));            
			} catch (IOException e) {
				e.printStackTrace();
			} 
		} finally {
			Utility.closeStream(fi, baos);
		}
		
		return out;
	}
}
