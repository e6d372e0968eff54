/*
 * Declares static native entry points, bound to the library MainActivity loads, for tunnel setup,
 * buffer encapsulation and decapsulation, and teardown.
 */
package com.lanvaro.vpn;

public class NativeClass {
	  public static native int decap(byte[] espmsg, long sndlength, byte[] ip, long dlength);  
	  public static native int encap(byte[] ip, long dlength, byte[] espmsg, long sndlength);   
	  public static native void ipsec_tunnel_clean();
	  public static native int ipsec_tunnel_init(long spi_loc, long spi_rmt, byte[] key, short alg, short auth_alg, long myip, long peerip);  
}
