// Stand-in for the Baidu location SDK, written for this project: the settings of a location request.
package com.baidu.location;

public class LocationClientOption {
	String addrType;
	String coorType;
	boolean openGps;
	int scanSpan;
	int timeOut;
	int priority;

	public void setAddrType(String addrType) {
		this.addrType = addrType;
	}

	public void setCoorType(String coorType) {
		this.coorType = coorType;
	}

	public void setOpenGps(boolean openGps) {
		this.openGps = openGps;
	}

	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}

	public void setTimeOut(int timeOut) {
		this.timeOut = timeOut;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}
}
