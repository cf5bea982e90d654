// Stand-in for the Mopay billing SDK (outside library): how a purchase was billed.
package com.mopay.android.rt.impl.broadcast;

public enum PSMSType {
	MO
}
