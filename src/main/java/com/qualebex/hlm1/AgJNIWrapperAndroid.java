/*
 * Loads the TestSuite native library and declares its init and step entry points.
 */
package com.qualebex.hlm1;

public class AgJNIWrapperAndroid {

  static {
	  System.loadLibrary("TestSuite");
  }
  
  public static native void init(int width, int height);
  
  public static native void step();
  
}
