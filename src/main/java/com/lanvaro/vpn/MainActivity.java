/*
 * Loads the native library, then on creation runs one fixed pass through it: tunnel setup,
 * encapsulating a four-byte buffer, decapsulating it back, and teardown, before showing a plain
 * text view.
 */
package com.lanvaro.vpn;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.widget.TextView;

public class MainActivity extends Activity {
	static {  
		Log.i("NativeClass", "before load library=====================================");
    	System.loadLibrary("encap");  
        Log.i("NativeClass", "after load library=======================================");
    } 
    	  	    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.about);
        
        short encAlg = 3;
        short authAlg = 2;
        byte[] pt = new byte[4];
        pt[0] = 'B';
        pt[1] = 'e';
        pt[2] = 'a';
        pt[3] = 'r';
        byte[] et = new byte[100];
        
        // Placeholder test key material
        byte[] key = new byte[256];
		
		// Setup has to come before encap and decap, and the cleanup at the end of onCreate comes
		// after both.
		NativeClass.ipsec_tunnel_init(1747701846L, 61725390L, key, encAlg, authAlg, 3339238410L, 108429180L);
		
        NativeClass.encap(pt, pt.length, et, 90);
        
        NativeClass.decap(et, 90, pt, pt.length);

	    TextView textView=new TextView(this);

	    textView.setText("======================");

	    setContentView(textView);
	    NativeClass.ipsec_tunnel_clean();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Adds the about item; it shows in the action bar if one is present.
		menu.add(R.string.about);
		return true;
	}

}
