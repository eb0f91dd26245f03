/*
 * Declares static native entry points backed by the termb library; the Java side keeps no state,
 * and each call returns an int from native code.
 */
package quanetia.id100com.jni;

public class id100sdk {
	static {
		// Runs once when the class initializes; if termb cannot be loaded, an UnsatisfiedLinkError
		// is thrown and none of these methods can be called.
		System.loadLibrary("termb");
	}
	
	public static native int InitComm(int nPort);
	public static native int CloseComm();
	public static native int ReadContent(int nOption, String strParam);
	public static native int Authenticate();
	public static native int GetSAMID(byte[] bySAMID);
	public static native int ResetSAM();
	public static native int GetSAMStatus();
	public static native int InitCommExt();
}
