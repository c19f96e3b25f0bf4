/* Stand-in for the management server's processor record; mapped by CIM_Processor.hbm.xml beside it. */
package com.hp.mx.core.persistence.databean;

public class CIM_Processor extends DataBean {
	private Long id;
	private long nodeID;
	private Integer currentClockSpeed;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public long getNodeID() {
		return nodeID;
	}

	public void setNodeID(long nodeID) {
		this.nodeID = nodeID;
	}

	public Integer getCurrentClockSpeed() {
		return currentClockSpeed;
	}

	public void setCurrentClockSpeed(Integer currentClockSpeed) {
		this.currentClockSpeed = currentClockSpeed;
	}
}
